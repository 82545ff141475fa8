/*
 * Registers the app's native modules with React Native: createNativeModules builds a new instance
 * of each of six bridge modules around the context it is given.
 */
package config

import app.branelor.bridge.AppConfig
import app.branelor.bridge.LocalNotification
import app.branelor.bridge.Notification
import app.branelor.bridge.ThemeConfig
import app.branelor.notification.live.LiveUpdateBridge
import app.branelor.widget.bridge.WidgetBridge
import com.facebook.react.ReactPackage
import com.facebook.react.bridge.NativeModule
import com.facebook.react.bridge.ReactApplicationContext

/** The app's own native modules, handed to the React host by MainApplication. */
class AppReactPackage : ReactPackage {
  /**
   * Every module shares the one ReactApplicationContext passed in, and each call makes new
   * instances.
   */
  override fun createNativeModules(reactContext: ReactApplicationContext): List<NativeModule> =
      listOf(
          AppConfig(reactContext),
          LocalNotification(reactContext),
          Notification(reactContext),
          ThemeConfig(reactContext),
          LiveUpdateBridge(reactContext),
          WidgetBridge(reactContext),
      )
}
