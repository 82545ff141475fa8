/*
 * Refreshes a live-update notification one second before an event's arrival time. It arms two
 * triggers for that moment: an in-process coroutine delay, and a wake-up alarm aimed at
 * LiveUpdateAlarmReceiver. The event id and arrival time are written to private preferences, so
 * isAlarmFor and matchesAlarm can later check whether a fired alarm still belongs to the current
 * event. A generation counter guarded by lock retires earlier coroutines: each schedule or
 * cancelPending bumps it, and a coroutine acts only if the value it captured is still current.
 */
package app.branelor.notification.live

import android.app.AlarmManager
import android.content.Context
import android.os.SystemClock
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import androidx.core.app.NotificationManagerCompat

internal object LiveUpdateAlarm {
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)
    private val lock = Any()
    private var job: Job? = null
    /**
     * Read and written only under lock; a launched job compares its captured copy with this to
     * learn whether a newer call has superseded it.
     */
    private var generation = 0L

    fun cancelPending(context: Context) {
        synchronized(lock) {
            generation++
            job?.cancel()
            job = null
        }
        cancelAlarm(context)
    }

    fun clear(context: Context) {
        // Stored state is wiped after cancelling, so isAlarmFor and matchesAlarm return false for
        // any event id until the next schedule.
        cancelPending(context)
        context.getSharedPreferences(PrefsName, Context.MODE_PRIVATE)
            .edit()
            .clear()
            .commit()
    }

    fun isAlarmFor(context: Context, eventId: String): Boolean {
        return context.getSharedPreferences(PrefsName, Context.MODE_PRIVATE)
            .getString(EventIdKey, null) == eventId
    }

    fun matchesAlarm(context: Context, eventId: String, arrivalAtMillis: Long): Boolean {
        val preferences = context.getSharedPreferences(PrefsName, Context.MODE_PRIVATE)
        // Both the id and the exact arrival time must match; a state stored without an arrival
        // time reads back as Long.MIN_VALUE.
        return preferences.getString(EventIdKey, null) == eventId &&
            preferences.getLong(ArrivalAtMillisKey, GuardArrivalAtAbsence) == arrivalAtMillis
    }

    fun schedule(
        context: Context,
        content: LiveUpdateContent,
        isRealtimeMonitoringOn: Boolean,
        quakeBaseEpochMillis: Long?,
    ) {
        val arrivalAtMillis = content.arrivalAtMillis
        // A plum arrival or an unknown time gives nothing to wait for, so any earlier pending
        // refresh is dropped instead.
        if (content.isPlumArrival || arrivalAtMillis == null) {
            cancelPending(context)
            return
        }

        // Fires one second early: an arrival 10 000 ms away gives a 9 000 ms delay, while an
        // arrival within the next second gives zero or less and cancels instead.
        val delayMillis = arrivalAtMillis - System.currentTimeMillis() - 1000L
        if (delayMillis <= 0) {
            cancelPending(context)
            return
        }

        val applicationContext = context.applicationContext
        storeEventState(applicationContext, content)
        scheduleAlarm(applicationContext, content, isRealtimeMonitoringOn, quakeBaseEpochMillis)

        // Captured inside the lock so the coroutine checks against the generation of this exact
        // call.
        var currentGeneration = 0L
        synchronized(lock) {
            generation += 1
            currentGeneration = generation
            job?.cancel()
            job =
                scope.launch {
                    // 到達の直前まで待機し、その間に世代が変わっていなければ通知を更新する
                    delay(delayMillis)
                    synchronized(lock) {
                        if (currentGeneration != generation) {
                            return@synchronized
                        }
                        // quakeBaseEpochMillis acts as an expiry instant; the time left until it
                        // is passed to the notifier, and a null base skips the expiry check.
                        val remainingValidityMillis = quakeBaseEpochMillis?.let {
                            it - System.currentTimeMillis()
                        }
                        // Once the expiry has passed, the notification is removed rather than
                        // refreshed.
                        if (remainingValidityMillis != null && remainingValidityMillis <= 0) {
                            NotificationManagerCompat.from(applicationContext).cancel(LiveUpdateDismissReceiver.LIVE_UPDATE_NOTIFICATION_ID)
                        } else {
                            LiveUpdateNotifier.INSTANCE.post(
                                applicationContext,
                                content,
                                true,
                                isRealtimeMonitoringOn,
                                remainingValidityMillis,
                            )
                        }
                        // The coroutine has done the refresh, so the wake-up alarm set for the
                        // same moment is cancelled.
                        cancelAlarm(applicationContext)
                        job = null
                    }
                }
        }
    }

    private fun scheduleAlarm(
        context: Context,
        content: LiveUpdateContent,
        isRealtimeMonitoringOn: Boolean,
        quakeBaseEpochMillis: Long?,
    ) {
        val alarmManager = context.getSystemService(AlarmManager::class.java)!!
        val alarmIntent =
            LiveUpdateAlarmReceiver.createPendingIntent(
                context,
                content,
                isRealtimeMonitoringOn,
                quakeBaseEpochMillis,
            )
        // Any alarm already registered with a matching pending intent is removed first, so only
        // one stays outstanding.
        alarmManager.cancel(alarmIntent)
        val elapsedRealtime = SystemClock.elapsedRealtime()
        val arrivalAtMillis = content.arrivalAtMillis!!
        // Same one-second-early delay as in schedule, clamped at zero and counted on the
        // elapsed-realtime clock, so wall-clock changes do not shift it.
        val delayMillis =
            (arrivalAtMillis - System.currentTimeMillis() - 1000L).coerceAtLeast(0L)
        alarmManager.setAndAllowWhileIdle(
            AlarmManager.ELAPSED_REALTIME_WAKEUP,
            elapsedRealtime + delayMillis,
            alarmIntent,
        )
    }

    private fun storeEventState(context: Context, content: LiveUpdateContent) {
        // commit writes synchronously, so the state is saved before scheduleAlarm arms the alarm.
        context.getSharedPreferences(PrefsName, Context.MODE_PRIVATE)
            .edit()
            .putString(EventIdKey, content.eventId)
            .putLong(ArrivalAtMillisKey, content.arrivalAtMillis ?: GuardArrivalAtAbsence)
            .commit()
    }

    private fun cancelAlarm(context: Context) {
        val alarmManager = context.getSystemService(AlarmManager::class.java)!!
        alarmManager.cancel(LiveUpdateAlarmReceiver.createPendingIntent(context))
    }

    private const val PrefsName = "live_update_alarm"
    private const val EventIdKey = "event_id"
    private const val ArrivalAtMillisKey = "arrival_at_millis"
    /**
     * Stored when an event has no arrival time, and returned when no time is stored.
     */
    private const val GuardArrivalAtAbsence = Long.MIN_VALUE
}
