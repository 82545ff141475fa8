// Stand-in for React Native's ReadableMap: a map that JS handed over.
package com.facebook.react.bridge;

public interface ReadableMap {
  boolean hasKey(String name);

  boolean isNull(String name);

  String getString(String name);

  double getDouble(String name);

  boolean getBoolean(String name);
}
