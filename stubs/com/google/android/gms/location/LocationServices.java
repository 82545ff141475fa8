// Stand-in for Google Play services location (the fused provider lives in Google Play services on a
// device): its client works through the platform's android.location.LocationManager.
package com.google.android.gms.location;

import android.content.Context;

public class LocationServices {
  public static FusedLocationProviderClient getFusedLocationProviderClient(Context context) {
    return new FusedLocationProviderClient(context);
  }
}
