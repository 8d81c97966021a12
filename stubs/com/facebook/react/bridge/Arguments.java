/*
 * Stand-in for React Native (com.facebook.react:react-android), whose bridge is native Android code
 * that this JVM cannot load. Only the members that the modules and the example host call.
 */
package com.facebook.react.bridge;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/** Makes the arrays and maps that cross the bridge. */
public final class Arguments {

  public static WritableArray createArray() {
    return fromList(new ArrayList<>());
  }

  /** An array holding the values of a JavaScript array. */
  public static WritableArray fromList(List<?> values) {
    // Elements are copied as they are, whereas React Native's fromList converts each one, turning
    // nested lists into arrays, and throws on an unknown type.
    final ArrayList<Object> list = new ArrayList<>(values);
    return new WritableArray() {
      @Override
      public void pushString(String value) {
        list.add(value);
      }

      @Override
      public ArrayList<Object> toArrayList() {
        return new ArrayList<>(list);
      }
    };
  }

  public static WritableMap createMap() {
    final Map<String, Object> map = new LinkedHashMap<>();
    return new WritableMap() {
      @Override
      public void putArray(String key, ReadableArray value) {
        map.put(key, value);
      }

      @Override
      public HashMap<String, Object> toHashMap() {
        HashMap<String, Object> copy = new HashMap<>();
        for (Map.Entry<String, Object> entry : map.entrySet()) {
          Object value = entry.getValue();
          copy.put(entry.getKey(), value instanceof ReadableArray ? ((ReadableArray) value).toArrayList() : value);
        }
        return copy;
      }
    };
  }
}
