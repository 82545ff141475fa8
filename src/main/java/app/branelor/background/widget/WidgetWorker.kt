package app.branelor.background.widget

import android.content.Context
import androidx.work.Worker
import androidx.work.WorkerParameters
import widgetupdate.WidgetUpdater

/** Periodic work: refreshes every configured widget (location widgets wait for LocationWorker). */
class WidgetWorker(context: Context, params: WorkerParameters) : Worker(context, params) {
  override fun doWork(): Result {
    WidgetUpdater(applicationContext).updateWidgets(null)
    return Result.success()
  }
}
