/*
 * Finds the first track whose MIME type starts with audio/, feeds its samples from a
 * MediaExtractor into a MediaCodec decoder, and writes the decoded buffers straight to the output
 * file, cutting at a byte count that matches maxDurationUs. Sample rate and channel count start
 * from the track format and are replaced by the decoder's output format when it reports them; the
 * byte limit is worked out from them at the first decoded buffer. Resources are released in
 * finally, and a failed or empty decode deletes the output file.
 */
package com.dorveria.transduck.feature.extractor

import android.media.MediaCodec
import android.media.MediaExtractor
import android.media.MediaFormat
import com.dorveria.transduck.common.Logger
import com.dorveria.transduck.feature.cache.FileUtils
import java.io.File
import java.io.FileOutputStream
import java.io.IOException

/**
 * Decodes the first audio track of a media file into a raw 16-bit PCM file.
 */
object AudioExtractor {

    private const val TAG = "AudioExtractor"
    private const val TIMEOUT_US = 10000L

    /**
     * @param maxDurationUs media time to keep from the start; 0 or less keeps everything.
     * @return (outPcmPath, sample rate, channel count), or null when there is no audio track,
     *   decoding fails or no PCM is produced.
     */
    fun extractPcm(mediaPath: String, maxDurationUs: Long, outPcmPath: String): Triple<String, Int, Int>? {
        var extractor: MediaExtractor? = null
        var decoder: MediaCodec? = null
        var output: FileOutputStream? = null
        var result: Triple<String, Int, Int>? = null
        try {
            extractor = MediaExtractor()
            extractor.setDataSource(mediaPath)
            var trackIndex = -1
            for (i in 0 until extractor.trackCount) {
                // A track with no MIME type is passed over; the lowest matching index wins.
                if (extractor.getTrackFormat(i).getString(MediaFormat.KEY_MIME)?.startsWith("audio/") == true) {
                    trackIndex = i
                    break
                }
            }
            if (trackIndex < 0) {
                Logger.log(TAG, "no audio track in $mediaPath")
                return null
            }
            val trackFormat = extractor.getTrackFormat(trackIndex)
            // Missing keys come back as 0 here and may still be filled in from the decoder's
            // output format.
            var sampleRate = intOf(trackFormat, MediaFormat.KEY_SAMPLE_RATE)
            var channels = intOf(trackFormat, MediaFormat.KEY_CHANNEL_COUNT)
            extractor.selectTrack(trackIndex)

            // The MIME type cannot be null here, because the loop matched this same track on it.
            decoder = MediaCodec.createDecoderByType(trackFormat.getString(MediaFormat.KEY_MIME)!!)
            decoder.configure(trackFormat, null, null, 0)
            decoder.start()

            // With create false only the parent folders are made; FileOutputStream creates or
            // truncates the file.
            if (!FileUtils.ensureFile(outPcmPath, false)) throw IOException("cannot prepare $outPcmPath")
            output = FileOutputStream(outPcmPath)

            // Long.MAX_VALUE stands for no limit, and pcmBytes gives back Long.MAX_VALUE for it,
            // so nothing gets cut.
            val limitUs = if (maxDurationUs > 0) maxDurationUs else Long.MAX_VALUE
            val info = MediaCodec.BufferInfo()
            var chunk = ByteArray(0)
            var maxBytes = -1L
            var written = 0L
            var inputDone = false
            var outputDone = false
            while (!outputDone) {
                if (!inputDone) {
                    val inIndex = decoder.dequeueInputBuffer(TIMEOUT_US)
                    if (inIndex >= 0) {
                        val buffer = decoder.getInputBuffer(inIndex)
                            ?: throw IllegalStateException("input buffer $inIndex is null")
                        buffer.clear()
                        val size = extractor.readSampleData(buffer, 0)
                        // sampleTime is -1 once the extractor has run out, so it is raised to 0
                        // for the end-of-stream buffer.
                        val timeUs = extractor.sampleTime.coerceAtLeast(0L)
                        // The first sample past the limit ends input; decoding may still run
                        // slightly past limitUs, and the byte cut below trims the surplus.
                        if (size < 0 || timeUs > limitUs) {
                            decoder.queueInputBuffer(inIndex, 0, 0, timeUs, MediaCodec.BUFFER_FLAG_END_OF_STREAM)
                            inputDone = true
                        } else {
                            decoder.queueInputBuffer(inIndex, 0, size, timeUs, 0)
                            // Advancing only after queuing means each sample is read exactly once.
                            extractor.advance()
                        }
                    }
                }

                while (true) {
                    val outIndex = decoder.dequeueOutputBuffer(info, if (inputDone) TIMEOUT_US else 0L)
                    if (outIndex == MediaCodec.INFO_TRY_AGAIN_LATER) break
                    if (outIndex == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
                        val outFormat = decoder.outputFormat
                        // Values the output format lacks keep what the track format gave.
                        intOf(outFormat, MediaFormat.KEY_SAMPLE_RATE).let { if (it > 0) sampleRate = it }
                        intOf(outFormat, MediaFormat.KEY_CHANNEL_COUNT).let { if (it > 0) channels = it }
                        continue
                    }
                    if (outIndex < 0) continue
                    val buffer = decoder.getOutputBuffer(outIndex)
                    if (buffer != null && info.size > 0 && (info.flags and MediaCodec.BUFFER_FLAG_CODEC_CONFIG) == 0) {
                        // Worked out once, at the first real buffer, after any format change that
                        // came before it: 5000000 µs at 44100 Hz stereo is 220500 frames, 882000
                        // bytes.
                        if (maxBytes < 0) maxBytes = pcmBytes(limitUs, sampleRate, channels)
                        // Clips to what is left of the budget; once written reaches maxBytes the
                        // size is 0 or less and nothing more is written.
                        val size = minOf(info.size.toLong(), maxBytes - written).toInt()
                        if (size > 0) {
                            if (chunk.size < size) chunk = ByteArray(size)
                            buffer.position(info.offset)
                            buffer.limit(info.offset + info.size)
                            buffer.get(chunk, 0, size)
                            output.write(chunk, 0, size)
                            written += size
                        }
                    }
                    // Every index taken from the decoder is handed back, whether or not its data
                    // was kept.
                    decoder.releaseOutputBuffer(outIndex, false)
                    // Stops at the end of stream, or as soon as maxDurationUs of PCM has been written.
                    if ((info.flags and MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0 || (maxBytes in 0..written)) {
                        outputDone = true
                        break
                    }
                }
            }
            output.flush()

            // Both a rate and a channel count are required, so the caller always gets a format it
            // can encode.
            if (written > 0 && sampleRate > 0 && channels > 0) {
                result = Triple(outPcmPath, sampleRate, channels)
            } else {
                Logger.log(TAG, "no PCM decoded from $mediaPath ($sampleRate Hz, $channels ch)")
            }
        } catch (e: Exception) {
            Logger.log(TAG, "extractPcm failed: $e")
            result = null
        } finally {
            try { output?.close() } catch (e: IOException) { Logger.log(TAG, e.message) }
            try { decoder?.stop() } catch (e: Exception) { Logger.log(TAG, e.message) }
            try { decoder?.release() } catch (e: Exception) { Logger.log(TAG, e.message) }
            try { extractor?.release() } catch (e: Exception) { Logger.log(TAG, e.message) }
        }
        // Runs after finally, so the stream is already closed when the file is deleted.
        if (result == null) File(outPcmPath).delete()
        return result
    }

    private fun intOf(format: MediaFormat, key: String): Int {
        // MediaFormat.getInteger throws for an absent key, so a missing value becomes 0 instead.
        return if (format.containsKey(key)) format.getInteger(key) else 0
    }

    /**
     * 16-bit PCM bytes for durationUs, rounded down to whole frames and safe from overflow.
     */
    private fun pcmBytes(durationUs: Long, sampleRate: Int, channels: Int): Long {
        if (durationUs == Long.MAX_VALUE || sampleRate <= 0 || channels <= 0) return Long.MAX_VALUE
        // Splitting into whole seconds and the remainder keeps the product small: 1500000 µs at
        // 48000 Hz is 1 * 48000 + 500000 * 48000 / 1000000 = 72000 frames, which stereo makes
        // 288000 bytes.
        val frames = durationUs / 1000000L * sampleRate + durationUs % 1000000L * sampleRate / 1000000L
        return frames * channels * 2
    }
}
