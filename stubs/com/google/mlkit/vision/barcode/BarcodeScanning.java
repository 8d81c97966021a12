/*
 * Stand-in for ML Kit barcode scanning (com.google.mlkit:barcode-scanning 17.3.0), whose detector is
 * native Android code that this JVM cannot load. Only the members that BarcodesScannerView calls;
 * the scanner decodes by handing on to ZXing.
 */
package com.google.mlkit.vision.barcode;

/** Makes barcode scanners. */
public final class BarcodeScanning {

  public static BarcodeScanner getClient(BarcodeScannerOptions options) {
    return new BarcodeScanner(options);
  }
}
