package app.location;

import app.device.DeviceIdentity;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;

import c6.B_2;
import c6.o_2;

import f0.b_2;

import org.json.JSONException;
import org.json.JSONObject;

import q6.r_2;

import x3.s_2;
import x3.v_2;

/**
 * Keeps the last location and region in the "location" preferences and reports region changes to
 * the notification server.
 */
public final class RegionRepository {
    public final class RegionUploadTask extends AsyncTask {
        protected Void uploadRegion(o_2... param) {
            r_2.g(param, "param");
            // Only the first pair is read, as (region code, mesh code). An empty code with 0 is
            // the reset request.
            o_2 request = param[0];
            String regionCode = (String) request.a();
            int meshCode = ((Number) request.b()).intValue();
            String id = new DeviceIdentity().getId();
            // Without a device id nothing is stored or sent, so the same region is treated as new
            // on the next call.
            if (id == null) {
                return null;
            }
            // The region is saved before the request is sent. A failed request therefore is not
            // retried until the region changes again.
            o_2 update = RegionRepository.updateRegion(RegionRepository.this, regionCode, meshCode);
            boolean changed = (Boolean) update.a();
            boolean resetNotification = (Boolean) update.b();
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
            return uploadRegion((o_2[]) param);
        }
    }

    private final Context context;
    private final SharedPreferences prefs;
    private final String baseUrl;
    private final String appDomain;

    public RegionRepository(Context context) {
        super();
        r_2.g(context, "context");
        this.appDomain = "alerts.example";
        this.baseUrl = "https://notifications." + "alerts.example" + "/api/v2/devices/";
        this.context = context;
        this.prefs = context.getSharedPreferences("location", 0);
    }

    private static final B_2 ignoreRegionResponse(G3.a_2 result) {
        r_2.g(result, "<unused var>");
        return B_2.a;
    }

    private static final B_2 ignorePostResponse(G3.a_2 result) {
        r_2.g(result, "<unused var>");
        return B_2.a;
    }

    public static final o_2 updateRegion(RegionRepository repository, String regionCode, int meshCode) {
        return repository.updateRegionCode(regionCode, meshCode);
    }

    public static final String getDefaultNotification(RegionRepository regionRepository) {
        return regionRepository.getNotificationDefault();
    }

    public static final void postRegion(RegionRepository repository, String id, String regionCode, int meshCode, String defaultNotification) {
        repository.postRegionLocation(id, regionCode, meshCode, defaultNotification);
    }

    private final o_2 updateRegionCode(String regionCode, int meshCode) {
        int currentMeshCode = this.prefs.getInt("meshcode", 0);
        String currentCode = this.prefs.getString("code", null);
        // Either part differing counts as a change. For example, the same code with mesh 533946
        // after 533945 is a change.
        boolean hasChanged = !r_2.c(regionCode, currentCode) || meshCode != currentMeshCode;
        // The stored code is empty both before the first save and after resetRegion. In either
        // case the next upload carries the default notification setting.
        boolean resetNotification = currentCode == null || currentCode.length() == 0;
        if (!hasChanged) {
            return new o_2(Boolean.FALSE, Boolean.FALSE);
        }
        // commit writes synchronously on this background thread, so the saved value is in place
        // before the upload starts.
        saveRegionCode(regionCode, meshCode);
        return new o_2(Boolean.TRUE, Boolean.valueOf(resetNotification));
    }

    private final void fetchRegion(String regionUrl) {
        v_2.a_2.a(w3.a_2.c, regionUrl, null, 2, null).u(response -> ignoreRegionResponse((G3.a_2) response));
    }

    private final String getNotificationDefault() {
        return b_2.a(this.context).getString("notification_default", null);
    }

    private final void postJson(String regionUrl, JSONObject payload) {
        s_2 request = v_2.a_2.d(w3.a_2.c, regionUrl, null, 2, null);
        String requestBody = payload.toString();
        r_2.f(requestBody, "toString(...)");
        z3.a_2.b(request, requestBody, null, 2, null).u(response -> ignorePostResponse((G3.a_2) response));
    }

    private final void postRegionLocation(String id, String regionCode, int meshCode, String defaultNotification) {
        if (id == null) {
            return;
        }
        String regionUrl = this.baseUrl + id + "/regions/locational";
        JSONObject payload = new JSONObject();
        // An empty code means reset. No payload is built, and the regions URL goes through
        // fetchRegion instead. Responses on both paths are ignored.
        if (!r_2.c(regionCode, "")) {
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
        prefs.edit().putFloat("lat", (float)latitude).putFloat("lon", (float)longitude).apply();
    }

    private final void saveRegionCode(String regionCode, int meshCode) {
        prefs.edit().putString("code", regionCode).putInt("meshcode", meshCode).commit();
    }

    // stores the new position and tells whether it moved about 0.001 degrees or more from the stored one
    public final boolean recordLocation(double latitude, double longitude) {
        float oldLatitude = this.prefs.getFloat("lat", 0.0f);
        float oldLongitude = this.prefs.getFloat("lon", 0.0f);
        double distance = Math.pow(latitude - oldLatitude, 2.0) + Math.pow(longitude - oldLongitude, 2.0);
        // The position is saved on every call, even when it has not moved. Each call compares
        // against the previous call, so a slow drift under the threshold never counts as a move.
        saveLocation(latitude, longitude);
        // The squared distance is compared with 0.001² = 1e-6. For example, moving 0.0008 in both
        // latitude and longitude gives 1.28e-6, which counts as moved. Before anything is stored,
        // the reference point is (0, 0).
        return distance > (float) Math.pow(0.001f, 2.0);
    }

    public final void resetRegion() {
        RegionRepository.RegionUploadTask regionUpload = new RegionRepository.RegionUploadTask();
        // Stores an empty code with mesh 0 and requests the regions URL without a payload.
        regionUpload.execute(new o_2[]{new o_2("", Integer.valueOf(0))});
    }

    public final o_2 getSavedLocation() {
        // Returns null until both coordinates have been stored once.
        if (!prefs.contains("lat") || !this.prefs.contains("lon")) {
            return null;
        }
        return new o_2(Float.valueOf(prefs.getFloat("lat", 0.0f)), Float.valueOf(prefs.getFloat("lon", 0.0f)));
    }

    public final o_2 getSavedRegion() {
        // Returns (null, 0) when no region has been saved.
        return new o_2(prefs.getString("code", null), Integer.valueOf(prefs.getInt("meshcode", 0)));
    }

    public final void submitRegionCode(String regionCode, int meshCode) {
        r_2.g(regionCode, "code");
        RegionRepository.RegionUploadTask regionUpload = new RegionRepository.RegionUploadTask();
        regionUpload.execute(new o_2[]{new o_2(regionCode, Integer.valueOf(meshCode))});
    }
}
