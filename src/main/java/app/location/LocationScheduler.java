package app.location;

import android.net.http.HttpResponseCache;
import android.util.Log;

import app.branelor.MainApplication;
import app.branelor.background.location.LocationWorker;

import java.io.File;
import java.io.IOException;
import java.util.concurrent.TimeUnit;

import q6.r_2;

import u0.b_2;
import u0.m_2;
import u0.q_2;
import u0.w_2;
import u0.x_2;

public final class LocationScheduler {
    public static final LocationScheduler instance = new LocationScheduler();
    private static final String logTag = "Location";
    private static final String workerTag = "LocationWorker";

    private LocationScheduler() {
        super();
    }

    public final void stop() {
        Log.v("LocationWorker", "stop");
        // Cancels by the same tag that start attaches to the request.
        w_2.e(MainApplication.Companion.getContext()).a(logTag);
        if (new LocationPermissionHelper(MainApplication.Companion.getContext()).shouldShowLocationPrompt()) {
            final RegionRepository repository = new RegionRepository(MainApplication.Companion.getContext());
            // On API 29+, stopping also resets the region stored on the server.
            repository.resetRegion();
        }
    }

    public final void start() {
        Log.v("LocationWorker", "start");
        w_2 manager = w_2.e(MainApplication.Companion.getContext());
        r_2.f(manager, "getInstance(...)");
        String tag = logTag;
        b_2 constraints = new b_2.a_2().b(m_2.CONNECTED).a();
        r_2.f(constraints, "build(...)");
        // periodic work every 30 minutes while a network is connected
        x_2 request = ((q_2.a_2) ((q_2.a_2) new q_2.a_2(LocationWorker.class, 30L, TimeUnit.MINUTES).a(tag)).e(constraints)).b();
        r_2.f(request, "build(...)");
        final q_2 metering = (q_2) request;
        // Under one unique name with REPLACE, calling start again swaps in the new schedule
        // instead of adding a second one.
        manager.d(workerTag, u0.d_2.REPLACE, metering);
    }

    public static final void installHttpCache() {
        // An already installed cache is kept, so repeated calls are harmless.
        if (HttpResponseCache.getInstalled() != null) {
            return;
        }
        try {
            // 5242880 bytes = 5 × 1024 × 1024, a 5 MiB cache.
            HttpResponseCache.install(new File(MainApplication.Companion.getContext().getCacheDir(), "http"), 5242880L);
        } catch (IOException e) {
            // On failure the app continues without a response cache.
            Log.i(logTag, "HTTP response cache installation failed:" + e);
        }
    }

    public static final void refreshSchedule() {
        LocationPermissionHelper helper = new LocationPermissionHelper(MainApplication.Companion.getContext());
        // Scheduling follows hasFullLocationAccess, so below API 29 an enabled widget also keeps
        // the worker running.
        if (helper.hasFullLocationAccess()) {
            LocationScheduler.instance.start();
        } else {
            LocationScheduler.instance.stop();
        }
    }
}
