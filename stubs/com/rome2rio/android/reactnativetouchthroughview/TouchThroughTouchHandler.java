// Stand-in for react-native-touch-through-view's handler: no touch-through views exist without the
// JS view tree, so every touch takes the normal dispatch.
package com.rome2rio.android.reactnativetouchthroughview;

import android.view.MotionEvent;

public class TouchThroughTouchHandler {
  public void handleTouchEvent(MotionEvent event) {}
}
