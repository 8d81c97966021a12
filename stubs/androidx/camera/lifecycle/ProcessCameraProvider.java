/*
 * Stand-in for CameraX (androidx.camera 1.5.3), which needs a camera device that this machine does
 * not have. Only the members that BarcodesScannerView calls; the camera looks at a picture that the
 * host names (ProcessCameraProvider.setScene).
 */
package androidx.camera.lifecycle;

import android.content.Context;
import android.graphics.ImageFormat;
import android.media.Image;
import android.os.Handler;
import android.os.Looper;

import androidx.camera.core.Camera;
import androidx.camera.core.CameraSelector;
import androidx.camera.core.ImageAnalysis;
import androidx.camera.core.ImageInfo;
import androidx.camera.core.ImageProxy;
import androidx.camera.core.UseCase;
import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleOwner;

import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListenableFuture;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import javax.imageio.ImageIO;

/**
 * The process's camera (the back one). A bound camera shows its analyzers a frame of the scene every
 * FRAME_MILLIS while its lifecycle owner is started, one frame at a time: the next comes once the
 * analyzer closed the last.
 */
public final class ProcessCameraProvider {
  static final long FRAME_MILLIS = 100;
  private static final ProcessCameraProvider INSTANCE = new ProcessCameraProvider();
  private static volatile File scene;
  private static final AtomicInteger framesInAnalysis = new AtomicInteger();

  private final Camera camera = new Camera();
  private final List<Runnable> bindings = new ArrayList<>();

  /** Puts a picture in front of the lens (null: nothing to see). */
  public static void setScene(File picture) {
    scene = picture;
  }

  /** Whether an analyzer holds a frame that it has not closed yet. */
  public static boolean isAnalysing() {
    return framesInAnalysis.get() > 0;
  }

  /** Whether the phone's torch is on now (what a look at the phone would tell). */
  public static boolean isTorchOn() {
    return INSTANCE.camera.getCameraControl().isTorchOn();
  }

  /**
   * The future always completes at once with one shared provider, while CameraX completes it only
   * after camera initialisation, which can fail.
   */
  public static ListenableFuture<ProcessCameraProvider> getInstance(Context context) {
    return Futures.immediateFuture(INSTANCE);
  }

  /**
   * The selector is ignored and a camera is always returned, whereas CameraX throws
   * IllegalArgumentException when no camera matches. Also, a destroyed owner is never unbound
   * here; its loop keeps rescheduling itself, while CameraX unbinds on destroy.
   */
  public Camera bindToLifecycle(final LifecycleOwner owner, CameraSelector cameraSelector, UseCase... useCases) {
    final Handler handler = new Handler(Looper.getMainLooper());
    final List<ImageAnalysis> analyses = new ArrayList<>();
    for (UseCase useCase : useCases) {
      if (useCase instanceof ImageAnalysis) analyses.add((ImageAnalysis) useCase);
    }
    Runnable frameLoop = new Runnable() {
      private Frame inFlight;

      @Override
      public void run() {
        if (!bindings.contains(this)) return;
        boolean started = owner.getLifecycle().getCurrentState().isAtLeast(Lifecycle.State.STARTED);
        if (started && scene != null && (inFlight == null || inFlight.closed)) {
          for (ImageAnalysis analysis : analyses) {
            Frame frame = new Frame(scene);
            framesInAnalysis.incrementAndGet();
            if (analysis.deliver(frame)) inFlight = frame;
            else frame.close();
          }
        }
        handler.postDelayed(this, FRAME_MILLIS);
      }
    };
    bindings.add(frameLoop);
    handler.post(frameLoop);
    return camera;
  }

  /** Closes the camera: no more frames, and the torch goes off. */
  public void unbindAll() {
    bindings.clear();
    camera.getCameraControl().enableTorch(false);
  }

  /** A grey-scale frame of a picture: one plane of luminance, as a camera's Y plane. */
  private static final class Frame extends Image implements ImageProxy, ImageInfo {
    private final int width;
    private final int height;
    private final ByteBuffer luminance;
    private volatile boolean closed;

    Frame(File picture) {
      BufferedImage image;
      try {
        image = ImageIO.read(picture);
      } catch (IOException e) {
        throw new IllegalStateException("cannot read the scene " + picture, e);
      }
      width = image.getWidth();
      height = image.getHeight();
      luminance = ByteBuffer.allocate(width * height);
      for (int y = 0; y < height; y++) {
        for (int x = 0; x < width; x++) {
          int rgb = image.getRGB(x, y);
          int grey = (((rgb >> 16) & 0xff) * 299 + ((rgb >> 8) & 0xff) * 587 + (rgb & 0xff) * 114) / 1000;
          luminance.put((byte) grey);
        }
      }
      luminance.rewind();
    }

    @Override
    public Image getImage() {
      return this;
    }

    @Override
    public ImageInfo getImageInfo() {
      return this;
    }

    @Override
    public int getRotationDegrees() {
      // This is fixed at 0, while CameraX reports how far the frame must turn to stand upright.
      return 0;
    }

    @Override
    public int getFormat() {
      return ImageFormat.YUV_420_888;
    }

    @Override
    public int getWidth() {
      return width;
    }

    @Override
    public int getHeight() {
      return height;
    }

    @Override
    public long getTimestamp() {
      // This is always 0, while a CameraX frame carries its capture time.
      return 0;
    }

    @Override
    public int getTransform() {
      return 0;
    }

    @Override
    public int getScalingMode() {
      return 0;
    }

    @Override
    public Plane[] getPlanes() {
      // Only the Y plane is given, although the format says YUV_420_888, whose images have three
      // planes: Y, U and V.
      return new Plane[]{new Plane() {
        @Override
        public int getRowStride() {
          return width;
        }

        @Override
        public int getPixelStride() {
          return 1;
        }

        @Override
        public ByteBuffer getBuffer() {
          return luminance.duplicate();
        }
      }};
    }

    @Override
    public synchronized void close() {
      if (!closed) framesInAnalysis.decrementAndGet();
      closed = true;
    }
  }
}
