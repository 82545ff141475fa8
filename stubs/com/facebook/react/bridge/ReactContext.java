// Stand-in for React Native's ReactContext: the host's context, its activity listeners and the JS
// event emitter, which keeps what was emitted (getEmittedEvents) instead of reaching a JS runtime.
package com.facebook.react.bridge;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import com.facebook.react.modules.core.DeviceEventManagerModule;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Unlike React Native's, onHostResume here only records the activity and notifies no lifecycle
 * listeners. getJSModule throws IllegalArgumentException for any module but RCTDeviceEventEmitter,
 * where React Native's returns a JS proxy.
 */
public class ReactContext extends ContextWrapper {
  private final List<ActivityEventListener> activityEventListeners = new CopyOnWriteArrayList<>();
  private final List<Object[]> emittedEvents = new CopyOnWriteArrayList<>();
  private final List<NativeModule> nativeModules = new ArrayList<>();
  private Activity currentActivity;
  private boolean active;

  public ReactContext(Context base) {
    super(base);
  }

  public void initializeWithInstance() {
    active = true;
  }

  public boolean hasActiveCatalystInstance() {
    return active;
  }

  public List<NativeModule> getNativeModules() {
    return nativeModules;
  }

  public void addActivityEventListener(ActivityEventListener listener) {
    activityEventListeners.add(listener);
  }

  public void onHostResume(Activity activity) {
    currentActivity = activity;
  }

  public void onNewIntent(Activity activity, Intent intent) {
    currentActivity = activity;
    for (ActivityEventListener listener : activityEventListeners) {
      listener.onNewIntent(intent);
    }
  }

  public Activity getCurrentActivity() {
    return currentActivity;
  }

  @SuppressWarnings("unchecked")
  public <T> T getJSModule(Class<T> jsInterface) {
    if (jsInterface != DeviceEventManagerModule.RCTDeviceEventEmitter.class) {
      throw new IllegalArgumentException("No JS module " + jsInterface.getName());
    }
    DeviceEventManagerModule.RCTDeviceEventEmitter emitter =
        (eventName, data) -> emittedEvents.add(new Object[] {eventName, data});
    return (T) emitter;
  }

  /** Each event emitted to JS as {name, data}, oldest first. */
  public List<Object[]> getEmittedEvents() {
    return emittedEvents;
  }
}
