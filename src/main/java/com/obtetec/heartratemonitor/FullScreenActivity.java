/*
 * Base activity that gives subclasses a full-screen, always-on screen through one call to
 * initOnCreate from their onCreate. That call sets the layout, caches the window, root view group
 * and PowerManager in fields, applies the window and system UI flags, and acquires a screen wake
 * lock. Lifecycle overrides keep that lock held only while the activity is in the foreground.
 * Every platform call sits in a try/catch that swallows exceptions, so a failed step leaves its
 * field null and later steps quietly skip their work.
 */
package com.obtetec.heartratemonitor;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.os.Build;
import android.os.PowerManager;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;

// Full Screen Activity helper. Turn on full screen mode without windows status bar and 
//     hide the soft navigation.
public class FullScreenActivity extends Activity {
   /**
    * Root view that receives the immersive navigation flags; it stays null until initOnCreate
    * finds it by id.
    */
   ViewGroup            activityMainLayoutViewGroup = null;
   Window               activityWindow = null;
   PowerManager         powerManager = null;
   /**
    * Null means no lock is held; powerLockScreen creates and acquires a new lock only while this
    * is null, so repeated calls never acquire twice.
    */
   PowerManager.WakeLock pmWakeLock = null;
   public static final  String applWakeLockTag = "HeartRateMonitorWakeLockTag";
   // Init on create event
   protected void initOnCreate(int _layoutResId, int _mainLayoutViewGroupId)
   {
      this.setContentView(_layoutResId);
      activityMainLayoutViewGroup = (ViewGroup) this.findViewById(_mainLayoutViewGroupId);
      activityWindow = getActivityWindow();
      // On API 19 and above, initTranslucentStatus clears the fullscreen flag set here and uses a
      // translucent status bar instead; below 19 the fullscreen flag stays.
      initFullScreenMode();
      initTranslucentStatus();
      screenHideNavigation();
      // Must be assigned before powerLockScreen, which does nothing while powerManager is null.
      powerManager = getPowerManager();
      powerLockScreen();
   }
   // Release screen wake lock
   @Override
   protected void onPause() {
      // onPause and then onStop both release; the second call finds pmWakeLock already null and
      // does nothing.
      powerUnLockScreen();
      super.onPause();
   }   
   // Acquire screen wake lock again
   @Override
   protected void onResume() {
      super.onResume();
      // After the first onCreate, the lock from initOnCreate is still held, so this call does not
      // acquire a second one.
      powerLockScreen();
   }   
   // Release screen wake lock
   @Override
   protected void onStop() {
      powerUnLockScreen();
      super.onStop();
   }
   // Get power manager object
   protected PowerManager getPowerManager() 
   {
      PowerManager curPowerManager = null;
      try {
         curPowerManager = (PowerManager) getSystemService(Context.POWER_SERVICE);
      } catch (Exception e) {
         
      }
      return (curPowerManager);
   }   
   // Lock screen
   protected void powerLockScreen() 
   {
      try {
         if (powerManager != null)
            if (pmWakeLock == null)
            {
               // Keeps the screen on but dimmed, turns it on when acquired, and keeps it on
               // briefly after release.
               pmWakeLock = powerManager.newWakeLock(PowerManager.SCREEN_DIM_WAKE_LOCK | 
                                                     PowerManager.ACQUIRE_CAUSES_WAKEUP |
                                                     PowerManager.ON_AFTER_RELEASE,
                                                     applWakeLockTag);
               pmWakeLock.acquire();
            }
      } catch (Exception e) {
         
      }
   }
   // UnLock screen
   protected void powerUnLockScreen() 
   {
      try {
         if (powerManager != null)
         if (pmWakeLock != null)
             pmWakeLock.release();
      } catch (Exception e) {
         
      }   
      // Cleared even if release threw, so the next powerLockScreen builds a fresh lock.
      pmWakeLock = null;
   }   
   // Get activity window
   protected Window getActivityWindow() 
   {
      Window curActivityWindow = null;
      try {
         curActivityWindow = getWindow();
      } catch (Exception e) {
         
      }
      return (curActivityWindow);
   }
   // Turn on Full screen
   protected void initFullScreenMode()
   {
      try {
         // Hide the Window Status Bar
         if (activityWindow != null)
            activityWindow.addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
      } catch (Exception e) {
         
      }
   }   
   // Init translucent status bar (Min API Required: 19)
   @TargetApi(19)
   protected void initTranslucentStatus()
   {
      try {         
         if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT)
         {
            if (activityWindow != null)
            {
               activityWindow.clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
               activityWindow.addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            }
         }
      } catch (Exception e) {
         
      }
   }   
   // Hide soft navigation (Min API Required: 19)
   @TargetApi(19)
   protected void screenHideNavigation()
   {
      try {         
         if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT)
            activityMainLayoutViewGroup.setSystemUiVisibility(View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);
      } catch (Exception e) {
         
      }
   } 
}
