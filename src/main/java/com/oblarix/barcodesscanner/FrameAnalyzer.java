package com.oblarix.barcodesscanner;

import androidx.camera.core.ImageAnalysis;
import androidx.camera.core.ImageProxy;

import com.google.mlkit.vision.barcode.BarcodeScanner;

/**
 * CameraX analyzer that hands every frame to the view's static analysis routine, using the view
 * and barcode scanner fixed at construction.
 */
public final class FrameAnalyzer implements ImageAnalysis.Analyzer {
  public final BarcodesScannerView view;
  public final BarcodeScanner barcodeScanner;

  public FrameAnalyzer(BarcodesScannerView view, BarcodeScanner barcodeScanner) {
    this.view = view;
    this.barcodeScanner = barcodeScanner;
  }

  @Override
  public final void analyze(ImageProxy imageProxy) {
    BarcodesScannerView.analyzeImage(view, barcodeScanner, imageProxy);
  }
}
