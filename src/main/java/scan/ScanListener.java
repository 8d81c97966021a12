package scan;

import androidx.camera.core.ImageProxy;

/**
 * Hears each camera frame that FrameAnalyzer hands on; it closes the frame when done with it.
 */
public interface ScanListener {
  void onFrame(ImageProxy imageProxy);
}
