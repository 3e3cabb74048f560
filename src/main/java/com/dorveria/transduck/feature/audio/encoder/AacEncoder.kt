/*
 * Feeds the PCM file to a MediaCodec AAC encoder in chunks sized to each free input buffer, and
 * writes the encoded frames to a MediaMuxer track that is added when the encoder reports its
 * output format. Feeding and draining alternate in one loop: once the file is used up an
 * end-of-stream buffer is queued, and output is polled until that flag comes back. Every stream,
 * codec and muxer is released in finally whether or not encoding failed, and the muxer is stopped
 * there only if it was started and not yet stopped.
 */
package com.dorveria.transduck.feature.audio.encoder

import android.media.MediaCodec
import android.media.MediaCodecInfo
import android.media.MediaFormat
import android.media.MediaMuxer
import com.dorveria.transduck.common.Logger
import com.dorveria.transduck.feature.cache.FileUtils
import java.io.FileInputStream
import java.io.IOException

/**
 * Encodes a raw 16-bit little-endian PCM file to AAC-LC and muxes it into an MPEG-4 (.m4a) file.
 */
class AacEncoder {

    private val tag = AacEncoder::class.java.simpleName

    companion object {
        /**
         * 64 kbit/s for the AAC output.
         */
        private const val BITRATE = 64000
        /**
         * Asks for input buffers of up to 16 KiB; chunk grows to whatever size the codec actually
         * hands out.
         */
        private const val MAX_INPUT_SIZE = 16384
        /**
         * Each dequeue waits at most 10 ms.
         */
        private const val TIMEOUT_US = 10000L
    }

    /**
     * @return true when at least one AAC frame was written and the muxer stopped cleanly.
     */
    fun encode(pcmPath: String, sampleRate: Int, channels: Int, outPath: String): Boolean {
        var codec: MediaCodec? = null
        var muxer: MediaMuxer? = null
        var input: FileInputStream? = null
        // MediaMuxer.stop throws on a muxer that never started, so this flag tells finally whether
        // a stop is still owed.
        var muxerStarted = false
        var encoded = false
        try {
            val format = MediaFormat.createAudioFormat(MediaFormat.MIMETYPE_AUDIO_AAC, sampleRate, channels)
            format.setInteger(MediaFormat.KEY_AAC_PROFILE, MediaCodecInfo.CodecProfileLevel.AACObjectLC)
            format.setInteger(MediaFormat.KEY_BIT_RATE, BITRATE)
            format.setInteger(MediaFormat.KEY_MAX_INPUT_SIZE, MAX_INPUT_SIZE)
            codec = MediaCodec.createEncoderByType(MediaFormat.MIMETYPE_AUDIO_AAC)
            codec.configure(format, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE)
            codec.start()

            // With create false only the parent folders are made; MediaMuxer creates the file
            // itself.
            if (!FileUtils.ensureFile(outPath, false)) throw IOException("cannot prepare $outPath")
            muxer = MediaMuxer(outPath, MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4)
            input = FileInputStream(pcmPath)

            // Bytes per second of 16-bit PCM: 44100 Hz stereo gives 44100 * 2 * 2 = 176400, so
            // after 176400 bytes fed the next timestamp is 1000000 µs. A zero rate or channel
            // count makes the division below throw, which the catch turns into false.
            val bytesPerSecond = sampleRate.toLong() * channels * 2
            val info = MediaCodec.BufferInfo()
            var chunk = ByteArray(0)
            var bytesFed = 0L
            var trackIndex = -1
            var samples = 0
            var inputDone = false
            var outputDone = false
            while (!outputDone) {
                if (!inputDone) {
                    val inIndex = codec.dequeueInputBuffer(TIMEOUT_US)
                    if (inIndex >= 0) {
                        val buffer = codec.getInputBuffer(inIndex)
                            ?: throw IllegalStateException("input buffer $inIndex is null")
                        buffer.clear()
                        // The array only grows and is reused for every read, so the loop does not
                        // allocate per buffer.
                        if (chunk.size < buffer.remaining()) chunk = ByteArray(buffer.remaining())
                        val read = input.read(chunk, 0, buffer.remaining())
                        // The timestamp follows the PCM bytes fed so far.
                        val timeUs = bytesFed * 1000000L / bytesPerSecond
                        // read returns -1 at the end of the file; an empty buffer flagged end of
                        // stream makes the encoder flush its last frames.
                        if (read <= 0) {
                            codec.queueInputBuffer(inIndex, 0, 0, timeUs, MediaCodec.BUFFER_FLAG_END_OF_STREAM)
                            inputDone = true
                        } else {
                            buffer.put(chunk, 0, read)
                            codec.queueInputBuffer(inIndex, 0, read, timeUs, 0)
                            bytesFed += read
                        }
                    }
                }

                // Drain everything ready; once input is done, wait for the end of stream.
                while (true) {
                    // While input is still flowing the poll does not wait, so feeding is never
                    // held up by an empty output queue.
                    val outIndex = codec.dequeueOutputBuffer(info, if (inputDone) TIMEOUT_US else 0L)
                    if (outIndex == MediaCodec.INFO_TRY_AGAIN_LATER) break
                    if (outIndex == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
                        // A track can only be added before start, so a second format change cannot
                        // be honoured; the check throws and the catch returns false.
                        check(!muxerStarted) { "output format changed after the muxer started" }
                        trackIndex = muxer.addTrack(codec.outputFormat)
                        muxer.start()
                        muxerStarted = true
                        continue
                    }
                    // Other negative codes, such as a change of output buffers, carry no data and
                    // just lead to the next poll.
                    if (outIndex < 0) continue
                    val buffer = codec.getOutputBuffer(outIndex)
                        ?: throw IllegalStateException("output buffer $outIndex is null")
                    // The codec-config data is already part of the output format.
                    if (info.size > 0 && (info.flags and MediaCodec.BUFFER_FLAG_CODEC_CONFIG) == 0) {
                        // Position and limit narrow the buffer to exactly this frame's bytes
                        // before writeSampleData reads it.
                        buffer.position(info.offset)
                        buffer.limit(info.offset + info.size)
                        muxer.writeSampleData(trackIndex, buffer, info)
                        samples++
                    }
                    // Every index taken from the codec is handed back, written or not; otherwise
                    // the encoder runs out of output buffers.
                    codec.releaseOutputBuffer(outIndex, false)
                    if ((info.flags and MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) {
                        outputDone = true
                        break
                    }
                }
            }

            // The flag is cleared before stop, so finally never calls stop a second time even if
            // this call throws.
            if (muxerStarted) {
                muxerStarted = false
                muxer.stop()
            }
            // An empty PCM file reaches end of stream without a frame, so the result is false.
            encoded = samples > 0
            if (!encoded) Logger.log(tag, "no AAC frames produced from $pcmPath")
        } catch (e: Exception) {
            Logger.log(tag, "encode failed: $e")
            // Any exception means false, even if frames were already written to the file.
            encoded = false
        } finally {
            // Each release sits in its own try, so one failing call does not skip the ones after
            // it.
            try { input?.close() } catch (e: IOException) { Logger.log(tag, e.message) }
            try { codec?.stop() } catch (e: Exception) { Logger.log(tag, e.message) }
            try { codec?.release() } catch (e: Exception) { Logger.log(tag, e.message) }
            if (muxerStarted) {
                try { muxer?.stop() } catch (e: Exception) { Logger.log(tag, e.message) }
            }
            try { muxer?.release() } catch (e: Exception) { Logger.log(tag, e.message) }
        }
        return encoded
    }
}
