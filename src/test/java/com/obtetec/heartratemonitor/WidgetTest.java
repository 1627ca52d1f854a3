/*
 * Exercises MainWidget and HeartRateMonitorService together under Robolectric. A widget is placed
 * through ShadowAppWidgetManager, its drawn button is clicked, and the service intent that this
 * click produces is used to build and start the service. Frames are sent to the camera the service
 * holds, and the test watches the widget's rate text and button image. Those checks poll with
 * waitFor because the widget only changes after work posted to the main looper runs. At the end of
 * a measurement the stored rates, the last-rate accessor and the history activity the service
 * starts are checked.
 */
package com.obtetec.heartratemonitor;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.widget.ImageView;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAppWidgetManager;
import org.robolectric.shadows.ShadowCamera;

import java.util.Arrays;

/** Jobs 11 and 12: the home-screen widget and the service that measures for it. */
public class WidgetTest extends AppTestBase {
   /**
    * Set by placeWidget; every call creates a fresh widget and replaces the id.
    */
   private ShadowAppWidgetManager widgets;
   private int widgetId;

   private void placeWidget() {
      widgets = shadowOf(AppWidgetManager.getInstance(app));
      // The widget is drawn as it is created, so it shows whatever last rate is stored at that
      // moment.
      widgetId = widgets.createWidget(MainWidget.class, R.layout.widget);
   }

   private String widgetRate() {
      return ((TextView) widgets.getViewFor(widgetId).findViewById(R.id.txtWidgetEventRate)).getText().toString();
   }

   private int widgetImage() {
      return imageResource((ImageView) widgets.getViewFor(widgetId).findViewById(R.id.btnWidgetButton));
   }

   /** A tap on the drawn widget button; returns the intent that MainWidget starts the service with. */
   private Intent tapWidget() {
      // The click fires the widget's pending intent, and idling the looper delivers it, so the
      // service start can then be read back.
      widgets.getViewFor(widgetId).findViewById(R.id.btnWidgetButton).performClick();
      shadowOf(android.os.Looper.getMainLooper()).idle();
      return shadowOf(app).getNextStartedService();
   }

   /** The service started, as Android does, with the intent that a tap on a placed widget sent. */
   private ServiceController<HeartRateMonitorService> startServiceFromWidget() {
      placeWidget();
      // Start id 1 is the first tap; the tests later send start id 2 to stand for a second tap.
      return Robolectric.buildService(HeartRateMonitorService.class, tapWidget()).create().startCommand(0, 1);
   }

   private boolean widgetShows(int _image) throws InterruptedException {
      return waitFor(() -> widgetImage() == _image, 3000);
   }

   /** The timed measurement's images for 12 to 14 seconds left, shown after the first beats. */
   private boolean widgetShowsSecondsLeft() throws InterruptedException {
      // Accepts any of three seconds-left images, to allow for timing slack.
      return waitFor(() -> Arrays.asList(R.drawable.time12_btn_w, R.drawable.time13_btn_w, R.drawable.time14_btn_w).contains(widgetImage()), 3000);
   }

   @Test
   public void widgetShowsStoredRateAndItsButtonStartsTheService() {
      placeWidget();
      // With no stored rate the widget shows "---" and the heart image; after a rate of 72 is
      // stored, a newly placed widget shows 72.
      assertEquals("---", widgetRate());
      assertEquals(R.drawable.heart_img, widgetImage());
      HeartRateMonitorService.setLastEventRate(app, 72);
      placeWidget();
      assertEquals("72", widgetRate());

      Intent service = tapWidget();
      assertEquals(HeartRateMonitorService.class.getName(), service.getComponent().getClassName());
      // The service intent carries the widget's feedback intent and a PendingIntent as extras.
      Intent feedback = service.getParcelableExtra(MainWidget.PARM_SERVICE_INTENT);
      assertEquals(MainWidget.ACTION_UPDATE_SERVICE_FEEDBACK, feedback.getAction());
      assertTrue(service.getParcelableExtra(MainWidget.PARM_SERVICE_PENDING_INTENT) instanceof PendingIntent);
   }

