/*
 * Stand-in for ML Kit barcode scanning (com.google.mlkit:barcode-scanning 17.3.0), whose detector is
 * native Android code that this JVM cannot load. Only the members that BarcodesScannerView calls;
 * the scanner decodes by handing on to ZXing.
 */
package com.google.mlkit.vision.barcode;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.mlkit.vision.barcode.common.Barcode;
import com.google.mlkit.vision.common.InputImage;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.NotFoundException;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.Result;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.multi.GenericMultipleBarcodeReader;

import java.util.ArrayList;
import java.util.List;

/** Finds every code in a frame, through ZXing, and answers through a Task. */
public final class BarcodeScanner {
  /** The detector type of barcode scanning. */
  public static final int TYPE_BARCODE_SCANNING = 1;

  /**
   * The options are ignored here.
   */
  BarcodeScanner(BarcodeScannerOptions options) {
  }

  public int getDetectorType() {
    return TYPE_BARCODE_SCANNING;
  }

  /**
   * Decodes on the calling thread and returns an already completed Task, whereas ML Kit detects in
   * the background and completes the Task later.
   */
  public Task<List<Barcode>> process(InputImage image) {
    PlanarYUVLuminanceSource source = new PlanarYUVLuminanceSource(image.getLuminance(),
        image.getWidth(), image.getHeight(), 0, 0, image.getWidth(), image.getHeight(), false);
    List<Barcode> barcodes = new ArrayList<>();
    try {
      Result[] results = new GenericMultipleBarcodeReader(new MultiFormatReader())
          .decodeMultiple(new BinaryBitmap(new HybridBinarizer(source)));
      for (Result result : results) {
        barcodes.add(new Barcode(result.getText()));
      }
    } catch (NotFoundException e) {
      // Nothing in this frame: an empty list, as ML Kit answers.
    }
    return Tasks.forResult(barcodes);
  }
}
