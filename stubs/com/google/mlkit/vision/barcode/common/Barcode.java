/*
 * Stand-in for ML Kit barcode scanning (com.google.mlkit:barcode-scanning 17.3.0), whose detector is
 * native Android code that this JVM cannot load. Only the members that BarcodesScannerView calls;
 * the scanner decodes by handing on to ZXing.
 */
package com.google.mlkit.vision.barcode.common;

/** A code found in a frame. */
public final class Barcode {
  private final String rawValue;

  public Barcode(String rawValue) {
    this.rawValue = rawValue;
  }

  public String getRawValue() {
    return rawValue;
  }
}
