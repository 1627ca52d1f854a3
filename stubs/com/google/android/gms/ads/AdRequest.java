// Stand-in for the ad service's request: an ad service is not rebuilt here, so the request carries
// nothing and the banner stand-in loads nothing with it.
package com.google.android.gms.ads;

public class AdRequest {
   public static class Builder {
      /**
       * Drops the id, unlike the real builder, which records it.
       */
      public Builder addTestDevice(String _deviceId) {
         return this;
      }

      public AdRequest build() {
         return new AdRequest();
      }
   }
}