   @Test
   public void serviceMeasuresReportsStoresAndThenOpensHistory() throws InterruptedException {
      ServiceController<HeartRateMonitorService> controller = startServiceFromWidget();
      HeartRateMonitorService service = controller.get();
      assertNotNull(camera(service));
      // The service opens the camera and the widget asks for a finger.
      assertTrue(widgetShows(R.drawable.put_finger_btn_w));

      sendFrame(service, 100);
      long start = System.currentTimeMillis();
      pulses(service, 4, 500);
      assertTrue(waitFor(() -> widgetRate().matches("\\d+"), 3000));
      assertTrue(widgetShowsSecondsLeft());
      int rate = Integer.parseInt(widgetRate());
      // The same bound as the main screen's: at most 120, and at most one beat below 60000 divided
      // by the measured mean interval.
      assertTrue(rate <= 120 && rate >= 60000 / ((System.currentTimeMillis() - start) / 3) - 1);

      // 15 s after the first beat the next frame ends the measurement.
      Thread.sleep(15300 - (System.currentTimeMillis() - start));
      sendFrame(service, 100);
      assertNull(camera(service));
      // After the timed end the widget offers the history, keeps the rate, and the rate is stored.
      assertTrue(widgetShows(R.drawable.history_btn_w));
      assertEquals(String.valueOf(rate), widgetRate());
      assertEquals(rate, HeartRateMonitorService.getLastEventRate(app));
      assertEquals(Arrays.asList(String.valueOf(rate)), storedRates());

      // A further start after the measurement opens the history with the stored rates and resets
      // the widget to the heart.
      controller.startCommand(0, 2);
      Intent history = shadowOf(app).getNextStartedActivity();
      assertEquals(HistoryActivity.class.getName(), history.getComponent().getClassName());
      assertEquals(storedRates(), history.getStringArrayListExtra("HistoryValuesInExtra"));
      assertTrue(widgetShows(R.drawable.heart_img));
   }

   @Test
   public void aRateSavedOnTheMainScreenLeavesTheWidgetTheServiceReports() throws InterruptedException {
      MainActivity main = startMain();
      sendFrame(main, 100);
      pulses(main, 4, 500);
      click(main, R.id.btnNum4);
      // A save on the main screen leaves a last rate stored; the service still starts a new
      // measurement and counts down.
      assertTrue(HeartRateMonitorService.getLastEventRate(app) > 0);
      HeartRateMonitorService service = startServiceFromWidget().get();
      assertTrue(widgetShows(R.drawable.put_finger_btn_w));
      sendFrame(service, 100);
      pulses(service, 4, 500);
      assertTrue(widgetShowsSecondsLeft());
   }

   @Test
   public void secondStartTogglesInfiniteAndNoisyFramesEndWithoutSaving() throws InterruptedException {
      ServiceController<HeartRateMonitorService> controller = startServiceFromWidget();
      HeartRateMonitorService service = controller.get();
      sendFrame(service, 100);
      // A second start after the first frame switches the widget to the unlimited measurement.
      controller.startCommand(0, 2);
      assertTrue(widgetShows(R.drawable.infinity_btn_w));
      // Flips in the same millisecond are not counted, so the pulses get a real gap under 200 ms.
      pulses(service, 11, 20);
      assertNull(camera(service));
      assertTrue(widgetShows(R.drawable.too_noisy_btn_w));
      assertEquals("---", widgetRate());
      assertEquals(-1, HeartRateMonitorService.getLastEventRate(app));
      assertTrue(storedRates().isEmpty());
   }

   @Test
   public void serviceStopsItselfWithoutACameraOrWhenTappedBeforeTheFinger() {
      ServiceController<HeartRateMonitorService> controller = startServiceFromWidget();
      // A second tap before any frame stops the service and closes its camera.
      controller.startCommand(0, 2);
      assertNull(camera(controller.get()));
      assertTrue(shadowOf(controller.get()).isStoppedBySelf());

      // With no camera at all, the service stops itself as soon as it starts.
      ShadowCamera.clearCameraInfo();
      controller = startServiceFromWidget();
      assertNull(camera(controller.get()));
      assertTrue(shadowOf(controller.get()).isStoppedBySelf());
   }
}
