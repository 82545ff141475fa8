// Stand-in for Facebook's SoLoader: the JVM host has no Android native libraries to load.
package com.facebook.soloader;

import android.content.Context;
import java.io.IOException;

public class SoLoader {
  public static void init(Context context, ExternalSoMapping mapping) throws IOException {}
}
