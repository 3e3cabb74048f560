package com.dorveria.stubs;

import android.graphics.Canvas;
import android.graphics.Rect;
import android.media.MediaCodec;
import android.media.MediaFormat;
import android.view.Surface;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowMediaCodec;

/**
 * Stand-in for a device's video encoder fed from an input Surface, used only by runs and tests
 * (robolectric.properties): Robolectric's MediaCodec has no input surface. Here the surface's
 * canvas is a {@link FrameCanvas}, and each frame posted on it comes out of the encoder as one
 * key-frame sample holding the frame's description (FrameCanvas.Frame#toString, UTF-8); the
 * output format is the configured one. Codecs fed from buffers run as in Robolectric.
 */
@Implements(MediaCodec.class)
public class StandInMediaCodec extends ShadowMediaCodec {

  @RealObject private MediaCodec codec;

  private FrameCanvas canvas;
  private boolean formatGiven;
  private boolean endSignalled;
  private boolean endGiven;
  private ByteBuffer output = ByteBuffer.allocate(0);
  private int frames;

  @Implementation
  protected Surface createInputSurface() {
    MediaFormat format = codec.getOutputFormat();
    canvas = new FrameCanvas(format.getInteger(MediaFormat.KEY_WIDTH), format.getInteger(MediaFormat.KEY_HEIGHT));
    return new FrameSurface(canvas);
  }

  /** The input surface: its canvas is the FrameCanvas, in each of Robolectric's graphics modes. */
  private static final class FrameSurface extends Surface {
    private final FrameCanvas canvas;

    FrameSurface(FrameCanvas canvas) {
      this.canvas = canvas;
    }

    @Override
    public Canvas lockCanvas(Rect inOutDirty) {
      return canvas;
    }

    @Override
    public void unlockCanvasAndPost(Canvas canvas) {}
  }

  @Implementation
  protected void signalEndOfInputStream() {
    endSignalled = true;
  }

  @Implementation
  @Override
  protected int native_dequeueOutputBuffer(MediaCodec.BufferInfo info, long timeoutUs) {
    if (canvas == null) return super.native_dequeueOutputBuffer(info, timeoutUs);
    if (!formatGiven) {
      formatGiven = true;
      return MediaCodec.INFO_OUTPUT_FORMAT_CHANGED;
    }
    FrameCanvas.Frame frame = canvas.takeFrame();
    if (frame != null) {
      byte[] data = frame.toString().getBytes(StandardCharsets.UTF_8);
      output = ByteBuffer.wrap(data);
      // Every frame is flagged a key frame and timed from its count and the frame rate, unlike a
      // device encoder, which marks key frames by its key-frame interval and times frames as they
      // are posted.
      info.set(0, data.length, frames++ * 1_000_000L / frameRate(), MediaCodec.BUFFER_FLAG_KEY_FRAME);
      return 0;
    }
    if (endSignalled && !endGiven) {
      endGiven = true;
      output = ByteBuffer.allocate(0);
      info.set(0, 0, frames * 1_000_000L / frameRate(), MediaCodec.BUFFER_FLAG_END_OF_STREAM);
      return 0;
    }
    return MediaCodec.INFO_TRY_AGAIN_LATER;
  }

  private int frameRate() {
    MediaFormat format = codec.getOutputFormat();
    if (!format.containsKey(MediaFormat.KEY_FRAME_RATE)) return 30;
    Number rate = format.getNumber(MediaFormat.KEY_FRAME_RATE);
    return Math.max(1, rate.intValue());
  }

  @Implementation
  @Override
  protected ByteBuffer getBuffer(boolean input, int index) {
    if (canvas == null || input) return super.getBuffer(input, index);
    return output;
  }

  @Implementation
  @Override
  protected void validateOutputByteBufferLocked(ByteBuffer[] buffers, int index, MediaCodec.BufferInfo info) {
    if (canvas == null) super.validateOutputByteBufferLocked(buffers, index, info);
  }

  @Implementation
  @Override
  protected void releaseOutputBuffer(int index, boolean render) {
    if (canvas == null) super.releaseOutputBuffer(index, render);
  }
}
