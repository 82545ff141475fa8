// Stand-in for Google Play services' FusedLocationProviderClient over LocationManager: the last
// location is the newest of the enabled providers', updates come from GPS for high accuracy and
// from the network provider otherwise. Tasks come from the real play-services-tasks.
package com.google.android.gms.location;

import android.annotation.SuppressLint;
import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Looper;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

@SuppressLint("MissingPermission")
public class FusedLocationProviderClient {
  private final LocationManager locationManager;
  private final Map<LocationCallback, LocationListener> listeners = new HashMap<>();

  FusedLocationProviderClient(Context context) {
    locationManager = context.getSystemService(LocationManager.class);
  }

  public Task<Location> getLastLocation() {
    Location newest = null;
    for (String provider : locationManager.getProviders(true)) {
      Location location = locationManager.getLastKnownLocation(provider);
      if (location != null && (newest == null || location.getTime() > newest.getTime())) {
        newest = location;
      }
    }
    return Tasks.forResult(newest);
  }

  public Task<Void> requestLocationUpdates(LocationRequest request, LocationCallback callback, Looper looper) {
    // Every priority but high accuracy maps to the network provider, whereas Play services handles
    // balanced, low-power and passive priorities differently.
    String provider = request.getPriority() == LocationRequest.PRIORITY_HIGH_ACCURACY
        ? LocationManager.GPS_PROVIDER : LocationManager.NETWORK_PROVIDER;
    LocationListener listener =
        location -> callback.onLocationResult(LocationResult.create(Collections.singletonList(location)));
    synchronized (listeners) {
      listeners.put(callback, listener);
    }
    locationManager.requestLocationUpdates(provider, request.getInterval(), 0f, listener, looper);
    return Tasks.forResult(null);
  }

  public Task<Void> removeLocationUpdates(LocationCallback callback) {
    LocationListener listener;
    synchronized (listeners) {
      listener = listeners.remove(callback);
    }
    if (listener != null) {
      locationManager.removeUpdates(listener);
    }
    return Tasks.forResult(null);
  }
}
