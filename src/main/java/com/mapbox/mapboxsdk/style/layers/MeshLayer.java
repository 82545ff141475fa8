/*
 * Java peer of a native mesh style layer. The public constructor creates a new native layer from a
 * layer ID and a source ID, while the pointer constructor wraps a native layer that already
 * exists; opacity access and cleanup are native calls.
 */
package com.mapbox.mapboxsdk.style.layers;

import androidx.annotation.Keep;

public class MeshLayer extends Layer {

  @Keep
  protected native void initialize(String id,
                         String source);

  public MeshLayer(String layerId, String sourceId) {
    this.initialize(layerId, sourceId);
  }

  @Keep
  MeshLayer(long nativePtr) {
    super(nativePtr);
  }

  @Keep
  private native Object nativeGetMeshOpacity();

  @Keep
  private native TransitionOptions nativeGetMeshOpacityTransition();

  @Keep
  private native void nativeSetMeshOpacityTransition(long duration, long delay);

  @Override
  @Keep
  protected native void finalize();
}
