// Stand-in for React Native's WritableNativeArray, held as a plain Java list.
package com.facebook.react.bridge;

import java.util.ArrayList;

public class WritableNativeArray extends ArrayList<Object> implements WritableArray {
  @Override
  public void pushBoolean(boolean value) {
    add(value);
  }

  @Override
  public void pushInt(int value) {
    add(value);
  }

  @Override
  public void pushDouble(double value) {
    add(value);
  }

  @Override
  public void pushString(String value) {
    add(value);
  }

  @Override
  public void pushMap(ReadableMap value) {
    add(value);
  }
}
