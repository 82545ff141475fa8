/*
 * Keeps the last device position and region code in the private "location" preferences and reports
 * region changes to a remote device endpoint with Fuel. recordLocation stores a position and
 * reports whether it moved. submitRegionCode and resetRegion pass a (code, mesh code) pair to an
 * AsyncTask. That task saves the pair via updateRegionCode and, if it changed, posts it. An empty
 * code instead triggers a GET on the same URL. Responses are discarded. Without a device id from
 * DeviceIdentity, nothing is saved or sent.
 */
package app.location;

import app.device.DeviceIdentity;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;

import androidx.preference.PreferenceManager;

import com.github.kittinunf.fuel.Fuel;
import com.github.kittinunf.fuel.core.Request;
import com.github.kittinunf.result.Result;

import kotlin.Pair;
import kotlin.Unit;
import kotlin.jvm.internal.Intrinsics;

import org.json.JSONException;
import org.json.JSONObject;

import java.nio.charset.StandardCharsets;

public final class RegionRepository {
    public final class RegionUploadTask extends AsyncTask {
        /**
         * Runs on the AsyncTask background thread, and only param[0] is read. The pair holds a
         * String code and a Number mesh code.
         */
        protected Void uploadRegion(Pair... param) {
            Intrinsics.checkNotNullParameter(param, "param");
            Pair request = param[0];
            String regionCode = (String) request.getFirst();
            int meshCode = ((Number) request.getSecond()).intValue();
            String id = new DeviceIdentity().getDeviceId();
            if (id == null) {
                return null;
            }
            // The pair is saved before the request is made. If the request fails, the new code
            // stays stored, and the same pair submitted again is reported as unchanged and not
            // resent.
            Pair update = RegionRepository.updateRegion(RegionRepository.this, regionCode, meshCode);
            boolean changed = (Boolean) update.getFirst();
            boolean resetNotification = (Boolean) update.getSecond();
            if (changed) {
                String defaultNotification;
                // the default notification setting is only sent when no region was stored before
                if (resetNotification) {
                    defaultNotification = RegionRepository.getDefaultNotification(RegionRepository.this);
                } else {
                    defaultNotification = null;
                }
                RegionRepository.postRegion(RegionRepository.this, id, regionCode, meshCode, defaultNotification);
            }
            return null;
        }

        @Override
        public Object doInBackground(Object[] param) {
            return uploadRegion((Pair[]) param);
        }
    }

    private final Context context;
    private final SharedPreferences prefs;
    private final String baseUrl;
    private final String appDomain;

    public RegionRepository(Context context) {
        super();
        Intrinsics.checkNotNullParameter(context, "context");
        this.appDomain = "alerts.example";
        // All device requests go to this base URL followed by the device id.
        this.baseUrl = "https://notifications." + this.appDomain + "/api/v2/devices/";
        this.context = context;
        this.prefs = context.getSharedPreferences("location", Context.MODE_PRIVATE);
    }

    private static final Unit ignoreRegionResponse(Result result) {
        Intrinsics.checkNotNullParameter(result, "<unused var>");
        return Unit.INSTANCE;
    }

    private static final Unit ignorePostResponse(Result result) {
        Intrinsics.checkNotNullParameter(result, "<unused var>");
        return Unit.INSTANCE;
    }

    public static final Pair updateRegion(RegionRepository repository, String regionCode, int meshCode) {
        return repository.updateRegionCode(regionCode, meshCode);
    }

    public static final String getDefaultNotification(RegionRepository regionRepository) {
        return regionRepository.getNotificationDefault();
    }

    public static final void postRegion(RegionRepository repository, String id, String regionCode, int meshCode, String defaultNotification) {
        repository.postRegionLocation(id, regionCode, meshCode, defaultNotification);
    }

    private final Pair updateRegionCode(String regionCode, int meshCode) {
        // Defaults when nothing is stored: mesh code 0 and code null. Any non-empty first
        // submission therefore counts as a change.
        int currentMeshCode = this.prefs.getInt("meshcode", 0);
        String currentCode = this.prefs.getString("code", null);
        // A change in either field counts. Example: stored "A"/123 and new "A"/124 give hasChanged
        // true, and the pair is saved.
        boolean hasChanged = !Intrinsics.areEqual(regionCode, currentCode) || meshCode != currentMeshCode;
        boolean resetNotification = currentCode == null || currentCode.length() == 0;
        if (!hasChanged) {
            return new Pair(Boolean.FALSE, Boolean.FALSE);
        }
        saveRegionCode(regionCode, meshCode);
        return new Pair(Boolean.TRUE, Boolean.valueOf(resetNotification));
    }

