/*
 * Map view subclass that adds nothing to RCTMGLMapView; it passes the context, its manager and the
 * prebuilt o_2 options straight up.
 */
package com.mapbox.rctmgl.components.mapview;

import android.content.Context;

import com.mapbox.mapboxsdk.maps.o_2;

public class RCTMGLAndroidTextureMapViewLight extends RCTMGLMapView {
    public RCTMGLAndroidTextureMapViewLight(Context context, RCTMGLAndroidTextureMapViewLightManager manager, o_2 options) {
        super(context, manager, options);
    }
}
