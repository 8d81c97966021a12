package com.oblarix.barcodesscanner;

import androidx.camera.core.ImageAnalysis;
import androidx.camera.core.ImageProxy;

import scan.ScanListener;

/**
 * CameraX analyzer that hands every frame to the view's static analysis routine, using the view
 * and listener fixed at construction.
 */
public final class FrameAnalyzer implements ImageAnalysis.Analyzer {
  public final BarcodesScannerView scanner;
  public final ScanListener listener;

  public FrameAnalyzer(BarcodesScannerView scanner, ScanListener listener) {
    this.scanner = scanner;
    this.listener = listener;
  }

  @Override
  public final void analyze(ImageProxy imageProxy) {
    BarcodesScannerView.analyzeImage(scanner, listener, imageProxy);
  }
}
