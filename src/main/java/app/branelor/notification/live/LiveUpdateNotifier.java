/*
 * Builds and posts the single live-update notification for an event, and checks whether the one
 * already shown still belongs to that event. post takes a shared lock and hands the result of
 * buildNotification to NotificationManagerCompat under a fixed id. buildNotification first picks a
 * language-specific Context, then builds a plain ended-event notification for canceled content, or
 * else a metric-style notification with an intensity value and an arrival countdown. Each built
 * notification carries extras with the event id, arrival time and frozen flag, which isActive
 * later reads back from the active notification with that id.
 */
package app.branelor.notification.live;

import app.branelor.R;

import util.LanguageStore;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Color;
import android.os.Bundle;
import android.os.SystemClock;
import android.service.notification.StatusBarNotification;

import app.branelor.MainActivity;

import java.lang.reflect.Constructor;
import java.lang.reflect.Method;
import java.util.Locale;

import kotlin.jvm.internal.Intrinsics;

import kotlin.ranges.RangesKt;

import androidx.core.app.NotificationManagerCompat;

public final class LiveUpdateNotifier {
    /**
     * These extras keys are written by buildExtras and read by matchesEvent and isActive. Changing
     * a key makes notifications posted before the change stop matching.
     */
    private static final String EXTRA_ARRIVAL_AT_MILLIS = "app.branelor.liveUpdate.arrivalAtMillis";
    private static final String EXTRA_COUNTDOWN_FROZEN = "app.branelor.liveUpdate.countdownFrozen";
    private static final String EXTRA_EVENT_ID = "app.branelor.liveUpdate.eventId";
    /**
     * Stored instead of a null arrival time so the extra stays a plain long. Two notifications of
     * the same event that both lack an arrival time therefore still match each other.
     */
    private static final long NO_ARRIVAL_TIME_MILLIS = Long.MIN_VALUE;

    /**
     * Single shared instance; post builds through INSTANCE rather than through the receiver.
     */
    public static final LiveUpdateNotifier INSTANCE = new LiveUpdateNotifier();
    /**
     * Serializes post calls, so one call's build and notify finish before another thread's begin.
     * isActive and direct buildNotification calls do not take this lock.
     */
    private static final Object lock = new Object();

    private LiveUpdateNotifier() {
    }

    /**
     * Returns the notification of the first active entry whose id equals the live-update id, or
     * null when none is showing. Only the id is compared, not the tag, so anything this app posts
     * under that id counts.
     */
    private final Notification findLiveNotification(Context context) {
        StatusBarNotification[] activeNotifications = context.getSystemService(NotificationManager.class).getActiveNotifications();
        Intrinsics.checkNotNullExpressionValue(activeNotifications, "getActiveNotifications(...)");
        StatusBarNotification found = null;
        for (StatusBarNotification statusBarNotification : activeNotifications) {
            if (statusBarNotification.getId() == LiveUpdateDismissReceiver.LIVE_UPDATE_NOTIFICATION_ID) {
                found = statusBarNotification;
                break;
            }
        }
        return found != null ? found.getNotification() : null;
    }

    /**
     * Default-argument bridge for buildNotification. Bit 4 resets freezeCountdown to false, bit 8
     * sets ongoing to true and bit 16 clears the timeout; context and content have no defaults.
     * Example: mask 24 (8 | 16) gives an ongoing notification with no timeout and keeps the passed
     * freezeCountdown.
     */
    public static Notification buildNotification$default(LiveUpdateNotifier liveUpdateNotifier, Context context, LiveUpdateContent liveUpdateContent, boolean freezeCountdown, boolean ongoing, Long timeoutMillis, int mask, Object marker) {
        if ((mask & 4) != 0) {
            freezeCountdown = false;
        }
        if ((mask & 8) != 0) {
            ongoing = true;
        }
        if ((mask & 16) != 0) {
            timeoutMillis = null;
        }
        return liveUpdateNotifier.buildNotification(context, liveUpdateContent, freezeCountdown, ongoing, timeoutMillis);
    }

