/*
 * Exposes a React Native module named "LiveUpdate" with show, showArchive and cancel. show and
 * showArchive both go through start, which turns the JS options map into LiveUpdateOptions and
 * validates it. Argument checks run first, then SDK level, notification permission and whether
 * notifications are enabled; the promise is rejected with the first failing error code. Only after
 * every check passes is LiveUpdateService started in the foreground, and the promise resolves with
 * a summary map. cancel runs the same teardown steps as LiveUpdateDismissReceiver.
 */
package app.branelor.notification.live

import android.Manifest
import android.content.pm.PackageManager
import android.os.Build
import androidx.core.app.NotificationManagerCompat
import androidx.core.content.ContextCompat
import app.branelor.notification.live.LiveUpdateDismissReceiver.Companion.LIVE_UPDATE_NOTIFICATION_ID
import app.quake.ForecastProcessor
import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod
import com.facebook.react.bridge.ReadableMap

internal class LiveUpdateBridge(
  private val reactContext: ReactApplicationContext,
) : ReactContextBaseJavaModule(reactContext) {
  override fun getName(): String = "LiveUpdate"

  @ReactMethod
  fun show(
    options: ReadableMap,
    promise: Promise,
  ) {
    start(options, replayArchive = false, promise)
  }

  @ReactMethod
  fun showArchive(
    options: ReadableMap,
    promise: Promise,
  ) {
    start(options, replayArchive = true, promise)
  }

  private fun start(
    options: ReadableMap,
    replayArchive: Boolean,
    promise: Promise,
  ) {
    val request =
      try {
        // A missing key or wrong type throws here and is reported as E_INVALID_ARGUMENT, carrying
        // the require message such as "eventId is required".
        options.toLiveUpdateOptions(replayArchive)
      } catch (error: Exception) {
        promise.reject(ERROR_INVALID_ARGUMENT, "Invalid Live Update options: ${error.message}", error)
        return
      }

    if (request.epicenterName.isBlank()) {
      promise.reject(ERROR_INVALID_ARGUMENT, "epicenterName must not be blank")
      return
    }
    // Rejects both a null parse result and a parse that yields no hypocenters.
    val hypocenters = ForecastProcessor.parseHypocenters(request.hs)
    if (hypocenters.isNullOrEmpty()) {
      promise.reject(ERROR_INVALID_ARGUMENT, "hs must contain a valid hypocenter")
      return
    }
    // Only showArchive can set this value, because toLiveUpdateOptions reads it only when
    // replayArchive is true.
    if (request.archiveStartAtMillis != null && request.archiveStartAtMillis <= 0L) {
      promise.reject(ERROR_INVALID_ARGUMENT, "archiveStartAtMillis must be positive")
      return
    }
    // Coordinates must be both present or both absent. For example, latitude 35.0 with no
    // longitude is rejected.
    if ((request.latitude == null) != (request.longitude == null)) {
      promise.reject(ERROR_INVALID_ARGUMENT, "latitude and longitude must be specified together")
      return
    }

    val sdkInt = Build.VERSION.SDK_INT
    // Checked before any permission check, so devices below API 37 get E_UNSUPPORTED even when
    // notifications are blocked.
    if (sdkInt < API_LEVEL_METRIC_STYLE) {
      promise.reject(ERROR_UNSUPPORTED, "MetricStyle requires Android 17 or later")
      return
    }
    // POST_NOTIFICATIONS is a runtime permission only from API 33 (TIRAMISU), so on older levels
    // this check is skipped.
    if (
      sdkInt >= Build.VERSION_CODES.TIRAMISU &&
      ContextCompat.checkSelfPermission(reactContext, Manifest.permission.POST_NOTIFICATIONS) !=
      PackageManager.PERMISSION_GRANTED
    ) {
      promise.reject(ERROR_PERMISSION, "Notification permission is not granted")
      return
    }
    // Even with the permission granted, the user can switch notifications off for the app.
    if (!NotificationManagerCompat.from(reactContext).areNotificationsEnabled()) {
      promise.reject(ERROR_PERMISSION, "Notifications are disabled")
      return
    }

    try {
      val startIntent =
        LiveUpdateService.createStartIntent(
          context = reactContext,
          epicenterName = request.epicenterName,
          eventId = request.eventId,
          hs = request.hs,
          isWarning = request.isWarning,
          isCancel = request.isCancel,
          archiveStartAt = request.archiveStartAtMillis,
          debugOffset = request.debugOffsetMillis,
          debugIxbetia = request.debugIxbetia,
          latitude = request.latitude,
          longitude = request.longitude,
          pollingIxbetia = request.pollingIxbetia,
        )
      // An exception while building the intent or starting the service is caught below and
      // reported as E_LIVE_UPDATE.
      ContextCompat.startForegroundService(
        reactContext,
        startIntent,
      )
      promise.resolve(
        Arguments.createMap().apply {
          // usesMetricStyle and requestedPromotion are always true. replayingArchive is true only
          // for requests that carry an archive start.
          putBoolean("usesMetricStyle", true)
          putBoolean("requestedPromotion", true)
          putBoolean("pollingIxbetia", request.pollingIxbetia)
          putBoolean("replayingArchive", request.archiveStartAtMillis != null)
          putInt("sdkInt", sdkInt)
        },
      )
    } catch (error: Exception) {
      promise.reject(ERROR_NOTIFICATION, "Failed to start Live Update", error)
    }
  }

  @ReactMethod
  fun cancel() {
    // Has no promise, so JS gets no result or error from teardown.
    LiveUpdateAlarm.clear(reactContext)
    reactContext.stopService(LiveUpdateService.createServiceIntent(reactContext))
    NotificationManagerCompat.from(reactContext).cancel(LIVE_UPDATE_NOTIFICATION_ID)
  }

  /**
   * Arguments are positional and must follow the LiveUpdateOptions constructor order. JS numbers
   * arrive as doubles and toLong truncates them, so 1500.9 becomes 1500. pollingIxbetia defaults
   * to true when absent or null.
   */
  private fun ReadableMap.toLiveUpdateOptions(replayArchive: Boolean) =
    LiveUpdateOptions(
      requireString("epicenterName"),
      requireString("eventId"),
      requireString("hs"),
      optionalBoolean("isWarning"),
      optionalBoolean("isCancel"),
      if (replayArchive) requireDouble("archiveStartAtMillis").toLong() else null,
      optionalDouble("debugOffsetMillis")?.toLong(),
      optionalString("debugIxbetia"),
      optionalDouble("latitude"),
      optionalDouble("longitude"),
      optionalBoolean("pollingIxbetia", default = true),
    )

  /**
   * A missing or null key fails the require with "key is required". A null from getString gives
   * the "must be a string" error.
   */
  private fun ReadableMap.requireString(key: String): String {
    require(hasKey(key) && !isNull(key)) { "$key is required" }
    return getString(key) ?: throw IllegalArgumentException("$key must be a string")
  }

  private fun ReadableMap.optionalString(key: String): String? =
    if (hasKey(key) && !isNull(key)) getString(key) else null

  private fun ReadableMap.optionalDouble(key: String): Double? =
    if (hasKey(key) && !isNull(key)) getDouble(key) else null

  private fun ReadableMap.requireDouble(key: String): Double {
    require(hasKey(key) && !isNull(key)) { "$key is required" }
    return getDouble(key)
  }

  /**
   * Returns default both when the key is absent and when it is explicitly null.
   */
  private fun ReadableMap.optionalBoolean(
    key: String,
    default: Boolean = false,
  ): Boolean =
    if (hasKey(key) && !isNull(key)) getBoolean(key) else default

  private companion object {
    const val ERROR_INVALID_ARGUMENT = "E_INVALID_ARGUMENT"
    const val ERROR_UNSUPPORTED = "E_UNSUPPORTED"
    const val ERROR_PERMISSION = "E_NOTIFICATION_PERMISSION"
    const val ERROR_NOTIFICATION = "E_LIVE_UPDATE"
    const val API_LEVEL_METRIC_STYLE = 37
  }
}
