/*
 * Builds a video from a sentence renderer and an audio file, muxes them into an mp4, uploads it
 * and emits the resulting URL or null. exportVideo returns an Observable whose stages run on a
 * dedicated HandlerThread started in the constructor. Each stage passes null onward when its input
 * is missing or its step fails, so a failure ends as one null emission. Progress text goes to the
 * optional HintListener throughout, and release quits the thread once no further exports will be
 * subscribed.
 */
package com.dorveria.transduck.feature.video.export

import android.os.HandlerThread
import com.qiniu.android.storage.UpProgressHandler
import com.dorveria.transduck.common.Logger
import com.dorveria.transduck.common.event.Pair
import com.dorveria.transduck.feature.cache.FileStorage
import com.dorveria.transduck.feature.transfer.QiniuUploader
import com.dorveria.transduck.feature.download.ResourceInfo
import com.dorveria.transduck.feature.preview.image.SentenceRenderer
import java.io.File
import rx.Observable
import rx.android.schedulers.AndroidSchedulers
import rx.functions.Action1
import rx.functions.Func1

/**
 * 视频导出
 *
 * 1. 生成视频
 * 2. 混流音频 导出 mp4
 * 3. 上传视频
 * */
class PublishVideoExporter(private val hintListener: HintListener? = null) {
    /**
     * Receives user-facing status and progress text; it is called from within the pipeline stages
     * and from the encoder, muxer and uploader progress callbacks.
     */
    fun interface HintListener {
        fun onHintChanged(text: CharSequence)
    }

    private val tag = PublishVideoExporter::class.java.simpleName
    private val handlerThread = HandlerThread(tag)
    /**
     * Shared by every export from this instance; the validation stage resets it and the final log
     * reads it, giving the logged total duration.
     */
    private var startTimeNanos: Long = System.nanoTime()

    init {
        handlerThread.start()
    }

    /** Ends the export thread; its owner calls this once it is done with the exporter. */
    fun release() {
        // quitSafely lets already queued messages run, but the looper takes no new ones, so stages
        // scheduled after this do not run.
        handlerThread.quitSafely()
    }

    fun exportVideo(
        audioPath: String?,
        audioDurationMillis: Long?,
        sentenceRender: SentenceRenderer?
    ): Observable<String?> {
        // Nothing runs until subscription; observeOn moves every following stage onto the export
        // thread.
        return Observable.just(Triple(audioPath, audioDurationMillis, sentenceRender))
            .observeOn(AndroidSchedulers.from(handlerThread.looper))
            .doOnNext(Action1 {
                hintListener?.onHintChanged("正在生成视频")
            })
            .doOnNext(Action1 {
                Logger.log(tag, "exportVideo start >>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>")
            })
            .map(Func1 { t ->
                // 校验参数，缺少任一项则返回 null
                startTimeNanos = System.nanoTime()
                // An empty or null audio path, a missing duration or a missing renderer yields
                // null, which later stages pass through unchanged.
                if (t.first.isNullOrEmpty() || t.second == null || t.third == null) {
                    return@Func1 null
                }
                Triple(t.first!!, t.second!!, t.third!!)
            })
            .map(Func1 { t ->
                t?.let {
                    // 1. 生成 mp4 文件
                    val wordDanceFrameSource = WordDanceFrameSource(t.third, t.second)
                    val videoPath = FileStorage.externalCachePath("video", FileStorage.currentTimestamp(), "mp4")
                    val videoEncoder = VideoEncoder(wordDanceFrameSource, object : VideoEncoder.ProgressListener {
                        override fun onProgress(progress: Double) {
                            // Encoding fills 0–94% of the displayed progress; a progress of 0.5
                            // shows 47%.
                            hintListener?.onHintChanged(String.format("正在生成视频%.0f%%", progress * 94))
                        }
                    })

                    // Output size is fixed at 544 by 960; a false result drops the video and
                    // becomes null.
                    val success = videoEncoder.exportVideo(544, 960, videoPath)
                    return@Func1 if (!success) {
                        null
                    } else Pair(videoPath, t.first)
                }
            })
            .map(Func1 { p ->
                // 3. 合成视频
                p?.let {
                    // The returned value is used by the next stage as the local path of the file
                    // to upload.
                    VideoMuxer.muxVideoAudio(
                        it.first, "video/avc", 0, Long.MAX_VALUE,
                        it.second, "audio/mp4a-latm", 0, Long.MAX_VALUE,
                        FileStorage.externalCachePath("video", FileStorage.randomId(), "mp4"), 0,
                        object : VideoMuxer.ProgressListener {
                            override fun onProgress(progress: Double) {
                                // Muxing fills the remaining 94–100%; a progress of 0.5 shows 97%.
                                hintListener?.onHintChanged(String.format("正在生成视频%.0f%%", 94 + progress * 6))
                            }
                        })
                }
            })
            .flatMap(Func1 { p ->
                p?.let {
                    hintListener?.onHintChanged("正在上传视频")
                    // 4. 上传成品视频
                    val cloudVideoPath = it
                    // The whole file is read into memory and uploaded with its local path as key;
                    // the emitted ResourceInfo is then mapped to its url.
                    QiniuUploader.uploadBytes(
                        null,
                        File(cloudVideoPath).readBytes(),
                        cloudVideoPath,
                        object : UpProgressHandler {
                            override fun progress(key: String?, percent: Double) {
                                Logger.log("upload2Qiniu", "$key $percent")
                                hintListener?.onHintChanged(String.format("正在上传视频%.0f%%", percent * 100))
                            }
                        }
                    )
                        .observeOn(AndroidSchedulers.from(handlerThread.looper))
                        .map(Func1 { info: ResourceInfo? -> info?.url })
                } ?: run {
                    // A null from earlier stages still emits one null, so the duration log and
                    // failure hint still run.
                    Observable.just(null as String?)
                }
            })
            .observeOn(AndroidSchedulers.from(handlerThread.looper))
            .doOnNext(Action1 { p ->
                Logger.log(tag, "Total duration = ${(System.nanoTime() - startTimeNanos) / 1000_000_000f} S")
                Logger.log(tag, "exportVideo end   >>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>")
            })
            .doOnNext(Action1 { result: String? ->
                if (result != null) {
                    // Any non-null URL counts as success; a null from any stage, or a null url,
                    // reports failure.
                    hintListener?.onHintChanged("上传视频成功")
                } else {
                    hintListener?.onHintChanged("上传视频失败")
                }
            })
    }
}
