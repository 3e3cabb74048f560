/*
 * Turns a PCM file, or the audio track of a media file, into speech-recognition segments plus
 * upload info. The steps run in order: extract PCM, encode it to an m4a file, then send the file
 * to XunfeiApiClient with its duration while uploading it to Qiniu in parallel. Next it polls the
 * recognition order every two seconds until it finishes, and then assembles the result text into
 * GoodResult segments. Every stage is observed on one HandlerThread, which starts when the object
 * is built and stops in release(). Most failure cases emit null rather than an error, and a hint
 * string describes the failure.
 */
package com.dorveria.transduck.feature.audio.encoder

import android.media.MediaExtractor
import android.media.MediaFormat
import android.os.HandlerThread
import com.qiniu.android.storage.UpProgressHandler
import com.dorveria.transduck.common.Logger
import com.dorveria.transduck.common.event.Quad
import com.dorveria.transduck.feature.cache.FileStorage
import com.dorveria.transduck.feature.transfer.QiniuUploader
import com.dorveria.transduck.feature.download.ResourceInfo
import com.dorveria.transduck.feature.extractor.AudioExtractor
import com.dorveria.transduck.feature.network.config2.XunfeiApiClient
import com.dorveria.transduck.feature.order.model.GoodResult
import com.dorveria.transduck.feature.order.parse.ChineseTextAssembler
import rx.Observable
import rx.android.schedulers.AndroidSchedulers
import java.io.File
import java.util.concurrent.TimeUnit

/**
 * Every hint call is null-safe, so hintListener may be omitted; the pipeline steps make these
 * calls from the handler thread rather than the main thread.
 */
class AudioTranscriber(private val hintListener: HintListener? = null) {

  private val tag = AudioTranscriber::class.java.simpleName
  /**
   * This thread is started in init and is only stopped by release(), so each instance keeps a live
   * thread until release() is called.
   */
  private val handlerThread = HandlerThread(tag)

  init {
    handlerThread.start()
  }

  /**
   * @param pcmFilePath 音频的pcm文件路径
   * @param sampleRate 音频的采样率
   * @param channels 音频的声道数
   * @return Observable<String, List<GoodResult>, ResourceInfo>
   *   String 音频的aac文件路径
   *   List<GoodResult> 识别结果片段
   */
  fun transcribePcm(pcmFilePath: String, sampleRate: Int,
      channels: Int): Observable<Triple<String, List<GoodResult>, ResourceInfo>> {
    // Each stage passes null through as Observable.just(null), so a failed step skips every later
    // step and the subscriber receives a single null.
    return Observable.just(Triple(pcmFilePath, sampleRate, channels))
        .observeOn(AndroidSchedulers.from(handlerThread.looper))
        .map { compressAudio(it.first, it.second, it.third) }
        .flatMap { if (it != null) uploadAudio(it) else Observable.just(null) }
        .flatMap {
          if (it != null) {
            // The Quad holds the m4a path, the duration in milliseconds, the order id and the
            // Qiniu ResourceInfo, in that order.
            recognizeText(it.first, it.second, it.third, it.fourth)
          } else {
            Observable.just(null)
          }
        }
        .flatMap {
          if (it != null) {
            // it.second is the order result text, which may be null; handleOrderResult hands it
            // straight to the assembler.
            handleOrderResult(it.first, it.second, it.third, it.fourth)
          } else {
            Observable.just(null)
          }
        }
  }

  /**
   * @param mediaFilePath 音视频文件路径，视频则提取音轨
   * @return Observable<String, List<GoodResult>, ResourceInfo>
   *   String 音频的aac文件路径
   *   List<GoodResult> 识别结果片段
   */
  fun transcribeMedia(
      mediaFilePath: String): Observable<Triple<String, List<GoodResult>, ResourceInfo>> {
    // This is the media-file entry point; it only adds PCM extraction before the same steps as
    // transcribePcm.
    return Observable.just(mediaFilePath)
        .observeOn(AndroidSchedulers.from(handlerThread.looper))
        .map(::extractPcm)
        .flatMap { if (it != null) transcribePcm(it.first, it.second, it.third) else Observable.just(null) }
  }

  private fun extractPcm(path: String): Triple<String, Int, Int>? {
    hintListener?.onHintChanged("正在提取音频")
    // A timestamp names the PCM file in the external cache's audio/extract folder.
    val pcmFilePath = FileStorage.externalCachePath("audio${File.separator}extract", FileStorage.currentTimestamp(), "PCM")
    return AudioExtractor.extractPcm(path, 120000000L, pcmFilePath)
  }

