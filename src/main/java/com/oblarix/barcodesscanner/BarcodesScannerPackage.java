package com.oblarix.barcodesscanner;

import com.facebook.react.ReactPackage;
import com.facebook.react.bridge.ReactApplicationContext;

import java.util.List;

import kotlin.collections.CollectionsKt;

/**
 * React package
 */
public final class BarcodesScannerPackage implements ReactPackage {
  /**
   * Create a list of native modules to register
   */
  @Override
  public List createNativeModules(ReactApplicationContext reactContext) {
    // Builds a new module bound to the given context on each call; the returned read-only list
    // always holds exactly that one module.
    return CollectionsKt.listOf(new BarcodesScannerModule(reactContext));
  }

  /**
   * Create a list of view managers
   */
  @Override
  public List createViewManagers(ReactApplicationContext reactContext) {
    return CollectionsKt.listOf(new BarcodesScannerViewManager());
  }
}
