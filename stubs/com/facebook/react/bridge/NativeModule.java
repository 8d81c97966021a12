/*
 * Stand-in for React Native (com.facebook.react:react-android), whose bridge is native Android code
 * that this JVM cannot load. Only the members that the modules and the example host call.
 */
package com.facebook.react.bridge;

/** A native module, reached by JavaScript under its name. */
public interface NativeModule {
  String getName();
}
