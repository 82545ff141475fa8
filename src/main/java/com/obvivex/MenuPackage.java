/*
 * React Native package that supplies a single new MenuViewManager as its view-manager list,
 * wrapped through n_2.m, and takes its native-module list from n_2.g.
 */
package com.obvivex;

import com.facebook.react.ReactPackage;
import com.facebook.react.bridge.ReactApplicationContext;

import d6.n_2;

import java.util.List;

public final class MenuPackage implements ReactPackage {
    @Override
    public List createNativeModules(ReactApplicationContext reactContext) {
        return n_2.g();
    }

  @Override
  public List createViewManagers(ReactApplicationContext reactContext) {
    return n_2.m(new MenuViewManager[]{new MenuViewManager()});
  }
}
