/*
 * Starts and stops one periodic LocationWorker job through WorkManager, using the application
 * context from MainApplication. It also installs a process-wide HTTP response cache. start
 * enqueues the job under a unique name. stop cancels it by tag and may ask RegionRepository to
 * upload an empty region. refreshSchedule picks start or stop from
 * LocationPermissionHelper.hasFullLocationAccess.
 */
package app.location;

import android.net.http.HttpResponseCache;
import android.util.Log;

import app.branelor.MainApplication;
import app.branelor.background.location.LocationWorker;

import java.io.File;
import java.io.IOException;
import java.util.concurrent.TimeUnit;

import androidx.work.Constraints;
import androidx.work.ExistingPeriodicWorkPolicy;
import androidx.work.NetworkType;
import androidx.work.PeriodicWorkRequest;
import androidx.work.WorkManager;

import kotlin.jvm.internal.Intrinsics;

public final class LocationScheduler {
    public static final LocationScheduler instance = new LocationScheduler();
    private static final String logTag = "Location";
    private static final String workerTag = "LocationWorker";

    private LocationScheduler() {
        super();
    }

    public final void stop() {
        Log.v("LocationWorker", "stop");
        // Cancels by the tag "Location", which start adds to every request, so any job this class
        // enqueued is cancelled.
        WorkManager.getInstance(MainApplication.Companion.getContext()).cancelAllWorkByTag(logTag);
        // On API 29+ the prompt check is always true, so the region is reset on every stop. Below
        // that, the reset happens only while the user setting is on.
        if (new LocationPermissionHelper(MainApplication.Companion.getContext()).shouldShowLocationPrompt()) {
            final RegionRepository repository = new RegionRepository(MainApplication.Companion.getContext());
            repository.resetRegion();
        }
    }

    public final void start() {
        Log.v("LocationWorker", "start");
        WorkManager manager = WorkManager.getInstance(MainApplication.Companion.getContext());
        Intrinsics.checkNotNullExpressionValue(manager, "getInstance(...)");
        Constraints constraints = new Constraints.Builder().setRequiredNetworkType(NetworkType.CONNECTED).build();
        Intrinsics.checkNotNullExpressionValue(constraints, "build(...)");
        // periodic work every 30 minutes while a network is connected
        PeriodicWorkRequest request = new PeriodicWorkRequest.Builder(LocationWorker.class, 30L, TimeUnit.MINUTES).addTag(logTag).setConstraints(constraints).build();
        Intrinsics.checkNotNullExpressionValue(request, "build(...)");
        // REPLACE cancels any job already enqueued under this unique name and enqueues the new
        // one. Repeated start calls therefore leave a single job, with its period restarted.
        manager.enqueueUniquePeriodicWork(workerTag, ExistingPeriodicWorkPolicy.REPLACE, request);
    }

    public static final void installHttpCache() {
        // If a cache is already installed, it is kept, and repeated calls do nothing.
        if (HttpResponseCache.getInstalled() != null) {
            return;
        }
        try {
            // The cache lives in an "http" directory under the app cache directory, with a 5 MiB
            // (5242880-byte) size limit. An IOException is logged, and requests then run without a
            // cache.
            HttpResponseCache.install(new File(MainApplication.Companion.getContext().getCacheDir(), "http"), 5242880L);
        } catch (IOException e) {
            Log.i(logTag, "HTTP response cache installation failed:" + e);
        }
    }

    public static final void refreshSchedule() {
        LocationPermissionHelper helper = new LocationPermissionHelper(MainApplication.Companion.getContext());
        // Scheduling follows hasFullLocationAccess, so below API 29 a location widget also keeps
        // the worker running.
        if (helper.hasFullLocationAccess()) {
            LocationScheduler.instance.start();
        } else {
            LocationScheduler.instance.stop();
        }
    }
}
