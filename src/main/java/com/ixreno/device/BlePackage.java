package com.ixreno.device;

import com.facebook.react.ReactPackage;
import com.facebook.react.bridge.ReactApplicationContext;

import java.util.List;

import kotlin.collections.CollectionsKt;

/**
 * React package
 */
public final class BlePackage implements ReactPackage {
  /**
   * Create a list of native modules to register
   */
  @Override
  public List createNativeModules(ReactApplicationContext reactContext) {
    return CollectionsKt.listOf(new BleModule(reactContext));
  }

  /**
   * Create a list of view managers
   */
  @Override
  public List createViewManagers(ReactApplicationContext reactContext) {
    return CollectionsKt.emptyList();
  }
}
