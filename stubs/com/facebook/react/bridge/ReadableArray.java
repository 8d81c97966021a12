/*
 * Stand-in for React Native (com.facebook.react:react-android), whose bridge is native Android code
 * that this JVM cannot load. Only the members that the modules and the example host call.
 */
package com.facebook.react.bridge;

import java.util.ArrayList;

/** An array from JavaScript. */
public interface ReadableArray {
  ArrayList<Object> toArrayList();
}
