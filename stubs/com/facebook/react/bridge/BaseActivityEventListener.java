// Stand-in for React Native's BaseActivityEventListener.
package com.facebook.react.bridge;

import android.content.Intent;

public class BaseActivityEventListener implements ActivityEventListener {
  @Override
  public void onNewIntent(Intent intent) {}
}
