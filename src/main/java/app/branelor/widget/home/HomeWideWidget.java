/*
 * Handles the platform broadcasts for one widget provider. Updates redraw each listed id through
 * WidgetRenderer, deletions clear that id's entry from both the config and data stores, and
 * updateWidget lets other code redraw a single id with just a context. Enabling and disabling do
 * nothing beyond the null check.
 */
package app.branelor.widget.home;

import app.widget.WidgetDataStore;
import app.widget.WidgetConfigStore;

import app.widget2.WidgetRenderer;

import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;

import kotlin.jvm.internal.Intrinsics;

/**
 * Provider for the wide home widget. All drawing is left to WidgetRenderer.
 */
public final class HomeWideWidget extends AppWidgetProvider {

    @Override
    public void onDeleted(Context context, int[] appWidgetIds) {
        Intrinsics.checkNotNullParameter(context, "context");
        Intrinsics.checkNotNullParameter(appWidgetIds, "appWidgetIds");

        // Each removed id is cleared from both stores so no saved area or data remains for a
        // widget that no longer exists.
        for (int appWidgetId : appWidgetIds) {
            // Delete config
            WidgetConfigStore widgetConfigStore = new WidgetConfigStore();
            widgetConfigStore.removeById(appWidgetId);

            // Delete data
            WidgetDataStore widgetDataStore = new WidgetDataStore();
            widgetDataStore.removeById(appWidgetId);
        }
    }

    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        Intrinsics.checkNotNullParameter(context, "context");
        Intrinsics.checkNotNullParameter(appWidgetManager, "appWidgetManager");
        Intrinsics.checkNotNullParameter(appWidgetIds, "appWidgetIds");

        // Ids are drawn one at a time; an empty array draws nothing.
        for (int appWidgetId : appWidgetIds) {
            WidgetRenderer.updateWidget(context, appWidgetManager, appWidgetId);
        }
    }

    @Override
    public void onDisabled(Context context) {
        Intrinsics.checkNotNullParameter(context, "context");
    }

    @Override
    public void onEnabled(Context context) {
        Intrinsics.checkNotNullParameter(context, "context");
    }

    // 外部更新
    public final void updateWidget(Context context, int widgetId) {
        Intrinsics.checkNotNullParameter(context, "context");

        // The manager is fetched here, and checkNotNull throws if getInstance returned null.
        AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
        Intrinsics.checkNotNull(appWidgetManager);

        WidgetRenderer.updateWidget(context, appWidgetManager, widgetId);
    }

}
