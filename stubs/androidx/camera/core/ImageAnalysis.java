/*
 * Stand-in for CameraX (androidx.camera 1.5.3), which needs a camera device that this machine does
 * not have. Only the members that BarcodesScannerView calls; the camera looks at a picture that the
 * host names (ProcessCameraProvider.setScene).
 */
package androidx.camera.core;

import java.util.concurrent.Executor;

/** Hands the camera's frames to an analyzer, on the analyzer's executor. */
public final class ImageAnalysis extends UseCase {
  private Executor executor;
  private Analyzer analyzer;

  private ImageAnalysis() {
  }

  public void setAnalyzer(Executor executor, Analyzer analyzer) {
    this.executor = executor;
    this.analyzer = analyzer;
  }

  /** Called by the camera: hands a frame to the analyzer; false when none is set. */
  public boolean deliver(final ImageProxy frame) {
    if (analyzer == null) return false;
    final Analyzer target = analyzer;
    // Each frame goes to the executor without waiting for the last one to close; CameraX applies
    // its backpressure strategy here.
    executor.execute(() -> target.analyze(frame));
    return true;
  }

  public interface Analyzer {
    void analyze(ImageProxy imageProxy);
  }

  public static final class Builder {
    public ImageAnalysis build() {
      return new ImageAnalysis();
    }
  }
}
