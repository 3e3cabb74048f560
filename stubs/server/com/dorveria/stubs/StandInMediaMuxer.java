package com.dorveria.stubs;

import android.media.MediaCodec;
import android.media.MediaFormat;
import android.media.MediaMuxer;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowMediaMuxer;
import org.robolectric.util.ReflectionHelpers;

/**
 * Stand-in for the container a device's MediaMuxer writes, used only by runs and tests
 * (robolectric.properties): Robolectric's MediaMuxer writes the samples one after another with no
 * container, so nothing could tell its tracks apart. This one writes the file the same way and
 * keeps, by path, what the container holds (each track's format with its duration and largest
 * sample, and its samples with their times and flags), which {@link StandInMediaExtractor} reads.
 */
@Implements(MediaMuxer.class)
public class StandInMediaMuxer extends ShadowMediaMuxer {

  /** One sample of a track. */
  public static final class Sample {
    public final byte[] data;
    public final long timeUs;
    public final int flags;

    Sample(byte[] data, long timeUs, int flags) {
      this.data = data;
      this.timeUs = timeUs;
      this.flags = flags;
    }
  }

  /** One track of a muxed file. */
  public static final class Track {
    public final MediaFormat format;
    public final List<Sample> samples = new ArrayList<>();

    Track(MediaFormat format) {
      this.format = format;
    }
  }

  private static final Map<Long, String> paths = new ConcurrentHashMap<>();
  private static final Map<Long, List<Track>> muxing = new ConcurrentHashMap<>();
  private static final Map<String, List<Track>> files = new ConcurrentHashMap<>();

  @RealObject private MediaMuxer muxer;

  /** The tracks of the file a muxer wrote at path, or null. */
  public static List<Track> tracksOf(String path) {
    return files.get(path);
  }

  @Implementation
  @Override
  protected void __constructor__(String path, int format) throws IOException {
    super.__constructor__(path, format);
    long handle = ReflectionHelpers.getField(muxer, "mNativeObject");
    paths.put(handle, path);
    muxing.put(handle, new ArrayList<>());
  }

  @Implementation
  protected static int nativeAddTrack(long handle, String[] keys, Object[] values) {
    int index = ShadowMediaMuxer.nativeAddTrack(handle, keys, values);
    MediaFormat format = new MediaFormat();
    for (int i = 0; i < keys.length; i++) {
      Object v = values[i];
      if (v instanceof Integer) format.setInteger(keys[i], (Integer) v);
      else if (v instanceof Long) format.setLong(keys[i], (Long) v);
      else if (v instanceof Float) format.setFloat(keys[i], (Float) v);
      else if (v instanceof String) format.setString(keys[i], (String) v);
      else if (v instanceof ByteBuffer) format.setByteBuffer(keys[i], (ByteBuffer) v);
    }
    List<Track> tracks = muxing.get(handle);
    if (tracks != null) tracks.add(new Track(format));
    return index;
  }

  @Implementation
  protected static void nativeWriteSampleData(
      long handle, int trackIndex, ByteBuffer buffer, int offset, int size, long timeUs, int flags) {
    byte[] data = new byte[size];
    ByteBuffer copy = buffer.duplicate();
    copy.limit(offset + size).position(offset);
    copy.get(data);
    ShadowMediaMuxer.nativeWriteSampleData(handle, trackIndex, buffer, offset, size, timeUs, flags);
    List<Track> tracks = muxing.get(handle);
    if (tracks != null) tracks.get(trackIndex).samples.add(new Sample(data, timeUs, flags));
  }

  @Implementation
  protected static void nativeStop(long handle) {
    ShadowMediaMuxer.nativeStop(handle);
    List<Track> tracks = muxing.remove(handle);
    String path = paths.remove(handle);
    if (tracks == null || path == null) return;
    for (Track track : tracks) {
      int largest = 0;
      long last = 0;
      long step = 0;
      for (Sample s : track.samples) {
        largest = Math.max(largest, s.data.length);
        if ((s.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) == 0 && s.timeUs > last) {
          step = s.timeUs - last;
          last = s.timeUs;
        }
      }
      // the last sample lasts as long as the one before it
      track.format.setLong(MediaFormat.KEY_DURATION, last + step);
      track.format.setInteger(MediaFormat.KEY_MAX_INPUT_SIZE, Math.max(largest, 1));
    }
    files.put(path, tracks);
  }
}
