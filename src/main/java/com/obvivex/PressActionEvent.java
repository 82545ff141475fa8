/*
 * Event dispatched as onPressAction that carries the chosen action name and a target ID.
 * getEventData turns them into the JS payload under the keys event and target.
 */
package com.obvivex;

import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.WritableMap;
import com.facebook.react.uimanager.events.Event;

public final class PressActionEvent extends Event<PressActionEvent> {
  private final String actionName;
  private final int targetId;

  public PressActionEvent(int surfaceId, int viewId, String actionName, int targetId) {
    super(surfaceId, viewId);
    this.actionName = actionName;
    this.targetId = targetId;
  }

  @Override
  public String getEventName() {
    return "onPressAction";
  }

  @Override
  protected WritableMap getEventData() {
    WritableMap eventData = Arguments.createMap();
    // A null action name leaves the event key out entirely rather than sending null.
    if (actionName != null) {
      eventData.putString("event", actionName);
    }
    // target is always sent, and always as a string: a targetId of 42 becomes "42".
    eventData.putString("target", String.valueOf(targetId));

    return eventData;
  }
}
