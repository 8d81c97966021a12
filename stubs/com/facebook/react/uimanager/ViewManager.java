/*
 * Stand-in for React Native (com.facebook.react:react-android), whose bridge is native Android code
 * that this JVM cannot load. Only the members that the modules and the example host call.
 */
package com.facebook.react.uimanager;

import android.view.View;

import com.facebook.react.uimanager.annotations.ReactProp;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Collections;
import java.util.Map;

/** Creates a native view for JavaScript and sets its props. */
public abstract class ViewManager<T extends View> {

  /** The view's name in JavaScript. */
  public abstract String getName();

  protected abstract T createViewInstance(ThemedReactContext reactContext);

  /** Creates the view and gives it its React tag as its id, which its events are addressed by. */
  public T createView(int reactTag, ThemedReactContext reactContext) {
    T view = createViewInstance(reactContext);
    view.setId(reactTag);
    return view;
  }

  /** Sets a prop from JavaScript through the @ReactProp setter of that name. */
  public void updateProperty(T view, String propName, Object value) {
    for (Method method : getClass().getMethods()) {
      ReactProp prop = method.getAnnotation(ReactProp.class);
      if (prop != null && prop.name().equals(propName)) {
        try {
          method.invoke(this, view, value);
        } catch (IllegalAccessException | InvocationTargetException e) {
          throw new RuntimeException(e);
        }
        return;
      }
    }
    throw new IllegalArgumentException(getName() + " has no prop " + propName);
  }

  /** Events that JavaScript receives from the view: event name to its registration name. */
  public Map<String, Object> getExportedCustomDirectEventTypeConstants() {
    // No events gives an empty map in this stub, unlike React Native's ViewManager, which returns
    // null.
    return Collections.emptyMap();
  }
}