    private final void fetchRegion(String regionUrl) {
        // A bare GET whose result is ignored. It is used when the region code is empty.
        Fuel.INSTANCE.get(regionUrl, null).response(response -> ignoreRegionResponse((Result) response));
    }

    private final String getNotificationDefault() {
        return PreferenceManager.getDefaultSharedPreferences(this.context).getString("notification_default", null);
    }

    private final void postJson(String regionUrl, JSONObject payload) {
        Request request = Fuel.INSTANCE.post(regionUrl, null);
        String requestBody = payload.toString();
        Intrinsics.checkNotNullExpressionValue(requestBody, "toString(...)");
        request.body(requestBody, StandardCharsets.UTF_8).response(response -> ignorePostResponse((Result) response));
    }

    private final void postRegionLocation(String id, String regionCode, int meshCode, String defaultNotification) {
        if (id == null) {
            return;
        }
        // For example, id "d1" gives baseUrl + "d1/regions/locational". The POST and the GET share
        // this URL.
        String regionUrl = this.baseUrl + id + "/regions/locational";
        JSONObject payload = new JSONObject();
        // Only the empty code from resetRegion takes the GET branch. Every other code is posted as
        // JSON with its mesh code.
        if (!Intrinsics.areEqual(regionCode, "")) {
            try {
                payload.put("code", regionCode);
                payload.put("meshCode", meshCode);
                if (defaultNotification != null) {
                    payload.put("extra", defaultNotification);
                }
            } catch (JSONException e) {
                // keys are fixed and values are never NaN, so put does not fail here
                throw new IllegalStateException(e);
            }
            postJson(regionUrl, payload);
        } else {
            fetchRegion(regionUrl);
        }
    }

    private final void saveLocation(double latitude, double longitude) {
        // Coordinates are stored as floats, so precision beyond about seven significant digits is
        // lost between calls.
        prefs.edit().putFloat("lat", (float)latitude).putFloat("lon", (float)longitude).apply();
    }

    private final void saveRegionCode(String regionCode, int meshCode) {
        // commit writes synchronously. The caller, uploadRegion, runs on the background thread, so
        // the wait stays off the main thread.
        prefs.edit().putString("code", regionCode).putInt("meshcode", meshCode).commit();
    }

    // stores the new position and tells whether it moved about 0.001 degrees or more from the stored one
    public final boolean recordLocation(double latitude, double longitude) {
        float oldLatitude = this.prefs.getFloat("lat", 0.0f);
        float oldLongitude = this.prefs.getFloat("lon", 0.0f);
        // Squared Euclidean distance in degrees, compared with 0.001² to avoid a square root.
        // Example: stored 35.0/139.0 and new 35.0005/139.0005 give 5e-7, which is not above 1e-6,
        // so the result is false. With nothing stored, both defaults are 0, so nearly any real
        // position counts as moved.
        double distance = Math.pow(latitude - oldLatitude, 2.0) + Math.pow(longitude - oldLongitude, 2.0);
        saveLocation(latitude, longitude);
        return distance > (float) Math.pow(0.001f, 2.0);
    }

    public final void resetRegion() {
        RegionRepository.RegionUploadTask regionUpload = new RegionRepository.RegionUploadTask();
        // An empty code with mesh code 0 reaches postRegionLocation, which issues the GET instead
        // of a POST.
        regionUpload.execute(new Pair[]{new Pair("", Integer.valueOf(0))});
    }

    public final Pair<Float, Float> getSavedLocation() {
        // null only when either coordinate has never been stored.
        if (!prefs.contains("lat") || !this.prefs.contains("lon")) {
            return null;
        }
        return new Pair(Float.valueOf(prefs.getFloat("lat", 0.0f)), Float.valueOf(prefs.getFloat("lon", 0.0f)));
    }

    public final Pair getSavedRegion() {
        // The code may be null and the mesh code 0 when nothing has been saved. LocationTracker
        // reads the first element.
        return new Pair(prefs.getString("code", null), Integer.valueOf(prefs.getInt("meshcode", 0)));
    }

    public final void submitRegionCode(String regionCode, int meshCode) {
        Intrinsics.checkNotNullParameter(regionCode, "code");
        RegionRepository.RegionUploadTask regionUpload = new RegionRepository.RegionUploadTask();
        regionUpload.execute(new Pair[]{new Pair(regionCode, Integer.valueOf(meshCode))});
    }
}
