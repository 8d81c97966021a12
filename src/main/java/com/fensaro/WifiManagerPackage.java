package com.fensaro;

import com.facebook.react.ReactPackage;
import com.facebook.react.bridge.ReactApplicationContext;

import java.util.List;

import kotlin.collections.CollectionsKt;

/**
 * React package
 */
public final class WifiManagerPackage implements ReactPackage {
  /**
   * Create a list of native modules to register
   */
  @Override
  public List createNativeModules(ReactApplicationContext reactContext) {
    return CollectionsKt.listOf(new WifiManagerModule(reactContext));
  }

  /**
   * Create a list of view managers
   */
  @Override
  public List createViewManagers(ReactApplicationContext reactContext) {
    return CollectionsKt.emptyList();
  }
}
