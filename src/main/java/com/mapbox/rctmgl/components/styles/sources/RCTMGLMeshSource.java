/*
 * Mesh tile source component. createSourceOptions assembles c_2 options from the URL, the optional
 * zoom limits and fixed bounds, and createSource passes those options and the tile size into a new
 * MeshSource. The source ignores presses.
 */
package com.mapbox.rctmgl.components.styles.sources;

import android.content.Context;

import com.mapbox.mapboxsdk.style.sources.MeshSource;
import com.mapbox.mapboxsdk.style.sources.c_2;

public class RCTMGLMeshSource extends RCTMGLTileSource<MeshSource> {
  /**
   * Null until the tileSize prop arrives; createSource then falls back to 512. For example, no
   * prop gives 512 and a prop of 256 gives 256.
   */
  private Integer tileSize;

  public RCTMGLMeshSource(Context context) {
    super(context);
  }

  @Override
  public boolean isPressable() {
    return false;
  }

  @Override
  public void onPress(RCTSource.OnPressEvent e) {

  }

  @Override
  public c_2 createSourceOptions() {
    c_2 opts = new c_2("2.1.0", getURL());

    // Zoom limits are optional; when one is unset, its c_2 call is skipped.
    if (getMinZoomLevel() != null) {
      opts.d(getMinZoomLevel().floatValue());
    }

    if (getMaxZoomLevel() != null) {
      opts.c(getMaxZoomLevel().floatValue());
    }

    // fixed bounds
    opts.b(118.0f, 20.0f, 150.0f, 48.0f);

    return opts;
  }

  @Override
  public MeshSource createSource() {


    c_2 opts = createSourceOptions();
    MeshSource source = new MeshSource(mID, opts, tileSize != null ? tileSize : 512);

    return source;
  }

  public void setTileSize(int tileSize) {
    this.tileSize = tileSize;
  }
}
