/*
 * Sets up the React Native host with the autolinked packages plus AppReactPackage, loading the
 * "index" module with Hermes on and developer support off. onCreate initializes the native library
 * loader and then publishes the application context through the static context field. Receiver
 * registration goes through an override that adds a not-exported flag where the platform requires
 * it.
 */
package app.branelor

import android.app.Application
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Build
import com.facebook.react.PackageList
import com.facebook.react.ReactApplication
import com.facebook.react.ReactHost
import com.facebook.react.ReactNativeHost
import com.facebook.react.ReactPackage
import com.facebook.react.defaults.DefaultReactHost.getDefaultReactHost
import com.facebook.react.defaults.DefaultReactNativeHost
import com.facebook.react.soloader.OpenSourceMergedSoMapping
import com.facebook.soloader.SoLoader
import config.AppReactPackage
import java.io.IOException

class MainApplication : Application(), ReactApplication {
  companion object {
    /**
     * Assigned in onCreate; reading it before that throws UninitializedPropertyAccessException.
     */
    @JvmStatic
    lateinit var context: Context
  }

  override val reactNativeHost: ReactNativeHost =
      object : DefaultReactNativeHost(this) {
        override fun getPackages(): MutableList<ReactPackage> =
            PackageList(this).packages.apply {
              // Packages that cannot be autolinked yet can be added manually here
              add(AppReactPackage())
            }

        override fun getJSMainModuleName(): String = "index"

        override fun getUseDeveloperSupport(): Boolean = false

        override val isNewArchEnabled: Boolean = false
        override val isHermesEnabled: Boolean = true
      }

  override val reactHost: ReactHost
    get() = getDefaultReactHost(applicationContext, reactNativeHost)

  override fun onCreate() {
    super.onCreate()
    try {
      // A loader failure is rethrown unchecked, so app startup fails instead of going on without
      // native libraries.
      SoLoader.init(this, OpenSourceMergedSoMapping)
    } catch (e: IOException) {
      throw RuntimeException(e)
    }
    context = getApplicationContext()
  }

  // Android 14+ requires an explicit export flag for runtime-registered receivers
  override fun registerReceiver(receiver: BroadcastReceiver?, filter: IntentFilter): Intent? {
    // Both the device and the target SDK must be at API 34 or above. Otherwise flags stays 0 and
    // the two-argument overload keeps its older behavior.
    val flags = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE &&
        applicationInfo.targetSdkVersion >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
      Context.RECEIVER_NOT_EXPORTED
    } else 0
    return if (flags != 0) {
      super.registerReceiver(receiver, filter, flags);
    } else {
      super.registerReceiver(receiver, filter)
    }
  }
}
