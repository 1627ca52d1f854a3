// Stand-in for the support library's ActivityCompat (no registry here serves that version):
// only the call the app makes, handed on to the framework's own Activity.requestPermissions.
package android.support.v4.app;

import android.app.Activity;

public class ActivityCompat {
   public static void requestPermissions(Activity _activity, String[] _permissions, int _requestCode) {
      // Unlike the support library, calls the API 23 method without a pre-23 fallback.
      _activity.requestPermissions(_permissions, _requestCode);
   }
}
