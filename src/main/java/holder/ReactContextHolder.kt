package holder

import com.facebook.react.bridge.ReactContext

/** The React context of the Notification module, for events sent from outside the module. */
object ReactContextHolder {
  @Volatile private var context: ReactContext? = null

  fun setContext(reactContext: ReactContext) {
    context = reactContext
  }

  fun getContext(): ReactContext? = context
}
