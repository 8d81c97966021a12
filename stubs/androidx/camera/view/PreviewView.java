/*
 * Stand-in for CameraX (androidx.camera 1.5.3), which needs a camera device that this machine does
 * not have. Only the members that BarcodesScannerView calls; the camera looks at a picture that the
 * host names (ProcessCameraProvider.setScene).
 */
package androidx.camera.view;

import android.content.Context;
import android.widget.FrameLayout;

import androidx.camera.core.Preview;

/** The view that shows the camera's preview; here it stays empty. */
public class PreviewView extends FrameLayout {
  /**
   * This provider takes no surface, so nothing is ever drawn, unlike the one CameraX gives.
   */
  private final Preview.SurfaceProvider surfaceProvider = new Preview.SurfaceProvider() {
  };

  public PreviewView(Context context) {
    super(context);
  }

  public Preview.SurfaceProvider getSurfaceProvider() {
    return surfaceProvider;
  }
}
