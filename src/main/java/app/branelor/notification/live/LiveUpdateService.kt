/*
 * Runs a short foreground service that keeps one earthquake early warning notification current
 * until the estimated shaking arrives, the event is cancelled or a 170-second cap runs out. A
 * start intent is parsed into a LiveUpdateRequest, which gets a first intensity forecast from its
 * hs payload and the device location. It then polls Ixbetia observations, live or from an archive
 * replay, on a coroutine. Each new batch is turned into forecasts and merged into the request's
 * content before the notification and LiveUpdateAlarm are refreshed. currentState, warningActive
 * and expiresAtMillis are shared between the main-thread callbacks and that coroutine, and every
 * start resets them before anything is posted.
 */
package app.branelor.notification.live

import android.app.Service
import android.content.Context
import android.content.Intent
import android.content.pm.ServiceInfo
import android.content.res.Configuration
import android.os.Build
import android.os.IBinder
import android.os.SystemClock
import android.util.Log
import app.location.RegionRepository
import app.ixbetia.IxbetiaModule
import alerts.NotificationChannels
import ixbetia.IxbetiaObservation
import app.quake.EEWHypocenter
import app.quake.EEWLocation
import app.quake.EewCalculator
import app.quake.EEWEarthquakeInfo
import app.quake.ForecastProcessor
import app.quake.EEWForecastResult
import app.quake.Language
import util.LanguageStore
import app.branelor.R
import app.branelor.notification.live.LiveUpdateDismissReceiver.Companion.LIVE_UPDATE_NOTIFICATION_ID
import androidx.core.app.NotificationManagerCompat
import androidx.core.app.ServiceCompat
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.awaitCancellation
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withTimeoutOrNull
import java.io.IOException
import java.time.Instant
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.util.Locale
import kotlin.coroutines.coroutineContext

/** Shows and updates the Live Update notification for one earthquake early warning event. */
class LiveUpdateService : Service() {
    companion object {
        /**
         * Archive file names are built in Tokyo time, so replay timestamps are converted to this
         * zone and not to the device zone.
         */
        private val tokyoZone: ZoneId = ZoneId.of("Asia/Tokyo")

        /**
         * Formats to whole seconds, so archive lookups step at most once per second of replay
         * time.
         */
        private val archiveFormatter =
                DateTimeFormatter.ofPattern("yyyyMMddHHmmss")

        fun createServiceIntent(context: Context): Intent =
                Intent(context, LiveUpdateService::class.java)

        /**
         * Null optional arguments are left out of the intent, so parseStartIntent's hasExtra
         * checks read them back as null rather than as 0 or 0.0.
         */
        fun createStartIntent(
            context: Context,
            epicenterName: String,
            eventId: String,
            hs: String,
            isWarning: Boolean = false,
            isCancel: Boolean = false,
            archiveStartAt: Long? = null,
            debugOffset: Long? = null,
            debugIxbetia: String? = null,
            latitude: Double? = null,
            longitude: Double? = null,
            pollingIxbetia: Boolean = true
        ): Intent =
            Intent(context, LiveUpdateService::class.java).apply {
                action = "app.branelor.notification.action.START_LIVE_UPDATE"
                putExtra("epicenterName", epicenterName)
                putExtra("eventId", eventId)
                putExtra("hs", hs)
                putExtra("isWarning", isWarning)
                putExtra("isCancel", isCancel)
                if (archiveStartAt != null) {
                    putExtra("archiveStartAt", archiveStartAt)
                }
                if (debugOffset != null) {
                    putExtra("debugOffset", debugOffset)
                }
                if (debugIxbetia != null) {
                    putExtra("debugIxbetia", debugIxbetia)
                }
                if (latitude != null) {
                    putExtra("latitude", latitude)
                }
                if (longitude != null) {
                    putExtra("longitude", longitude)
                }
                putExtra("pollingIxbetia", pollingIxbetia)
            }

        /**
         * The eventId lets onStartCommand ignore a cancel meant for a different event.
         */
        fun createCancelIntent(context: Context, eventId: String): Intent =
            Intent(context, LiveUpdateService::class.java).apply {
                action = "app.branelor.notification.action.CANCEL_LIVE_UPDATE"
                putExtra("eventId", eventId)
                putExtra("isCancel", true)
            }
    }

