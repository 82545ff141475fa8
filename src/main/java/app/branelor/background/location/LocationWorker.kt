package app.branelor.background.location

import android.content.Context
import androidx.work.Worker
import androidx.work.WorkerParameters
import app.location.GeocodeResult
import app.location.LocationTracker
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import widgetupdate.WidgetUpdater

/** Periodic work: resolves the device's region from its location, then refreshes the widgets. */
class LocationWorker(context: Context, params: WorkerParameters) : Worker(context, params) {
  override fun doWork(): Result {
    val found = LinkedBlockingQueue<GeocodeResult>()
    val tracker = LocationTracker(applicationContext)
    tracker.setListener { found.offer(it as GeocodeResult) }
    tracker.requestLastLocation()
    // The tracker answers on the main thread; the widgets are fetched here, off it.
    val location = found.poll(60, TimeUnit.SECONDS) ?: return Result.retry()
    WidgetUpdater(applicationContext).updateWidgets(location)
    return Result.success()
  }
}
