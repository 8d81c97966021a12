package com.oblarix.barcodesscanner;

import com.facebook.react.ReactPackage;
import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.uimanager.ViewManager;

import java.util.Collections;
import java.util.List;

/**
 * React package
 */
public final class BarcodesScannerPackage implements ReactPackage {
  /**
   * Create a list of native modules to register
   */
  @Override
  public List<NativeModule> createNativeModules(ReactApplicationContext reactContext) {
    // Builds a new module bound to the given context on each call; the returned read-only list
    // always holds exactly that one module.
    return Collections.singletonList(new BarcodesScannerModule(reactContext));
  }

  /**
   * Create a list of view managers
   */
  @Override
  public List<ViewManager> createViewManagers(ReactApplicationContext reactContext) {
    return Collections.singletonList(new BarcodesScannerViewManager());
  }
}
