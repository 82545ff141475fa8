/*
 * Persists per-widget data as one JSON list under "widget-data", in the same "widget" preferences
 * file used for configurations. Entries are matched by widget id. Every change loads the full
 * list, edits a copy and writes it back through saveAll. No scheduling or flags are involved.
 */
package app.widget;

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

public final class WidgetDataStore {
    private final String dataKey = "widget-data";
    private final SharedPreferences prefs = MainApplication.Companion.getContext().getSharedPreferences("widget", Context.MODE_PRIVATE);

    public final List loadAll() {
        String string = this.prefs.getString(this.dataKey, null);
        if (string != null) {
            // The serializer targets List<WidgetData>; malformed stored JSON makes
            // decodeFromString throw.
            return (List) Json.Default.decodeFromString(SerializersKt.serializer(Json.Default.getSerializersModule(), Reflection.typeOf(List.class, KTypeProjection.Companion.invariant(Reflection.typeOf(WidgetData.class)))), string);
        }
        // A missing key means an empty list, never null.
        return CollectionsKt.emptyList();
    }

    public final WidgetData findById(int id) {
        // Returns the first entry with a matching widget id, or null.
        for (Object element : loadAll()) {
            WidgetData widgetData = (WidgetData) element;
            if (widgetData.getWidgetId() == id) {
                return widgetData;
            }
        }
        return null;
    }

    public final void removeById(int id) {
        List remaining = new ArrayList();
        for (Object element : loadAll()) {
            if (((WidgetData) element).getWidgetId() != id) {
                remaining.add(element);
            }
        }
        // The list is rewritten even if nothing matched the id.
        saveAll(remaining);
    }

    public final void saveAll(List data) {
        SharedPreferences.Editor edit = this.prefs.edit();
        edit.putString(this.dataKey, Json.Default.encodeToString(SerializersKt.serializer(Json.Default.getSerializersModule(), Reflection.typeOf(List.class, KTypeProjection.Companion.invariant(Reflection.typeOf(WidgetData.class)))), data));
        // The write is asynchronous; a read right after it sees the new value in memory.
        edit.apply();
    }

    public final void upsert(WidgetData datum) {
        // Copied so that the loaded list, possibly immutable, can be appended to.
        List mutableList = CollectionsKt.toMutableList((Collection) loadAll());
        boolean found = false;
        for (Object element : mutableList) {
            if (((WidgetData) element).getWidgetId() == datum.getWidgetId()) {
                found = true;
                break;
            }
        }
        if (found) {
            // Replace the entry with the same widget id
            ArrayList replaced = new ArrayList(mutableList.size());
            for (Object element : mutableList) {
                // Every entry with the matching id is replaced in place, so the list order is
                // preserved.
                replaced.add(((WidgetData) element).getWidgetId() == datum.getWidgetId() ? datum : (WidgetData) element);
            }
            saveAll(replaced);
            return;
        }
        // A new id is appended at the end of the list.
        mutableList.add(datum);
        saveAll(mutableList);
    }
}
