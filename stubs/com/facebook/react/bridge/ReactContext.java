/*
 * Stand-in for React Native (com.facebook.react:react-android), whose bridge is native Android code
 * that this JVM cannot load. Only the members that the modules and the example host call.
 */
package com.facebook.react.bridge;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The context that native modules and views run in. It tells its LifecycleEventListeners when the
 * host resumes, pauses and is destroyed, knows the current activity, and hands every call made on
 * a JavaScript module to the JavaScript side.
 */
public class ReactContext extends ContextWrapper {

  /** The JavaScript side: hears each call made on a JavaScript module (an event). */
  public interface JavaScriptSide {
    void receive(String module, String method, Object[] args);
  }

  private final List<LifecycleEventListener> lifecycleEventListeners = new CopyOnWriteArrayList<>();
  private Activity currentActivity;
  private JavaScriptSide javaScriptSide;

  public ReactContext(Context base) {
    super(base);
  }

  public void setJavaScriptSide(JavaScriptSide javaScriptSide) {
    this.javaScriptSide = javaScriptSide;
  }

  @SuppressWarnings("unchecked")
  public <T> T getJSModule(final Class<T> jsInterface) {
    return (T) Proxy.newProxyInstance(jsInterface.getClassLoader(), new Class[]{jsInterface},
        (proxy, method, args) -> {
          if (javaScriptSide != null) {
            javaScriptSide.receive(jsInterface.getSimpleName(), method.getName(), args);
          }
          return null;
        });
  }

  /**
   * This only adds the listener; React Native also calls onHostResume on a listener that is added
   * while the host is already resumed.
   */
  public void addLifecycleEventListener(LifecycleEventListener listener) {
    lifecycleEventListeners.add(listener);
  }

  public void removeLifecycleEventListener(LifecycleEventListener listener) {
    lifecycleEventListeners.remove(listener);
  }

  public Activity getCurrentActivity() {
    return currentActivity;
  }

  /**
   * There is no thread check here, while React Native requires the UI thread for this call.
   */
  public void onHostResume(Activity activity) {
    currentActivity = activity;
    for (LifecycleEventListener listener : lifecycleEventListeners) {
      listener.onHostResume();
    }
  }

  public void onHostPause() {
    for (LifecycleEventListener listener : lifecycleEventListeners) {
      listener.onHostPause();
    }
  }

  public void onHostDestroy() {
    for (LifecycleEventListener listener : new ArrayList<>(lifecycleEventListeners)) {
      listener.onHostDestroy();
    }
    currentActivity = null;
  }
}
