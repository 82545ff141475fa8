/*
 * Exposes widget setup calls to JavaScript: saving an area choice for a widget id, reading the
 * stored configs back as one raw string, and closing the current activity with or without a
 * success result. doneActivity sets RESULT_OK with the widget id, replacing the cancelled result
 * WidgetConfigureActivity sets on creation; finishActivity leaves that cancelled result in place.
 */
package app.branelor.widget.bridge;

import app.widget.WidgetConfig;
import app.widget.WidgetConfigStore;

import android.app.Activity;
import android.appwidget.AppWidgetManager;
import android.content.Intent;

import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.WritableMap;

import kotlin.jvm.internal.Intrinsics;

public final class WidgetBridge extends ReactContextBaseJavaModule {

    private ReactApplicationContext reactContext;

    public WidgetBridge(ReactApplicationContext context) {
        super(context);
        this.reactContext = context;
    }

    public final ReactApplicationContext getReactContext() {
        return this.reactContext;
    }

    public final void setReactContext(ReactApplicationContext context) {
        Intrinsics.checkNotNullParameter(context, "<set-?>");
        reactContext = context;
    }

    /**
     * JavaScript looks the module up under this name.
     */
    @Override
    public String getName() {
        return "WidgetBridge";
    }

    @ReactMethod
    public final void setWidgetConfig(int appWidgetId, String appWidgetClassName, String areaCode, String areaName, Promise promise) {
        // A null class name or promise throws NullPointerException before anything is stored; area
        // code and name may be null.
        Intrinsics.checkNotNullParameter(appWidgetClassName, "appWidgetClassName");
        Intrinsics.checkNotNullParameter(promise, "promise");

        // A null area code is saved with the flag set, any other code with it cleared.
        boolean isCurrent = (areaCode == null);
        WidgetConfig widgetConfig = new WidgetConfig(appWidgetId, appWidgetClassName, areaCode, isCurrent, areaName);
        WidgetConfigStore widgetConfigStore = new WidgetConfigStore();
        widgetConfigStore.upsert(widgetConfig);

        promise.resolve(true);
    }

    @ReactMethod
    public final void loadWidgetConfig(Promise promise) {
        Intrinsics.checkNotNullParameter(promise, "promise");
        WidgetConfigStore widgetConfigStore = new WidgetConfigStore();
        String result = widgetConfigStore.loadRaw();
        promise.resolve(result);
    }

    @ReactMethod
    public final void doneActivity(int widgetId) {
        Intent resultValue = new Intent();
        resultValue.putExtra(
                AppWidgetManager.EXTRA_APPWIDGET_ID,
                widgetId);

        // The current activity can be null when none is attached, so each step checks before
        // calling it.
        Activity activity = getCurrentActivity();
        if (activity != null) {
            activity.setResult(Activity.RESULT_OK, resultValue);
        }

        activity = getCurrentActivity();
        if (activity != null) {
            activity.finish();
        }
    }

    @ReactMethod
    public final void finishActivity() {
        Activity activity = getCurrentActivity();
        if (activity != null) {
            activity.finish();
        }
    }

}
