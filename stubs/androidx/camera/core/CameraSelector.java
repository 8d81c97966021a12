/*
 * Stand-in for CameraX (androidx.camera 1.5.3), which needs a camera device that this machine does
 * not have. Only the members that BarcodesScannerView calls; the camera looks at a picture that the
 * host names (ProcessCameraProvider.setScene).
 */
package androidx.camera.core;

/** Chooses the camera by the way its lens faces (0 front, 1 back). */
public final class CameraSelector {
  private final int lensFacing;

  private CameraSelector(int lensFacing) {
    this.lensFacing = lensFacing;
  }

  public int getLensFacing() {
    return lensFacing;
  }

  public static final class Builder {
    private int lensFacing = 1;

    public Builder requireLensFacing(int lensFacing) {
      this.lensFacing = lensFacing;
      return this;
    }

    public CameraSelector build() {
      return new CameraSelector(lensFacing);
    }
  }
}
