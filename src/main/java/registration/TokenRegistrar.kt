package registration

import androidx.preference.PreferenceManager
import app.branelor.MainApplication
import app.device.DeviceIdentity
import com.github.kittinunf.fuel.Fuel
import org.json.JSONObject

/** Keeps a new Firebase messaging token and hands it to the notification server. */
class TokenRegistrar {
  private val baseUrl = "https://notifications.alerts.example/api/v2/devices/"

  fun register(token: String) {
    PreferenceManager.getDefaultSharedPreferences(MainApplication.context).edit()
        .putString(DeviceIdentity.FCM_TOKEN_KEY, token)
        .apply()
    // Sent like RegionRepository's uploads: a JSON body under the device id, response ignored.
    val url = baseUrl + DeviceIdentity().getDeviceId() + "/token"
    Fuel.post(url).body(JSONObject().put("token", token).toString()).response { _ -> }
  }
}
