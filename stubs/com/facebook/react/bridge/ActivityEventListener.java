// Stand-in for React Native's ActivityEventListener.
package com.facebook.react.bridge;

import android.content.Intent;

public interface ActivityEventListener {
  void onNewIntent(Intent intent);
}
