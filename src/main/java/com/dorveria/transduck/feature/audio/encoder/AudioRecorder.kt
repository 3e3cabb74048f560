/*
 * Records microphone PCM into numbered segment files, reports per-chunk amplitude ranges, and
 * joins the segments into one file. startRecording picks the base name and segment index and asks
 * for permissions through an Observable. It then opens an AudioRecord and posts writeToFile to a
 * private HandlerThread, where the read loop writes each buffer to disk and feeds processBuffer.
 * Amplitude statistics are only touched on that thread, and stopRecording releases the record,
 * which ends the loop. mergeAsync runs on the same looper, so it waits behind any write task still
 * running, and quit should come last.
 */
package com.dorveria.transduck.feature.audio.encoder

import android.Manifest
import android.annotation.SuppressLint
import android.media.AudioFormat
import android.media.AudioManager
import android.media.AudioRecord
import android.media.MediaRecorder
import android.os.Handler
import android.os.HandlerThread
import com.dorveria.transduck.common.Logger
import com.dorveria.transduck.common.media.PermissionsRequestHelper
import com.dorveria.transduck.common.view.fragment.GKFragment
import com.dorveria.transduck.feature.cache.FileStorage
import com.dorveria.transduck.feature.cache.FileUtils
import java.io.File
import java.io.FileInputStream
import java.io.FileNotFoundException
import java.io.FileOutputStream
import java.io.IOException
import rx.Observable
import rx.android.schedulers.AndroidSchedulers
import rx.functions.Action1
import rx.functions.Func1

/**
 * sampleRate is in Hz and feeds both the AudioRecord setup and the chunk size math; channelCount 1
 * means mono and any other value means stereo.
 */
