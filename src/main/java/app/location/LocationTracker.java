package app.location;

import app.geocode.AreaGeocoder;

import android.content.Context;
import android.location.Location;
import android.os.Looper;

import c6.B_2;
import c6.t_2;

import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationResult;

import p4.f_2;
import p4.g_2;

import p6.l_2;

import q6.r_2;

/**
 * Turns a device location into a region code and passes a GeocodeResult to the listener.
 */
public final class LocationTracker {
    private l_2 listener;
    private Context context;
    private p4.c_2 locationClient;

    public LocationTracker(Context appContext) {
        r_2.g(appContext, "appContext");
        this.context = appContext;
        p4.c_2 client = g_2.a(appContext);
        r_2.f(client, "getFusedLocationProviderClient(...)");
        this.locationClient = client;
    }

    public static final p4.c_2 getLocationClient(LocationTracker tracker) {
        return tracker.locationClient;
    }

    public static final void processLocationUpdate(LocationTracker tracker, Location location) {
        tracker.resolveRegion(location);
    }

    private static final B_2 handleLastLocation(LocationTracker tracker, Location location) {
        if (location != null) {
            tracker.resolveRegion(location);
        } else {
            // When no last location is available, a single live update is requested instead.
            tracker.requestLocationUpdates();
        }
        return B_2.a;
    }

    private static final void deliverResult(l_2 callback, Object value) {
        callback.f(value);
    }

    private final void resolveRegion(Location location) {
        RegionRepository repository = new RegionRepository(this.context);
        double latitude = location.getLatitude();
        double longitude = location.getLongitude();
        // Saves the new position even when the stored region is reused below.
        boolean changed = repository.recordLocation(latitude, longitude);
        // while the device has not moved, the stored region code is reused
        if (!changed && listener != null) {
            String storedCode = (String) repository.getSavedRegion().a();
            if (storedCode != null && storedCode.length() != 0) {
                GeocodeResult result = new GeocodeResult(storedCode, location.getLatitude(), location.getLongitude());
                l_2 current = listener;
                if (current != null) {
                    current.f(result);
                }
                return;
            }
        }
        AreaGeocoder geocoder = new AreaGeocoder();
        geocoder.resolveArea(location.getLatitude(), location.getLongitude(),
                area -> geocodeResolved(location, this, repository, (t_2) area));
    }

    private static final B_2 geocodeResolved(Location location, LocationTracker tracker, RegionRepository repository, t_2 area) {
        r_2.g(area, "area");
        // The mesh code comes from the location itself, not from the resolved area.
        int meshCode = new AreaGeocoder().meshCode(location.getLatitude(), location.getLongitude());
        // The server is updated only where the location prompt applies. Below API 29 that means
        // only when the user enabled the setting.
        if (new LocationPermissionHelper(tracker.context).shouldShowLocationPrompt()) {
            repository.submitRegionCode((String) area.d(), meshCode);
        }
        l_2 current = tracker.listener;
        if (current != null) {
            current.f(new GeocodeResult((String) area.d(), location.getLatitude(), location.getLongitude()));
        }
        return B_2.a;
    }

    public final void requestLastLocation() {
        t4.j_2 forCallback = locationClient.e();
        l_2 processor = location -> handleLastLocation(this, (Location) location);
        forCallback.g(value -> deliverResult(processor, value));
    }

    public final void requestLocationUpdates() {
        LocationRequest request = LocationRequest.a().G(102).F(500L).E(300L);
        r_2.f(request, "setFastestInterval(...)");
        this.locationClient.b(request, new f_2(){

            // handles the first update only, then unregisters itself
            @Override
            public void b(LocationResult result) {
                r_2.g(result, "result");
                // Only the first location in the batch is used.
                Object obj = result.b().get(0);
                r_2.f(obj, "get(...)");
                LocationTracker.processLocationUpdate(LocationTracker.this, (Location)obj);
                LocationTracker.getLocationClient(LocationTracker.this).c((p4.f_2)this);
            }

        }, Looper.getMainLooper());
    }

    public final void setListener(l_2 listener) {
        this.listener = listener;
    }
}
