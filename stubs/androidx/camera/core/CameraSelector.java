/*
 * Stand-in for CameraX (androidx.camera 1.5.3), which needs a camera device that this machine does
 * not have. Only the members that BarcodesScannerView calls; the camera looks at a picture that the
 * host names (ProcessCameraProvider.setScene).
 */
package androidx.camera.core;

/** Chooses the camera by the way its lens faces; this phone has one camera, the back one. */
public final class CameraSelector {
  public static final int LENS_FACING_BACK = 1;

  private CameraSelector() {
  }

  public static final class Builder {
    /**
     * The argument is ignored here; CameraX keeps only the cameras that face that way.
     */
    public Builder requireLensFacing(int lensFacing) {
      return this;
    }

    public CameraSelector build() {
      return new CameraSelector();
    }
  }
}
