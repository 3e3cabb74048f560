/*
 * Copies already-encoded samples from one video track and one audio track into a new container
 * through MediaMuxer. muxVideoAudio checks the files, picks each track by MIME type through
 * TrackFinder, adds both tracks and starts the muxer, then copies the video and then the audio
 * through copyTrack. copyTrack skips samples before the start time, stops after the end time or
 * length cap, and shifts timestamps so each track starts at zero. Progress runs from 0 to 0.5 for
 * video and from 0.5 to 1.0 for audio; the output path is returned on success and null otherwise.
 */
package com.dorveria.transduck.feature.video.export;

import android.media.MediaCodec;
import android.media.MediaExtractor;
import android.media.MediaFormat;
import android.media.MediaMuxer;

import com.dorveria.transduck.common.Logger;
import com.dorveria.transduck.feature.cache.FileUtils;

import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;

/**
 * Mux a video track and an audio track into one file without re-encoding. Each track is clipped to its
 * given time range, and the audio is also clipped to the length of the copied video.
 */
public final class VideoMuxer {
    private static final String TAG = "VideoMuxer";

    /**
     * Throws even when reached through reflection, so the class is never instantiated.
     */
    private VideoMuxer() {
        throw new IllegalStateException("Utility class");
    }

    public static String muxVideoAudio(
            final String inputVideoFilePath,
            final String desiredVideoMime,
            final long videoStartMs,
            final long videoEndMs,
            final String inputAudioFilePath,
            final String desiredAudioMime,
            final long audioStartMs,
            final long audioEndMs,
            final String outputFilePath,
            final int outputFormat,
            final ProgressListener progressListener) {
        Logger.log(TAG, "mux start >>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>");
        long startTime = System.nanoTime();
        boolean flag = false;

        // When an input file is missing or the output cannot be prepared, no extractor or muxer is
        // created.
        if (!(new File(inputVideoFilePath).exists() && new File(inputAudioFilePath).exists() && FileUtils.ensureFile(outputFilePath, true))) {
            Logger.log(TAG, String.format("flag = %s, duration = %s S", flag, (System.nanoTime() - startTime) / 1000000000.0f));
            Logger.log(TAG, "mux end   >>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>");
            // flag is still false here, so this branch always returns null.
            return (flag ? outputFilePath : null);
        }

        MediaExtractor videoExtractor = null;
        MediaExtractor audioExtractor = null;
        MediaMuxer muxer = null;
        try {
            // Set up Extractors
            videoExtractor = new MediaExtractor();
            videoExtractor.setDataSource(inputVideoFilePath);

            audioExtractor = new MediaExtractor();
            audioExtractor.setDataSource(inputAudioFilePath);

            // Find the desired tracks.
            int videoTrackIndex = TrackFinder.INSTANCE.findTrackIndex(videoExtractor, desiredVideoMime);
            int audioTrackIndex = TrackFinder.INSTANCE.findTrackIndex(audioExtractor, desiredAudioMime);

            // When either track is not found, no muxer is created and null is returned.
            if (videoTrackIndex == -1 || audioTrackIndex == -1) {
                flag = false;
            } else {
                MediaFormat videoFormat = videoExtractor.getTrackFormat(videoTrackIndex);
                MediaFormat audioFormat = audioExtractor.getTrackFormat(audioTrackIndex);
                // outputFormat goes straight to the MediaMuxer constructor; both tracks must be
                // added before start.
                muxer = new MediaMuxer(outputFilePath, outputFormat);
                int videoMuxerTrackIndex = muxer.addTrack(videoFormat);
                int audioMuxerTrackIndex = muxer.addTrack(audioFormat);
                muxer.start();

                // Clamp the end times to the track durations
                long videoMaxDuration = videoFormat.getLong(MediaFormat.KEY_DURATION);
                long audioMaxDuration = audioFormat.getLong(MediaFormat.KEY_DURATION);

                // Clamps the end time, e.g. an end of 10000000 on an 8000000-long track gives
                // 8000000.
                long videoDuration = Math.min(videoEndMs, videoMaxDuration);
                long audioDuration = Math.min(audioEndMs, audioMaxDuration);

                // Video uses a length cap of 0, meaning none, and fills the first half of the
                // progress range.
                copyTrackFromStart(videoExtractor, videoTrackIndex, videoStartMs, videoDuration, muxer, videoMuxerTrackIndex, 0.0, progressListener);
                // Audio is capped at the copied video length: video from 2000000 to 8000000 lets
                // audio run 6000000 past audioStartMs. audioDuration is passed as copyTrack's end
                // time.
                copyTrack(audioExtractor, audioTrackIndex, audioStartMs, audioDuration, muxer, audioMuxerTrackIndex, videoDuration - videoStartMs, 0.5, progressListener);

                flag = true;
            }

        } catch (IOException e) {
            Logger.log(TAG, e.getMessage());
            flag = false;
        } finally {
            // Each object is released only if it was created, so an early IOException cleans up
            // just what exists.
            if (videoExtractor != null) {
                videoExtractor.release();
            }
            if (audioExtractor != null) {
                audioExtractor.release();
            }
            if (muxer != null) {
                muxer.stop();
                muxer.release();
            }
        }

        Logger.log(TAG, String.format("flag = %s, duration = %s S", flag, (System.nanoTime() - startTime) / 1000000000.0f));
        Logger.log(TAG, "mux end   >>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>");
        return (flag ? outputFilePath : null);
    }