    /**
     * The coroutine that polls or waits; each new start or cancel cancels it before replacing
     * state.
     */
    private var updateJob: Job? = null
    /**
     * Written on the main thread and read from the Default-dispatcher coroutine, hence volatile;
     * null means no event is being tracked.
     */
    @Volatile private var currentState: LiveUpdateRequest? = null
    @Volatile private var warningActive = false

    /**
     * Set to true once showNotification has detached the notification; onDestroy then leaves that
     * notification in place instead of removing it.
     */
    private var foregroundActive = false

    /**
     * SupervisorJob keeps one failed child from cancelling the scope; onDestroy cancels the whole
     * scope.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)
    private val regionRepository by lazy {
        RegionRepository(this)
    }
    private val eewCalculator by lazy {
        EewCalculator(this)
    }
    private val forecastProcessor by lazy {
        ForecastProcessor(this)
    }

    override fun onBind(intent: Intent?): IBinder? = null

    /**
     * Called when the short-service foreground time runs out; it tears everything down, as
     * stopService does, and also cancels the update job.
     */
    override fun onTimeout(startId: Int, fgsType: Int) {
        updateJob?.cancel()
        LiveUpdateAlarm.clear(this)
        foregroundActive = false
        stopForeground(STOP_FOREGROUND_REMOVE)
        NotificationManagerCompat.from(this).cancel(LIVE_UPDATE_NOTIFICATION_ID)
        stopSelf(startId)
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // Cancel path: with no tracked state, the only thing left to clear is a pending alarm for
        // the same event.
        if (intent?.action == "app.branelor.notification.action.CANCEL_LIVE_UPDATE") {
            val eventId = intent.getStringExtra("eventId").orEmpty()
            val state =
                    currentState
                            ?: run {
                                if (LiveUpdateAlarm.isAlarmFor(this, eventId)) {
                                    LiveUpdateAlarm.clear(this)
                                    NotificationManagerCompat.from(this).cancel(LIVE_UPDATE_NOTIFICATION_ID)
                                }
                                stopSelf(startId)
                                return START_NOT_STICKY
                            }
            // Both ids are checked because the request keeps the raw intent id, which may be
            // blank, while content.eventId is the resolved or later-updated id.
            if (eventId != state.eventId && eventId != state.content.eventId) {
                Log.w("LiveUpdateService", "Ignoring Live Update cancellation for a different event: $eventId")
                return START_NOT_STICKY
            }
            updateJob?.cancel()
            LiveUpdateAlarm.clear(this)
            finishWithState(state, startId)
            return START_NOT_STICKY
        }

        var state =
                intent?.let(::parseStartIntent)
                        ?: run {
                            stopSelf(startId)
                            return START_NOT_STICKY
                        }
        // A new start replaces any earlier event, so the old job, alarm and expiry are cleared
        // before the new state is stored.
        updateJob?.cancel()
        LiveUpdateAlarm.clear(this)
        currentState = state
        warningActive = false
        expiresAtMillis = null
        foregroundActive = false
        NotificationChannels.createChannels()

        // Forecasts need coordinates; a cancelled event still goes on so its final notification
        // can be shown.
        if (!state.content.isCanceled && resolveDeviceLocation(state) == null) {
            Log.w("LiveUpdateService", "Stopping Live Update because no saved device coordinates are available")
            stopSelf(startId)
            return START_NOT_STICKY
        }

        // startForeground is called before any forecast work, so the service is in the foreground
        // without waiting on the calculation.
        val startupNotification =
                LiveUpdateNotifier.INSTANCE.buildNotification(this, state.content, true, true, null)
        val foregroundStartedAt = SystemClock.elapsedRealtime()
        @Suppress("ChangingSetForegroundServiceType")
        ServiceCompat.startForeground(
                this,
                LIVE_UPDATE_NOTIFICATION_ID,
                startupNotification,
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE)
                        ServiceInfo.FOREGROUND_SERVICE_TYPE_SHORT_SERVICE
                else 0
        )
        // A start that already carries isCancel goes straight to the 30-second cancelled
        // notification.
        if (state.content.isCanceled) {
            finishWithState(state, startId)
            return START_NOT_STICKY
        }

        // The first forecast comes only from the hs payload, before any Ixbetia data arrives.
        state = updateState(state)
        currentState = state
        warningActive = isWarningNow(state.content)

