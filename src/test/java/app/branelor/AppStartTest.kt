/*
 * Robolectric tests of the app's start and its bridge modules. Each test gets a test WorkManager
 * and a TestServer that catches Fuel requests, and tearDown closes the server. Tests call modules
 * found on the current React context, or launch MainActivity and read the launch options it hands
 * to JS. They then check the stored settings, notification channels, emitted events, promise
 * answers and enqueued widget work.
 */
package app.branelor

import android.app.Application
import android.app.NotificationManager
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.net.http.HttpResponseCache
import android.os.Build
import androidx.work.WorkInfo
import androidx.work.WorkManager
import androidx.work.testing.WorkManagerTestInitHelper
import app.branelor.bridge.AppConfig
import app.branelor.bridge.Notification
import app.branelor.bridge.ThemeConfig
import app.widget.WidgetConfig
import app.widget.WidgetConfigStore
import com.facebook.react.ReactApplication
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContext
import com.facebook.react.bridge.WritableNativeMap
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.util.ReflectionHelpers

@RunWith(RobolectricTestRunner::class)
class AppStartTest {
  private val app: Application = RuntimeEnvironment.getApplication()
  private lateinit var server: TestServer
  /**
   * Read anew on each access from the application's React host, so it always names the context
   * that is current at that moment.
   */
  private val reactContext: ReactContext
    get() = (app as ReactApplication).reactNativeHost.currentReactContext

  /**
   * single() fails the test when the context holds no module of type T or more than one.
   */
  private inline fun <reified T> module(): T = reactContext.nativeModules.filterIsInstance<T>().single()

  @Before
  fun setUp() {
    // This must run before anything enqueues work, such as the launch's startup tasks or the
    // widget refresh in the theme test.
    WorkManagerTestInitHelper.initializeTestWorkManager(app)
    // Constructing the server registers its redirect interceptor, and tearDown removes it again,
    // so a test never sees another test's server.
    server = TestServer()
  }

  @After
  fun tearDown() = server.close()

  /**
   * setup() drives the activity through create, start and resume, so the launch options are
   * already built when it returns.
   */
  private fun launch(intent: Intent = app.packageManager.getLaunchIntentForPackage(app.packageName)!!) =
      Robolectric.buildActivity(MainActivity::class.java, intent).setup()

  @Test
  fun launchOptionsCarryTheStoredSettingsAndTheUrl() {
    // The settings are stored before the launch because the options are read when the activity is
    // created.
    module<AppConfig>().agreedTerms()
    module<AppConfig>().storeConfig(true, false, true, false, "{\"thunder\":1}", 30)
    module<AppConfig>().storeMigrationCount(3)
    module<ThemeConfig>().storeConfig("dark", false, "none", 1, 100, false, 2, false, 0)

    val options = launch(app.packageManager.getLaunchIntentForPackage(app.packageName)!!
        .putExtra("url", "app-nerv://eew/ev1")).get().reactActivityDelegate.appProperties!!

    assertTrue(options.getBoolean("isAgreedTerms"))
    assertEquals(3, options.getInt("migrationCount"))
    // No language is stored in this test, and the option comes back as an empty string, not as a
    // missing key.
    assertEquals("", options.getString("language"))
    assertEquals("app-nerv://eew/ev1", options.getString("url"))
    // The intent carries only a url, so the options get no notification key.
    assertFalse(options.containsKey("notification"))
    val theme = options.getBundle("themeConfig")!!
    assertEquals("dark", theme.getString("colorScheme"))
    assertEquals(2, theme.getInt("userFontThickness"))
    val appConfig = options.getBundle("appConfig")!!
    assertTrue(appConfig.getBoolean("isAlarm") && appConfig.getBoolean("isAreaCode") && !appConfig.getBoolean("isRegion"))
    assertEquals("{\"thunder\":1}", appConfig.getString("thunderJson"))
    assertEquals(30, appConfig.getInt("notificationInterval"))
    // the startup coroutine ran
    assertNotNull(HttpResponseCache.getInstalled())
  }

  @Test
  fun agreedTermsCreatesTheThreeChannels() {
    module<AppConfig>().agreedTerms()
    val channels = app.getSystemService(NotificationManager::class.java)!!.notificationChannels
    // Exactly these three channel ids, no more and no fewer.
    assertEquals(setOf("critical", "normal", "silent"), channels.map { it.id }.toSet())
    assertEquals(NotificationManager.IMPORTANCE_LOW, channels.single { it.id == "silent" }.importance)
  }

