// Stand-in for the ad service's request: an ad service is not rebuilt here. The builder only
// collects the test device ids that the app hands it.
package com.google.android.gms.ads;

import java.util.ArrayList;
import java.util.List;

public class AdRequest {
   private final List<String> testDevices;

   private AdRequest(List<String> _testDevices) {
      testDevices = _testDevices;
   }

   public static class Builder {
      private final List<String> testDevices = new ArrayList<String>();

      public Builder addTestDevice(String _deviceId) {
         testDevices.add(_deviceId);
         return this;
      }

      public AdRequest build() {
         return new AdRequest(testDevices);
      }
   }
}
