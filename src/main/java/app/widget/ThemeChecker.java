/*
 * Decides whether the widget should render in light colours from the "theme" preferences. The
 * decision either follows the device's night-mode setting or a stored colour-scheme choice.
 */
package app.widget;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.Build;

import app.branelor.MainApplication;

import kotlin.jvm.internal.Intrinsics;

public final class ThemeChecker {
    // True when the light colour scheme is in effect
    public final boolean isLightTheme() {
        Context context = MainApplication.Companion.getContext();
        SharedPreferences sharedPreferences = context.getSharedPreferences("theme", Context.MODE_PRIVATE);
        int sdkInt = Build.VERSION.SDK_INT;
        // The default follows the API level, so a missing key means "follow the device" only on
        // Android 10 (Q) and later.
        boolean useDeviceColorScheme = sharedPreferences.getBoolean("useDeviceColorScheme", sdkInt >= Build.VERSION_CODES.Q);
        String colorScheme = sharedPreferences.getString("colorScheme", null);
        if (useDeviceColorScheme) {
            if (sdkInt >= Build.VERSION_CODES.Q) {
                // Light only when the night bits equal UI_MODE_NIGHT_NO. Undefined night mode and
                // YES both give dark.
                return (MainApplication.Companion.getContext().getResources().getConfiguration().uiMode & Configuration.UI_MODE_NIGHT_MASK) == Configuration.UI_MODE_NIGHT_NO;
            }
            // Reached only when the flag was explicitly stored true below Q, and it reports dark.
            return false;
        }
        // A missing scheme (null) or any value other than "light" counts as dark.
        return Intrinsics.areEqual(colorScheme, "light");
    }
}