  private fun compressAudio(path: String, sampleRate: Int, channels: Int): String? {
    hintListener?.onHintChanged("正在压缩音频")
    if (File(path).exists()) {
      // A random id names the m4a output, so repeated runs write separate files.
      val aacFilePath = FileStorage.externalFilePath("audio",
          FileStorage.randomId(), "m4a")
      val aacEncoder = AacEncoder()
      // A missing PCM file or a failed encode both give null, which ends the pipeline.
      if (aacEncoder.encode(path, sampleRate, channels, aacFilePath)) {
        return aacFilePath
      }
    }
    return null
  }

  /**
   * Reads the duration, in microseconds, of the first track whose MIME type starts with "audio/";
   * it returns 0 when there is no such track.
   */
  private fun getAudioDurationUs(path: String): Long {
    val extractor = MediaExtractor()
    extractor.setDataSource(path)

    var audioTrackFormat: MediaFormat? = null
    for (trackIndex in 0 until extractor.trackCount) {
      val format = extractor.getTrackFormat(trackIndex)
      val mimeType = format.getString(MediaFormat.KEY_MIME)
      if (mimeType.startsWith("audio/")) {
        audioTrackFormat = format
        break
      }
    }
    extractor.release()

    return audioTrackFormat?.getLong(MediaFormat.KEY_DURATION) ?: 0
  }

  /**
   * @param path 音频的aac文件路径
   * @return Observable<String, Long, String, ResourceInfo>
   *   String 音频的aac文件路径
   *   Long 音频总时长，毫秒
   *   String 语音识别任务的订单号
   *   ResourceInfo 资源上传信息
   */
  private fun uploadAudio(path: String): Observable<Quad<String, Long, String, ResourceInfo>?> {
    hintListener?.onHintChanged("正在上传音频")
    // zip waits for both uploads; if recognition setup yields null, the combined value is null
    // even when the Qiniu upload succeeded.
    return Observable.zip(recognizeSpeech(path), uploadToQiniu(path))
    { resultOrNull, resourceInfo ->
      if (resultOrNull != null) {
        return@zip Quad(resultOrNull.first, resultOrNull.second, resultOrNull.third, resourceInfo)
      } else {
        return@zip null
      }
    }
  }

  /**
   * @param path 音频的aac文件路径
   * @return Observable<String, Long, String>
   *   String 音频的aac文件路径
   *   Long 音频总时长，毫秒
   *   String 语音识别任务的订单号
   */
  private fun recognizeSpeech(path: String): Observable<Triple<String, Long, String>?> {
    val durationUs = getAudioDurationUs(path)
    // Converts microseconds to milliseconds; for example, 3_500_000 becomes 3500, and anything
    // under 1000 µs gives 0 and the "too short" hint.
    val duration = durationUs / 1000
    if (duration > 0) {
      val file = File(path)
      return XunfeiApiClient.uploadFile(file, duration)
          .observeOn(AndroidSchedulers.from(handlerThread.looper))
          .map {
            // The result counts as usable only when the code is "000000" and a non-empty order id
            // is present; otherwise the code and description are shown as a hint.
            if ("000000" == it.code) {
              val orderId = it.orderIdInfo?.orderId
              if (!orderId.isNullOrEmpty()) return@map Triple(path, duration, orderId!!)
            }
            hintListener?.onHintChanged(it.code + " " +  it.descInfo)
            return@map null
          }
    } else {
      hintListener?.onHintChanged("音频太短！")
      return Observable.just(null)
    }
  }

  /**
   * @param path 音频的aac文件路径
   * @return Observable<ResourceInfo>
   *   ResourceInfo 资源上传信息
   */
  private fun uploadToQiniu(path: String): Observable<ResourceInfo> {
    val file = File(path)
    return QiniuUploader.uploadFilePath(
        null,
        path,
        FileStorage.randomId() + "." + file.extension,
        UpProgressHandler { key, percent ->
          Logger.log("upload2Qiniu", "$key $percent")
          // percent is a fraction, so 0.456 becomes 45.6 and %.0f shows it as "正在上传音频46%".
          hintListener?.onHintChanged(String.format("正在上传音频%.0f%%", percent * 100))
        }).observeOn(AndroidSchedulers.from(handlerThread.looper))
  }

