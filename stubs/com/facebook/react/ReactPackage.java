/*
 * Stand-in for React Native (com.facebook.react:react-android), whose bridge is native Android code
 * that this JVM cannot load. Only the members that the modules and the example host call.
 */
package com.facebook.react;

import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.uimanager.ViewManager;

import java.util.List;

/** What an app's getPackages() lists: the native modules and view managers that it registers. */
public interface ReactPackage {
  List<NativeModule> createNativeModules(ReactApplicationContext reactContext);

  List<ViewManager> createViewManagers(ReactApplicationContext reactContext);
}
