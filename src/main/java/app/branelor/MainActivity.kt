/*
 * Hosts the React Native root component "proto" and builds its initial props. getLaunchOptions
 * packs stored preferences plus the theme and app config bundles, and the delegate adds the
 * launching intent's "notification" and "url" extras on top of that. Every touch goes to the
 * touch-through handler before normal dispatch. onCreate sets the bar icon appearance, runs the
 * React setup in super.onCreate, then starts the startup coroutine.
 */
package app.branelor

import android.os.Bundle
import android.view.MotionEvent
import androidx.preference.PreferenceManager
import app.branelor.bridge.ThemeConfig
import com.facebook.react.ReactActivity
import com.facebook.react.ReactActivityDelegate
import com.facebook.react.defaults.DefaultNewArchitectureEntryPoint.fabricEnabled
import com.facebook.react.defaults.DefaultReactActivityDelegate
import com.rome2rio.android.reactnativetouchthroughview.TouchThroughTouchHandler
import com.rome2rio.android.reactnativetouchthroughview.TouchThroughTouchHandlerInterface
import config.AppConfigStore
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import app.location.LocationScheduler
import androidx.core.view.WindowCompat
import util.StartupTasks

class MainActivity : ReactActivity(), TouchThroughTouchHandlerInterface {
  override fun getMainComponentName(): String = "proto"

  override fun createReactActivityDelegate(): ReactActivityDelegate =
      object : DefaultReactActivityDelegate(
          this,
          mainComponentName,
          // If you opted-in for the New Architecture, we enable the Fabric Renderer.
          fabricEnabled) {
        // Starts from the activity's preference bundle and adds each extra only when the intent
        // carries it, so a plain launch yields no "notification" or "url" key at all.
        override fun getLaunchOptions(): Bundle {
          val bundle = this@MainActivity.getLaunchOptions()
          if(this@MainActivity.intent.hasExtra("notification")) {
            bundle.putString("notification", this@MainActivity.intent.getStringExtra("notification"))
          }
          if(this@MainActivity.intent.hasExtra("url")) {
            bundle.putString("url", this@MainActivity.intent.getStringExtra("url"))
          }
          return bundle
        }
      }
  override fun getTouchThroughTouchHandler(): TouchThroughTouchHandler { return touchThroughHelper }

  private val touchThroughHelper = TouchThroughTouchHandler()

  /**
   * The handler sees each event first, but the return value still comes from normal dispatch, so
   * nothing is consumed here.
   */
  override fun dispatchTouchEvent(ev: MotionEvent): Boolean {
    touchThroughHelper.handleTouchEvent(ev)
    return super.dispatchTouchEvent(ev)
  }
  override fun onCreate(savedInstanceState: Bundle?) {
    // Applied before super.onCreate; false here asks for light-colored status and navigation bar
    // icons.
    WindowCompat.getInsetsController(window, window.decorView).apply {
      isAppearanceLightStatusBars = false
      isAppearanceLightNavigationBars = false
    }
    super.onCreate(savedInstanceState)
    launchStartupCoroutine()
  }

  private fun launchStartupCoroutine() {
    // The three steps run one after another on the main dispatcher, in this order.
    CoroutineScope(Dispatchers.Main).launch {
      StartupTasks().start()
      LocationScheduler.installHttpCache()
      LocationScheduler.refreshSchedule()
    }
  }

  fun getLaunchOptions(): Bundle {
    val bundle = Bundle()
    val appPrefs = PreferenceManager.getDefaultSharedPreferences(this)
    // Missing keys fall back to false or 0. These keys are written by the AppConfig bridge module
    // in agreedTerms, storeSubscription, setEarlyAccess and storeMigrationCount.
    bundle.putBoolean("isAgreedTerms", appPrefs.getBoolean("isAgreedTerms", false))
    bundle.putInt("subscriptionExpires", appPrefs.getInt("subscriptionExpires", 0))
    bundle.putBoolean("isEarlyAccessEnabled", appPrefs.getBoolean("isEarlyAccessEnabled", false))
    bundle.putString("language", appPrefs.getString("language", ""))
    bundle.putInt("migrationCount", appPrefs.getInt("migrationCount", 0))
    bundle.putBundle("themeConfig", ThemeConfig.getBundle())
    bundle.putBundle("appConfig", AppConfigStore.bundle)
    return bundle;
  }
}
