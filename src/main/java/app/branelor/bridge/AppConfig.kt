/*
 * Exposes a native module named "AppConfig" to JavaScript for notification and Do Not Disturb
 * checks, for opening system settings screens, and for storing values the app reads elsewhere.
 * Query methods answer through a Promise, while store and open methods return nothing and act at
 * once. Several writes go to the default shared preferences under keys that
 * MainActivity.getLaunchOptions reads back as launch props, so the key names must stay in step.
 * DND state comes from the "critical" notification channel on API 26 and above, and from
 * notification policy access below that.
 */
package app.branelor.bridge

import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.os.Build
import android.provider.Settings
import androidx.core.app.NotificationManagerCompat
import androidx.preference.PreferenceManager
import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod
import com.facebook.react.bridge.UiThreadUtil
import com.facebook.react.bridge.WritableArray
import com.facebook.react.bridge.WritableNativeArray
import com.facebook.react.bridge.WritableNativeMap
import com.google.android.gms.common.ConnectionResult
import com.google.android.gms.common.GoogleApiAvailability
import config.AppConfigStore
import app.location.LocationPermissionHelper
import alerts.NotificationChannels
import alerts.SoundPlayer
import app.device.DeviceIdentity
import util.LanguageStore

class AppConfig(var reactContext: ReactApplicationContext) : ReactContextBaseJavaModule(reactContext) {
  companion object {
    private const val ACTION_APP_NOTIFICATION_PROMOTION_SETTINGS = "android.settings.APP_NOTIFICATION_PROMOTION_SETTINGS"
    private const val API_LEVEL_PROMOTED_NOTIFICATIONS = 36
  }

  /**
   * Id of the channel whose DND bypass setting counts as critical-alert permission.
   * openCriticalNotificationChannel expects NotificationChannels to create a channel with this id.
   */
  private val channelIdCritical: String = "critical"
  override fun getName(): String {
    return "AppConfig"
  }

  @ReactMethod
  fun canAccessDnd(promise: Promise) {
    promise.resolve(_canAccessDnd())
  }

  /**
   * True once the user has granted notification policy (DND) access to this app.
   */
  fun _canAccessDnd(): Boolean {
    val notificationManager = reactContext.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
    return notificationManager.isNotificationPolicyAccessGranted
  }

