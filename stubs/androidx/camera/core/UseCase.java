/*
 * Stand-in for CameraX (androidx.camera 1.5.3), which needs a camera device that this machine does
 * not have. Only the members that BarcodesScannerView calls; the camera looks at a picture that the
 * host names (ProcessCameraProvider.setScene).
 */
package androidx.camera.core;

/** What a camera is bound to do: show a preview, analyse frames. */
public abstract class UseCase {
}
