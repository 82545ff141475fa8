/*
 * React Native view manager exposed as RCTMGLMapViewLight, reusing RCTMGLMapViewManager and
 * overriding only the component name and view creation.
 */
package com.mapbox.rctmgl.components.mapview;

import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.uimanager.ThemedReactContext;
import com.mapbox.mapboxsdk.maps.o_2;

public class RCTMGLMapViewLightManager extends RCTMGLMapViewManager {
    public static final String LOG_TAG = "RCTMGLMapViewLightManager";
    public static final String REACT_CLASS = "RCTMGLMapViewLight";

    public RCTMGLMapViewLightManager(ReactApplicationContext reactContext) {
        super(reactContext);
    }

    @Override
    public String getName() {
        return REACT_CLASS;
    }

    @Override
    protected RCTMGLMapViewLight createViewInstance(ThemedReactContext reactContext) {
        // Each new view gets its own o_2; unlike the texture variant, I0 is not called here and
        // I(-1) is the only setting applied.
        o_2 options = new o_2();

        options.I(-1);

        return new RCTMGLMapViewLight(reactContext, this, options);
    }
}
