// Stand-in for an outside SDK that no registry serves: setdebug is the only call the app makes,
// and it does nothing here.
package com.facebook.igames;

import android.content.Context;

public class igamesA {
   public static void setdebug(Context _context) {
   }
}