class AudioRecorder(
    private val sampleRate: Int,
    private val channelCount: Int
) {

    private val tag: String = AudioRecorder::class.java.simpleName

    /**
     * {@link MediaRecorder.AudioSource#MIC}
     */
    private val audioSource: Int = MediaRecorder.AudioSource.MIC
    /**
     * {@link AudioFormat#CHANNEL_IN_STEREO} or {@link AudioFormat#CHANNEL_IN_MONO}
     */
    private val channels: Int =
        if (channelCount == 1)
            /**
             * Only channelCount 1 selects mono; 0, 2 or more all map to stereo, and processBuffer
             * then reads 4-byte frames.
             */
            AudioFormat.CHANNEL_IN_MONO
        else
            AudioFormat.CHANNEL_IN_STEREO
    /**
     * {@link AudioFormat#ENCODING_PCM_16BIT} or {@link AudioFormat#ENCODING_PCM_8BIT}
     */
    private val audioFormat: Int = AudioFormat.ENCODING_PCM_16BIT
    /**
     * Buffer size in bytes
     */
    private val bufferSize: Int =
        AudioRecord.getMinBufferSize(sampleRate, channels, audioFormat) * 2

    /**
     * Running extremes for the current chunk; the sentinels make the first sample replace them.
     * Mono only uses the left pair.
     */
    private var maxLeft = Integer.MIN_VALUE
    private var minLeft = Integer.MAX_VALUE
    private var maxRight = Integer.MIN_VALUE
    private var minRight = Integer.MAX_VALUE

    /**
     * Samples, or frames in stereo, counted toward the current chunk; the count persists across
     * read buffers, so a chunk may span several reads.
     */
    private var sampleCount = 0

    /**
     * Base name shared by every segment of one recording. Segment files are named
     * "<recordingName>-<segmentIndex>".
     */
    private var recordingName = ""

    /**
     * Suffix of the current segment file, 0 for a fresh recording and incremented by each appended
     * start; mergeChunks takes it as the last index to join.
     */
    private var segmentIndex = 0

    /**
     * A single background looper that runs writing and merging one task at a time.
     */
    private val handlerThread = HandlerThread(tag)
    private val handler: Handler

    /**
     * Non-null only between a successful start and stopRecording, or until a failed state check
     * releases it.
     */
    private var record: AudioRecord? = null

    val recordInstance: AudioRecord?
        get() = record

    companion object {

        fun newRecordingName(): String {
            return FileStorage.currentTimestamp()
        }

        /**
         * Segment files and the merged output both go through this path builder and differ only in
         * the name passed.
         */
        fun getRecordingPath(fileName: String): String {
            return FileStorage.externalCachePath("audio${File.separator}record", fileName, "PCM")
        }
    }

    init {

        // The thread must be started before its looper is read, since getLooper returns null for a
        // thread that is not alive.
        handlerThread.start()
        handler = Handler(handlerThread.looper)
    }

    fun quit() {
        // quitSafely lets messages already due run, then stops the looper; later write posts and
        // merges are not processed.
        handlerThread.quitSafely()
    }

    fun startRecording(fragment: GKFragment, append: Boolean, listener: SampleListener, callback: RecordCallback?) {
        // The counters move before the permission result arrives, so a denied or failed start
        // still uses up a segment index; during a merge, appendFile skips the absent file.
        if (append) {
            segmentIndex++
        } else {
            recordingName = newRecordingName()
            segmentIndex = 0
        }

        PermissionsRequestHelper.requestPermissions(
            fragment,
            Manifest.permission.RECORD_AUDIO,
            Manifest.permission.READ_EXTERNAL_STORAGE,
            Manifest.permission.WRITE_EXTERNAL_STORAGE)
            .subscribe(Action1<Boolean> { granted ->
                 if (granted) {

                     // Runs only after all permissions are granted; a constructed AudioRecord may
                     // still be uninitialized, so its state is checked before use.
                     record = createRecord()
                     if (this.record?.state != AudioRecord.STATE_INITIALIZED) {

                         this.record?.release()
                         this.record = null
                         callback?.onResult(false)
                         fragment.showShortToast("申请录音相关权限失败！")
                     } else {

                         // startRecording can return without entering the recording state, so
                         // recordingState is checked again before writing begins.
                         this.record!!.startRecording()
                         if (this.record?.recordingState == AudioRecord.RECORDSTATE_RECORDING) {

                             // Success is reported before the write loop begins; the segment file
                             // name "<recordingName>-<segmentIndex>" is fixed at this point.
                             callback?.onResult(true)
                             startWriting(this.record!!, append, this.recordingName + "-" + this.segmentIndex, listener)
                         } else {

                             this.record?.release()
                             this.record = null
                             callback?.onResult(false)
                             fragment.showShortToast("申请录音相关权限失败！")
                         }
                     }
                 } else {

                     callback?.onResult(false)
                     fragment.showShortToast("申请录音相关权限失败！")
                 }
            },
            ErrorHandler(callback, fragment))
    }

    fun stopRecording(callback: StopCallback? = null) {
        // Releasing the record takes it out of the initialized and recording states, which ends
        // the write loop on the handler thread; the callback fires right away, not after the file
        // is closed.
        this.record?.release()
        this.record = null

        callback?.onStopped()
    }

    private fun startWriting(record: AudioRecord, append: Boolean, fileName: String, listener: SampleListener) {
        // Writing blocks the handler thread until its loop ends, so any later post waits behind
        // it.
        handler.post {
            writeToFile(record, append, fileName, listener)
        }
    }

    private fun resetStats() {
        sampleCount = 0
        maxLeft = Integer.MIN_VALUE
        minLeft = Integer.MAX_VALUE
        maxRight = Integer.MIN_VALUE
        minRight = Integer.MAX_VALUE
    }

    private fun processBuffer(buffer: ByteArray, readSize: Int, listener: SampleListener) {
        // Chunk length in milliseconds; 0 or less turns amplitude reporting off.
        val duration = listener.getChunkDurationMs()
        if (duration > 0) {

            // Example: 44100 Hz and 50 ms give 44100 * 50 / 1000 = 2205 samples per report.
            val targetSampleCount = sampleRate * duration / 1000

            // Anything that is not stereo is read as 16-bit mono at 2 bytes per sample; stereo
            // frames take 4 bytes, so a 4096-byte read gives 2048 mono samples or 1024 stereo
            // frames.
            if (channels != AudioFormat.CHANNEL_IN_STEREO) {

                for (i in 0 until readSize / 2) {
                    processSample16(buffer, i, targetSampleCount, listener)
                }
            } else {

                for (i in 0 until readSize / 4) {
                    processStereoSample(buffer, i, targetSampleCount, listener)
                }
            }
        }
    }

    private fun processSample16(buffer: ByteArray, sampleIndex: Int, targetSampleCount: Int, listener: SampleListener) {
        // Little-endian 16-bit: the high byte keeps its sign through toInt and the low byte is
        // masked. Bytes 0x34, 0xFF give (-1 shl 8) or 0x34 = -204.
        val value = (buffer[sampleIndex * 2 + 1].toInt() shl 8) or (buffer[sampleIndex * 2].toInt() and 0xff)

        if (value > maxLeft) {
            maxLeft = value
        }
        if (value < minLeft) {
            minLeft = value
        }
        // The count is taken after the update, so the report includes this sample; at the target,
        // the range is sent and the stats restart for the next chunk.
        sampleCount++

        if (sampleCount == targetSampleCount) {
            listener.onLeftRange(maxLeft, minLeft)
            resetStats()
        }
    }

    private fun processStereoSample(buffer: ByteArray, sampleIndex: Int, targetSampleCount: Int, listener: SampleListener) {
        // Each stereo frame is left then right, each a little-endian signed 16-bit value at byte
        // offsets 0-1 and 2-3.
        val left = (buffer[sampleIndex * 4 + 1].toInt() shl 8) or (buffer[sampleIndex * 4].toInt() and 0xff)
        val right = (buffer[sampleIndex * 4 + 3].toInt() shl 8) or (buffer[sampleIndex * 4 + 2].toInt() and 0xff)

        if (left > maxLeft) {
            maxLeft = left
        }
        if (left < minLeft) {
            minLeft = left
        }

        if (right > maxRight) {
            maxRight = right
        }
        if (right < minRight) {
            minRight = right
        }
        sampleCount++

        if (sampleCount == targetSampleCount) {
            // Both channels report together, left first.
            listener.onLeftRange(maxLeft, minLeft)
            listener.onRightRange(maxRight, minRight)
            resetStats()
        }
    }

    private fun writeToFile(record: AudioRecord, append: Boolean, fileName: String, listener: SampleListener) {

        // Appended segments keep the stats, so a chunk in progress when the previous segment
        // stopped continues into this one.
        if (!append) {
            resetStats()
        }

        val filePath = getRecordingPath(fileName)
        if (FileUtils.ensureFile(filePath, true)) {

            val outFile = File(filePath)
            var out: FileOutputStream? = null
            try {
                // Opened without the append flag, so a file left under the same name is
                // overwritten.
                out = FileOutputStream(outFile)
                val audio = ByteArray(bufferSize)

                // The loop runs until stopRecording releases the record, which breaks one of these
                // two checks.
                while (record.state == AudioRecord.STATE_INITIALIZED
                       && record.recordingState == AudioRecord.RECORDSTATE_RECORDING) {

                    val readSize = record.read(audio, 0, audio.size)
                    // These error codes end the loop; any other negative result falls outside
                    // 0..size and is skipped.
                    if (readSize == AudioRecord.ERROR_INVALID_OPERATION
                        || readSize == AudioRecord.ERROR_BAD_VALUE
                        || readSize == AudioManager.ERROR_DEAD_OBJECT
                        || readSize == AudioRecord.ERROR) {
                        break
                    }

                    // A read of 0 writes nothing and adds no samples.
                    if (readSize in 0..audio.size) {
                        out!!.write(audio, 0, readSize)
                        processBuffer(audio, readSize, listener)
                    }
                }
                out!!.flush()
            } catch (e: FileNotFoundException) {
                Logger.log(tag, e.message)
            } catch (e: IOException) {
                Logger.log(tag, e.message)
            } finally {
                // close runs even after a failed write, and its own failure is only logged.
                if (out != null) {
                    try {
                        out.close()
                    } catch (e: IOException) {
                        Logger.log(tag, e.message)
                    }
                }
            }
        }
    }

    fun mergeAsync(): Observable<String> {
        // The null item only triggers the map; observeOn moves the merge onto the recorder's
        // looper, behind any write task still running there.
        return Observable.just(null as Void?)
                .observeOn(AndroidSchedulers.from(handlerThread.looper))
                .map<String>(Func1<Void?, String?>(fun(_: Void?): String? {
                        // Yields null when this instance has never started a recording, since only
                        // a non-append start sets recordingName.
                        return if (recordingName.isNotEmpty()) mergeChunks(recordingName, segmentIndex) else null
                    }))
    }

    /**
     * Joins segments 0..totalSegments inclusive into a file named baseName with no suffix; for
     * example, totalSegments 2 joins -0, -1 and -2 in that order.
     */
    private fun mergeChunks(baseName: String, totalSegments: Int): String? {

        val filePath = getRecordingPath(baseName)
        if (FileUtils.ensureFile(filePath, true)) {

            val outFile = File(filePath)
            val out = FileOutputStream(outFile)
            for (i in 0..totalSegments) {

                val chunkPath = getRecordingPath("$baseName-$i")
                val file = File(chunkPath)
                appendFile(file, out)
            }
            // The merged path is returned only when the flush succeeds.
            return if (flushAndClose(out)) filePath else null
        }
        return null
    }

    @Throws(IOException::class)
    private fun appendFile(file: File, out: FileOutputStream) {
        // A missing segment adds nothing. Read errors are logged and rethrown, which ends the
        // merge; inside mergeAsync's map they surface as an error from the Observable.
        if (file.exists()) {

            val inputStream = FileInputStream(file)
            val buffer = ByteArray(4096)
            try {
                var count: Int
                while (true) {
                    count = inputStream.read(buffer)
                    if (count == -1) {
                        break
                    }
                    out.write(buffer, 0, count)
                }
            } catch (e: IOException) {
                Logger.log(tag, e.message)
                throw e
            } finally {
                try {
                    inputStream.close()
                } catch (e: IOException) {
                    Logger.log(tag, e.message)
                }
            }
        }
    }

    private fun flushAndClose(out: FileOutputStream): Boolean {
        try {
            // A flush failure returns false; close is still attempted in finally, and a close
            // failure alone does not change the result.
            out.flush()
        } catch (e: IOException) {
            Logger.log(tag, e.message)
            return false
        } finally {
            try {
                out.close()
            } catch (e: IOException) {
                Logger.log(tag, e.message)
            }
        }
        return true
    }

    /**
     * The lint warning is suppressed because this is only called inside the granted branch of the
     * permission request.
     */
    @SuppressLint("MissingPermission")
    private fun createRecord(): AudioRecord {
        return AudioRecord(audioSource, sampleRate, channels, audioFormat, bufferSize);
    }

    /**
     * 录音是否成功的回调接口
     */
    interface RecordCallback {
        fun onResult(success: Boolean)
    }

    /**
     * 录音停止后的回调接口
     */
    interface StopCallback {
        fun onStopped()
    }

    /**
     * 错误处理
     */
    internal class ErrorHandler(private val callback: RecordCallback?, private val fragment: GKFragment) : Action1<Throwable> {

        /**
         * Any error from the permission request is reported as a failed start, with the same toast
         * as a denial.
         */
        override fun call(t: Throwable?) {
            callback?.onResult(false)
            fragment.showShortToast("申请录音相关权限失败！")
        }
    }
}
