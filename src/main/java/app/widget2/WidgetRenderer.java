/*
 * Builds the home-screen widget view for one widget id from a per-widget JSON snapshot and pushes
 * it through AppWidgetManager. updateWidget first colours the fixed views for the light or dark
 * theme. It then either shows a message (no stored WidgetData, or no JSON) or decodes the JSON
 * into HomeWideData and fills the location row, report time, radar image, warning chips, weather
 * icon, temperature and precipitation. Warnings are sorted by severity and placed until an
 * estimated width budget runs out, while a spoken summary is collected alongside. Any throwable,
 * checked or not, leaves the method unchanged through rethrow.
 */
package app.widget2;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.view.View;
import android.widget.RemoteViews;

import java.io.BufferedInputStream;
import java.io.FileInputStream;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import androidx.core.content.ContextCompat;

import kotlin.Pair;
import kotlin.TuplesKt;
import kotlin.collections.CollectionsKt;
import kotlin.collections.MapsKt;
import kotlin.comparisons.ComparisonsKt;
import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Reflection;
import kotlin.text.StringsKt;

import kotlinx.serialization.SerializersKt;
import kotlinx.serialization.json.Json;

import app.branelor.R;
import app.widget.ThemeChecker;
import app.widget.WidgetData;
import app.widget.WidgetDataStore;
import app.radar.RadarData;
import app.intent.PendingIntentFactory;
import app.branelor.display.LocaleHelper;
import app.branelor.display.WarningCodeMapper;
import app.branelor.display.WarningIconRenderer;
import app.branelor.display.WeatherCodeIconRenderer;
import app.display.WeatherLabelTranslator;
import widgetupdate.HomeWideData;

