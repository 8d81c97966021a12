/*
 * Stand-in for React Native (com.facebook.react:react-android), whose bridge is native Android code
 * that this JVM cannot load. Only the members that the modules and the example host call.
 */
package com.facebook.react.modules.core;

/** Holds the JavaScript module that device events are emitted through. */
public final class DeviceEventManagerModule {

  /** JavaScript's DeviceEventEmitter: each emit reaches the listeners of eventName. */
  public interface RCTDeviceEventEmitter {
    void emit(String eventName, Object data);
  }
}
