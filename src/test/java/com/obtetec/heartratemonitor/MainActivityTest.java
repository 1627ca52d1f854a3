/*
 * Drives MainActivity under Robolectric with the back and front cameras from AppTestBase.
 * Synthetic NV21 frames are fed into the preview callback the activity set on its camera, and the
 * test reads back the rate text, the messages, the button images, the preferences, the database
 * and the widget broadcast. Pulses are separated by real Thread.sleep gaps, because the rate
 * follows the real time between them, so the rate checks accept a range rather than one value.
 * Private fields such as the camera and the sound pool are read by reflection. The graph thread is
 * found by looking at the stack traces of all live threads.
 */
package com.obtetec.heartratemonitor;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.hardware.Camera;
import android.media.SoundPool;
import android.os.Looper;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.util.ReflectionHelpers;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/** Jobs 1 to 8: the main screen as Android starts it. The README's start command runs this class. */
public class MainActivityTest extends AppTestBase {
   /** The colour of assets/images/heart_event.png. */
   private static final int HEART_COLOUR = 0xFFD32F2F;

   @Test
   public void firstStartShowsInstructionsThenOpensCamera() {
      // Nothing stored isFirstRun as false, so this start is treated as the first one.
      MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
      assertNotNull(main.findViewById(R.id.adView));
      assertNotNull(((TextView) main.findViewById(R.id.txtEventRate)).getTypeface());
      // Idling the main looper runs the work the start-up posted before the graph bitmap is
      // checked.
      shadowOf(Looper.getMainLooper()).idle();
      // The graph is 3 s wide at one 40-pixel heart image per 400 ms.
      assertEquals(300, graph(main).getWidth());
      // The camera stays closed while the instructions are up.
      assertNull(camera(main));

      ShadowActivity.IntentForResult shown = shadowOf(main).getNextStartedActivityForResult();
      assertEquals(InstructionActivity.class.getName(), shown.intent.getComponent().getClassName());
      InstructionActivity instruction = Robolectric.buildActivity(InstructionActivity.class, shown.intent).setup().get();
      clickInstructionBack(instruction);
      assertTrue(instruction.isFinishing());
      assertEquals(Activity.RESULT_OK, shadowOf(instruction).getResultCode());
      // Hands the instruction result back as Android would; only after it does the camera open and
      // isFirstRun become false.
      shadowOf(main).receiveResult(shown.intent, Activity.RESULT_OK, shadowOf(instruction).getResultIntent());

      assertNotNull(camera(main));
      assertFalse(preferences().getBoolean("isFirstRun", true));

      // A second activity reads isFirstRun as false, so it starts no instructions and opens the
      // camera at once.
      MainActivity second = Robolectric.buildActivity(MainActivity.class).setup().get();
      assertNull(shadowOf(second).getNextStartedActivityForResult());
      assertNotNull(camera(second));
   }

   /** The live threads that run MainActivity's graph loop. */
   private static Set<Thread> graphThreads() {
      // Collects every thread whose stack includes a frame of a nested or anonymous class of
      // MainActivity, which is any class name that starts with MainActivity followed by '$'.
      Set<Thread> threads = new HashSet<Thread>();
      for (Map.Entry<Thread, StackTraceElement[]> entry : Thread.getAllStackTraces().entrySet()) {
         for (StackTraceElement frame : entry.getValue()) {
            if (frame.getClassName().startsWith(MainActivity.class.getName() + "$")) threads.add(entry.getKey());
         }
      }
      return threads;
   }

   @Test
   public void aDestroyedMainScreenEndsItsGraphThread() throws InterruptedException {
      Set<Thread> before = graphThreads();
      ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
      Set<Thread> started = graphThreads();
      // Threads that were already alive, for example ones left over from earlier tests, are
      // removed, so exactly one new thread must remain.
      started.removeAll(before);
      assertEquals(1, started.size());
      Thread graph = started.iterator().next();

      // The activity is taken through the whole shutdown, and the thread then gets up to one
      // second to end.
      controller.pause().stop().destroy();
      graph.join(1000);
      assertFalse(graph.isAlive());
   }

