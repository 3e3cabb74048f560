/*
 * Exports a video on a private handler thread in two steps. Frames from a sentence renderer are
 * encoded into a cached MP4, then muxed with the audio file into a new file under DCIM, which is
 * then passed to the media scanner. Progress and the result are reported as hint text through
 * HintListener, with encoding mapped to 0–94% and muxing to 94–100%. Missing input or a failed
 * step becomes null, which later stages pass on unchanged and which ends in the failure hint.
 * release quits the thread.
 */
package com.dorveria.transduck.feature.video.export

import android.media.MediaScannerConnection
import android.net.Uri
import android.os.Environment
import android.os.HandlerThread
import com.dorveria.transduck.common.Logger
import com.dorveria.transduck.common.event.Pair
import com.dorveria.transduck.common.view.fragment.GKFragment
import com.dorveria.transduck.feature.cache.FileStorage
import com.dorveria.transduck.feature.preview.image.SentenceRenderer
import java.lang.ref.WeakReference
import rx.Observable
import rx.android.schedulers.AndroidSchedulers

class VideoExporter constructor(fragment: GKFragment?, private val hintListener: HintListener?) {


    private val tag = VideoExporter::class.java.simpleName
    /**
     * The fragment is held weakly, so this exporter does not keep it reachable; its activity is
     * looked up only when scanning.
     */
    private val fragmentRef = WeakReference(fragment)
    /**
     * Started in init; the pipeline stages and the scan subscription run on its looper.
     */
    private val handlerThread = HandlerThread(tag)
    /**
     * Reset in prepareInput, so the logged total duration counts from the moment the pipeline
     * reaches the handler thread; one field is shared by every export on this instance.
     */
    private var startTimeNanos = System.nanoTime()

    interface HintListener {
        fun onHintChanged(hint: CharSequence?)
    }

    init {
        handlerThread.start()
    }

    /**
     * Returns a cold Observable, so nothing runs until it is subscribed. The input is moved to the
     * handler thread, then validated, encoded, muxed and scanned in that order, and the result is
     * the scanned gallery path or null.
     */
    fun exportVideo(audioPath: String?, audioDurationMillis: Long?, sentenceRenderer: SentenceRenderer?) =
            Observable.just(Triple(audioPath, audioDurationMillis, sentenceRenderer))
                    .observeOn(AndroidSchedulers.from(handlerThread.looper))
                    .doOnNext {
                        // This hint and the final one are delivered on the handler thread, not the
                        // main thread.
                        hintListener?.onHintChanged("正在保存到相册")
                    }
                    .doOnNext {
                        Logger.log(tag, "exportVideo start >>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>")
                    }
                    .map { input ->
                        prepareInput(input.first, input.second, input.third)
                    }
                    .map { input ->
                        if (input != null) {
                            // Encoding runs inside this map, so the handler thread stays occupied
                            // until VideoEncoder.exportVideo returns.
                            transcodeVideo(input.first, input.second, input.third)
                        } else {
                            null
                        }
                    }
                    .map { paths ->
                        if (paths != null) {
                            transcodeToGallery(paths.first, paths.second)
                        } else {
                            null
                        }
                    }
                    .flatMap { videoFilePath ->
                        videoFilePath?.let {
                            // flatMap is needed here because the media scanner reports its result
                            // through a callback, not a return value.
                            scanFileIntoGallery(videoFilePath)
                        } ?: Observable.just(null)
                    }
                    .observeOn(AndroidSchedulers.from(handlerThread.looper))
                    .doOnNext {
                        // Dividing by 1E9f converts nanoseconds to seconds; for example,
                        // 2500000000 ns is logged as 2.5 S.
                        Logger.log(tag, "Total duration = ${(System.nanoTime() - startTimeNanos) / 1E9f} S")
                        Logger.log(tag, "exportVideo end   >>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>")
                    }
                    .doOnNext {
                        // The value is null when input was missing, the encoder failed, the
                        // activity was gone, or the scanner returned no URI.
                        if (it != null) {
                            hintListener?.onHintChanged("保存到相册成功")
                        } else {
                            hintListener?.onHintChanged("保存到相册失败")
                        }
                    }

    /**
     * Turns the nullable inputs into a non-null Triple, or null if any input is missing, and
     * restarts the duration timer.
     */
    private fun prepareInput(audioPath: String?, audioDurationMillis: Long?, sentenceRenderer: SentenceRenderer?): Triple<String, Long, SentenceRenderer>? {
        startTimeNanos = System.nanoTime()

        // An empty audio path counts as missing, the same as null.
        return if (audioPath.isNullOrEmpty() || audioDurationMillis == null || sentenceRenderer == null) {
            null
        } else {
            Triple(audioPath, audioDurationMillis, sentenceRenderer)
        }
    }