  @ReactMethod
  fun canBypassDnd(promise: Promise) {
    // Channels exist from API 26; below that, the policy access grant stands in. A missing channel
    // resolves false rather than rejecting.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
      val notificationManager = reactContext.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
      val channel = notificationManager.getNotificationChannel(channelIdCritical)
      if (channel != null) {
        promise.resolve(channel.canBypassDnd());
      } else {
        promise.resolve(false)
      }
    } else {
      promise.resolve(_canAccessDnd())
    }
  }

  @ReactMethod
  fun agreedTerms() {
    PreferenceManager.getDefaultSharedPreferences(reactContext).edit()
      .putBoolean("isAgreedTerms", true)
      .apply()
    createNotificationChannels()
  }

  @ReactMethod
  fun hasActivityAccessDnd(promise: Promise) {
    // Resolves true when some installed activity handles the DND access settings action, which
    // tells the JS side whether openNotificationPolicyAccess can show anything.
    promise.resolve(
      Intent(Settings.ACTION_NOTIFICATION_POLICY_ACCESS_SETTINGS).resolveActivity(
        reactContext.packageManager
      ) != null
    )
  }

  /**
   * Same check as canBypassDnd without the version branch; callers must be on API 26 or above,
   * which dnd() ensures.
   */
  fun _canBypassDnd(): Boolean {
    val notificationManager = reactContext.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
    val channel = notificationManager.getNotificationChannel(channelIdCritical)
    return if (channel != null) {
    channel.canBypassDnd();
    } else {
    false;
    }
  }

  @ReactMethod
  fun isEnabledLocationalNotification(promise: Promise) {
    // Each call builds a fresh LocationPermissionHelper on the React context, so no helper state
    // is kept between calls.
    promise.resolve(
      LocationPermissionHelper(reactContext).isLocationEnabled()
    )
  }

  @ReactMethod
  fun enableLocationalNotification(enabled: Boolean) {
    LocationPermissionHelper(reactContext).setLocationEnabled(enabled);
  }

  @ReactMethod
  fun isAvailableLocationalNotification(promise: Promise) {
    promise.resolve(
      LocationPermissionHelper(reactContext).hasBackgroundPermission()
    )
  }

  /**
   * All six values are passed unchanged to a new AppConfigStore.
   */
  @ReactMethod
  fun storeConfig(isAlarm: Boolean, isRegion: Boolean, isAreaCode: Boolean, onVibrate: Boolean, thunderJson: String, notificationInterval: Int) {
    AppConfigStore().save(isAlarm, isRegion, isAreaCode, onVibrate, thunderJson, notificationInterval)
  }

  @ReactMethod
  fun storeMigrationCount(count: Int) {
    PreferenceManager.getDefaultSharedPreferences(reactContext).edit()
      .putInt("migrationCount", count)
      .apply()
  }

  @ReactMethod
  fun storeNotificationConfig(config: String) {
    PreferenceManager.getDefaultSharedPreferences(reactContext).edit()
      .putString("notification_default", config)
      .apply()
  }

  @ReactMethod
  fun storeRegisteredNotificationConfig(config: String) {
    PreferenceManager.getDefaultSharedPreferences(reactContext).edit()
      .putString("notification_registered", config)
      .apply()
  }

  /**
   * Called from agreedTerms and from openCriticalNotificationChannel.
   */
  fun createNotificationChannels() {
    NotificationChannels.createChannels()
  }

  @ReactMethod
  fun storeSubscription(expired: Int) {
    PreferenceManager.getDefaultSharedPreferences(reactContext).edit()
      .putInt("subscriptionExpires", expired)
      .apply()
  }

  @ReactMethod
  fun setEarlyAccess(enabled: Boolean) {
    PreferenceManager.getDefaultSharedPreferences(reactContext).edit()
      .putBoolean("isEarlyAccessEnabled", enabled)
      .apply()
  }

  @ReactMethod
  fun isNotificationEnabled(promise: Promise) {
    // Resolves a two-element array: whether notifications are allowed at all, then whether
    // critical alerts are allowed according to dnd().
    val isNotificationAllowed = NotificationManagerCompat.from(reactContext).areNotificationsEnabled()
    val isCriticalAllowed = dnd()
    val array = Arguments.createArray().apply {
      pushBoolean(isNotificationAllowed)
      pushBoolean(isCriticalAllowed)
    }
    promise.resolve(array)
  }

  @ReactMethod
  fun openCriticalNotificationChannel() {
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
      val notificationManager = reactContext.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
      // If the channel was never created, creates all channels and looks again. If it is still
      // missing, no screen opens.
      var channel = notificationManager.getNotificationChannel(channelIdCritical)
      if(channel == null) {
        createNotificationChannels()
        channel = notificationManager.getNotificationChannel(channelIdCritical)
      }
      if(channel != null) {
        val intent = Intent(Settings.ACTION_CHANNEL_NOTIFICATION_SETTINGS)
        intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK
        intent.putExtra(Settings.EXTRA_APP_PACKAGE, reactContext.packageName)
        intent.putExtra(Settings.EXTRA_CHANNEL_ID, channel.id)
        reactContext.startActivity(intent)
      }
    }
  }

  @ReactMethod
  fun openNotificationPolicyAccess() {
    val intent = Intent(Settings.ACTION_NOTIFICATION_POLICY_ACCESS_SETTINGS)
    intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK
    intent.putExtra(Settings.EXTRA_APP_PACKAGE, reactContext.packageName)
    // Starts only if some activity handles the action, so on devices without that screen the call
    // does nothing.
    if (intent.resolveActivity(reactContext.packageManager) != null) {
      reactContext.startActivity(intent)
    }
  }

  @ReactMethod
  fun getFCMToken(promise: Promise) {
    promise.resolve(
      DeviceIdentity().getFCMToken()
    )
  }

  @ReactMethod
  fun getDeviceId(promise: Promise) {
    promise.resolve(
      DeviceIdentity().getDeviceId()
    )
  }

  @ReactMethod
  fun getNotificationConfig(promise: Promise) {
    val pref = PreferenceManager.getDefaultSharedPreferences(reactContext)
    // Each value is null when never stored; JS receives an object with "default" and "registered".
    val defaultConfig = pref.getString("notification_default", null)
    val registeredConfig = pref.getString("notification_registered", null)
    val map = WritableNativeMap().apply {
      putString("default", defaultConfig)
      putString("registered", registeredConfig)
    }
    promise.resolve(map)
  }

  @ReactMethod
  fun storeLanguage(lang: String) {
    // Storing and reading take the React context, while getPreferredLanguage below needs none.
    LanguageStore().setLanguage(reactContext, lang)
  }

  @ReactMethod
  fun getLanguage(promise: Promise) {
    promise.resolve(
      LanguageStore().getLanguage(reactContext)
    )
  }

  @ReactMethod
  fun getPreferredLanguage(promise: Promise) {
    promise.resolve(
      LanguageStore().getPreferredLanguage()
    )
  }

  @ReactMethod
  fun showGooglePlayServiceDialog() {
    // The dialog needs an activity and the UI thread; with no current activity, nothing is shown.
    UiThreadUtil.runOnUiThread {
      val activity = reactContext.currentActivity
      if (activity != null) {
        GoogleApiAvailability.getInstance().showErrorDialogFragment(activity, ConnectionResult.SERVICE_VERSION_UPDATE_REQUIRED, 1001)
      }
    }
  }

  @ReactMethod
  fun setCriticalVolume(volume: Int) {
    SoundPlayer.setCriticalVolume(volume)
  }

  @ReactMethod
  fun getCriticalVolume(promise: Promise) {
    // Resolves the current critical volume followed by the maximum volume, both taken from
    // SoundPlayer.
    val player = SoundPlayer
    val arr: WritableArray = Arguments.createArray()
    arr.pushInt(player.getCriticalVolume())
    arr.pushInt(player.getMaxVolume())
    promise.resolve(arr)
  }

  fun dnd(): Boolean {
    // Used by isNotificationEnabled. It picks the same source as canBypassDnd: channel bypass on
    // API 26 and above, policy access below.
    return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
      _canBypassDnd()
    } else {
      _canAccessDnd()
    }
  }

  @ReactMethod
  fun getLastLocation(promise: Promise) {
    // Reads the separate "location" preferences file; if nothing was saved, the array is [null,
    // 0].
    val prefs = reactContext.getSharedPreferences("location", Context.MODE_PRIVATE)
    val name = prefs.getString("code", null)
    val meshcode = prefs.getInt("meshcode", 0)
    val result = WritableNativeArray()
    result.pushString(name)
    result.pushInt(meshcode)
    promise.resolve(result)
  }

  @ReactMethod
  fun openPromotedNotificationSettings() {
    // Below the promoted-notification API level this returns without opening anything.
    if (Build.VERSION.SDK_INT < API_LEVEL_PROMOTED_NOTIFICATIONS) return
    val intent = Intent(ACTION_APP_NOTIFICATION_PROMOTION_SETTINGS).apply {
      flags = Intent.FLAG_ACTIVITY_NEW_TASK
      putExtra(Settings.EXTRA_APP_PACKAGE, reactContext.packageName)
    }
    if (intent.resolveActivity(reactContext.packageManager) != null) {
      reactContext.startActivity(intent)
    }
  }

  @ReactMethod
  fun canPostPromotedNotifications(promise: Promise) {
    // Resolves false before touching the API when the OS is too old or notifications are off
    // entirely, so the reflective lookup runs only when both checks pass.
    if (Build.VERSION.SDK_INT < API_LEVEL_PROMOTED_NOTIFICATIONS) {
      promise.resolve(false)
      return
    }
    val granted = NotificationManagerCompat.from(reactContext).areNotificationsEnabled()
    if (!granted) {
      promise.resolve(false)
      return
    }
    val nm = reactContext.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
    // Looked up reflectively; any failure counts as not allowed
    val allowed = runCatching {
      android.app.NotificationManager::class.java
        .getMethod("canPostPromotedNotifications")
        .invoke(nm) as Boolean
    }.getOrDefault(false)
    promise.resolve(allowed)
  }
}