    /**
     * Layout used for canceled content. It shares the channel, icon, color, title, sub-text, tap
     * and dismiss intents with the metric layout, but its body is the fixed ended text and it
     * shows no countdown. buildExtras gets countdownFrozen true here, so isActive reports false
     * for this notification.
     */
    private final Notification buildSimpleNotification(Context context, LiveUpdateContent liveUpdateContent, boolean ongoing, Long timeoutMillis) {
        PendingIntent contentIntent = createContentIntent(context, liveUpdateContent.getEventId(), liveUpdateContent.getDebugIxbetia());
        // The action button reuses the content intent, so it opens the same event url as tapping
        // the notification. setOnlyAlertOnce keeps repeated posts under the same id from alerting
        // again.
        Notification.Builder builder = new Notification.Builder(context, "normal").setSmallIcon(R.drawable.ic_live_update).setColor(Color.parseColor("#EE1925")).setContentTitle(buildTitle(context, liveUpdateContent)).setSubText(buildSubText(context, liveUpdateContent)).setContentText(context.getString(R.string.live_update_event_ended_body)).setStyle(new Notification.BigTextStyle().bigText(context.getString(R.string.live_update_event_ended_body))).setContentIntent(contentIntent).setDeleteIntent(LiveUpdateDismissReceiver.Companion.createDismissIntent(context)).addAction(R.drawable.ic_live_update, buildShortStatusText(context, liveUpdateContent), contentIntent).setOngoing(ongoing).setOnlyAlertOnce(true).setCategory(Notification.CATEGORY_ALARM).setVisibility(Notification.VISIBILITY_PUBLIC).setWhen(liveUpdateContent.getReceivedAtMillis()).setShowWhen(true).addExtras(buildExtras(liveUpdateContent, true, ongoing));
        Intrinsics.checkNotNullExpressionValue(builder, "addExtras(...)");
        // A timeout of zero or less is dropped instead of passed to setTimeoutAfter. For example,
        // 0 or -5 leaves the notification with no automatic timeout.
        if (timeoutMillis != null) {
            if (timeoutMillis.longValue() <= 0) {
                timeoutMillis = null;
            }
            if (timeoutMillis != null) {
                builder.setTimeoutAfter(timeoutMillis.longValue());
            }
        }
        Notification notification = builder.build();
        Intrinsics.checkNotNullExpressionValue(notification, "build(...)");
        return notification;
    }

