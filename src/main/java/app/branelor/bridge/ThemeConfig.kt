/*
 * Saves theme and font settings sent from JavaScript into the "theme" SharedPreferences file, and
 * reads them back as a Bundle through the static getBundle, which also adds the current
 * accessibility state. Before overwriting, storeConfig compares the incoming color scheme settings
 * with the stored ones. It asks WidgetConfigStore to reapply its enabled state only when they
 * differ. For useDeviceColorScheme and colorScheme, getBundle uses the same defaults as
 * storeConfig, so a config that was never saved reads the same way in both.
 */
package app.branelor.bridge

import android.content.Context
import android.os.Build
import android.os.Bundle
import android.view.accessibility.AccessibilityManager
import app.branelor.MainApplication
import app.widget.WidgetConfigStore
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod

class ThemeConfig(reactContext: ReactApplicationContext) :
    ReactContextBaseJavaModule(reactContext) {
    var reactContext: ReactApplicationContext
    /**
     * getBundle opens the same file by the literal "theme", so the two names must stay equal.
     */
    val preferencesName = "theme"

    init {
        this.reactContext = reactContext
    }

    override fun getName(): String {
        return "ThemeConfig"
    }

    @ReactMethod
    fun isBoldFontWeightEnabled(promise: Promise) {
        promise.resolve(isBoldFontWeightSet())
    }

    @ReactMethod
    fun storeConfig(
        colorScheme: String,
        useDeviceColorScheme: Boolean,
        filter: String,
        contrast: Int,
        userFontScale: Int,
        useDeviceFontScale: Boolean,
        fontThickness: Int,
        useDeviceFontThickness: Boolean,
        useReaderView: Int
    ) {
        val preferences = reactContext.getSharedPreferences(preferencesName, Context.MODE_PRIVATE)
        // The stored values are read before the editor writes, because apply() updates the
        // in-memory preferences at once and a later read would see the new values.
        val isUseDeviceColorSchemeKnown = preferences.getBoolean(
            "useDeviceColorScheme", Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q
        )
        val colorSchemeKnown = preferences.getString("colorScheme", null)
        val editor = preferences.edit()
        editor.putString("colorScheme", colorScheme)
        editor.putBoolean("useDeviceColorScheme", useDeviceColorScheme)
        editor.putString("filter", filter)
        editor.putInt("contrast", contrast)
        editor.putInt("userFontScale", userFontScale)
        editor.putBoolean("useDeviceFontScale", useDeviceFontScale)
        editor.putInt("fontThickness", fontThickness)
        editor.putBoolean("useDeviceFontThickness", useDeviceFontThickness)
        editor.putInt("useReaderView", useReaderView)
        editor.apply()
        // Example: stored "dark" and false with incoming "dark" and true triggers a reapply. On a
        // first save the stored scheme is null, so any non-null scheme triggers it.
        if (useDeviceColorScheme != isUseDeviceColorSchemeKnown
            || colorScheme != colorSchemeKnown
        ) {
            WidgetConfigStore().applyEnabledState()
        }
    }

    companion object {
        private fun isBoldFontWeightSet(): Boolean {
            // Font weight adjustment exists only from API 31. The short-circuit skips reading it
            // on older devices and reports false there.
            return Build.VERSION.SDK_INT >= Build.VERSION_CODES.S &&
                    MainApplication.context.resources.configuration.fontWeightAdjustment > 0
        }

        private val isScreenReaderEnabled: Boolean
            private get() {
                val accessibilityManager: AccessibilityManager = MainApplication.context
                    .getSystemService(Context.ACCESSIBILITY_SERVICE) as AccessibilityManager
                // Counts as a screen reader only when touch exploration is also on, so
                // accessibility enabled without it reads false.
                return (accessibilityManager.isEnabled
                        && accessibilityManager.isTouchExplorationEnabled)
            }

        @JvmStatic
        fun getBundle(): Bundle {
            val themeConfig =
                MainApplication.context.getSharedPreferences("theme", Context.MODE_PRIVATE)
            val sdkInt = Build.VERSION.SDK_INT
            val isUseDeviceColorSchemeSupported = sdkInt >= Build.VERSION_CODES.Q
            val isUseDeviceFontWeightSupported = sdkInt >= Build.VERSION_CODES.S

            val bundle = Bundle()
            bundle.putBoolean(
                "useDeviceColorScheme",
                themeConfig.getBoolean(
                    "useDeviceColorScheme",
                    isUseDeviceColorSchemeSupported
                )
            )
            bundle.putString("colorScheme", themeConfig.getString("colorScheme", null))
            bundle.putString("filter", themeConfig.getString("filter", null))
            bundle.putInt("contrast", themeConfig.getInt("contrast", 0))
            bundle.putInt("userFontScale", themeConfig.getInt("userFontScale", 0))
            bundle.putBoolean("useDeviceFontScale", themeConfig.getBoolean("useDeviceFontScale", true))
            // The stored key is "fontThickness", but the Bundle key is "userFontThickness", which
            // is what readers of the Bundle must use.
            bundle.putInt("userFontThickness", themeConfig.getInt("fontThickness", 0))
            bundle.putBoolean(
                "useDeviceFontThickness",
                themeConfig.getBoolean("useDeviceFontThickness", isUseDeviceFontWeightSupported)
            )
            bundle.putInt("useReaderView", themeConfig.getInt("useReaderView", 0))

            // Accessibility settings
            bundle.putBoolean("isScreenReaderEnabled", isScreenReaderEnabled)
            // Both accessibility values are computed on each call instead of being stored, so they
            // follow system changes made after storeConfig.
            bundle.putBoolean("isBoldTextEnabled", isBoldFontWeightSet())
            return bundle
        }
    }
}
