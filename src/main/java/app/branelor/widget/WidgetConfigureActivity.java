/*
 * Runs a widget's configuration screen as a React Native activity. The result starts as cancelled;
 * the React component then receives launch props holding the widget id and provider class name,
 * any stored area code and name for that id, and the terms, language and theme settings.
 */
package app.branelor.widget;

import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProviderInfo;
import android.content.SharedPreferences;
import android.os.Bundle;

import androidx.annotation.Nullable;

import app.branelor.MainApplication;
import app.branelor.bridge.ThemeConfig;

import app.widget.WidgetConfig;
import app.widget.WidgetConfigStore;

import com.facebook.react.ReactActivity;
import com.facebook.react.ReactActivityDelegate;

import androidx.preference.PreferenceManager;

public final class WidgetConfigureActivity extends ReactActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Null is passed instead of the saved state, so a recreated activity starts fresh rather
        // than restoring earlier views.
        super.onCreate(null);
        // Set first so that leaving the screen any way other than WidgetBridge.doneActivity
        // reports cancelled, which tells the host not to keep the widget.
        setResult(RESULT_CANCELED);
    }

    @Nullable
    @Override
    protected ReactActivityDelegate createReactActivityDelegate() {
        return new ReactActivityDelegate(this, getMainComponentName()) {
            @Nullable
            @Override
            protected Bundle getLaunchOptions() {
                Bundle initialProp = new Bundle();

                // Null here means the intent carried no valid id and finish has been requested;
                // the widget fields are then left out but the settings below are still sent.
                Integer widgetId = getWidgetId();

                if (widgetId != null) {
                    initialProp.putInt("widgetId", widgetId);
                    initialProp.putString("widgetClassName", getWidgetClassName(widgetId));

                    WidgetConfigStore widgetConfigStore = new WidgetConfigStore();
                    WidgetConfig config = widgetConfigStore.findById(widgetId);
                    // Area fields are sent only when the store returns a config for this id;
                    // otherwise the component gets none.
                    if (config != null) {
                        initialProp.putString("widgetAreaCode", config.getAreaCode());
                        initialProp.putString("widgetAreaName", config.getAreaName());
                    }
                }

                SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(getContext());
                initialProp.putBoolean("isAgreedTerms", sp.getBoolean("isAgreedTerms", false));
                initialProp.putString("language", sp.getString("language", ""));
                initialProp.putBundle("themeConfig", ThemeConfig.Companion.getBundle());
                return initialProp;
            }
        };
    }

    // private
    private Integer getWidgetId() {
        // 0 equals INVALID_APPWIDGET_ID, so a launch with no extras also takes the finish path
        // below.
        int appWidgetId = 0;
        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            appWidgetId = extras.getInt(
                    AppWidgetManager.EXTRA_APPWIDGET_ID,
                    AppWidgetManager.INVALID_APPWIDGET_ID);
        }

        if (appWidgetId == AppWidgetManager.INVALID_APPWIDGET_ID) {
            finish();
            return null;
        }

        return appWidgetId;
    }

    private String getWidgetClassName(int appWidgetId) {
        AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(MainApplication.Companion.getContext());
        AppWidgetProviderInfo appWidgetInfo = appWidgetManager.getAppWidgetInfo(appWidgetId);
        // Keeps only the simple class name, so "app.branelor.widget.home.HomeWidget" gives
        // "HomeWidget". The dot is escaped because split takes a regex.
        String[] split = appWidgetInfo.provider.getClassName().split("\\.");
        return split[split.length - 1];
    }

    /**
     * Returns the name of the main component to render.
     */
    @Override
    protected String getMainComponentName() {
        return "WidgetConfigActivity";
    }
}
