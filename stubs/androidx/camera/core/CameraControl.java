/*
 * Stand-in for CameraX (androidx.camera 1.5.3), which needs a camera device that this machine does
 * not have. Only the members that BarcodesScannerView calls; the camera looks at a picture that the
 * host names (ProcessCameraProvider.setScene).
 */
package androidx.camera.core;

import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListenableFuture;

/** Controls a bound camera; it records the torch. */
public final class CameraControl {
  private volatile boolean torchOn;

  /**
   * This future always completes at once, whereas the future CameraX returns can fail, for example
   * while the camera is closed.
   */
  public ListenableFuture<Void> enableTorch(boolean torch) {
    torchOn = torch;
    return Futures.immediateVoidFuture();
  }

  public boolean isTorchOn() {
    return torchOn;
  }
}
