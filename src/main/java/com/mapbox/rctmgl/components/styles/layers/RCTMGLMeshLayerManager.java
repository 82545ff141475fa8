/*
 * Registers the RCTMGLMeshLayer component with React Native and maps each JS prop onto the
 * matching setter of an RCTMGLMeshLayer instance. The setters pass values through unchanged and do
 * no checks, so ordering, zoom limits, styling and source binding are handled entirely by the
 * layer object.
 */
package com.mapbox.rctmgl.components.styles.layers;

import com.facebook.react.bridge.ReadableMap;
import com.facebook.react.uimanager.ThemedReactContext;
import com.facebook.react.uimanager.ViewGroupManager;
import com.facebook.react.uimanager.annotations.ReactProp;

public class RCTMGLMeshLayerManager extends ViewGroupManager<RCTMGLMeshLayer> {
  public static final String REACT_CLASS = "RCTMGLMeshLayer";

  @Override
  protected RCTMGLMeshLayer createViewInstance(ThemedReactContext reactContext) {
    return new RCTMGLMeshLayer(reactContext);
  }

  @Override
  public String getName() {
    return REACT_CLASS;
  }

  /**
   * aboveLayerID, belowLayerID and layerIndex are independent props, each forwarded as received.
   * This manager does not decide between them when more than one is set.
   */
  @ReactProp(name = "aboveLayerID")
  public void setAboveLayerID(RCTMGLMeshLayer layer, String id) {
    layer.setAboveLayerID(id);
  }

  @ReactProp(name = "belowLayerID")
  public void setBelowLayerID(RCTMGLMeshLayer layer, String id) {
    layer.setBelowLayerID(id);
  }

  @ReactProp(name = "id")
  public void setId(RCTMGLMeshLayer layer, String id) {
    layer.setID(id);
  }

  @ReactProp(name = "layerIndex")
  public void setLayerIndex(RCTMGLMeshLayer layer, int index) {
    layer.setLayerIndex(index);
  }

  /**
   * Zoom bounds arrive as doubles and are forwarded unchanged; nothing here checks that the
   * minimum stays below the maximum.
   */
  @ReactProp(name = "maxZoomLevel")
  public void setMaxZoomLevel(RCTMGLMeshLayer layer, double maxZoom) {
    layer.setMaxZoomLevel(maxZoom);
  }

  @ReactProp(name = "minZoomLevel")
  public void setMinZoomLevel(RCTMGLMeshLayer layer, double minZoom) {
    layer.setMinZoomLevel(minZoom);
  }

  /**
   * The style map is handed over as-is; RCTMGLMeshLayer.applyStyle reads mReactStyle when it
   * builds the RCTMGLStyle.
   */
  @ReactProp(name = "reactStyle")
  public void setReactStyle(RCTMGLMeshLayer layer, ReadableMap value) {
    layer.setReactStyle(value);
  }

  /**
   * createMeshLayer uses mSourceID when it constructs the native MeshLayer.
   */
  @ReactProp(name = "sourceID")
  public void setSourceID(RCTMGLMeshLayer layer, String sourceID) {
    layer.setSourceID(sourceID);
  }
}