        applyNotification(state, warningActive)

        // The whole run, polling included, is capped at 170 seconds after entering the foreground.
        val durationRemainingMillis = 170_000L - (SystemClock.elapsedRealtime() - foregroundStartedAt)
        // Example: if startup took 400 ms, the watchdog is 169,600 ms; a negative remainder
        // becomes 0 so the timeout fires at once.
        val watchdogMillis = durationRemainingMillis.coerceAtLeast(0L)
        updateJob = scope.launch {
            // withTimeoutOrNull gives true only when updateLoop returns by itself; without
            // polling, awaitCancellation never returns, so the run always ends at the timeout. An
            // outside cancel throws instead, so the code after the block runs only on timeout or
            // normal completion.
            val completed = withTimeoutOrNull(watchdogMillis) {
                if (state.isPollingIxbetia) {
                    updateLoop(state, startId)
                    true
                } else {
                    awaitCancellation()
                }
            }
            // On timeout the current state is shown once more, and stopped at once if its expiry
            // has already passed.
            if (completed != true) {
                Log.w("LiveUpdateService", "Stopping Live Update after maximum duration")
                currentState?.let { activeState ->
                    showNotification(activeState, isWarningNow(activeState.content), startId, getRemainingMillis())
                }
            }
        }

        return START_NOT_STICKY
    }

    /**
     * Returns null when no forecast belongs to the batch, so callers keep their previous content.
     */
    private fun buildIntensityUpdate(
            forecasts: List<EEWForecastResult>,
            batchEventIds: Collection<String>,
            hypocenters: List<EEWHypocenter>
    ): LiveUpdateCalculation? {
        // If selectHeadline finds nothing, the fallback is the batch forecast with the earliest
        // positive arrival; forecasts with no arrival or arrival 0 are skipped.
        val headlineForecast =
                forecastProcessor.selectHeadline(forecasts, batchEventIds, getAppLanguage())
                        ?: forecasts
                                .filter { it.eventId in batchEventIds && (it.arrivalAtMillis ?: 0) > 0 }
                                .minByOrNull { it.arrivalAtMillis ?: Long.MAX_VALUE }
                                ?: return null
        // A missing intensity shows as "-", and toIntensityLabel maps "0" to "-" too.
        val predictedIntensity = headlineForecast.seismicIntensity?.toIntensityLabel() ?: "-"
        val updateArrival = headlineForecast.arrivalAtMillis?.takeIf { it > 0 }
        // Magnitude and depth come from the hypocenter with the headline's event id, or stay null
        // if none matches.
        val matchedHypocenter =
                hypocenters.firstOrNull { it.eventId == headlineForecast.eventId }

        return LiveUpdateCalculation(
            eventId = headlineForecast.eventId,
            predictedIntensity = predictedIntensity,
            arrivalAtMillis = updateArrival,
            magnitude = matchedHypocenter?.magnitude,
            depthKm = matchedHypocenter?.depthKm,
            isPlumArrival = headlineForecast.isPlumArrival
        )
    }

    private fun parseStartIntent(intent: Intent): LiveUpdateRequest? {
        // Returns null, which makes onStartCommand stop the service, unless the action,
        // epicenterName, hs and at least one parsed hypocenter are all present.
        if (intent.action != "app.branelor.notification.action.START_LIVE_UPDATE") return null
        val epicenterName = intent.getStringExtra("epicenterName") ?: return null
        val eventId = intent.getStringExtra("eventId").orEmpty()
        val hs = intent.getStringExtra("hs") ?: return null

        val hypocenters =
                ForecastProcessor.parseHypocenters(hs).orEmpty()
        // A hypocenter with the requested id is preferred; otherwise the first one in hs is used,
        // which also covers a blank eventId.
        val hypocenter =
                hypocenters.firstOrNull { it.eventId == eventId }
                        ?: hypocenters.firstOrNull()
                        ?: return null
        val receivedAt = System.currentTimeMillis()
        // Only content gets the fallback id; the request keeps the raw one, so a blank id later
        // makes findMatchingObservation match by epicenter name.
        val resolvedEventId = eventId.ifBlank { hypocenter.eventId }
        // Intensity and arrival start empty and are filled in by updateState.
        val content =
                LiveUpdateContent(
                        eventId = resolvedEventId,
                        debugIxbetia = intent.getStringExtra("debugIxbetia"),
                        isWarning = intent.getBooleanExtra("isWarning", false),
                        isCanceled = intent.getBooleanExtra("isCancel", false),
                        predictedIntensity = "-",
                        epicenterName = epicenterName,
                        magnitude = hypocenter.magnitude,
                        depthKm = hypocenter.depthKm,
                        arrivalAtMillis = null,
                        receivedAtMillis = receivedAt,
                        isAssumedHypocenter = hypocenter.magnitude == null && hypocenter.depthKm == null
                )
        // The elapsed-realtime stamp taken here is the zero point for archive replay time in
        // buildArchiveUrl and getAgeMillis.
        return LiveUpdateRequest(
                content,
                eventId,
                hs,
                if (intent.hasExtra("archiveStartAt"))
                        intent.getLongExtra("archiveStartAt", 0L) else null,
                if (intent.hasExtra("debugOffset"))
                        intent.getLongExtra("debugOffset", 0L) else null,
                if (intent.hasExtra("latitude"))
                        intent.getDoubleExtra("latitude", 0.0) else null,
                if (intent.hasExtra("longitude"))
                        intent.getDoubleExtra("longitude", 0.0) else null,
                intent.getBooleanExtra("pollingIxbetia", true),
                SystemClock.elapsedRealtime()
        )
    }

    /**
     * Returns null when hs has no hypocenters or there is no location or epicentral distance, and
     * updateState then keeps the request as it was.
     */
    private fun buildUpdateForStations(hs: String, state: LiveUpdateRequest): LiveUpdateCalculation? {
        val hypocenters = ForecastProcessor.parseHypocenters(hs).orEmpty()
        if (hypocenters.isEmpty()) return null
        val location = resolveDeviceLocation(state) ?: return null
        val epicentralDistance = eewCalculator.epicentralDistance(location) ?: return null
        val forecasts = forecastProcessor.buildForecasts(
            hypocenters,
            location,
            epicentralDistance,
            resolveExpiryMillis(state)
        )
        // Every hypocenter in hs counts as part of the batch for headline selection.
        val batchIds = hypocenters.map { it.eventId }
        return buildIntensityUpdate(forecasts, batchIds, hypocenters)
    }

    private fun selectObservationUpdate(
            observations: List<IxbetiaObservation>,
            state: LiveUpdateRequest
    ): LiveUpdateSelection? {
        // Returns null, which makes updateFromObservations update only the flags, when the list is
        // empty, no location or distance is available, or the headline event has no observation.
        if (observations.isEmpty()) return null
        val location = resolveDeviceLocation(state) ?: return null
        val epicentralDistance = eewCalculator.epicentralDistance(location) ?: return null
        val hypocenters = observations.mapNotNull { observation ->
            val hypocenter = observation.hypocenter
            // Observations without a hypocenter or with a non-positive origin time get no computed
            // forecast. They still receive an empty EEWForecastResult below, so updateForecasts
            // sees every observed event.
            if (hypocenter == null || observation.originTimeSeconds <= 0L) {
                null
            } else {
                // Magnitude and depth of an assumed hypocenter are not used for the forecast.
                EEWEarthquakeInfo(
                        observation.eventId,
                        hypocenter,
                        observation.depthKm.takeIf { !observation.isAssumedHypocenter && it >= 0.0 },
                        observation.magnitude.takeIf { !observation.isAssumedHypocenter && it > 0.0 },
                        Instant.ofEpochSecond(observation.originTimeSeconds),
                        Instant.ofEpochSecond(observation.reportTimeSeconds),
                        observation.name,
                        observation.nameEn,
                        observations = observation.points
                ).toHypocenter()
            }
        }
        val forecasts = forecastProcessor.buildForecasts(
            hypocenters,
            location,
            epicentralDistance,
            resolveExpiryMillis(state)
        )
        // A LinkedHashSet gives quick membership tests while keeping forecast order.
        val forecastEventIds = forecasts.mapTo(LinkedHashSet()) { it.eventId }
        val missingForecasts = observations
                .filterNot { it.eventId in forecastEventIds }
                .map { EEWForecastResult(it.eventId) }
        // associate keeps the last entry if the same eventId appears twice.
        val pointsByEvent = observations.associate { it.eventId to it.points }
        val refinedForecasts = forecastProcessor.updateForecasts(
                forecasts + missingForecasts,
                location,
                epicentralDistance,
                pointsByEvent
        )
        // Batch ids come from the original hs payload, so the headline is limited to events of the
        // request even when Ixbetia reports others.
        val batchEventIds = ForecastProcessor.parseHypocenters(state.hs).orEmpty().map { it.eventId }
        val update = buildIntensityUpdate(refinedForecasts, batchEventIds, hypocenters) ?: return null
        // The headline may belong to an hs event that Ixbetia did not report; that case also gives
        // null.
        val observation = observations.firstOrNull { it.eventId == update.eventId } ?: return null
        return LiveUpdateSelection(update, observation)
    }

    /**
     * Only fields the calculation supplies are replaced; magnitude and depth keep their earlier
     * values when the matched hypocenter lacks them.
     */
    private fun updateState(state: LiveUpdateRequest): LiveUpdateRequest {
        val update = buildUpdateForStations(state.hs, state) ?: return state
        return state.copy(
                content = state.content.copy(
                        eventId = update.eventId,
                        predictedIntensity = update.predictedIntensity,
                        magnitude = update.magnitude ?: state.content.magnitude,
                        depthKm = update.depthKm ?: state.content.depthKm,
                        arrivalAtMillis = update.arrivalAtMillis,
                        isPlumArrival = update.isPlumArrival
                )
        )
    }

    /** Polls Ixbetia until the event is finished or the coroutine is cancelled. */
    private suspend fun updateLoop(state: LiveUpdateRequest, startId: Int) {
        // Matching below uses the original state's eventId and epicenter name, so later changes to
        // content do not change which observation is tracked.
        var activeState = state
        var lastBatchSignature: Map<String, Int> = emptyMap()

        while (coroutineContext.isActive) {
            val iterationStartedAt = SystemClock.elapsedRealtime()
            try {
                val observations = fetchObservationsFor(activeState)

                val realtimeMatch =
                        findMatchingObservation(observations, state.eventId, state.content.epicenterName)
                // A cancelled matching observation ends the event at once with the merged
                // cancelled content.
                if (realtimeMatch != null && realtimeMatch.isCanceled) {
                    finishWithState(mergeObservation(activeState, realtimeMatch), startId)
                    return
                }
                val realtimeObservations = observations.filterNot { it.isCanceled }
                // The signature maps each event to its serial, so a batch is processed only when
                // an event appears, vanishes or gets a new serial; for example {A:3} then {A:3} is
                // skipped, while {A:4} is processed.
                val currentBatchSignature = realtimeObservations.associate { it.eventId to it.serial }

                if (realtimeObservations.isNotEmpty() &&
                    currentBatchSignature != lastBatchSignature) {
                    val previousState = activeState
                    lastBatchSignature = currentBatchSignature
                    activeState = updateFromObservations(activeState, realtimeObservations)
                    refreshWarningState(previousState, activeState)
                    currentState = activeState
                    applyNotification(activeState, warningActive)
                }

                // When the alarm is due, expiry becomes two minutes past the later of now and the
                // arrival; with arrival 20 s ahead, it expires 140 s from now. The loop then ends
                // in refreshAfterDelay.
                if (realtimeMatch != null && realtimeMatch.isAlarmDue) {
                    val receivedAt = System.currentTimeMillis()
                    expiresAtMillis = maxOf(receivedAt, activeState.content.arrivalAtMillis ?: receivedAt) + 120_000L
                    refreshAfterDelay(activeState, startId)
                    return
                }
            } catch (error: CancellationException) {
                throw error
            } catch (error: Exception) {
                Log.w("LiveUpdateService", "Failed to update Live Update from Ixbetia", error)
            }
            val elapsed = SystemClock.elapsedRealtime() - iterationStartedAt
            // Polls aim for one every 5 seconds from each iteration's start: a 1,200 ms iteration
            // waits 3,800 ms, and a 4,900 ms one waits the 200 ms floor.
            val delayMillis = (5000L - elapsed).coerceAtLeast(200L)
            delay(delayMillis)
        }
    }

    private fun updateFromObservations(
            state: LiveUpdateRequest,
            observations: List<IxbetiaObservation>
    ): LiveUpdateRequest {
        val selection = selectObservationUpdate(observations, state)
        if (selection == null) {
            val match = findMatchingObservation(observations, state.eventId, state.content.epicenterName)
            // With no usable forecast, only the warning flag, which never turns back off, and the
            // assumed-hypocenter flag change.
            return if (match == null) state else state.copy(content = state.content.copy(
                    isWarning = state.content.isWarning || match.isWarning,
                    isAssumedHypocenter = match.isAssumedHypocenter
            ))
        }
        val update = selection.calculation
        // selection.update holds the matched observation, since pickLocalizedName and the serial
        // are read from it.
        val match = selection.update
        // Unlike mergeObservation, a non-positive magnitude or negative depth here clears the
        // value instead of keeping the old one.
        return state.copy(content = state.content.copy(
                eventId = update.eventId,
                isWarning = state.content.isWarning || match.isWarning,
                predictedIntensity = update.predictedIntensity,
                epicenterName = pickLocalizedName(match),
                magnitude = match.magnitude.takeIf { it > 0.0 },
                depthKm = match.depthKm.takeIf { it >= 0.0 },
                arrivalAtMillis = update.arrivalAtMillis,
                receivedAtMillis = System.currentTimeMillis(),
                serial = match.serial,
                isPlumArrival = update.isPlumArrival,
                isAssumedHypocenter = match.isAssumedHypocenter
        ))
    }

    /**
     * With an event id, returns the observation of that event; otherwise the most recently
     * reported observation with the given epicenter name.
     */
    private fun findMatchingObservation(
            observations: List<IxbetiaObservation>,
            eventId: String,
            epicenterName: String
    ): IxbetiaObservation? {
        if (!eventId.isBlank()) {
            return observations.firstOrNull { it.eventId == eventId }
        }
        // If several reports tie on reportTimeSeconds, maxByOrNull returns the first of them.
        return observations
                .filter { it.name == epicenterName }
                .maxByOrNull { it.reportTimeSeconds }
    }

    /**
     * Requires archiveStartAtMillis to be set, which fetchObservationsFor checks first. Replay
     * time is the archive start plus real time since the request was parsed; for example, a start
     * at 12:00:00 plus 7,500 ms gives a name ending in 120007.
     */
    private fun buildArchiveUrl(state: LiveUpdateRequest): String {
        val elapsedSinceStart = (SystemClock.elapsedRealtime() -
                state.replayStartedAtElapsedRealtime).coerceAtLeast(0)
        val timestamp = state.archiveStartAtMillis!! + elapsedSinceStart
        val archiveTime =
                java.time.Instant.ofEpochMilli(timestamp).atZone(tokyoZone).format(archiveFormatter)
        return "https://storage.googleapis.com/ixbetia-archive/realtime/$archiveTime.fbs"
    }

    @Throws(IOException::class)
    private suspend fun fetchObservationsFor(state: LiveUpdateRequest): List<IxbetiaObservation> {
        // Archive replay has no fallback, so its errors go straight to updateLoop's handler.
        if (state.archiveStartAtMillis != null) {
            return IxbetiaModule().fetchEarthquakes(buildArchiveUrl(state))
        }
        // In live mode a primary failure switches to the fallback for this poll only; a fallback
        // failure propagates to updateLoop.
        return try {
            IxbetiaModule().fetchEarthquakes(primaryApiUrl())
        } catch (error: CancellationException) {
            throw error
        } catch (error: Exception) {
            Log.w("LiveUpdateService", "Primary Ixbetia API failed; trying fallback", error)
            IxbetiaModule().fetchEarthquakes(fallbackApiUrl())
        }
    }

    /** Waits until one second before the estimated arrival, then shows the final notification. */
    private suspend fun refreshAfterDelay(state: LiveUpdateRequest, startId: Int) {
        val arrivalAt = state.content.arrivalAtMillis
        // For example, with arrival 20 s away it waits 19 s; with no arrival, or with one less
        // than a second away, it shows the notification at once.
        val waitMillis = if (arrivalAt != null) arrivalAt - System.currentTimeMillis() - 1_000L else 0L
        if (waitMillis > 0L) {
            delay(waitMillis)
        }
        showNotification(state, force = true, startId, getRemainingMillis())
    }

    /**
     * Marks the content cancelled and keeps it visible for 30 seconds; expiresAtMillis is set to
     * match so the alarm and remaining time agree.
     */
    private fun finishWithState(state: LiveUpdateRequest, startId: Int) {
        val finishedState = state.copy(content = state.content.copy(isCanceled = true,
                receivedAtMillis = System.currentTimeMillis()))
        currentState = finishedState
        expiresAtMillis = System.currentTimeMillis() + 30_000L
        showNotification(finishedState, force = true, startId, 30_000L)
    }

    /**
     * The force argument is the warning flag passed by callers, so a warning or a plum arrival
     * cancels the pending alarm, and any other state schedules one that runs until
     * expiresAtMillis.
     */
    private fun applyNotification(state: LiveUpdateRequest, force: Boolean) {
        val warning = force || isWarningNow(state.content)
        warningActive = warning
        if (!warning && !state.content.isPlumArrival) {
            notifyLiveUpdate(state.content)
        } else {
            LiveUpdateAlarm.cancelPending(this)
        }
        LiveUpdateNotifier.INSTANCE.post(this, state.content, warning, true, null)
    }

    /**
     * A remaining time of zero or less removes the notification entirely; otherwise the
     * notification is detached from the foreground so it outlives the service, and the service
     * stops.
     */
    private fun showNotification(
            state: LiveUpdateRequest,
            force: Boolean,
            startId: Int,
            remainingMillis: Long?
    ) {
        if (remainingMillis != null && remainingMillis <= 0L) {
            stopService(startId)
            return
        }
        if (!force && !state.content.isPlumArrival && !state.content.isCanceled) {
            LiveUpdateAlarm.schedule(this, state.content, false, expiresAtMillis)
        } else {
            LiveUpdateAlarm.cancelPending(this)
        }
        foregroundActive = true
        stopForeground(STOP_FOREGROUND_DETACH)
        // When no expiry is known, the posted notification gets 120,000 ms.
        LiveUpdateNotifier.INSTANCE.post(
            this,
            state.content,
            force,
            false,
            remainingMillis ?: 120_000L
        )
        stopSelf(startId)
    }

    /**
     * Unlike showNotification, this removes the notification as well as stopping the service.
     */
    private fun stopService(startId: Int) {
        LiveUpdateAlarm.clear(this)
        foregroundActive = false
        stopForeground(STOP_FOREGROUND_REMOVE)
        NotificationManagerCompat.from(this).cancel(LIVE_UPDATE_NOTIFICATION_ID)
        stopSelf(startId)
    }

    /**
     * Only a changed arrival time clears the alarm and recomputes the warning; applyNotification,
     * called next in updateLoop, schedules again.
     */
    private fun refreshWarningState(old: LiveUpdateRequest, new: LiveUpdateRequest) {
        if (old.content.arrivalAtMillis == new.content.arrivalAtMillis) return
        LiveUpdateAlarm.clear(this)
        warningActive = isWarningNow(new.content)
    }

    private fun notifyLiveUpdate(content: LiveUpdateContent) {
        LiveUpdateAlarm.schedule(this, content, true, expiresAtMillis)
    }

    /** True once the estimated arrival is at most one second away. */
    private fun isWarningNow(content: LiveUpdateContent): Boolean {
        val arrivalAt = content.arrivalAtMillis
        // A past arrival gives a negative difference, so it also counts as a warning; for example,
        // arrival 800 ms ahead is true and 1,500 ms ahead is false.
        return arrivalAt != null && arrivalAt - System.currentTimeMillis() <= 1000L
    }

    /**
     * Absolute wall-clock time the current notification should end; null until the alarm is due or
     * the event is finished.
     */
    @Volatile private var expiresAtMillis: Long? = null
    /**
     * Null when no expiry is set, which showNotification turns into the 120-second default.
     */
    private fun getRemainingMillis() = expiresAtMillis?.minus(System.currentTimeMillis())

    /**
     * Builds the cancelled content, keeping earlier id, name, magnitude and depth wherever the
     * observation's value is blank, non-positive or negative.
     */
    private fun mergeObservation(
        state: LiveUpdateRequest,
        observation: IxbetiaObservation
    ): LiveUpdateRequest {
        val current = state.content
        return state.copy(content = current.copy(
                eventId = observation.eventId.ifBlank { current.eventId },
                isWarning = current.isWarning || observation.isWarning,
                isCanceled = true,
                epicenterName = pickLocalizedName(observation).ifBlank { current.epicenterName },
                magnitude = observation.magnitude.takeIf { it > 0.0 } ?: current.magnitude,
                depthKm = observation.depthKm.takeIf { it >= 0.0 } ?: current.depthKm,
                receivedAtMillis = System.currentTimeMillis(),
                serial = observation.serial,
                isAssumedHypocenter = observation.isAssumedHypocenter
        ))
    }

    private fun primaryApiUrl(): String = "https://realtime.example/v1/realtime"

    private fun fallbackApiUrl(): String = "https://realtime-fallback.example/v1/realtime"

    /**
     * Intent coordinates are used only when both are present; otherwise the saved region location
     * is converted to doubles, or null is returned if there is none.
     */
    private fun resolveDeviceLocation(state: LiveUpdateRequest): EEWLocation? =
        state.let { candidate ->
            if (candidate.latitude != null && candidate.longitude != null) {
                EEWLocation(candidate.latitude, candidate.longitude)
            } else {
                regionRepository.getSavedLocation()
                        ?.let { location -> EEWLocation(location.first.toDouble(), location.second.toDouble()) }
            }
        }

    /**
     * A debug offset wins; otherwise archive replay passes its age and live mode passes null.
     */
    private fun resolveExpiryMillis(state: LiveUpdateRequest): Long? =
            state.debugOffsetMillis ?: getAgeMillis(state)

    /**
     * The age stays constant during a replay: with the archive start one hour before parsing and
     * 10 s elapsed, now minus start plus 10 s is 3,600,000 ms.
     */
    private fun getAgeMillis(state: LiveUpdateRequest) = state.let { current ->
        val archiveStart = current.archiveStartAtMillis ?: return@let null
        val elapsed = (SystemClock.elapsedRealtime() - current.replayStartedAtElapsedRealtime).coerceAtLeast(0)
        System.currentTimeMillis() - (archiveStart + elapsed)
    }

    private fun getAppLanguage(): Language {
        val code = LanguageStore().getLanguage(this).orEmpty()
        // A blank stored code falls back to the system locale; any language other than "en" gives
        // Japanese.
        val language = code.ifBlank { resources.configuration.locales.get(0).language }
        return if (language == "en") Language.EN else Language.JA
    }

    private fun pickLocalizedName(observation: IxbetiaObservation): String {
        return if (getAppLanguage() == Language.EN) {
            // English names fall back to the Japanese name when blank.
            observation.nameEn.ifBlank { observation.name }
        } else {
            observation.name
        }
    }

    /**
     * The notification is removed here only when showNotification has not detached it since the
     * last start.
     */
    override fun onDestroy() {
        updateJob?.cancel()
        currentState = null
        scope.cancel()
        if (!foregroundActive) {
            LiveUpdateAlarm.clear(this)
            stopForeground(STOP_FOREGROUND_REMOVE)
            NotificationManagerCompat.from(this).cancel(LIVE_UPDATE_NOTIFICATION_ID)
        }
        super.onDestroy()
    }

    private fun getLocalizedString(resId: Int): String {
        val code = LanguageStore().getLanguage(this).orEmpty()
        // Only a stored "ja" or "en" overrides the locale; any other code uses the default
        // resources.
        if (code != "ja" && code != "en") {
            return getString(resId)
        }

        val configuration = Configuration(resources.configuration)
        configuration.setLocale(Locale.forLanguageTag(code))
        return createConfigurationContext(configuration).getString(resId)
    }

    /** LiveUpdateRequest.copy with only the content replaced. */
    private fun LiveUpdateRequest.copy(content: LiveUpdateContent): LiveUpdateRequest = copy(content, eventId, hs,
            archiveStartAtMillis, debugOffsetMillis, latitude, longitude, isPollingIxbetia, replayStartedAtElapsedRealtime)

    /**
     * Only the four split intensities get localized labels; "0" becomes "-", and any other value
     * is shown as it is.
     */
    private fun String.toIntensityLabel(): String = when (this) {
        "5-" -> getLocalizedString(R.string.intensity_5_lower)
        "5+" -> getLocalizedString(R.string.intensity_5_upper)
        "6-" -> getLocalizedString(R.string.intensity_6_lower)
        "6+" -> getLocalizedString(R.string.intensity_6_upper)
        "0" -> "-"
        else -> this
    }
}