public abstract class WidgetRenderer {
    /**
     * Rebuilds widget appWidgetId from its stored WidgetData and pushes it. It shows a message
     * instead of data when there is no stored entry or no JSON.
     */
    public static final void updateWidget(Context context, AppWidgetManager appWidgetManager, int appWidgetId) {
        // The whole body sits in this try so that checked exceptions, such as an IOException from
        // the radar file stream, reach the caller through rethrow without a throws clause; the
        // catch adds no handling of its own.
        try {
            Intrinsics.checkNotNullParameter(context, "context");
            Intrinsics.checkNotNullParameter(appWidgetManager, "appWidgetManager");
            // A fresh RemoteViews is inflated on every call and handed whole to updateAppWidget,
            // so any view this method does not set keeps the widget_home layout default rather
            // than an earlier update's value.
            RemoteViews remoteViews = new RemoteViews(context.getPackageName(), R.layout.widget_home);
            WidgetData widgetData = new WidgetDataStore().findById(appWidgetId);
            // Theme colours are applied before the null checks below, so the message-only screens
            // are themed too: light uses a near-white background with black text, and dark uses
            // rgb(30,30,30) with white text.
            if (new ThemeChecker().isLightTheme()) {
                remoteViews.setInt(R.id.widget_root, "setBackgroundColor", Color.rgb(249, 250, 249));
                remoteViews.setInt(R.id.message_text, "setTextColor", Color.rgb(0, 0, 0));
                // Icons are set by resource URI built from the package name; the light theme uses
                // the _light drawable variants.
                remoteViews.setImageViewUri(R.id.location_icon, Uri.parse("android.resource://" + context.getPackageName() + "/drawable/location_light"));
                remoteViews.setInt(R.id.location_name, "setTextColor", Color.rgb(0, 0, 0));
                remoteViews.setInt(R.id.updated_time, "setTextColor", Color.rgb(0, 0, 0));
                remoteViews.setInt(R.id.temperature_integer, "setTextColor", Color.rgb(0, 0, 0));
                remoteViews.setInt(R.id.temperature_decimal, "setTextColor", Color.rgb(0, 0, 0));
                remoteViews.setImageViewUri(R.id.precipitation_icon, Uri.parse("android.resource://" + context.getPackageName() + "/drawable/tint_light"));
                remoteViews.setInt(R.id.precipitation_integer, "setTextColor", Color.rgb(0, 0, 0));
                remoteViews.setInt(R.id.precipitation_decimal, "setTextColor", Color.rgb(0, 0, 0));
                remoteViews.setInt(R.id.precipitation_label, "setTextColor", Color.rgb(0, 0, 0));
            } else {
                remoteViews.setInt(R.id.widget_root, "setBackgroundColor", Color.rgb(30, 30, 30));
                remoteViews.setInt(R.id.message_text, "setTextColor", Color.rgb(255, 255, 255));
                remoteViews.setImageViewUri(R.id.location_icon, Uri.parse("android.resource://" + context.getPackageName() + "/drawable/location"));
                remoteViews.setInt(R.id.location_name, "setTextColor", Color.rgb(255, 255, 255));
                remoteViews.setInt(R.id.updated_time, "setTextColor", Color.rgb(255, 255, 255));
                remoteViews.setInt(R.id.temperature_integer, "setTextColor", Color.rgb(255, 255, 255));
                remoteViews.setInt(R.id.temperature_decimal, "setTextColor", Color.rgb(255, 255, 255));
                remoteViews.setImageViewUri(R.id.precipitation_icon, Uri.parse("android.resource://" + context.getPackageName() + "/drawable/tint"));
                remoteViews.setInt(R.id.precipitation_integer, "setTextColor", Color.rgb(255, 255, 255));
                remoteViews.setInt(R.id.precipitation_decimal, "setTextColor", Color.rgb(255, 255, 255));
                remoteViews.setInt(R.id.precipitation_label, "setTextColor", Color.rgb(255, 255, 255));
            }
            // No stored entry: show widget_not_configured, push, and stop before any data is read.
            if (widgetData == null) {
                remoteViews.setTextViewText(R.id.message_text, context.getText(R.string.widget_not_configured));
                remoteViews.setViewVisibility(R.id.message_text, View.VISIBLE);
                appWidgetManager.updateAppWidget(appWidgetId, remoteViews);
                return;
            }
            // Hidden here because the remaining paths show data; the null-JSON path below makes it
            // visible again.
            remoteViews.setViewVisibility(R.id.message_text, View.GONE);
            final String json = widgetData.getJson();
            boolean currentLocation = widgetData.isCurrentLocation();
            // An entry with no JSON shows widget_no_data instead; the theme and visibility
            // settings above still apply.
            if (json == null) {
                remoteViews.setTextViewText(R.id.message_text, context.getText(R.string.widget_no_data));
                remoteViews.setViewVisibility(R.id.message_text, View.VISIBLE);
                appWidgetManager.updateAppWidget(appWidgetId, remoteViews);
                return;
            }
            Json.Default format = Json.Default;
            // The serializer is looked up for the HomeWideData type from the default Json
            // instance's module. Malformed or mismatched JSON throws and is rethrown by the outer
            // catch, so nothing is pushed.
            final HomeWideData widgetUpdate = (HomeWideData) format.decodeFromString(SerializersKt.serializer(format.getSerializersModule(), Reflection.typeOf(HomeWideData.class)), json);
            HomeData homeData = widgetUpdate.getHome();
            RadarData radarData = widgetUpdate.getRadar();
            // Tapping anywhere on the widget root fires the PendingIntentFactory result for "home"
            // and this widget's link target.
            PendingIntent pendingIntent = PendingIntentFactory.create("home", widgetData.getLinkTarget());
            remoteViews.setOnClickPendingIntent(R.id.widget_root, pendingIntent);
            // The radar bitmap is read only when a path is stored. try-with-resources closes the
            // file even if decoding fails, and a missing file throws FileNotFoundException out of
            // the method.
            if (radarData.getImagePath() != null) {
                try (FileInputStream radarImage = new FileInputStream(radarData.getImagePath())) {
                    remoteViews.setImageViewBitmap(R.id.radar_image, BitmapFactory.decodeStream(new BufferedInputStream(radarImage)));
                }
            }
            if (currentLocation) {
                remoteViews.setViewVisibility(R.id.location_icon, View.VISIBLE);
            } else {
                remoteViews.setViewVisibility(R.id.location_icon, View.GONE);
            }
            remoteViews.setTextViewText(R.id.location_name, homeData.getName());
            // A Japanese locale appends a fixed suffix to the report time; every other language
            // prefixes it with At.
            remoteViews.setTextViewText(R.id.updated_time, Intrinsics.areEqual(new LocaleHelper().getLanguage(), "ja") ? homeData.getReportTime() + " \u73fe\u5728" : "At " + homeData.getReportTime());
            List warnings = homeData.getWarnings();
            List sortedWarnings;
            if (warnings != null) {
                // Most severe category first
                sortedWarnings = CollectionsKt.sortedWith(warnings, new Comparator() {
                    @Override
                    public final int compare(Object first, Object second) {
                        // Each comparison maps both codes to a category through a new
                        // WarningCodeMapper and ranks it: specialWarning 5, urgentWarning 4,
                        // warning 3, advisory 2, any other 0.
                        String secondCategory = (String) new WarningCodeMapper().getWarning((String) second).getSecond();
                        // firstRank starts at 0 because its default branch assigns nothing, unlike
                        // secondRank's.
                        int firstRank = 0;
                        int secondRank;
                        switch (secondCategory) {
                            case "advisory":
                                secondRank = 2;
                                break;
                            case "urgentWarning":
                                secondRank = 4;
                                break;
                            case "warning":
                                secondRank = 3;
                                break;
                            case "specialWarning":
                                secondRank = 5;
                                break;
                            default:
                                secondRank = 0;
                                break;
                        }
                        switch ((String) new WarningCodeMapper().getWarning((String) first).getSecond()) {
                            case "advisory":
                                firstRank = 2;
                                break;
                            case "urgentWarning":
                                firstRank = 4;
                                break;
                            case "warning":
                                firstRank = 3;
                                break;
                            case "specialWarning":
                                firstRank = 5;
                                break;
                            default:
                                break;
                        }
                        // The arguments are swapped so higher ranks sort first: comparing an
                        // advisory (2) with a specialWarning (5) gives a positive result, putting
                        // the specialWarning ahead. sortedWith is stable, so codes of equal rank
                        // keep their input order.
                        return ComparisonsKt.compareValues(Integer.valueOf(secondRank), Integer.valueOf(firstRank));
                    }
                });
            } else {
                // A null list leaves the container empty and, together with the check further
                // down, sets no warning description.
                sortedWarnings = null;
            }
            // Clears any children the layout gives warning_container before chips are added.
            remoteViews.removeAllViews(R.id.warning_container);
            // spokenWarnings gets one entry per warning reached before the overflow break,
            // including codes whose category adds no chip.
            ArrayList spokenWarnings = new ArrayList();
            // Widths are estimated in units where one full-width character counts 1.0 and
            // printable ASCII counts 0.5.
            double usedWidth = 0.0d;
            if (sortedWarnings != null) {
                Iterator it = sortedWarnings.iterator();
                while (it.hasNext()) {
                    String code = (String) it.next();
                    Pair warning = new WarningCodeMapper().getWarning(code);
                    int textRes = ((Number) warning.getFirst()).intValue();
                    final String category = (String) warning.getSecond();
                    CharSequence text = context.getText(textRes);
                    Intrinsics.checkNotNullExpressionValue(text, "getText(...)");
                    // Estimated label width: printable ASCII counts as half a full-width character
                    double length = 1.6d;
                    int index = 0;
                    double textWidth = 0.0d;
                    while (index < text.length()) {
                        char ch = text.charAt(index);
                        boolean narrow = false;
                        // Only characters from space through tilde count as narrow (50); all
                        // others, including tab and CJK characters, count 100.
                        if (' ' <= ch && ch < '\u007f') {
                            narrow = true;
                        }
                        textWidth += narrow ? 50.0d : 100.0d;
                        index++;
                    }
                    // Example: a four-character Japanese label gives 400 / 100 + 1.6 = 5.6, and
                    // the English label Heavy gives 250 / 100 + 1.6 = 4.1.
                    double width = length + (textWidth / 100.0d);
                    // usedWidth is the width already used. It grows only in the four category
                    // branches below, so a warning of another category adds no view and takes no
                    // width.
                    if (usedWidth != 0.0d) {
                        // Once a chip is placed, width becomes the running total including a 1.0
                        // gap: after a 5.6 chip, another 5.6 chip gives 5.6 + 1.0 + 5.6 = 12.2.
                        width = usedWidth + 1.0d + width;
                    }
                    // No room left: show an ellipsis and stop adding warnings
                    if (width > 11.5d && usedWidth > 0.0d) {
                        RemoteViews overflowViews = new RemoteViews(context.getPackageName(), R.layout.widget_warning_overflow);
                        overflowViews.setTextViewText(R.id.overflow_text, "...");
                        remoteViews.addView(R.id.warning_container, overflowViews);
                        // break leaves the while loop, so later warnings get neither a chip nor a
                        // spoken entry.
                        break;
                    }
                    // The branches differ only in layout, view ids and colour. usedWidth takes the
                    // new total only here.
                    switch (category) {
                        case "advisory": {
                            RemoteViews warningViews = new RemoteViews(context.getPackageName(), R.layout.widget_advisory);
                            // Each chip's icon is drawn for its own code in that category's colour
                            // resource.
                            warningViews.setImageViewBitmap(R.id.advisory_icon, new WarningIconRenderer().renderIcon(code, ContextCompat.getColor(context, R.color.advisory), 50));
                            warningViews.setTextViewText(R.id.advisory_text, text);
                            remoteViews.addView(R.id.warning_container, warningViews);
                            usedWidth = width;
                            break;
                        }
                        case "urgentWarning": {
                            RemoteViews warningViews = new RemoteViews(context.getPackageName(), R.layout.widget_urgent_warning);
                            warningViews.setImageViewBitmap(R.id.urgent_warning_icon, new WarningIconRenderer().renderIcon(code, ContextCompat.getColor(context, R.color.urgent_warning), 50));
                            warningViews.setTextViewText(R.id.urgent_warning_text, text);
                            remoteViews.addView(R.id.warning_container, warningViews);
                            usedWidth = width;
                            break;
                        }
                        case "warning": {
                            RemoteViews warningViews = new RemoteViews(context.getPackageName(), R.layout.widget_warning);
                            warningViews.setImageViewBitmap(R.id.warning_icon, new WarningIconRenderer().renderIcon(code, ContextCompat.getColor(context, R.color.warning), 50));
                            warningViews.setTextViewText(R.id.warning_text, text);
                            remoteViews.addView(R.id.warning_container, warningViews);
                            usedWidth = width;
                            break;
                        }
                        case "specialWarning": {
                            RemoteViews warningViews = new RemoteViews(context.getPackageName(), R.layout.widget_special_warning);
                            warningViews.setImageViewBitmap(R.id.special_warning_icon, new WarningIconRenderer().renderIcon(code, ContextCompat.getColor(context, R.color.special_warning), 50));
                            warningViews.setTextViewText(R.id.special_warning_text, text);
                            remoteViews.addView(R.id.warning_container, warningViews);
                            usedWidth = width;
                            break;
                        }
                        default:
                            break;
                    }
                    // The spoken category label is found by resource name, category plus Text
                    // (advisoryText for advisory), and is appended to the label with no separator.
                    String categoryLabel = context.getResources().getString(context.getResources().getIdentifier(category + "Text", "string", context.getPackageName()));
                    spokenWarnings.add(text + categoryLabel);
                }
            }
            // The test uses the unsorted getter, so a non-null but empty list still gets a
            // description with nothing listed. joinToString uses a space separator and no prefix,
            // postfix or limit.
            if (homeData.getWarnings() != null) {
                remoteViews.setContentDescription(R.id.warning_container, context.getResources().getString(R.string.warnings_description, CollectionsKt.joinToString(spokenWarnings, " ", "", "", -1, "...", null)));
            }
            // Maps the weather name to the code string that WeatherCodeIconRenderer draws. A name
            // outside these five keys makes get return null.
            Map weatherCodes = MapsKt.mapOf(TuplesKt.to("晴れ", "100"), TuplesKt.to("くもり", "200"), TuplesKt.to("雨", "300"), TuplesKt.to("雨または雪", "304"), TuplesKt.to("雪", "400"));
            WeatherCodeIconRenderer weatherCodeIconRenderer = new WeatherCodeIconRenderer();
            String weather = homeData.getWeather();
            // A null weather, a name outside the map or a null daytime flag throws here. The outer
            // catch rethrows it, and the widget is not pushed in this call.
            Intrinsics.checkNotNull(weather);
            String weatherCode = (String) weatherCodes.get(weather);
            Intrinsics.checkNotNull(weatherCode);
            Boolean daytime = homeData.isDaytime();
            Intrinsics.checkNotNull(daytime);
            // The icon is rendered from the mapped code and the daytime flag.
            remoteViews.setImageViewBitmap(R.id.weather_icon, weatherCodeIconRenderer.render(weatherCode, daytime, 200.0f));
            String language = new LocaleHelper().getLanguage();
            // The spoken description uses the weather name translated into the current language,
            // not the icon code.
            remoteViews.setContentDescription(R.id.weather_icon, context.getResources().getString(R.string.weather_description, new WeatherLabelTranslator().translate(homeData.getWeather(), language)));
            if (homeData.getTemperature() != null) {
                // The value's text is split on the dot: 23.5 gives 23 in the integer view and .5℃
                // in the decimal view. Text without a dot leaves one part, and get(1) then throws.
                List temperatureParts = StringsKt.split(homeData.getTemperature().toString(), new String[]{"."}, false, 0);
                remoteViews.setTextViewText(R.id.temperature_integer, (CharSequence) temperatureParts.get(0));
                remoteViews.setTextViewText(R.id.temperature_decimal, "." + ((String) temperatureParts.get(1)) + "℃");
                // The integer view's description is a no-break space and the decimal view carries
                // the full value, so the temperature is described once.
                remoteViews.setContentDescription(R.id.temperature_integer, "\u00a0");
                remoteViews.setContentDescription(R.id.temperature_decimal, context.getResources().getString(R.string.temperature_description, homeData.getTemperature().toString()));
            } else {
                // A null temperature shows a dash and sets no descriptions.
                remoteViews.setTextViewText(R.id.temperature_integer, "-");
                remoteViews.setTextViewText(R.id.temperature_decimal, "");
            }
            // The precipitation icon is made visible on every data path, including when rain is
            // null.
            remoteViews.setViewVisibility(R.id.precipitation_icon, View.VISIBLE);
            if (homeData.getRain() != null) {
                // Same split as for temperature: 0.5 gives 0 and .5mm. Its description goes on
                // precipitation_container.
                List precipitationParts = StringsKt.split(homeData.getRain().toString(), new String[]{"."}, false, 0);
                remoteViews.setTextViewText(R.id.precipitation_integer, (CharSequence) precipitationParts.get(0));
                remoteViews.setTextViewText(R.id.precipitation_decimal, "." + ((String) precipitationParts.get(1)) + "mm");
                remoteViews.setContentDescription(R.id.precipitation_container, context.getResources().getString(R.string.precipitation_description, homeData.getRain().toString()));
            } else {
                remoteViews.setTextViewText(R.id.precipitation_integer, "-");
                remoteViews.setTextViewText(R.id.precipitation_decimal, "");
            }
            // The widget is pushed only once every view is set; an exception anywhere above skips
            // this push.
            appWidgetManager.updateAppWidget(appWidgetId, remoteViews);
        } catch (Throwable error) {
            // rethrow always throws; the throw keyword marks this path as ending the method.
            throw rethrow(error);
        }
    }

    /** Rethrows any throwable, including checked ones, without declaring it. */
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        // T erases to Throwable, so this cast checks nothing at run time and the original
        // throwable propagates as it was. The RuntimeException return type is never produced and
        // only lets callers write throw rethrow(...).
        throw (T) thrown;
    }
}
