/*
 * Stand-in for React Native (com.facebook.react:react-android), whose bridge is native Android code
 * that this JVM cannot load. Only the members that the modules and the example host call.
 */
package com.facebook.react.uimanager.events;

import com.facebook.react.bridge.WritableMap;

/** JavaScript's receiver of a native view's events, addressed by the view's React tag. */
public interface RCTEventEmitter {
  void receiveEvent(int targetTag, String eventName, WritableMap event);
}