  /**
   * @param path 音频的aac文件路径
   * @param duration 音频总时长，毫秒
   * @param orderId 语音识别任务的订单号
   * @param resourceInfo 资源上传信息
   * @return Observable<Quad<String, String, Long, ResourceInfo>>
   *   String 音频的aac文件路径
   *   String 识别内容文本
   *   Long 音频总时长，毫秒
   *   ResourceInfo 资源上传信息
   */
  private fun recognizeText(path: String, duration: Long, orderId: String,
      resourceInfo: ResourceInfo): Observable<Quad<String, String?, Long, ResourceInfo>?> {
    hintListener?.onHintChanged("正在努力识别文字，\n请稍后……")
    // Each call makes a fresh getOrder request; status 0 or 3 schedules another call after 2 s,
    // and this repeats for as long as the status stays 0 or 3.
    return XunfeiApiClient.getOrder(orderId)
        .observeOn(AndroidSchedulers.from(handlerThread.looper))
        .flatMap {
          if ("000000" == it.code && it.content != null) {
            val orderInfo = it.content!!.orderInfo
            if (orderInfo != null) {
              when (orderInfo.status) {
                0, 3 -> {
                  hintListener?.onHintChanged("正在努力识别文字，\n请稍后……")
                  // The timer emits on RxJava's computation scheduler, so observeOn moves the
                  // retry back onto the handler thread.
                  return@flatMap Observable
                      .timer(2000, TimeUnit.MILLISECONDS)
                      .observeOn(AndroidSchedulers.from(handlerThread.looper))
                      .flatMap { recognizeText(path, duration, orderId, resourceInfo) }
                }
                // Status 4 ends polling and emits the order's result text.
                4 -> {
                  return@flatMap Observable.just(
                      Quad(path, it.content!!.orderResult, duration, resourceInfo))
                }
                else -> {
                  // Any other status shows its label together with the failType label, then ends
                  // with null.
                  hintListener?.onHintChanged(orderStatusMessage(orderInfo.status) + " "
                      + transcodeMessage(orderInfo.failType))
                  return@flatMap Observable.just(null)
                }
              }
            }
          }
          // This is reached when the code is not "000000", when content is null, or when orderInfo
          // is null.
          hintListener?.onHintChanged(it.code + " " + it.descInfo)
          return@flatMap Observable.just(null)
        }
  }

  /**
   * @param path 音频的aac文件路径
   * @param orderResult 识别内容文本
   * @param duration 音频总时长，毫秒
   * @param resourceInfo 资源上传信息
   * @return Observable<Triple<String, List<GoodResult>, ResourceInfo>>
   *   String 音频的aac文件路径
   *   List<GoodResult> 识别结果片段
   *   ResourceInfo 资源上传信息
   */
  private fun handleOrderResult(path: String, orderResult: String?, duration: Long,
      resourceInfo: ResourceInfo
  ): Observable<Triple<String, List<GoodResult>, ResourceInfo>> {
    // getResultSegments is read after assemble on the same assembler, so the segments depend on
    // assemble running first; the assembled text itself is only logged.
    val assembler = ChineseTextAssembler()
    val adjustedResult = assembler.assemble(orderResult, duration)
    Logger.log(tag, "handleOrderResult\n$adjustedResult")
    return Observable.just(Triple(path, assembler.getResultSegments(), resourceInfo))
  }

  /**
   * quitSafely lets messages already due on the looper run, then ends the thread; call it once the
   * instance is no longer needed.
   */
  fun release() {
    handlerThread.quitSafely()
  }

  /**
   * Maps an order status to a label; null and unlisted values give "未知".
   */
  private fun orderStatusMessage(status: Int?): String {
    return when (status) {
      0 -> "订单已创建"
      3 -> "订单处理中"
      4 -> "订单已完成"
      -1 -> "订单失败"
      else -> "未知"
    }
  }

  /**
   * Maps the order's failType code to a label, with "未知" for null or unlisted codes.
   */
  private fun transcodeMessage(status: Int?): String {
    return when (status) {
      0 -> "音频正常执行"
      1 -> "音频上传失败"
      2 -> "音频转码失败"
      3 -> "音频识别失败"
      4 -> "音频时长超限（最大音频时长为5小时）"
      5 -> "音频校验失败（duration对应的值与真实音频时长不符合要求）"
      6 -> "静音文件"
      99 -> "其他"
      else -> return "未知"
    }
  }

  /**
   * Receives progress and error text for each stage, including the Qiniu upload percentage.
   */
  interface HintListener {
    fun onHintChanged(hint: CharSequence?)
  }
}
