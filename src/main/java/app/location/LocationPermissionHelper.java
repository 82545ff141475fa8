/*
 * Answers location-permission questions for the location feature and keeps its on/off setting in
 * default shared preferences under "deviceLocation". The checks differ by API level. From API 29
 * (Q) they rest on the background-location permission alone. Below API 29 they also need the user
 * setting, or a location widget. Changing the setting starts or stops the LocationScheduler job.
 */
package app.location;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;

import app.widget.WidgetConfigStore;

import androidx.core.content.ContextCompat;
import androidx.preference.PreferenceManager;

import kotlin.jvm.internal.Intrinsics;

public final class LocationPermissionHelper {
    private final String prefKey;
    private Context context;

    public LocationPermissionHelper(Context context) {
        Intrinsics.checkNotNullParameter(context, "context");
        this.context = context;
        this.prefKey = "deviceLocation";
    }

    public final boolean hasLocationPermission() {
        // From API 29 the background-location permission is checked. Below that, fine location is
        // the only permission involved.
        String permission = Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q ? Manifest.permission.ACCESS_BACKGROUND_LOCATION : Manifest.permission.ACCESS_FINE_LOCATION;
        return ContextCompat.checkSelfPermission(this.context, permission) == PackageManager.PERMISSION_GRANTED;
    }

    public final boolean hasBackgroundPermission() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            return hasLocationPermission();
        }
        // Below API 29 there is no separate background permission, so the stored setting stands in
        // for it.
        return isLocationEnabled() && hasLocationPermission();
    }

    public final boolean isLocationEnabled() {
        return PreferenceManager.getDefaultSharedPreferences(this.context).getBoolean(this.prefKey, false);
    }

    public final void setLocationEnabled(boolean enabled) {
        // The setting is applied before the scheduler call, so any isLocationEnabled read made
        // from start() or stop() already sees the new value. The job starts only when the setting
        // is on and permission is held. Otherwise it is stopped.
        PreferenceManager.getDefaultSharedPreferences(this.context).edit().putBoolean(this.prefKey, enabled).apply();
        if (enabled && hasLocationPermission()) {
            LocationScheduler.instance.start();
        } else {
            LocationScheduler.instance.stop();
        }
    }

    public final boolean shouldShowLocationPrompt() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            return true;
        }
        // On API 29+ this is always true, so callers that use it as a gate always proceed there.
        return isLocationEnabled();
    }

    public final boolean hasFullLocationAccess() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            return hasLocationPermission();
        }
        // Below API 29, a location widget counts the same as the location setting.
        boolean enabled = isLocationEnabled() || new WidgetConfigStore().hasLocationWidget();
        return enabled && this.hasLocationPermission();
    }
}
