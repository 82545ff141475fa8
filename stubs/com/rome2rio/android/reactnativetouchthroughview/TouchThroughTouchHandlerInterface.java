// Stand-in for react-native-touch-through-view's handler interface.
package com.rome2rio.android.reactnativetouchthroughview;

public interface TouchThroughTouchHandlerInterface {
  TouchThroughTouchHandler getTouchThroughTouchHandler();
}