   @Test
   public void cameraPermissionIsAskedAndAGrantOpensTheCamera() {
      // With the permission denied, the activity asks for it and does not open the camera.
      shadowOf(app).denyPermissions(Manifest.permission.CAMERA);
      MainActivity main = startMain();
      assertNull(camera(main));
      assertArrayEquals(new String[]{Manifest.permission.CAMERA}, shadowOf(main).getLastRequestedPermission().requestedPermissions);

      // An empty grant array, then an explicit denial, both leave the camera off; the same request
      // code is passed each time.
      main.onRequestPermissionsResult(101, new String[]{Manifest.permission.CAMERA}, new int[0]);
      assertNull(camera(main));
      main.onRequestPermissionsResult(101, new String[]{Manifest.permission.CAMERA}, new int[]{PackageManager.PERMISSION_DENIED});
      assertNull(camera(main));

      shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
      // Only a grant, both in the shadow and in the result array, opens the camera and starts its
      // preview.
      main.onRequestPermissionsResult(101, new String[]{Manifest.permission.CAMERA}, new int[]{PackageManager.PERMISSION_GRANTED});
      assertNotNull(camera(main));
      assertTrue(shadowOf(camera(main)).isPreviewing());
   }

   private static String text(Activity _activity, int _id) {
      return ((TextView) _activity.findViewById(_id)).getText().toString();
   }

   private static int buttonImage(Activity _activity, int _id) {
      return imageResource((ImageButton) _activity.findViewById(_id));
   }

   private static int shownRate(MainActivity _main) {
      // The rate text is padded, so it is trimmed before parsing.
      return Integer.parseInt(text(_main, R.id.txtEventRate).trim());
   }

   private static Bitmap graph(MainActivity _main) {
      return ((BitmapDrawable) ((ImageView) _main.findViewById(R.id.imgGraph)).getDrawable()).getBitmap();
   }

   /** A flat frame, then four pulses 500 ms apart: three good intervals, so a rate near 120. */
   private static int measure(MainActivity _main) throws InterruptedException {
      // The flat frame gives a baseline to compare the pulses against.
      sendFrame(_main, 100);
      long start = System.currentTimeMillis();
      pulses(_main, 4, 500);
      // The mean interval is measured with the real clock, so any oversleep is included.
      long meanMS = (System.currentTimeMillis() - start) / 3;
      int rate = shownRate(_main);
      // The rate may not exceed 60000 / 500 = 120, and it may not fall more than one beat below
      // what the measured mean gives. For a mean of 510 ms that is 60000 / 510 = 117, so the lower
      // bound is 116.
      assertTrue("rate " + rate + " for a mean of " + meanMS + " ms", rate <= 120 && rate >= 60000 / meanMS - 1);
      return rate;
   }

   @Test
   public void pulsesGiveARateAndABeep() throws InterruptedException {
      MainActivity main = startMain();
      assertEquals(app.getString(R.string.message_put_your_finger_on_camera_back), text(main, R.id.txtMessage));
      measure(main);
      // The rate is shown in three characters.
      assertEquals(3, text(main, R.id.txtEventRate).length());
      assertEquals(app.getString(R.string.message_measuring_progress), text(main, R.id.txtMessage));
      // The activity's sound pool is read by reflection to check that the pulse sound was played.
      SoundPool pool = ReflectionHelpers.getField(main, "globalSoundPool");
      assertTrue(shadowOf(pool).wasResourcePlayed(R.raw.pulserate));
      // The graph thread scrolls a heart per beat into the graph.
      Bitmap graph = graph(main);
      // Looks for the heart colour at row 20, either in the last column or 30 pixels in. The check
      // polls for up to 2 s, idling the looper, because the graph thread draws in the background.
      assertTrue(waitFor(() -> graph.getPixel(graph.getWidth() - 1, 20) == HEART_COLOUR || graph.getPixel(graph.getWidth() - 30, 20) == HEART_COLOUR, 2000));

      // A sharp step between neighbouring regions: back to "put your finger".
      byte[] uneven = frame(100);
      // The top half of the luminance plane is set to 200 and the bottom half stays at 100.
      Arrays.fill(uneven, 0, FRAME_WIDTH * FRAME_HEIGHT / 2, (byte) 200);
      shadowOf(camera(main)).invokePreviewCallback(uneven);
      assertEquals(app.getString(R.string.message_put_your_finger_on_camera_back), text(main, R.id.txtMessage));
   }

