package com.dorveria.stubs;

import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.SurfaceTexture;
import android.os.Handler;
import android.os.Looper;
import android.view.TextureView;
import android.view.View;
import java.util.ArrayList;
import java.util.List;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowTextureView;
import org.robolectric.util.ReflectionHelpers;

/**
 * Stand-in for the device's hardware surface behind a TextureView (Robolectric has none, so a
 * TextureView never becomes available), used only by runs and tests (robolectric.properties). Once
 * the view is laid out in a window its surface is available, as after its first draw on a device;
 * it goes when the view leaves the window. What is drawn between lockCanvas and
 * unlockCanvasAndPost is kept as a {@link FrameCanvas.Frame}: {@link #frames()}.
 */
@Implements(TextureView.class)
public class StandInTextureView extends ShadowTextureView {

  @RealObject private TextureView view;

  private SurfaceTexture surface;
  private FrameCanvas canvas;
  private final List<FrameCanvas.Frame> frames = new ArrayList<>();
  private boolean watching;

  @Implementation
  protected void setSurfaceTextureListener(TextureView.SurfaceTextureListener listener) {
    ReflectionHelpers.setField(view, "mListener", listener);
    if (watching) return;
    watching = true;
    view.addOnLayoutChangeListener((v, l, t, r, b, ol, ot, or, ob) -> {
      if (r - l > 0 && b - t > 0) new Handler(Looper.getMainLooper()).post(this::surfaceReady);
    });
    view.addOnAttachStateChangeListener(new View.OnAttachStateChangeListener() {
      @Override public void onViewAttachedToWindow(View v) {}

      @Override public void onViewDetachedFromWindow(View v) {
        if (surface == null) return;
        SurfaceTexture old = surface;
        surface = null;
        TextureView.SurfaceTextureListener l = view.getSurfaceTextureListener();
        // The listener's answer is ignored and the texture is never released; a device TextureView
        // releases it when the listener returns true.
        if (l != null) l.onSurfaceTextureDestroyed(old);
      }
    });
  }

  private void surfaceReady() {
    int w = view.getWidth(), h = view.getHeight();
    if (!view.isAttachedToWindow() || w == 0 || h == 0) return;
    TextureView.SurfaceTextureListener l = view.getSurfaceTextureListener();
    synchronized (this) {
      if (surface != null && canvas != null && canvas.getWidth() == w && canvas.getHeight() == h) return;
      canvas = new FrameCanvas(w, h);
    }
    if (surface == null) {
      surface = new SurfaceTexture(0);
      if (l != null) l.onSurfaceTextureAvailable(surface, w, h);
    } else if (l != null) {
      l.onSurfaceTextureSizeChanged(surface, w, h);
    }
  }

  @Implementation
  protected boolean isAvailable() {
    return surface != null;
  }

  @Implementation
  protected SurfaceTexture getSurfaceTexture() {
    return surface;
  }

  @Implementation
  protected Canvas lockCanvas() {
    return lockCanvas(null);
  }

  @Implementation
  protected synchronized Canvas lockCanvas(Rect dirty) {
    if (surface == null) return null;
    canvas.takeFrame();
    return canvas;
  }

  @Implementation
  protected void unlockCanvasAndPost(Canvas c) {
    FrameCanvas.Frame frame = ((FrameCanvas) c).takeFrame();
    if (frame != null) {
      synchronized (frames) {
        frames.add(frame);
      }
    }
  }

  /** The frames shown so far, oldest first. */
  public List<FrameCanvas.Frame> frames() {
    synchronized (frames) {
      return new ArrayList<>(frames);
    }
  }
}
