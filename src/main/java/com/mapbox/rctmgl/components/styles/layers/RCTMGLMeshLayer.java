/*
 * Bridges a React mesh layer component to MeshLayer. createMeshLayer builds the native layer from
 * the stored mID and mSourceID, and applyStyle runs the React style map through RCTMGLStyleFactory
 * onto that layer.
 */
package com.mapbox.rctmgl.components.styles.layers;

import android.content.Context;

import com.mapbox.mapboxsdk.style.layers.MeshLayer;
import com.mapbox.rctmgl.components.styles.RCTMGLStyle;
import com.mapbox.rctmgl.components.styles.RCTMGLStyleFactory;

public class RCTMGLMeshLayer extends RCTLayer<MeshLayer> {
  public RCTMGLMeshLayer(Context context) {
    super(context);
  }

  @Override
  public MeshLayer createMeshLayer() {
    MeshLayer layer = new MeshLayer(mID, mSourceID);
    return layer;
  }

  @Override
  public void applyStyle() {
    // mLayer is passed to the style factory, so the native layer has to exist before this runs;
    // the style wraps mReactStyle together with the context and map.
    RCTMGLStyleFactory.setMeshLayerStyle(mLayer, new RCTMGLStyle(getContext(), mReactStyle, mMap));
  }
}