   @Test
   public void anOutlyingIntervalIsLeftOutOfTheRate() throws InterruptedException {
      MainActivity main = startMain();
      sendFrame(main, 100);
      pulses(main, 4, 400);
      Thread.sleep(1000);
      pulse(main);
      // 400, 400, 400 and 1000 ms: 1000 is over 50 % off their mean, so the rate stays near 150.
      int rate = shownRate(main);
      assertTrue("rate " + rate, rate >= 125 && rate <= 150);
   }

   @Test
   public void withoutCameraHardwareTheCameraStaysOff() {
      // Without the camera feature, the camera stays off even though permission is granted, and
      // the screen asks the user to press start.
      shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA, false);
      MainActivity main = startMain();
      assertNull(camera(main));
      assertEquals(R.drawable.start_btn, buttonImage(main, R.id.btnStartStop));
      assertEquals(app.getString(R.string.message_press_start_button), text(main, R.id.txtMessage));
   }

   @Test
   public void theOtherFacingOpensWhenThePreferredOneIsMissing() {
      // Only a front camera exists, at id 0, so the activity opens it instead of the back camera,
      // and the button and message switch to the front variants.
      ShadowCamera.clearCameraInfo();
      addCamera(0, Camera.CameraInfo.CAMERA_FACING_FRONT);
      MainActivity main = startMain();
      assertNotNull(camera(main));
      assertEquals(R.drawable.camera_front, buttonImage(main, R.id.btnSwitchCamera));
      assertEquals(app.getString(R.string.message_put_your_finger_on_camera_front), text(main, R.id.txtMessage));
   }

   @Test
   public void pulsesTooCloseTogetherSwitchTheCameraOff() throws InterruptedException {
      MainActivity main = startMain();
      sendFrame(main, 100);
      // Flips in the same millisecond are not counted, so the pulses get a real gap under 200 ms.
      for (int i = 0; i < 10; i++) {
         // The check after each pulse pins where the cutoff falls: ten fast pulses leave the
         // camera open, and the eleventh closes it.
         pulse(main);
         assertNotNull(camera(main));
         Thread.sleep(20);
      }
      pulse(main);
      assertNull(camera(main));
      assertEquals(app.getString(R.string.message_too_noisy), text(main, R.id.txtMessage));
      // Closing for noise also clears the rate to "---".
      assertEquals("---", text(main, R.id.txtEventRate));
   }

   @Test
   public void startStopClosesAndReopensTheCamera() {
      MainActivity main = startMain();
      // startMain opens the camera, so the button starts as stop; each click flips between closed
      // and open.
      assertEquals(R.drawable.stop_btn, buttonImage(main, R.id.btnStartStop));
      click(main, R.id.btnStartStop);
      assertNull(camera(main));
      assertEquals(R.drawable.start_btn, buttonImage(main, R.id.btnStartStop));
      assertEquals(app.getString(R.string.message_press_start_button), text(main, R.id.txtMessage));
      click(main, R.id.btnStartStop);
      assertNotNull(camera(main));
      assertEquals(R.drawable.stop_btn, buttonImage(main, R.id.btnStartStop));
   }

   @Test
   public void switchCameraFlipsFacingAndReopens() {
      MainActivity main = startMain();
      // Back camera id 0 opens first, and a switch opens id 1 and records isBackCamera as false.
      assertEquals(0, ShadowCamera.getLastOpenedCameraId());
      click(main, R.id.btnSwitchCamera);
      assertEquals(1, ShadowCamera.getLastOpenedCameraId());
      assertNotNull(camera(main));
      assertFalse(preferences().getBoolean("isBackCamera", true));
      assertEquals(R.drawable.camera_front, buttonImage(main, R.id.btnSwitchCamera));
      assertEquals(app.getString(R.string.message_put_your_finger_on_camera_front), text(main, R.id.txtMessage));

      click(main, R.id.btnStartStop);
      // With the camera stopped, a switch only flips the preference and the icon and opens
      // nothing.
      click(main, R.id.btnSwitchCamera);
      assertNull(camera(main));
      assertTrue(preferences().getBoolean("isBackCamera", false));
      assertEquals(R.drawable.camera_back, buttonImage(main, R.id.btnSwitchCamera));
   }

   @Test
   public void soundOffIsStoredAndSilencesTheBeat() throws InterruptedException {
      MainActivity main = startMain();
      assertEquals(R.drawable.sound_on_btn, buttonImage(main, R.id.btnSoundOnOff));
      click(main, R.id.btnSoundOnOff);
      assertFalse(preferences().getBoolean("isSoundOn", true));
      assertEquals(R.drawable.sound_off_btn, buttonImage(main, R.id.btnSoundOnOff));
      sendFrame(main, 100);
      // Two pulses give one interval and a beat, but with sound off the pulse sound is not played.
      pulses(main, 2, 300);
      SoundPool pool = ReflectionHelpers.getField(main, "globalSoundPool");
      assertFalse(shadowOf(pool).wasResourcePlayed(R.raw.pulserate));
      click(main, R.id.btnSoundOnOff);
      assertTrue(preferences().getBoolean("isSoundOn", false));
   }

   @Test
   public void button3SavesTogglesTimeOrOpensHistory() throws InterruptedException {
      MainActivity main = startMain();
      // With nothing stored and no measurement, button 3 opens the history straight away.
      click(main, R.id.btnNum3);
      assertEquals(HistoryActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());

      sendFrame(main, 100);
      // Once a frame arrives, button 3 toggles between the 15-second and the unlimited
      // measurement.
      assertEquals(R.drawable.time15_btn, buttonImage(main, R.id.btnNum3));
      click(main, R.id.btnNum3);
      assertEquals(R.drawable.infinity_btn, buttonImage(main, R.id.btnNum3));
      click(main, R.id.btnNum3);
      assertEquals(R.drawable.time15_btn, buttonImage(main, R.id.btnNum3));

      // Taken just before measure's flat frame, so this is at or slightly before the first beat;
      // the 300 ms margin covers the difference.
      long firstBeat = System.currentTimeMillis();
      int rate = measure(main);
      // 15 s after the first beat the next frame ends the measurement and hands the rate to the widget.
      Thread.sleep(15300 - (System.currentTimeMillis() - firstBeat));
      sendFrame(main, 100);
      // The timed end closes the camera and records the last rate.
      assertNull(camera(main));
      assertEquals(rate, HeartRateMonitorService.getLastEventRate(app));
      // After the timed end, button 3 becomes save, then history, and the history it opens holds
      // the saved rate.
      assertEquals(R.drawable.save_btn, buttonImage(main, R.id.btnNum3));
      click(main, R.id.btnNum3);
      assertEquals(R.drawable.history_btn, buttonImage(main, R.id.btnNum3));
      click(main, R.id.btnNum3);
      Intent history = shadowOf(main).getNextStartedActivity();
      assertEquals(Arrays.asList(String.valueOf(rate)), history.getStringArrayListExtra("HistoryValuesInExtra"));
   }

   @Test
   public void button4SavesCancelsOrOpensHelp() throws InterruptedException {
      MainActivity main = startMain();
      // With no measurement, button 4 opens the instructions.
      click(main, R.id.btnNum4);
      assertEquals(InstructionActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());

      int rate = measure(main);
      assertEquals(R.drawable.save_btn, buttonImage(main, R.id.btnNum4));
      // Saving closes the camera, records the last rate, broadcasts it to the widget, stores it in
      // the database and turns the button back to info.
      click(main, R.id.btnNum4);
      assertNull(camera(main));
      assertEquals(rate, HeartRateMonitorService.getLastEventRate(app));
      Intent feedback = shadowOf(app).getBroadcastIntents().get(0);
      assertEquals(MainWidget.ACTION_UPDATE_SERVICE_FEEDBACK, feedback.getAction());
      assertEquals(rate, feedback.getIntExtra(MainWidget.PARM_DATA_LAST_EVENT_RATE, -1));
      assertEquals(Arrays.asList(String.valueOf(rate)), storedRates());
      assertEquals(R.drawable.info_btn, buttonImage(main, R.id.btnNum4));

      click(main, R.id.btnStartStop);
      measure(main);
      // A measurement stopped with start/stop offers cancel on button 4. Cancelling resets both
      // buttons and leaves the database holding only the earlier rate.
      click(main, R.id.btnStartStop);
      assertEquals(R.drawable.cancel_btn, buttonImage(main, R.id.btnNum4));
      click(main, R.id.btnNum4);
      assertEquals(R.drawable.info_btn, buttonImage(main, R.id.btnNum4));
      assertEquals(R.drawable.history_btn, buttonImage(main, R.id.btnNum3));
      assertEquals(Arrays.asList(String.valueOf(rate)), storedRates());
   }
}