    /**
     * Encodes frames from a WordDanceFrameSource, built from the renderer and the audio duration,
     * into a 720 by 1280 MP4 in the external cache named by timestamp; returns null if the encoder
     * reports failure.
     */
    private fun transcodeVideo(audioPath: String, audioDurationMillis: Long, sentenceRenderer: SentenceRenderer): Pair<String, String>? {
        val frameSource = WordDanceFrameSource(sentenceRenderer, audioDurationMillis)

        val videoFileName = FileStorage.currentTimestamp()
        val videoFilePath = FileStorage.externalCachePath(dir = "video", filename = videoFileName, ext = "mp4")
        // Encoding covers the first 94% of the reported progress, muxing the remaining 6%
        val progressListener = object : VideoEncoder.ProgressListener {

            override fun onProgress(progress: Double) {
                // For example, encoder progress 0.5 is shown as 47%; the doubled %% prints a
                // literal percent sign.
                val scaledProgress = progress * 94
                hintListener?.onHintChanged(String.format("正在保存到相册%.0f%%", scaledProgress))
            }
        }
        val videoEncoder = VideoEncoder(frameSource, progressListener)
        val success = videoEncoder.exportVideo(720, 1280, videoFilePath)
        return if (success) {
            // The audio path is passed on as the second value, for transcodeToGallery to mux in.
            Pair(videoFilePath, audioPath)
        } else {
            null
        }
    }

    /**
     * Muxes the cached video with the audio into a timestamp-named MP4 in an album folder under
     * DCIM; whatever VideoMuxer.muxVideoAudio returns is what the next stage scans.
     */
    private fun transcodeToGallery(videoFilePath: String, audioFilePath: String): String {
        val timestamp = FileStorage.currentTimestamp()
        val albumPath = FileStorage.publicStoragePath(Environment.DIRECTORY_DCIM, "倒鸭子", timestamp, "mp4")
        val audioTimeOffset = 0L

        // video/avc is H.264 and audio/mp4a-latm is AAC, the MIME types MediaFormat uses for these
        // tracks.
        val videoMimeType = "video/avc"
        val videoTimeOffset = 0L

        val audioMimeType = "audio/mp4a-latm"

        val step2ProgressListener = object : VideoMuxer.ProgressListener {
            override fun onProgress(progress: Double) {
                // Continues from 94: muxer progress 0.5 is shown as 97%, and 1.0 as 100%.
                val scaledProgress = 94 + progress * 6
                hintListener?.onHintChanged(String.format("正在保存到相册%.0f%%", scaledProgress))
            }
        }
        return VideoMuxer.muxVideoAudio(
                videoFilePath,
                videoMimeType,
                videoTimeOffset, Long.MAX_VALUE,
                audioFilePath,
                audioMimeType,
                audioTimeOffset, Long.MAX_VALUE,
                albumPath, 0,
                step2ProgressListener
        )
    }

    /**
     * Wraps the media scanner in an Observable subscribed on the handler thread. It emits the
     * scanned path when the scanner returns a URI, otherwise null, and then completes.
     */
    private fun scanFileIntoGallery(videoFilePath: String): Observable<String?> {
        return Observable.create<String?> { subscriber ->
            val activity = fragmentRef.get()?.activity
            // If the fragment has been collected or detached, nothing is scanned and null is
            // emitted, so the final step shows the failure hint.
            if (activity == null) {
                subscriber.onNext(null)
                subscriber.onCompleted()
                return@create
            }
            MediaScannerConnection.scanFile(activity, arrayOf(videoFilePath), null,
                    object : MediaScannerConnection.OnScanCompletedListener {
                        override fun onScanCompleted(path: String?, uri: Uri?) {
                            // Nothing is emitted if the subscriber unsubscribed while the scan was
                            // running.
                            if (!subscriber.isUnsubscribed) {
                                if (uri != null) {
                                    subscriber.onNext(path)
                                } else {
                                    subscriber.onNext(null)
                                }
                                subscriber.onCompleted()
                            }

                        }
                    })
        }.subscribeOn(AndroidSchedulers.from(handlerThread.looper))
    }

    /**
     * quitSafely lets messages that are already due run first; work posted after this is not run.
     */
    fun release() {
        handlerThread.quitSafely()
    }

}