    /**
     * Builds the metric-style layout by looking up the Notification$MetricStyle family of classes
     * at runtime. Any reflection failure, such as ClassNotFoundException when the classes are
     * absent, reaches the caller of buildNotification unchanged through sneakyThrow. There is no
     * fallback to the simple layout.
     */
    private final Notification buildMetricNotification(Context context, LiveUpdateContent liveUpdateContent, boolean freezeCountdown, boolean ongoing, Long timeoutMillis) {
        try {
            Long arrivalAtMillis = liveUpdateContent.getArrivalAtMillis();
            Long remainingMillis;
            if (arrivalAtMillis != null) {
                // Remaining time is clamped at zero: an arrival 3 s in the past gives 0, not
                // -3000.
                remainingMillis = RangesKt.coerceAtLeast(arrivalAtMillis.longValue() - System.currentTimeMillis(), 0L);
            } else {
                remainingMillis = null;
            }
            Long arrivalAtElapsedRealtime;
            if (remainingMillis != null) {
                // The wall-clock remainder becomes an elapsedRealtime instant, which is the value
                // forTimer receives below. For example, 12000 ms left at elapsedRealtime 500000
                // gives 512000.
                arrivalAtElapsedRealtime = SystemClock.elapsedRealtime() + remainingMillis.longValue();
            } else {
                arrivalAtElapsedRealtime = null;
            }
            // Frozen means an arrival time exists and either the caller asked to freeze, or the
            // content is not a plum arrival and at most one second remains. For example, 800 ms
            // left freezes and 1500 ms runs unless freezeCountdown is set. Content with no arrival
            // time is never frozen.
            boolean countdownFrozen = remainingMillis != null && (freezeCountdown || !liveUpdateContent.isPlumArrival() && remainingMillis.longValue() <= 1000L);
            // The metric style classes are looked up reflectively.
            Class<?> metricStyleClass = Class.forName("android.app.Notification$MetricStyle");
            Class<?> metricClass = Class.forName("android.app.Notification$Metric");
            Class<?> metricValueClass = Class.forName("android.app.Notification$Metric$MetricValue");
            Class<?> fixedTextClass = Class.forName("android.app.Notification$Metric$FixedText");
            Class<?> timeDifferenceClass = Class.forName("android.app.Notification$Metric$TimeDifference");
            // First metric: the predicted intensity as fixed text.
            Object intensityValue = fixedTextClass.getConstructor(CharSequence.class).newInstance(liveUpdateContent.getPredictedIntensity());
            Object countdownValue;
            // The countdown value is chosen in this order: plum arrival shows the arrived string,
            // no arrival time shows -, frozen shows 00:00, and otherwise a live timer is used. A
            // plum arrival wins even when an arrival time exists.
            if (liveUpdateContent.isPlumArrival()) {
                countdownValue = fixedTextClass.getConstructor(CharSequence.class).newInstance(context.getString(R.string.live_update_plum_arrived));
            } else if (remainingMillis == null) {
                countdownValue = fixedTextClass.getConstructor(CharSequence.class).newInstance("-");
            } else if (countdownFrozen) {
                countdownValue = fixedTextClass.getConstructor(CharSequence.class).newInstance("00:00");
            } else {
                Method forTimer = timeDifferenceClass.getMethod("forTimer", long.class, int.class);
                // forTimer is static, hence the null receiver. arrivalAtElapsedRealtime is
                // non-null in this branch because remainingMillis is non-null here.
                countdownValue = forTimer.invoke(null, arrivalAtElapsedRealtime, 2);
            }
            // Both metrics are built with the same constructor: value, label, and an int passed as
            // 0.
            Constructor<?> metricConstructor = metricClass.getConstructor(metricValueClass, CharSequence.class, int.class);
            Object intensityMetric = metricConstructor.newInstance(intensityValue, context.getString(R.string.live_update_intensity), 0);
            Object countdownMetric = metricConstructor.newInstance(countdownValue, context.getString(R.string.live_update_left_second), 0);
            Object metricStyle = metricStyleClass.getConstructor().newInstance();
            metricStyleClass.getMethod("addMetric", metricClass).invoke(metricStyle, intensityMetric);
            metricStyleClass.getMethod("addMetric", metricClass).invoke(metricStyle, countdownMetric);
            metricStyleClass.getMethod("setCriticalMetric", int.class).invoke(metricStyle, 1);
            PendingIntent contentIntent = createContentIntent(context, liveUpdateContent.getEventId(), liveUpdateContent.getDebugIxbetia());
            // Content text comes from the same content and frozen flag as the metrics. Extras
            // record countdownFrozen so that isActive can tell a running countdown from a frozen
            // one.
            Notification.Builder builder = new Notification.Builder(context, "normal").setSmallIcon(R.drawable.ic_live_update).setColor(Color.parseColor("#EE1925")).setContentTitle(buildTitle(context, liveUpdateContent)).setSubText(buildSubText(context, liveUpdateContent)).setContentText(buildContentText(context, liveUpdateContent, countdownFrozen)).setContentIntent(contentIntent).setDeleteIntent(LiveUpdateDismissReceiver.Companion.createDismissIntent(context)).addAction(R.drawable.ic_live_update, buildShortStatusText(context, liveUpdateContent), contentIntent).setOngoing(ongoing).setOnlyAlertOnce(true).setCategory(Notification.CATEGORY_ALARM).setVisibility(Notification.VISIBILITY_PUBLIC).setWhen(liveUpdateContent.getReceivedAtMillis()).setShowWhen(true).setUsesChronometer(false).addExtras(buildExtras(liveUpdateContent, countdownFrozen, ongoing));
            Intrinsics.checkNotNullExpressionValue(builder, "addExtras(...)");
            if (timeoutMillis != null) {
                if (timeoutMillis.longValue() <= 0) {
                    timeoutMillis = null;
                }
                if (timeoutMillis != null) {
                    builder.setTimeoutAfter(timeoutMillis.longValue());
                }
            }
            // setStyle is also invoked reflectively, with Notification$Style as the parameter
            // type, because the style is only held as an Object here. It must run before build so
            // the style is part of the built notification.
            Notification.Builder.class.getMethod("setStyle", Class.forName("android.app.Notification$Style")).invoke(builder, metricStyle);
            Notification notification = builder.build();
            Intrinsics.checkNotNullExpressionValue(notification, "build(...)");
            return notification;
        } catch (Throwable throwable) {
            throw sneakyThrow(throwable);
        }
    }

