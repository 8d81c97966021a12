/*
 * Hands React Native the WifiManager native module, built on the context it is given, and no view
 * managers. The framework calls both methods when it registers the package.
 */
package com.fensaro;

import com.facebook.react.ReactPackage;
import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.uimanager.ViewManager;

import java.util.Collections;
import java.util.List;

/**
 * React package
 */
public final class WifiManagerPackage implements ReactPackage {
  /**
   * Create a list of native modules to register
   */
  @Override
  public List<NativeModule> createNativeModules(ReactApplicationContext reactContext) {
    // Returns an immutable one-item list, so nothing can be added to it afterwards.
    return Collections.singletonList(new WifiManagerModule(reactContext));
  }

  /**
   * Create a list of view managers
   */
  @Override
  public List<ViewManager> createViewManagers(ReactApplicationContext reactContext) {
    // There is no native UI, so this is the shared immutable empty list.
    return Collections.emptyList();
  }
}
