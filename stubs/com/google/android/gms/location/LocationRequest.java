// Stand-in for Google Play services' LocationRequest (see FusedLocationProviderClient).
package com.google.android.gms.location;

public class LocationRequest {
  public static final int PRIORITY_HIGH_ACCURACY = 100;
  public static final int PRIORITY_BALANCED_POWER_ACCURACY = 102;
  private int priority = PRIORITY_BALANCED_POWER_ACCURACY;
  private long interval = 3_600_000L;

  public static LocationRequest create() {
    return new LocationRequest();
  }

  public LocationRequest setPriority(int priority) {
    this.priority = priority;
    return this;
  }

  public LocationRequest setInterval(long millis) {
    this.interval = millis;
    return this;
  }

  /** LocationManager takes no fastest interval: updates come at the interval. */
  public LocationRequest setFastestInterval(long millis) {
    return this;
  }

  public int getPriority() {
    return priority;
  }

  public long getInterval() {
    return interval;
  }
}
