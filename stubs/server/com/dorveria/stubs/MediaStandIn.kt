package com.dorveria.stubs

import android.media.MediaCodec
import android.media.MediaFormat
import android.media.MediaMuxer
import org.robolectric.shadows.ShadowMediaCodec
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.util.ReflectionHelpers
import java.io.File
import java.nio.ByteBuffer

/**
 * Stand-in for the device's audio codecs and media playback, used only by runs and tests; call
 * [install] in each test (Robolectric clears its codecs between tests).
 *
 * Robolectric's MediaCodec runs the codec registered for a type. Here "AAC" is 16-bit PCM itself:
 * the encoder and the decoder pass it through, so an .m4a holds its PCM samples (the container is
 * [StandInMediaMuxer]'s, read back by [StandInMediaExtractor]). MediaPlayer plays any file muxed
 * here for its length. [addMediaFile] puts an audio or video file on the device.
 */
object MediaStandIn {

    private const val AAC = MediaFormat.MIMETYPE_AUDIO_AAC

    /** The PCM of one AAC frame (1024 16-bit stereo samples): the codecs' buffers and a sample. */
    private const val FRAME_SIZE = 4096

    /**
     * A buffer in is a frame out; as a real encoder's frames all last as long, the short last one
     * is filled up with silence (so the muxed file's length is its samples' count times one frame).
     */
    private val encoder = ShadowMediaCodec.CodecConfig.Codec { input, output ->
        val size = input.remaining()
        // Unlike a real AAC encoder, nothing is compressed: the output is the input PCM, padded
        // with zeros to a full frame.
        output.put(input)
        if (size in 1 until FRAME_SIZE) output.put(ByteArray(FRAME_SIZE - size))
    }

    private val decoder = ShadowMediaCodec.CodecConfig.Codec { input, output -> output.put(input) }

    fun install() {
        ShadowMediaCodec.addEncoder(AAC, ShadowMediaCodec.CodecConfig(FRAME_SIZE, FRAME_SIZE, encoder))
        ShadowMediaCodec.addDecoder(AAC, ShadowMediaCodec.CodecConfig(FRAME_SIZE, FRAME_SIZE, decoder))
        ShadowMediaPlayer.setMediaInfoProvider { source ->
            val path: String = ReflectionHelpers.getField(source, "dataSource")
            val durationUs = StandInMediaMuxer.tracksOf(path)?.maxOfOrNull { it.format.getLong(MediaFormat.KEY_DURATION) }
            if (durationUs != null) ShadowMediaPlayer.MediaInfo((durationUs / 1000).toInt(), 0) else null
        }
    }

    /**
     * Writes a media file at path whose sound is pcm (16-bit little-endian, interleaved), in this
     * stand-in's AAC, as a device's muxer does; with a video size it is a video whose first track
     * is the picture (one key frame a second, with no pixels).
     */
    fun addMediaFile(path: String, pcm: ByteArray, sampleRate: Int, channels: Int, videoWidth: Int = 0, videoHeight: Int = 0) {
        File(path).parentFile?.mkdirs()
        val bytesPerSecond = sampleRate.toLong() * channels * 2
        val muxer = MediaMuxer(path, MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4)
        val video = if (videoWidth > 0 && videoHeight > 0) {
            muxer.addTrack(MediaFormat.createVideoFormat(MediaFormat.MIMETYPE_VIDEO_AVC, videoWidth, videoHeight))
        } else -1
        val audio = muxer.addTrack(MediaFormat.createAudioFormat(AAC, sampleRate, channels))
        muxer.start()
        val info = MediaCodec.BufferInfo()
        var second = 0L
        var offset = 0
        while (offset < pcm.size) {
            val timeUs = offset * 1_000_000L / bytesPerSecond
            if (video >= 0 && timeUs >= second * 1_000_000L) {
                info.set(0, 1, second * 1_000_000L, MediaCodec.BUFFER_FLAG_KEY_FRAME)
                muxer.writeSampleData(video, ByteBuffer.wrap(byteArrayOf(0)), info)
                second++
            }
            val size = minOf(FRAME_SIZE, pcm.size - offset)
            info.set(0, size, timeUs, 0)
            muxer.writeSampleData(audio, ByteBuffer.wrap(pcm, offset, size).slice(), info)
            offset += size
        }
        muxer.stop()
        muxer.release()
    }
}
