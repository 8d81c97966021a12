/*
 * Stand-in for React Native (com.facebook.react:react-android), whose bridge is native Android code
 * that this JVM cannot load. Only the members that the modules and the example host call.
 */
package com.facebook.react.bridge;

import java.util.HashMap;

/** A map built in Java for JavaScript. */
public interface WritableMap {
  void putArray(String key, ReadableArray value);

  /** The map with its arrays as lists, as JavaScript reads it. */
  HashMap<String, Object> toHashMap();
}
