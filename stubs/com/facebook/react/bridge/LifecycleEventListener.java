/*
 * Stand-in for React Native (com.facebook.react:react-android), whose bridge is native Android code
 * that this JVM cannot load. Only the members that the modules and the example host call.
 */
package com.facebook.react.bridge;

/** Hears the host (the app's activity) resume, pause and be destroyed. */
public interface LifecycleEventListener {
  void onHostResume();

  void onHostPause();

  void onHostDestroy();
}
