/*
 * React Native view manager registered as RCTMGLAndroidTextureMapViewLight. It inherits
 * RCTMGLMapViewManager behaviour and overrides only the component name and how each view's o_2
 * options are built.
 */
package com.mapbox.rctmgl.components.mapview;

import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.uimanager.ThemedReactContext;
import com.mapbox.mapboxsdk.maps.o_2;

public class RCTMGLAndroidTextureMapViewLightManager extends RCTMGLMapViewManager {
    public static final String LOG_TAG = "RCTMGLAndroidTextureMapViewLightManager";
    public static final String REACT_CLASS = "RCTMGLAndroidTextureMapViewLight";

    public RCTMGLAndroidTextureMapViewLightManager(ReactApplicationContext reactContext) {
        super(reactContext);
    }

    @Override
    public String getName() {
        return REACT_CLASS;
    }

    @Override
    protected RCTMGLAndroidTextureMapViewLight createViewInstance(ThemedReactContext reactContext) {
        // A fresh o_2 is built on every createViewInstance call, so no two map views share an
        // options object.
        o_2 options = new o_2();

        // The I0(true) call is the only difference between these options and those built by
        // RCTMGLMapViewLightManager, which applies only I(-1).
        options.I0(true);

        options.I(-1);

        return new RCTMGLAndroidTextureMapViewLight(reactContext, this, options);
    }
}
