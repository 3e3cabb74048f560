package com.dorveria.stubs;

import android.media.MediaExtractor;
import android.media.MediaFormat;
import java.nio.ByteBuffer;
import java.util.List;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowMediaExtractor;

/**
 * Stand-in for a device's MediaExtractor reading a container, used only by runs and tests
 * (robolectric.properties): a file that {@link StandInMediaMuxer} wrote is read back sample by
 * sample with each sample's time and flags, the selected tracks interleaved by time as a device
 * does. Any other file is read as Robolectric does.
 */
@Implements(MediaExtractor.class)
public class StandInMediaExtractor extends ShadowMediaExtractor {

  private List<StandInMediaMuxer.Track> tracks;
  private boolean[] selected;
  private int[] next;

  @Implementation
  @Override
  protected void setDataSource(String path) {
    tracks = StandInMediaMuxer.tracksOf(path);
    if (tracks == null) {
      super.setDataSource(path);
      return;
    }
    selected = new boolean[tracks.size()];
    next = new int[tracks.size()];
  }

  @Implementation
  @Override
  protected int getTrackCount() {
    return tracks != null ? tracks.size() : super.getTrackCount();
  }

  @Implementation
  @Override
  protected MediaFormat getTrackFormat(int index) {
    return tracks != null ? new MediaFormat(tracks.get(index).format) : super.getTrackFormat(index);
  }

  @Implementation
  @Override
  protected void selectTrack(int index) {
    if (tracks != null) selected[index] = true;
    else super.selectTrack(index);
  }

  @Implementation
  @Override
  protected void unselectTrack(int index) {
    if (tracks != null) selected[index] = false;
    else super.unselectTrack(index);
  }

  /** The selected track whose next sample comes first, or -1 at the end. */
  private int current() {
    int best = -1;
    for (int i = 0; i < tracks.size(); i++) {
      if (!selected[i] || next[i] >= tracks.get(i).samples.size()) continue;
      if (best < 0 || sample(i).timeUs < sample(best).timeUs) best = i;
    }
    return best;
  }

  private StandInMediaMuxer.Sample sample(int track) {
    return tracks.get(track).samples.get(next[track]);
  }

  @Implementation
  @Override
  protected int readSampleData(ByteBuffer buffer, int offset) {
    if (tracks == null) return super.readSampleData(buffer, offset);
    int track = current();
    if (track < 0) return -1;
    byte[] data = sample(track).data;
    buffer.clear();
    buffer.position(offset);
    buffer.put(data);
    buffer.limit(offset + data.length);
    buffer.position(offset);
    return data.length;
  }

  @Implementation
  @Override
  protected boolean advance() {
    if (tracks == null) return super.advance();
    int track = current();
    if (track < 0) return false;
    next[track]++;
    return current() >= 0;
  }

  @Implementation
  protected long getSampleTime() {
    if (tracks == null) return 0;
    int track = current();
    return track < 0 ? -1 : sample(track).timeUs;
  }

  @Implementation
  protected int getSampleFlags() {
    if (tracks == null) return 0;
    int track = current();
    // Only the sync flag is passed on; a device extractor can also report other flags, such as
    // encrypted or partial-frame.
    return track < 0 ? -1 : sample(track).flags & MediaExtractor.SAMPLE_FLAG_SYNC;
  }
}
