/*
 * Stand-in for React Native (com.facebook.react:react-android), whose bridge is native Android code
 * that this JVM cannot load. Only the members that the modules and the example host call.
 */
package com.facebook.react.bridge;

/**
 * The callback that the bridge hands to a native method for a JavaScript function: it may be
 * invoked once; a second invocation throws.
 */
public final class CallbackImpl implements Callback {
  private final Callback javaScriptFunction;
  private boolean invoked;

  public CallbackImpl(Callback javaScriptFunction) {
    this.javaScriptFunction = javaScriptFunction;
  }

  @Override
  public void invoke(Object... args) {
    synchronized (this) {
      if (invoked) {
        throw new RuntimeException("A callback from JavaScript may be invoked only once");
      }
      invoked = true;
    }
    // The function runs right away with the raw arguments, whereas React Native converts them and
    // queues the call for JavaScript.
    javaScriptFunction.invoke(args);
  }
}
