/*
 * Stand-in for React Native (com.facebook.react:react-android), whose bridge is native Android code
 * that this JVM cannot load. Only the members that the modules and the example host call.
 */
package com.facebook.react.uimanager;

import android.view.View;

/** A view manager of a view that lays out no React children. */
public abstract class SimpleViewManager<T extends View> extends ViewManager<T> {
}
