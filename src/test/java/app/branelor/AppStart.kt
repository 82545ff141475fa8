package app.branelor

import androidx.work.testing.WorkManagerTestInitHelper
import android.os.Bundle
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/**
 * The app's start on the JVM: Robolectric hosts MainApplication and MainActivity with the stand-in
 * React host, and the launch options the activity hands to JS are printed. Run by the README's
 * start command, not by the test suite.
 */
@RunWith(RobolectricTestRunner::class)
class AppStart {
  @Test
  fun start() {
    val app = RuntimeEnvironment.getApplication()
    WorkManagerTestInitHelper.initializeTestWorkManager(app)
    val launch = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
    val activity = Robolectric.buildActivity(MainActivity::class.java, launch).setup().get()
    println("Launch options handed to JS (${activity.reactActivityDelegate.mainComponentName}):")
    print(activity.reactActivityDelegate.appProperties!!, "  ")
  }

  private fun print(bundle: Bundle, indent: String) {
    for (key in bundle.keySet().sorted()) {
      @Suppress("DEPRECATION") val value = bundle.get(key)
      if (value is Bundle) {
        println("$indent$key:")
        print(value, "$indent  ")
      } else {
        println("$indent$key = $value")
      }
    }
  }
}