  @Test
  fun newIntentsReachJsAsEvents() {
    val controller = launch()
    // The third intent carries both extras, and only its notification reaches JS, as onNewIntent;
    // its url is dropped.
    controller.newIntent(Intent().putExtra("notification", "{\"id\":1}"))
    controller.newIntent(Intent().putExtra("url", "app-nerv://home/130010"))
    controller.newIntent(Intent().putExtra("notification", "{\"id\":2}").putExtra("url", "ignored"))

    val events = reactContext.emittedEvents.map { it[0] to (it[1] as Map<*, *>) }
    assertEquals(listOf(
        "onNewIntent" to mapOf("payload" to "{\"id\":1}"),
        "onNewIntentUrl" to mapOf("url" to "app-nerv://home/130010"),
        "onNewIntent" to mapOf("payload" to "{\"id\":2}")), events)
  }

  @Test
  fun receivedEventsReachOnlyAnActiveContext() {
    // A context created here was never started, so the event must not be emitted on it.
    val idle = ReactApplicationContext(app)
    Notification(idle)
    Notification.sendReceivedEvent("{\"a\":1}")
    assertTrue(idle.emittedEvents.isEmpty())

    // This makes sure the real module exists, and clearing its events leaves only what the next
    // send produces.
    module<Notification>()
    reactContext.emittedEvents.clear()
    Notification(reactContext as ReactApplicationContext)
    Notification.sendReceivedEvent("{\"a\":1}")
    assertEquals("onReceived", reactContext.emittedEvents.single()[0])
  }

  @Test
  fun notificationConfigIsNullUntilStored() {
    val config = module<AppConfig>()
    // Before anything is stored, both keys are present with null values.
    val before = TestPromise().also { config.getNotificationConfig(it) }.value as WritableNativeMap
    assertEquals(mapOf("default" to null, "registered" to null), before)

    config.storeNotificationConfig("{\"eew\":true}")
    config.storeRegisteredNotificationConfig("{\"eew\":false}")
    val after = TestPromise().also { config.getNotificationConfig(it) }.value
    assertEquals(mapOf("default" to "{\"eew\":true}", "registered" to "{\"eew\":false}"), after)
  }

  @Test
  fun themeChangesRefreshWidgetsOnlyWhenTheColourSchemeChanges() {
    // A stored widget config is in place so that a refresh has a widget to act on.
    WidgetConfigStore().saveAll(listOf(WidgetConfig(7, "HomeWidget", "130010", false, "Tokyo")))
    val theme = module<ThemeConfig>()
    val workManager = WorkManager.getInstance(app)
    fun widgetWorkEnqueued() = workManager.getWorkInfosForUniqueWork("WidgetWorker").get()
        .any { it.state == WorkInfo.State.ENQUEUED }

    theme.storeConfig("dark", false, "none", 0, 100, true, 0, true, 0)
    assertTrue(widgetWorkEnqueued())
    // Waiting on the result clears the queue before the next check.
    workManager.cancelUniqueWork("WidgetWorker").result.get()

    // Everything but the colour scheme changes, and no widget work follows.
    theme.storeConfig("dark", false, "sepia", 2, 120, false, 1, false, 1)
    assertFalse(widgetWorkEnqueued())

    theme.storeConfig("light", false, "sepia", 2, 120, false, 1, false, 1)
    assertTrue(widgetWorkEnqueued())
  }

  @Test
  fun criticalVolumeIsAnsweredWithTheMaximum() {
    val config = module<AppConfig>()
    config.setCriticalVolume(5)
    // The answer is a list holding the volume that was set and then the stream's maximum.
    val answer = TestPromise().also { config.getCriticalVolume(it) }.value as List<*>
    assertEquals(5, answer[0])
    assertTrue((answer[1] as Int) >= 5)
  }

  @Test
  fun canBypassDndAnswersBelowApi26Too() {
    val promise = TestPromise()
    shadowOf(app.getSystemService(NotificationManager::class.java)).setNotificationPolicyAccessGranted(true)
    // SDK_INT is forced to API 25 and put back in finally, so later tests see the usual value even
    // when the call throws.
    ReflectionHelpers.setStaticField(Build.VERSION::class.java, "SDK_INT", Build.VERSION_CODES.N_MR1)
    try {
      module<AppConfig>().canBypassDnd(promise)
    } finally {
      ReflectionHelpers.setStaticField(Build.VERSION::class.java, "SDK_INT", Build.VERSION_CODES.VANILLA_ICE_CREAM)
    }
    assertEquals(true, promise.value)
  }

  @Test
  fun receiversRegisteredAtRuntimeAreNotExported() {
    val receiver = object : BroadcastReceiver() {
      override fun onReceive(context: Context, intent: Intent) = Unit
    }
    // A plain call without flags is expected to be recorded with RECEIVER_NOT_EXPORTED set; the
    // mask keeps other flags out of the comparison.
    app.registerReceiver(receiver, IntentFilter("app.branelor.TEST"))
    val registered = shadowOf(app).registeredReceivers.single { it.broadcastReceiver === receiver }
    assertEquals(Context.RECEIVER_NOT_EXPORTED, registered.flags and Context.RECEIVER_NOT_EXPORTED)
  }
}
