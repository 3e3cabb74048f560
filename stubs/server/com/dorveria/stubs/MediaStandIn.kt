package com.dorveria.stubs

import android.media.MediaCodec
import android.media.MediaCrypto
import android.media.MediaFormat
import android.view.Surface
import org.robolectric.shadows.ShadowMediaCodec
import org.robolectric.shadows.ShadowMediaExtractor
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.util.DataSource
import java.io.ByteArrayOutputStream
import java.io.File
import java.nio.ByteBuffer
import java.nio.file.Files

/**
 * Stand-in for the device's media parts that Robolectric lacks, used only by runs and tests: the
 * AAC encoder and decoder behind MediaCodec, and the reading of media files behind MediaExtractor
 * and MediaPlayer. Call [install] in each test (Robolectric clears its codecs between tests).
 *
 * Robolectric's MediaCodec runs the codec registered for a type, and its MediaMuxer writes the
 * encoded samples to the file one after another, with no container. Here "AAC" is the 16-bit PCM
 * itself: the encoder passes it through, and at the end of the stream makes the file it was muxed
 * into known to MediaExtractor (one AAC track: sample rate, channels, duration, the samples) and to
 * MediaPlayer (its duration); the decoder passes it back. That file is found among the files this
 * process has open for writing (Linux /proc/self/fd) by its content. [addMediaFile] puts an audio
 * or video file on the device in the same form.
 */
object MediaStandIn {

    private const val AAC = MediaFormat.MIMETYPE_AUDIO_AAC
    private const val BUFFER_SIZE = 16384

    fun install() {
        ShadowMediaCodec.addEncoder(AAC, ShadowMediaCodec.CodecConfig(BUFFER_SIZE, BUFFER_SIZE, Encoder))
        ShadowMediaCodec.addDecoder(AAC, ShadowMediaCodec.CodecConfig(BUFFER_SIZE, BUFFER_SIZE, Decoder))
    }

    /**
     * Writes a media file at path holding pcm (16-bit little-endian, interleaved) as its sound, in
     * this stand-in's AAC, and makes it known to MediaExtractor and MediaPlayer; with a video size
     * it is a video whose first track is the picture (no frames).
     */
    fun addMediaFile(path: String, pcm: ByteArray, sampleRate: Int, channels: Int, videoWidth: Int = 0, videoHeight: Int = 0) {
        File(path).apply { parentFile?.mkdirs() }.writeBytes(pcm)
        val durationUs = durationUs(pcm.size.toLong(), sampleRate, channels)
        if (videoWidth > 0 && videoHeight > 0) {
            val video = MediaFormat.createVideoFormat(MediaFormat.MIMETYPE_VIDEO_AVC, videoWidth, videoHeight)
            video.setLong(MediaFormat.KEY_DURATION, durationUs)
            ShadowMediaExtractor.addTrack(DataSource.toDataSource(path), video, ByteArray(0))
        }
        register(path, pcm, sampleRate, channels)
    }

    private fun durationUs(bytes: Long, sampleRate: Int, channels: Int) = bytes * 1_000_000L / (sampleRate.toLong() * channels * 2)

    private fun register(path: String, pcm: ByteArray, sampleRate: Int, channels: Int) {
        val durationUs = durationUs(pcm.size.toLong(), sampleRate, channels)
        val audio = MediaFormat.createAudioFormat(AAC, sampleRate, channels)
        audio.setLong(MediaFormat.KEY_DURATION, durationUs)
        ShadowMediaExtractor.addTrack(DataSource.toDataSource(path), audio, pcm)
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(path), ShadowMediaPlayer.MediaInfo((durationUs / 1000).toInt(), 0))
    }

    /** One encoding run, on the encoding thread: its format and everything passed through so far. */
    private class Encoding(val format: MediaFormat) {
        val data = ByteArrayOutputStream()
    }

    private val encodings = ThreadLocal<Encoding>()

    private object Encoder : ShadowMediaCodec.CodecConfig.Codec {
        override fun onConfigured(format: MediaFormat, surface: Surface?, crypto: MediaCrypto?, flags: Int) {
            if (flags and MediaCodec.CONFIGURE_FLAG_ENCODE != 0) encodings.set(Encoding(format))
        }

        override fun process(input: ByteBuffer, output: ByteBuffer) {
            val encoding = encodings.get()
            if (!input.hasRemaining()) {
                // the empty buffer that ends the stream: everything before it has been muxed
                if (encoding != null) finish(encoding)
                encodings.remove()
                return
            }
            val bytes = ByteArray(input.remaining())
            input.get(bytes)
            encoding?.data?.write(bytes)
            output.put(bytes)
        }

        private fun finish(encoding: Encoding) {
            val bytes = encoding.data.toByteArray()
            if (bytes.isEmpty()) return
            val path = openForWriting(bytes) ?: return
            register(path, bytes, encoding.format.getInteger(MediaFormat.KEY_SAMPLE_RATE),
                encoding.format.getInteger(MediaFormat.KEY_CHANNEL_COUNT))
        }
    }

    private object Decoder : ShadowMediaCodec.CodecConfig.Codec {
        override fun process(input: ByteBuffer, output: ByteBuffer) {
            output.put(input)
        }
    }

    /** The file this process has open for writing whose content is bytes, or null. */
    private fun openForWriting(bytes: ByteArray): String? {
        val fds = File("/proc/self/fd").listFiles() ?: return null
        for (fd in fds) {
            val flags = try {
                File("/proc/self/fdinfo/${fd.name}").readLines()
                    .firstOrNull { it.startsWith("flags:") }?.substringAfter(':')?.trim()?.toInt(8)
            } catch (e: Exception) {
                null
            } ?: continue
            // O_ACCMODE: 0 is read-only
            if (flags and 3 == 0) continue
            val target = try {
                Files.readSymbolicLink(fd.toPath()).toFile()
            } catch (e: Exception) {
                continue
            }
            if (target.isFile && target.length() == bytes.size.toLong() && target.readBytes().contentEquals(bytes)) {
                return target.path
            }
        }
        return null
    }
}
