package com.obtetec.heartratemonitor;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.hardware.Camera;
import android.os.Looper;
import android.os.SystemClock;
import android.view.ViewGroup;
import android.widget.ImageView;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.function.BooleanSupplier;

/** The phone's set-up shared by the tests: a back and a front camera, its feature flag, the clock. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {
   /** Robolectric's default camera parameters make the app choose a 320x240 NV21 preview. */
   static final int FRAME_WIDTH = 320, FRAME_HEIGHT = 240;

   Application app;

   @Before
   public void setUpPhone() {
      app = RuntimeEnvironment.getApplication();
      // Robolectric keeps its own SystemClock; setting it to wall-clock time makes it agree with
      // the real sleeps and timestamps the tests use.
      SystemClock.setCurrentTimeMillis(System.currentTimeMillis());
      // Camera hardware and permission are both on by default so startMain opens the camera;
      // single tests turn either off afterwards.
      shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA, true);
      addCamera(0, Camera.CameraInfo.CAMERA_FACING_BACK);
      addCamera(1, Camera.CameraInfo.CAMERA_FACING_FRONT);
      shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
   }

   /**
    * The id is the index the app opens; tests that clear the cameras add their own set again.
    */
   static void addCamera(int _id, int _facing) {
      Camera.CameraInfo info = new Camera.CameraInfo();
      info.facing = _facing;
      ShadowCamera.addCameraInfo(_id, info);
   }

   SharedPreferences preferences() {
      // Mode 0 is MODE_PRIVATE; the name must be the app's own so the tests read and seed what it
      // stores.
      return app.getSharedPreferences(MainActivity.PREFERENCES_NAME, 0);
   }

   /** A later start of the app: the instructions were seen, so the camera opens at once. */
   MainActivity startMain() {
      // commit writes before setup() runs onCreate, which decides between instructions and camera.
      preferences().edit().putBoolean("isFirstRun", false).commit();
      return Robolectric.buildActivity(MainActivity.class).setup().get();
   }

   /** The rates saved in the app's database for its default profile, newest first. */
   ArrayList<String> storedRates() {
      ArrayList<String> headers = new ArrayList<String>(), values = new ArrayList<String>();
      // Profile -1 is the one saveResults and the app's default saves write to; the headers are
      // filled too but not returned.
      new HeartRateMonitorDatabase(app).getStatistic(-1, headers, values, 0);
      return values;
   }

   static void click(Activity _activity, int _id) {
      _activity.findViewById(_id).performClick();
   }

   /** The instruction screen's Back button, which sits between Prev and Next and has no id. */
   static void clickInstructionBack(InstructionActivity _instruction) {
      ((ViewGroup) _instruction.findViewById(R.id.btnInstructionNext).getParent()).getChildAt(1).performClick();
   }

   /** The camera that the activity or the service holds, or null when it is off. */
   static Camera camera(Object _owner) {
      // Found by field name, so renaming deviceCamera in the app or service makes this fail.
      return ReflectionHelpers.getField(_owner, "deviceCamera");
   }

   /** An NV21 frame whose whole luminance plane has one brightness. */
   static byte[] frame(int _brightness) {
      // NV21 is a full-size Y plane plus interleaved VU at quarter size: 320 * 240 * 3 / 2 =
      // 115200 bytes, of which 76800 are Y.
      byte[] data = new byte[FRAME_WIDTH * FRAME_HEIGHT * 3 / 2];
      // Only the Y plane is set; the chroma bytes stay zero.
      Arrays.fill(data, 0, FRAME_WIDTH * FRAME_HEIGHT, (byte) _brightness);
      return data;
   }

   /** The camera delivers a frame to the callback the owner set, as the preview does. */
   static void sendFrame(Object _owner, int _brightness) {
      shadowOf(camera(_owner)).invokePreviewCallback(frame(_brightness));
   }

   /** One pulse: brighter, then darker; the darker turn is the event the detector counts. */
   static void pulse(Object _owner) {
      // A drop of 10 from 110 to 100; the frame before the first pulse should already be 100.
      sendFrame(_owner, 110);
      sendFrame(_owner, 100);
   }

   /** Pulses _gapMS apart in real time, the first one only starting the timing. */
   static void pulses(Object _owner, int _count, int _gapMS) throws InterruptedException {
      for (int i = 0; i < _count; i++) {
         // No wait before the first pulse, so _count pulses make _count - 1 intervals, each at
         // least _gapMS.
         if (i > 0) Thread.sleep(_gapMS);
         pulse(_owner);
      }
   }

   static int imageResource(ImageView _view) {
      return shadowOf(_view.getDrawable()).getCreatedFromResId();
   }

   /** Runs the main looper until the condition holds, for background threads that post to it. */
   static boolean waitFor(BooleanSupplier _condition, long _timeoutMS) throws InterruptedException {
      long end = System.currentTimeMillis() + _timeoutMS;
      while (System.currentTimeMillis() < end) {
         // Runs what background threads posted before the condition is checked, since nothing else
         // drives the main looper here.
         shadowOf(Looper.getMainLooper()).idle();
         if (_condition.getAsBoolean()) return true;
         Thread.sleep(50);
      }
      return false;
   }
}
