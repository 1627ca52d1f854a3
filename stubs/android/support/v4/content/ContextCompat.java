// Stand-in for the support library's ContextCompat (no registry here serves that version):
// only the call the app makes, handed on to the framework's own Context.checkSelfPermission.
package android.support.v4.content;

import android.content.Context;

public class ContextCompat {
   public static int checkSelfPermission(Context _context, String _permission) {
      // Unlike the support library, a null permission is not rejected with
      // IllegalArgumentException.
      return _context.checkSelfPermission(_permission);
   }
}
