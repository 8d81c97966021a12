/*
 * Stand-in for CameraX (androidx.camera 1.5.3), which needs a camera device that this machine does
 * not have. Only the members that BarcodesScannerView calls; the camera looks at a picture that the
 * host names (ProcessCameraProvider.setScene).
 */
package androidx.camera.core;

/** Shows the camera's picture on the surface that a provider gives; nothing is rendered here. */
public final class Preview extends UseCase {
  private SurfaceProvider surfaceProvider;

  private Preview() {
  }

  /**
   * This only stores the provider; CameraX asks the provider for a surface and draws frames on it.
   */
  public void setSurfaceProvider(SurfaceProvider surfaceProvider) {
    this.surfaceProvider = surfaceProvider;
  }

  /** Gives the surface that the preview is drawn on. */
  public interface SurfaceProvider {
  }

  public static final class Builder {
    public Preview build() {
      return new Preview();
    }
  }
}
