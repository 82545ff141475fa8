package app.widget;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;

import app.branelor.MainApplication;

import kotlin.jvm.internal.Intrinsics;

public final class ThemeChecker {
    // True when the light colour scheme is in effect
    public final boolean isLightTheme() {
        Context context = MainApplication.Companion.getContext();
        SharedPreferences sharedPreferences = context.getSharedPreferences("theme", 0);
        int sdkInt = Build.VERSION.SDK_INT;
        // By default this follows the device setting on API 29 and later.
        boolean useDeviceColorScheme = sharedPreferences.getBoolean("useDeviceColorScheme", sdkInt >= 29);
        String colorScheme = sharedPreferences.getString("colorScheme", null);
        if (useDeviceColorScheme) {
            if (sdkInt >= 29) {
                // 48 masks the night-mode bits of uiMode, and 16 means night mode is off.
                return (MainApplication.Companion.getContext().getResources().getConfiguration().uiMode & 48) == 16;
            }
            // Below API 29 the device scheme never counts as light.
            return false;
        }
        // A missing colorScheme counts as not light.
        return Intrinsics.areEqual(colorScheme, "light");
    }
}
