/*
 * Persists all widget configurations as one JSON list under "widget-config" in the "widget"
 * preferences file. Alongside it, saveAll keeps a boolean recording whether any saved config is a
 * location widget. Each change (upsert, removeById) reads the whole list through loadAll, edits a
 * copy, and writes it back through saveAll. saveAll re-derives that flag in the same editor, so
 * both keys are written together. upsert and applyEnabledState then start location scheduling or
 * widget work scheduling.
 */
package app.widget;

import app.location.LocationScheduler;

import android.content.Context;
import android.content.SharedPreferences;

import app.branelor.MainApplication;

import kotlin.collections.CollectionsKt;
import kotlin.jvm.internal.Reflection;
import kotlin.reflect.KTypeProjection;

import kotlinx.serialization.SerializersKt;
import kotlinx.serialization.json.Json;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import widgetupdate.WidgetWorkScheduler;

public final class WidgetConfigStore {
    private final String configKey = "widget-config";
    private final String locationWidgetKey = "location-widget";
    private final SharedPreferences prefs = MainApplication.Companion.getContext().getSharedPreferences("widget", Context.MODE_PRIVATE);

    public final boolean hasLocationWidget() {
        return this.prefs.getBoolean(this.locationWidgetKey, false);
    }

    public final List loadAll() {
        String string = this.prefs.getString(this.configKey, null);
        if (string != null) {
            // The serializer is built at runtime for List<WidgetConfig>. The stored string must
            // have that shape, or decodeFromString throws.
            return (List) Json.Default.decodeFromString(SerializersKt.serializer(Json.Default.getSerializersModule(), Reflection.typeOf(List.class, KTypeProjection.Companion.invariant(Reflection.typeOf(WidgetConfig.class)))), string);
        }
        // A missing key yields an empty list, so callers can iterate without a null check.
        return CollectionsKt.emptyList();
    }

    /**
     * Returns the stored JSON string undecoded, or null when nothing has been saved.
     */
    public final String loadRaw() {
        return this.prefs.getString(this.configKey, null);
    }

    public final WidgetConfig findById(int id) {
        // Linear scan that returns the first config whose widget id matches, or null when none
        // does.
        for (Object element : loadAll()) {
            WidgetConfig widgetConfig = (WidgetConfig) element;
            if (widgetConfig.getWidgetId() == id) {
                return widgetConfig;
            }
        }
        return null;
    }

    public final void applyEnabledState() {
        // Does nothing when no configs are stored. Otherwise the location schedule is refreshed
        // only when the flag is set, while widget work is enqueued every time.
        if (!loadAll().isEmpty()) {
            if (hasLocationWidget()) {
                LocationScheduler.refreshSchedule();
            }
            WidgetWorkScheduler.INSTANCE.enqueue();
        }
    }

    public final void removeById(int id) {
        List remaining = new ArrayList();
        for (Object element : loadAll()) {
            if (((WidgetConfig) element).getWidgetId() != id) {
                remaining.add(element);
            }
        }
        // The list is rewritten even when the id was absent, and saveAll recomputes the location
        // flag from what remains.
        saveAll(remaining);
    }

    public final void saveAll(List configs) {
        SharedPreferences.Editor edit = this.prefs.edit();
        edit.putString(this.configKey, Json.Default.encodeToString(SerializersKt.serializer(Json.Default.getSerializersModule(), Reflection.typeOf(List.class, KTypeProjection.Companion.invariant(Reflection.typeOf(WidgetConfig.class)))), configs));
        // Remember whether any widget needs location updates
        boolean anyLocationWidget = false;
        for (Object element : configs) {
            if (((WidgetConfig) element).isLocationWidget()) {
                anyLocationWidget = true;
                break;
            }
        }
        // An empty list stores false. Removing the last location widget therefore clears the flag.
        edit.putBoolean(this.locationWidgetKey, anyLocationWidget);
        // Both keys are queued in one editor, so they are written together, asynchronously.
        edit.apply();
    }

    public final void upsert(WidgetConfig config) {
        boolean found = false;
        // Copied into a mutable list because the loaded list may be the immutable empty list.
        List mutableList = CollectionsKt.toMutableList((Collection) loadAll());
        for (Object element : mutableList) {
            if (((WidgetConfig) element).getWidgetId() == config.getWidgetId()) {
                found = true;
                break;
            }
        }
        // Example: with stored ids [3, 5], upserting id 5 gives [3, new 5] in the same position.
        // Upserting id 7 appends, giving [3, 5, 7].
        if (found) {
            // Replace the entry with the same widget id
            ArrayList replaced = new ArrayList(mutableList.size());
            for (Object element : mutableList) {
                replaced.add(((WidgetConfig) element).getWidgetId() == config.getWidgetId() ? config : (WidgetConfig) element);
            }
            saveAll(replaced);
        } else {
            mutableList.add(config);
            saveAll(mutableList);
        }
        // A location widget refreshes the location schedule instead of enqueueing widget work.
        if (config.isLocationWidget()) {
            LocationScheduler.refreshSchedule();
        } else {
            WidgetWorkScheduler.INSTANCE.enqueue();
        }
    }
}
