/*
 * Plain map view subclass that passes the context, manager and o_2 options unchanged to
 * RCTMGLMapView.
 */
package com.mapbox.rctmgl.components.mapview;

import android.content.Context;

import com.mapbox.mapboxsdk.maps.o_2;

public class RCTMGLMapViewLight extends RCTMGLMapView {
    public RCTMGLMapViewLight(Context context, RCTMGLMapViewLightManager manager, o_2 options) {
        super(context, manager, options);
    }
}
