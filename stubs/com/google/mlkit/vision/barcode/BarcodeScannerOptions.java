/*
 * Stand-in for ML Kit barcode scanning (com.google.mlkit:barcode-scanning 17.3.0), whose detector is
 * native Android code that this JVM cannot load. Only the members that BarcodesScannerView calls;
 * the scanner decodes by handing on to ZXing.
 */
package com.google.mlkit.vision.barcode;

/** How a scanner is set up; every format is looked for. */
public final class BarcodeScannerOptions {

  private BarcodeScannerOptions() {
  }

  public static final class Builder {

    /**
     * Asks for codes that are seen but not yet decoded too; ZXing reports only codes that it
     * decodes, so here it changes nothing.
     */
    public Builder enableAllPotentialBarcodes() {
      return this;
    }

    public BarcodeScannerOptions build() {
      return new BarcodeScannerOptions();
    }
  }
}
