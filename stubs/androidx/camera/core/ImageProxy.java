/*
 * Stand-in for CameraX (androidx.camera 1.5.3), which needs a camera device that this machine does
 * not have. Only the members that BarcodesScannerView calls; the camera looks at a picture that the
 * host names (ProcessCameraProvider.setScene).
 */
package androidx.camera.core;

import android.media.Image;

/** A frame handed to an analyzer; the analyzer gets no further frame until it closes this one. */
public interface ImageProxy extends AutoCloseable {
  Image getImage();

  ImageInfo getImageInfo();

  @Override
  void close();
}
