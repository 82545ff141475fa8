/*
 * React Native manager for RCTMGLMeshSource. It inherits the shared tile-source props from
 * RCTMGLTileSourceManager and adds only a tileSize prop.
 */
package com.mapbox.rctmgl.components.styles.sources;

import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.uimanager.ThemedReactContext;
import com.facebook.react.uimanager.annotations.ReactProp;

import java.util.Map;

public class RCTMGLMeshSourceManager extends RCTMGLTileSourceManager<RCTMGLMeshSource> {
  public static final String REACT_CLASS = "RCTMGLMeshSource";

  public RCTMGLMeshSourceManager(ReactApplicationContext reactContext) {
    super(reactContext);
  }

  @Override
  public String getName() {
    return REACT_CLASS;
  }

  @Override
  protected RCTMGLMeshSource createViewInstance(ThemedReactContext reactContext) {
    return new RCTMGLMeshSource(reactContext);
  }

  /**
   * This only stores the size on the source; it takes effect when createSource runs and passes it
   * to MeshSource, with 512 used if it was never set.
   */
  @ReactProp(name = "tileSize")
  public void setTileSize(RCTMGLMeshSource source, int tileSize) {
    source.setTileSize(tileSize);
  }

  @Override
  public Map<String, String> customEvents() {
    // this source registers no custom events
    return null;
  }
}
