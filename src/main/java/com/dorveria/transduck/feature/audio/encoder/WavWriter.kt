/*
 * Builds the 44-byte header of a PCM WAV file: the RIFF chunk header, a 16-byte fmt chunk and the
 * data chunk header, with every numeric field little-endian. The derived sizes are computed once
 * in init from the constructor values. buildWav writes only the header, so callers must append
 * dataSize bytes of samples after it.
 */
package com.dorveria.transduck.feature.audio.encoder

import java.io.ByteArrayOutputStream
import java.io.IOException

class WavWriter(
    private val channels: Short,
    private val sampleRate: Int,
    private val bitsPerSample: Short,
    private val dataSize: Int
) {

    private val riffId: CharArray = "RIFF".toCharArray()
    private var riffSize = 0
    private val waveId: CharArray = "WAVE".toCharArray()
    private val fmtId: CharArray = "fmt ".toCharArray()
    private val fmtChunkSize = 16
    /**
     * Format code 1 is uncompressed PCM in the WAV format.
     */
    private val audioFormat: Short = 1
    private var byteRate = 0
    private var blockAlign: Short = 0
    private val dataId: CharArray = "data".toCharArray()

    init {
        // The RIFF size counts everything after its own 8-byte header: 4 bytes for "WAVE", 8 + 16
        // for fmt, 8 for the data header, plus the data; dataSize 1000 gives 1036.
        riffSize = fmtChunkSize + 8 + 4 + dataSize + 8
        // For 44100 Hz, 2 channels and 16 bits: byteRate = 44100 * 2 * 16 / 8 = 176400, and
        // blockAlign = 2 * 16 / 8 = 4.
        byteRate = sampleRate * channels * bitsPerSample / 8
        blockAlign = (channels * bitsPerSample / 8).toShort()
    }

    /**
     * Writes the lowest byte first; writeInt does the same over four bytes.
     */
    private fun writeShort(stream: ByteArrayOutputStream, value: Int) {
        stream.write(value and 255)
        stream.write(value shr 8 and 255)
    }

    private fun writeInt(stream: ByteArrayOutputStream, value: Int) {
        stream.write(value and 255)
        stream.write(value shr 8 and 255)
        stream.write(value shr 16 and 255)
        stream.write(value shr 24 and 255)
    }

    fun buildWav(): ByteArray? {

        var wav: ByteArray? = null

        val stream = ByteArrayOutputStream()
        try {

            stream.write(riffId[0].toInt())
            stream.write(riffId[1].toInt())
            stream.write(riffId[2].toInt())
            stream.write(riffId[3].toInt())

            writeInt(stream, riffSize)

            stream.write(waveId[0].toInt())
            stream.write(waveId[1].toInt())
            stream.write(waveId[2].toInt())
            stream.write(waveId[3].toInt())

            stream.write(fmtId[0].toInt())
            stream.write(fmtId[1].toInt())
            stream.write(fmtId[2].toInt())
            stream.write(fmtId[3].toInt())

            writeInt(stream, fmtChunkSize)
            writeShort(stream, audioFormat.toInt())
            writeShort(stream, channels.toInt())
            writeInt(stream, sampleRate)
            writeInt(stream, byteRate)
            writeShort(stream, blockAlign.toInt())
            writeShort(stream, bitsPerSample.toInt())

            stream.write(dataId[0].toInt())
            stream.write(dataId[1].toInt())
            stream.write(dataId[2].toInt())
            stream.write(dataId[3].toInt())

            writeInt(stream, dataSize)

            stream.flush()

            // wav stays null only if an IOException is caught.
            wav = stream.toByteArray()
        } catch (e: IOException) { } finally {

            try {
                stream.close()
            } catch (e: IOException) { }
        }

        return wav
    }
}
