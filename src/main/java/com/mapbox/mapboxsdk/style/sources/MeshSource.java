package com.mapbox.mapboxsdk.style.sources;

import androidx.annotation.Keep;

public class MeshSource extends Source {

  @Keep
  protected native void initialize(String id, Object options, int viewportCount);

  /**
   * Constructor accepting a gl-native pointer for a pre-constructed MeshSource peer object.
   **/
  @Keep
  MeshSource(long nativePtr) {
    super(nativePtr);
  }

  /**
   * Options are converted with options.f() before crossing into native code; viewportCount is
   * passed on unchanged.
   */
  public MeshSource(String sourceId, c_2 options, int viewportCount) {
    initialize(sourceId, options.f(), viewportCount);
  }

  /**
   * Perform any clean up required on a MeshSource instance.
   */
  @Override
  @Keep
  protected native void finalize();

  @Keep
  protected native String nativeGetUrl();
}
