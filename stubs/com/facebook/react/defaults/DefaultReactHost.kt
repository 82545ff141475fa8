// Stand-in for React Native's DefaultReactHost.
package com.facebook.react.defaults

import android.content.Context
import com.facebook.react.ReactHost
import com.facebook.react.ReactNativeHost

object DefaultReactHost {
  /**
   * Returns an empty host and ignores its arguments; React Native's builds a working host from
   * them.
   */
  fun getDefaultReactHost(context: Context, reactNativeHost: ReactNativeHost): ReactHost =
      object : ReactHost {}
}
