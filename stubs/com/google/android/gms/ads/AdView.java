// Stand-in for the ad service's banner view: an ad service is not rebuilt here. It is an empty
// View that layouts can hold, and loadAd loads nothing.
package com.google.android.gms.ads;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

public class AdView extends View {
   public AdView(Context _context, AttributeSet _attrs) {
      super(_context, _attrs);
   }

   /**
    * Loads nothing, unlike the real AdView, which requests an ad.
    */
   public void loadAd(AdRequest _request) {
   }
}
