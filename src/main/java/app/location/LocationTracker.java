/*
 * Gets one device location from the fused location provider and turns it into a region code, which
 * it hands to the listener as a GeocodeResult. requestLastLocation tries the provider's cached fix
 * and falls back to requestLocationUpdates when that fix is null. resolveRegion records the
 * position in RegionRepository. When the device has barely moved and a code is stored, the stored
 * code is reported. Otherwise AreaGeocoder resolves the area asynchronously, and geocodeResolved
 * may upload it before notifying the listener. Results that arrive while no listener is set are
 * not delivered.
 */
package app.location;

import app.geocode.AreaGeocoder;

import android.content.Context;
import android.location.Location;
import android.os.Looper;

import androidx.annotation.NonNull;

import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationCallback;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationResult;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.tasks.Task;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Intrinsics;

public final class LocationTracker {
    private Function1 listener;
    private Context context;
    private FusedLocationProviderClient locationClient;

    public LocationTracker(Context appContext) {
        Intrinsics.checkNotNullParameter(appContext, "appContext");
        this.context = appContext;
        FusedLocationProviderClient client = LocationServices.getFusedLocationProviderClient(appContext);
        Intrinsics.checkNotNullExpressionValue(client, "getFusedLocationProviderClient(...)");
        this.locationClient = client;
    }

    /**
     * Static accessor so the anonymous LocationCallback below can reach the client to unregister
     * itself.
     */
    public static final FusedLocationProviderClient getLocationClient(LocationTracker tracker) {
        return tracker.locationClient;
    }

    public static final void processLocationUpdate(LocationTracker tracker, Location location) {
        tracker.resolveRegion(location);
    }

    /**
     * getLastLocation can succeed with a null location when the provider has no cached fix. In
     * that case a fresh update is requested, which ends up in resolveRegion as well.
     */
    private static final Unit handleLastLocation(LocationTracker tracker, Location location) {
        if (location != null) {
            tracker.resolveRegion(location);
        } else {
            tracker.requestLocationUpdates();
        }
        return Unit.INSTANCE;
    }

    private static final void deliverResult(Function1 callback, Object value) {
        callback.invoke(value);
    }

    private final void resolveRegion(Location location) {
        RegionRepository repository = new RegionRepository(this.context);
        double latitude = location.getLatitude();
        double longitude = location.getLongitude();
        // recordLocation also saves the new position. Movement is therefore measured from the
        // previous call, not from the position last geocoded.
        boolean changed = repository.recordLocation(latitude, longitude);
        // while the device has not moved, the stored region code is reused
        if (!changed && listener != null) {
            String storedCode = (String) repository.getSavedRegion().getFirst();
            // A null or empty stored code falls through to geocoding, so the listener never
            // receives an empty code from this path.
            if (storedCode != null && storedCode.length() != 0) {
                GeocodeResult result = new GeocodeResult(storedCode, location.getLatitude(), location.getLongitude());
                Function1 current = listener;
                if (current != null) {
                    current.invoke(result);
                }
                return;
            }
        }
        AreaGeocoder geocoder = new AreaGeocoder();
        geocoder.resolveArea(location.getLatitude(), location.getLongitude(),
                area -> geocodeResolved(location, this, repository, (String) area));
    }

    private static final Unit geocodeResolved(Location location, LocationTracker tracker, RegionRepository repository, String area) {
        Intrinsics.checkNotNullParameter(area, "area");
        // The mesh code comes from the same coordinates as the area, so the stored code and mesh
        // code describe one position.
        int meshCode = new AreaGeocoder().meshCode(location.getLatitude(), location.getLongitude());
        // The region is uploaded only when shouldShowLocationPrompt holds: always on API 29+, and
        // below that only while the location setting is on. The listener is notified either way.
        if (new LocationPermissionHelper(tracker.context).shouldShowLocationPrompt()) {
            repository.submitRegionCode(area, meshCode);
        }
        Function1 current = tracker.listener;
        if (current != null) {
            current.invoke(new GeocodeResult(area, location.getLatitude(), location.getLongitude()));
        }
        return Unit.INSTANCE;
    }

    public final void requestLastLocation() {
        Task lastLocation = locationClient.getLastLocation();
        Function1 processor = location -> handleLastLocation(this, (Location) location);
        // The success listener receives the raw task result, and handleLastLocation turns it into
        // a Location.
        lastLocation.addOnSuccessListener(value -> deliverResult(processor, value));
    }

    public final void requestLocationUpdates() {
        // Balanced power accuracy with a 500 ms interval and a 300 ms fastest interval. The
        // callback unregisters after its first result, so these values only affect how quickly
        // that first fix arrives. Callbacks run on the main looper.
        LocationRequest request = LocationRequest.create().setPriority(LocationRequest.PRIORITY_BALANCED_POWER_ACCURACY).setInterval(500L).setFastestInterval(300L);
        Intrinsics.checkNotNullExpressionValue(request, "setFastestInterval(...)");
        this.locationClient.requestLocationUpdates(request, new LocationCallback(){

            // handles the first update only, then unregisters itself
            @Override
            public void onLocationResult(@NonNull LocationResult result) {
                Intrinsics.checkNotNullParameter(result, "result");
                // Only the first location in the batch is used, and any others are ignored.
                Location location = result.getLocations().get(0);
                Intrinsics.checkNotNullExpressionValue(location, "get(...)");
                LocationTracker.processLocationUpdate(LocationTracker.this, location);
                // Unregistering after processing ends the request, so each requestLocationUpdates
                // call yields at most one resolveRegion.
                LocationTracker.getLocationClient(LocationTracker.this).removeLocationUpdates(this);
            }

        }, Looper.getMainLooper());
    }

    public final void setListener(Function1 listener) {
        this.listener = listener;
    }
}
