/*
 * Singleton that starts and stops the periodic WorkManager job that refreshes widgets, using the
 * application context.
 */
package widgetupdate;

import android.util.Log;

import androidx.work.Constraints;
import androidx.work.ExistingPeriodicWorkPolicy;
import androidx.work.NetworkType;
import androidx.work.PeriodicWorkRequest;
import androidx.work.WorkManager;

import app.branelor.MainApplication;
import app.branelor.background.widget.WidgetWorker;

import java.util.concurrent.TimeUnit;

import kotlin.jvm.internal.Intrinsics;

public final class WidgetWorkScheduler {
   public static final WidgetWorkScheduler INSTANCE = new WidgetWorkScheduler();

   private WidgetWorkScheduler() {
   }

   public final void enqueue() {
      Log.v("WidgetWorkManager", "start");
      WorkManager workManager = WorkManager.getInstance(MainApplication.Companion.getContext());
      Intrinsics.checkNotNullExpressionValue(workManager, "getInstance(...)");
      Constraints constraints = (new Constraints.Builder()).setRequiredNetworkType(NetworkType.CONNECTED).build();
      Intrinsics.checkNotNullExpressionValue(constraints, "build(...)");
      // Runs WidgetWorker every 30 minutes, only while a network connection is available, tagged
      // "Widget" so that cancel can find it.
      PeriodicWorkRequest workRequest = (new PeriodicWorkRequest.Builder(WidgetWorker.class, 30L, TimeUnit.MINUTES)).addTag("Widget").setConstraints(constraints).build();
      Intrinsics.checkNotNullExpressionValue(workRequest, "build(...)");
      // The unique name with REPLACE means a second enqueue replaces the existing schedule instead
      // of adding another.
      workManager.enqueueUniquePeriodicWork("WidgetWorker", ExistingPeriodicWorkPolicy.REPLACE, workRequest);
   }

   public final void cancel() {
      Log.v("WidgetWorkManager", "stop");
      // Cancels by tag rather than by unique name, so any other work carrying the "Widget" tag
      // stops too.
      WorkManager.getInstance(MainApplication.Companion.getContext()).cancelAllWorkByTag("Widget");
   }
}
