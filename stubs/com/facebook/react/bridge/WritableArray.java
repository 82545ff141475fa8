// Stand-in for React Native's WritableArray.
package com.facebook.react.bridge;

/**
 * Lacks React Native's pushNull and pushArray.
 */
public interface WritableArray extends ReadableArray {
  void pushBoolean(boolean value);

  void pushInt(int value);

  void pushDouble(double value);

  void pushString(String value);

  void pushMap(ReadableMap value);
}
