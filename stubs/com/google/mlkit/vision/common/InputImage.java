/*
 * Stand-in for ML Kit barcode scanning (com.google.mlkit:barcode-scanning 17.3.0), whose detector is
 * native Android code that this JVM cannot load. Only the members that BarcodesScannerView calls;
 * the scanner decodes by handing on to ZXing.
 */
package com.google.mlkit.vision.common;

import android.media.Image;

import java.nio.ByteBuffer;

/** A frame to detect in: the luminance of a camera image, copied when it is made. */
public final class InputImage {
  private final byte[] luminance;
  private final int width;
  private final int height;

  private InputImage(byte[] luminance, int width, int height) {
    this.luminance = luminance;
    this.width = width;
    this.height = height;
  }

  /** From a YUV_420_888 camera image: its first plane is the luminance; the scene stands upright. */
  public static InputImage fromMediaImage(Image image, int rotationDegrees) {
    // rotationDegrees is ignored here, unlike ML Kit, which turns the frame by it before
    // detecting.
    Image.Plane plane = image.getPlanes()[0];
    ByteBuffer buffer = plane.getBuffer();
    int width = image.getWidth();
    int height = image.getHeight();
    byte[] luminance = new byte[width * height];
    for (int row = 0; row < height; row++) {
      for (int x = 0; x < width; x++) {
        luminance[row * width + x] = buffer.get(row * plane.getRowStride() + x * plane.getPixelStride());
      }
    }
    return new InputImage(luminance, width, height);
  }

  public byte[] getLuminance() {
    return luminance;
  }

  public int getWidth() {
    return width;
  }

  public int getHeight() {
    return height;
  }
}