    private final PendingIntent createContentIntent(Context context, String eventId, String debugIxbetia) {
        String query;
        if (debugIxbetia != null) {
            query = "?debugIxbetia=" + debugIxbetia;
        } else {
            query = null;
        }
        if (query == null) {
            query = "";
        }
        Intent intent = new Intent(context, MainActivity.class);
        // CLEAR_TOP with SINGLE_TOP clears activities above an existing MainActivity and delivers
        // this intent to that instance instead of creating a new one.
        intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.putExtra("url", "app-nerv://eew/" + eventId + query);
        // Request code 19541 is fixed, and FLAG_UPDATE_CURRENT is set. Each new intent therefore
        // overwrites the extras of the one shared PendingIntent, so the last url wins for every
        // notification.
        PendingIntent activity = PendingIntent.getActivity(context, 19541, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        Intrinsics.checkNotNullExpressionValue(activity, "getActivity(...)");
        return activity;
    }

    /**
     * Fills a format resource with the intensity label, intensity value, countdown label and a
     * suffix. The suffix mirrors the countdown metric, except that a running timer gives an empty
     * suffix. For example, frozen content gives " 00:00" and content with no arrival time gives "
     * -".
     */
    private final String buildContentText(Context context, LiveUpdateContent liveUpdateContent, boolean countdownFrozen) {
        String countdownSuffix;
        if (liveUpdateContent.isPlumArrival()) {
            countdownSuffix = " " + context.getString(R.string.live_update_plum_arrived);
        } else if (liveUpdateContent.getArrivalAtMillis() == null) {
            countdownSuffix = " -";
        } else {
            countdownSuffix = countdownFrozen ? " 00:00" : "";
        }
        String contentText = context.getString(R.string.live_update_content, context.getString(R.string.live_update_intensity), liveUpdateContent.getPredictedIntensity(), context.getString(R.string.live_update_left_second), countdownSuffix);
        Intrinsics.checkNotNullExpressionValue(contentText, "getString(...)");
        return contentText;
    }

    /**
     * Action label. An assumed hypocenter gives the epicenter name plus a short marker and nothing
     * else. Otherwise it gives name, magnitude and depth, separated by two spaces.
     */
    private final String buildShortStatusText(Context context, LiveUpdateContent liveUpdateContent) {
        String depthText;
        if (liveUpdateContent.isAssumedHypocenter()) {
            return liveUpdateContent.getEpicenterName() + "  " + context.getString(R.string.live_update_assumed_hypocenter_short);
        }
        Double magnitude = liveUpdateContent.getMagnitude();
        // Formatted with Locale.US so the decimal separator is a point in every locale. For
        // example, 6.0 gives 6.0; a missing magnitude shows -.
        String magnitudeValue = magnitude != null ? String.format(Locale.US, "%.1f", magnitude) : null;
        if (magnitudeValue == null) {
            magnitudeValue = "-";
        }
        String magnitudeText = context.getString(R.string.live_update_magnitude_short) + magnitudeValue;
        Double depthKm = liveUpdateContent.getDepthKm();
        if (depthKm != null) {
            double depth = depthKm.doubleValue();
            // Whole depths drop the decimals, so 10.0 gives 10km, while 10.5 gives 10.5km. A known
            // depth carries no depth label; only the missing case prefixes the label before -.
            if (depth % 1.0d == 0.0d) {
                depthText = ((int) depth) + "km";
            } else {
                depthText = String.format(Locale.US, "%.1fkm", depth);
                Intrinsics.checkNotNullExpressionValue(depthText, "format(...)");
            }
        } else {
            depthText = null;
        }
        if (depthText == null) {
            depthText = context.getString(R.string.live_update_depth_short) + "-";
        }
        return liveUpdateContent.getEpicenterName() + "  " + magnitudeText + "  " + depthText;
    }

    /**
     * Matches only when both the stored id and the stored arrival time equal the given ones. A
     * bundle without the arrival key reads as the sentinel, so it matches content that has no
     * arrival time.
     */
    private final boolean matchesEvent(Bundle bundle, String eventId, long arrivalAtMillis) {
        return Intrinsics.areEqual(bundle.getString(EXTRA_EVENT_ID), eventId) && bundle.getLong(EXTRA_ARRIVAL_AT_MILLIS, NO_ARRIVAL_TIME_MILLIS) == arrivalAtMillis;
    }

    /**
     * Switches the locale only when the stored language is ja or en, building a copied
     * configuration with that locale. Any other value, including null, returns the given context
     * unchanged.
     */
    private final Context localizedContext(Context context) {
        Context localized;
        String language = new LanguageStore().getLanguage(context);
        if (language == null) {
            language = "";
        }
        if (language.equals("ja") || language.equals("en")) {
            Configuration configuration = new Configuration(context.getResources().getConfiguration());
            configuration.setLocale(Locale.forLanguageTag(language));
            localized = context.createConfigurationContext(configuration);
            Intrinsics.checkNotNullExpressionValue(localized, "createConfigurationContext(...)");
        } else {
            localized = context;
        }
        return localized;
    }

    /**
     * android.requestPromotedOngoing is added only for ongoing notifications. The id, arrival time
     * (or sentinel) and frozen flag are written on every call.
     */
    private final Bundle buildExtras(LiveUpdateContent liveUpdateContent, boolean countdownFrozen, boolean ongoing) {
        Bundle bundle = new Bundle();
        if (ongoing) {
            bundle.putBoolean("android.requestPromotedOngoing", true);
        }
        bundle.putString(EXTRA_EVENT_ID, liveUpdateContent.getEventId());
        Long arrivalAtMillis = liveUpdateContent.getArrivalAtMillis();
        bundle.putLong(EXTRA_ARRIVAL_AT_MILLIS, arrivalAtMillis != null ? arrivalAtMillis.longValue() : NO_ARRIVAL_TIME_MILLIS);
        bundle.putBoolean(EXTRA_COUNTDOWN_FROZEN, countdownFrozen);
        return bundle;
    }

    private final String buildTitle(Context context, LiveUpdateContent liveUpdateContent) {
        int titleRes;
        // Warning content gets the warning title; all other content gets the normal one.
        if (liveUpdateContent.isWarning()) {
            titleRes = R.string.live_update_warning_title;
        } else {
            titleRes = R.string.live_update_title;
        }
        String title = context.getString(titleRes);
        Intrinsics.checkNotNullExpressionValue(title, "getString(...)");
        return title;
    }

    /**
     * Default-argument bridge for post, with the same bits and defaults as
     * buildNotification$default.
     */
    public static void post$default(LiveUpdateNotifier liveUpdateNotifier, Context context, LiveUpdateContent liveUpdateContent, boolean freezeCountdown, boolean ongoing, Long timeoutMillis, int mask, Object marker) {
        if ((mask & 4) != 0) {
            freezeCountdown = false;
        }
        if ((mask & 8) != 0) {
            ongoing = true;
        }
        if ((mask & 16) != 0) {
            timeoutMillis = null;
        }
        liveUpdateNotifier.post(context, liveUpdateContent, freezeCountdown, ongoing, timeoutMillis);
    }

    /**
     * A null serial gives a null sub-text, so no sub-text is set.
     */
    private final String buildSubText(Context context, LiveUpdateContent liveUpdateContent) {
        Integer serial = liveUpdateContent.getSerial();
        String subText;
        if (serial != null) {
            subText = context.getString(R.string.live_update_subtext, serial.intValue());
        } else {
            subText = null;
        }
        return subText;
    }

    /**
     * Canceled content takes the simple layout and ignores freezeCountdown. Both layouts read
     * every string from the localized context.
     */
    public final Notification buildNotification(Context context, LiveUpdateContent liveUpdateContent, boolean freezeCountdown, boolean ongoing, Long timeoutMillis) {
        Intrinsics.checkNotNullParameter(context, "context");
        Intrinsics.checkNotNullParameter(liveUpdateContent, "content");
        Context localized = localizedContext(context);
        return liveUpdateContent.isCanceled() ? buildSimpleNotification(localized, liveUpdateContent, ongoing, timeoutMillis) : buildMetricNotification(localized, liveUpdateContent, freezeCountdown, ongoing, timeoutMillis);
    }

    /**
     * True only when the live-update notification is showing, carries the same event id and
     * arrival time, and its countdown is not frozen. A canceled-content notification stores frozen
     * as true, so it never counts as active.
     */
    public final boolean isActive(Context context, LiveUpdateContent liveUpdateContent) {
        Intrinsics.checkNotNullParameter(context, "context");
        Intrinsics.checkNotNullParameter(liveUpdateContent, "content");
        Notification notification = findLiveNotification(context);
        if (notification != null) {
            Bundle extras = notification.extras;
            Intrinsics.checkNotNullExpressionValue(extras, "extras");
            String eventId = liveUpdateContent.getEventId();
            Long arrivalAtMillis = liveUpdateContent.getArrivalAtMillis();
            return matchesEvent(extras, eventId, arrivalAtMillis != null ? arrivalAtMillis.longValue() : NO_ARRIVAL_TIME_MILLIS) && !notification.extras.getBoolean(EXTRA_COUNTDOWN_FROZEN, false);
        }
        return false;
    }

    /**
     * Posts under the fixed live-update id, so each call replaces the shown notification instead
     * of adding another. Exceptions from building, including reflection failures, propagate out of
     * the lock.
     */
    public final void post(Context context, LiveUpdateContent liveUpdateContent, boolean freezeCountdown, boolean ongoing, Long timeoutMillis) {
        synchronized (lock) {
            NotificationManagerCompat.from(context).notify(LiveUpdateDismissReceiver.LIVE_UPDATE_NOTIFICATION_ID, INSTANCE.buildNotification(context, liveUpdateContent, freezeCountdown, ongoing, timeoutMillis));
        }
    }

    // Rethrows reflection failures without declaring them.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