    interface ProgressListener {
        void onProgress(double p);
    }

    private static void copyTrackFromStart(
            MediaExtractor extractor,
            int trackIndex,
            long startMs,
            long durationMs,
            MediaMuxer muxer,
            int muxerTrackIndex,
            double startPercentage,
            ProgressListener progressListener) {
        // A maxDurationMs of 0 switches off the length check in copyTrack.
        copyTrack(extractor, trackIndex, startMs, durationMs, muxer, muxerTrackIndex, 0, startPercentage, progressListener);
    }

    private static void copyTrack(
            MediaExtractor extractor,
            int trackIndex,
            long startMs,
            long endMs,
            MediaMuxer muxer,
            int muxerTrackIndex,
            long maxDurationMs,
            double startPercentage,
            ProgressListener progressListener) {

        MediaFormat format = extractor.getTrackFormat(trackIndex);
        // Every sample must fit in this buffer, whose size is taken from the track's
        // KEY_MAX_INPUT_SIZE.
        ByteBuffer buffer = ByteBuffer.allocate(format.getInteger(MediaFormat.KEY_MAX_INPUT_SIZE));
        MediaCodec.BufferInfo bufferInfo = new MediaCodec.BufferInfo();

        // The track must be selected before readSampleData; each exit from the loop below
        // unselects it.
        extractor.selectTrack(trackIndex);

        // Each track gets half of the overall progress range.
        double percentage = 0.5;
        progressListener.onProgress(startPercentage + 0);

        while (true) {
            int sampleSize = extractor.readSampleData(buffer, 0);
            // A size of -1 means the extractor has no more samples.
            if (sampleSize == -1) {
                extractor.unselectTrack(trackIndex);
                break;
            }

            long presentationTimeUs = extractor.getSampleTime();

            // Samples before the start are still read, then skipped with advance.
            if (presentationTimeUs < startMs) {
                extractor.advance();
                continue;
            } else if (presentationTimeUs > endMs) {
                extractor.unselectTrack(trackIndex);
                break;
            } else if (maxDurationMs > 0 && presentationTimeUs > startMs + maxDurationMs) {
                extractor.unselectTrack(trackIndex);
                break;
            }

            bufferInfo.offset = 0;
            bufferInfo.size = sampleSize;
            bufferInfo.flags = extractor.getSampleFlags();
            // Shifts the track to begin at zero: a sample at 2033333 with start 2000000 is written
            // at 33333.
            bufferInfo.presentationTimeUs = presentationTimeUs - startMs;

            muxer.writeSampleData(muxerTrackIndex, buffer, bufferInfo);

            // Fraction of the clip copied, scaled to half the range: start 0, end 6000000, no cap,
            // sample at 3000000 gives 0.0 + 0.5 * 3000000 / 6000000 = 0.25.
            progressListener.onProgress(startPercentage + (percentage * bufferInfo.presentationTimeUs) / Math.min((endMs - startMs), (maxDurationMs > 0 ? maxDurationMs
                    : Long.MAX_VALUE)));

            extractor.advance();
        }
        // Reports the end of this track's half even when the loop stopped early.
        progressListener.onProgress(startPercentage + percentage);

    }


}
