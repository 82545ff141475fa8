// Stand-in for React Native's ReactActivityDelegate: starts the application's React context and
// keeps the launch options it hands to the JS side (getAppProperties).
package com.facebook.react;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import com.facebook.react.bridge.ReactApplicationContext;

public class ReactActivityDelegate {
  private final Activity activity;
  private final String mainComponentName;
  private Bundle appProperties;

  public ReactActivityDelegate(Activity activity, String mainComponentName) {
    this.activity = activity;
    this.mainComponentName = mainComponentName;
  }

  protected Bundle getLaunchOptions() {
    return null;
  }

  protected Context getContext() {
    return activity;
  }

  public String getMainComponentName() {
    return mainComponentName;
  }

  private ReactApplicationContext reactContext() {
    return ((ReactApplication) activity.getApplication()).getReactNativeHost().getCurrentReactContext();
  }

  public void onCreate() {
    reactContext().onHostResume(activity);
    appProperties = getLaunchOptions();
  }

  public void onNewIntent(Intent intent) {
    reactContext().onNewIntent(activity, intent);
  }

  /** The launch options handed to the JS application when it started. */
  public Bundle getAppProperties() {
    return appProperties;
  }
}
