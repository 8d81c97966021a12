/*
 * Stand-in for CameraX (androidx.camera 1.5.3), which needs a camera device that this machine does
 * not have. Only the members that BarcodesScannerView calls; the camera looks at a picture that the
 * host names (ProcessCameraProvider.setScene).
 */
package androidx.camera.core;

/** A camera bound to a lifecycle. */
public final class Camera {
  private final CameraControl cameraControl = new CameraControl();

  public CameraControl getCameraControl() {
    return cameraControl;
  }
}
