/*
 * Registers the barcode scanner's native module under a fixed name; all scanning behaviour lives
 * in the view its manager creates.
 */
package com.oblarix.barcodesscanner;

import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;

/**
 * The scanner's native module: it only names the package for JavaScript; the view does the work.
 */
public final class BarcodesScannerModule extends ReactContextBaseJavaModule {

  public BarcodesScannerModule(ReactApplicationContext reactContext) {
    super(reactContext);
  }

  @Override
  public String getName() {
    // JavaScript finds the module under this string, so changing it breaks that lookup.
    return "BarcodesScannerModule";
  }
}
