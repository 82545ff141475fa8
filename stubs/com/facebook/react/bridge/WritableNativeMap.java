// Stand-in for React Native's WritableNativeMap, held as a plain Java map.
package com.facebook.react.bridge;

import java.util.HashMap;

/**
 * For a missing key, getString gives null and isNull gives true here; React Native's map throws
 * NoSuchKeyException.
 */
public class WritableNativeMap extends HashMap<String, Object> implements WritableMap {
  @Override
  public boolean hasKey(String name) {
    return containsKey(name);
  }

  @Override
  public boolean isNull(String name) {
    return get(name) == null;
  }

  @Override
  public String getString(String name) {
    return (String) get(name);
  }

  @Override
  public double getDouble(String name) {
    return ((Number) get(name)).doubleValue();
  }

  @Override
  public boolean getBoolean(String name) {
    return (Boolean) get(name);
  }

  @Override
  public void putString(String key, String value) {
    put(key, value);
  }

  @Override
  public void putBoolean(String key, boolean value) {
    put(key, value);
  }

  @Override
  public void putInt(String key, int value) {
    put(key, value);
  }

  @Override
  public void putDouble(String key, double value) {
    put(key, value);
  }

  @Override
  public void putMap(String key, ReadableMap value) {
    put(key, value);
  }

  @Override
  public void putArray(String key, ReadableArray value) {
    put(key, value);
  }
}
