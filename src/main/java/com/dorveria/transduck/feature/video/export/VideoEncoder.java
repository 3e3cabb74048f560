/*
 * Encodes frames drawn by a FrameSource into an H.264 MP4 file. exportVideo sets up a MediaCodec
 * encoder that takes input from a Surface and a MediaMuxer, then for each frame draws onto that
 * surface with renderFrame and drains finished output with drainEncoder, reporting progress. The
 * muxer track is added only when the encoder reports its output format, and each written sample is
 * stamped with the next multiple of frameDurationUs. After the last frame, end of input is
 * signalled and the encoder is drained until end of stream; once the output file is prepared, a
 * finally block releases the source and codec resources.
 */
package com.dorveria.transduck.feature.video.export;

import android.graphics.Canvas;
import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaCodecList;
import android.media.MediaFormat;
import android.media.MediaMuxer;
import android.os.Build;
import android.view.Surface;

import com.dorveria.transduck.common.Logger;
import com.dorveria.transduck.feature.cache.FileUtils;

import java.io.IOException;
import java.nio.ByteBuffer;

/**
 * 视频编码器
 */
public final class VideoEncoder {
    private static final String TAG = "VideoEncoder";

    /**
     * 视频宽
     */
    private int width = 544;

    /**
     * 视频高
     */
    private int height = 960;

    /**
     * 视频码率
     */
    private int bitrate = width * height * 5;

    /**
     * 视频帧率
     */
    private final int frameRate;

    /**
     * 视频帧数
     */
    private final long frameCount;

    /**
     * 每帧的间隔时间
     */
    private final long frameDurationUs;

    /**
     * 输入Surface，接收帧图片
     */
    private Surface inputSurface;

    /**
     * 视频编码器
     */
    private MediaCodec encoder;

    /**
     * 合成器
     */
    private MediaMuxer muxer;

    /**
     * 写入数据的视频轨道
     */
    private int videoTrackIndex;

    /**
     * 是否开始合成
     */
    private boolean muxerStarted;

    /**
     * 保存编码数据
     */
    private MediaCodec.BufferInfo bufferInfo;

    /**
     * 下一帧的时间戳
     */
    private long nextPresentationTimeUs;

    /**
     * 视频帧序列
     */
    private final FrameSource source;

    /**
     * 进度监听
     */
    private final ProgressListener progressListener;

    /**
     * 进度监听
     */
    interface ProgressListener {
        /**
         * Receives values from 0.0 to 1.0.
         */
        void onProgress(double percentage);
    }

    public VideoEncoder(FrameSource source, final ProgressListener progressListener) {
        this.source = source;
        this.progressListener = progressListener;
        this.frameRate = source.getFrameRate();
        // getDurationUs() is in microseconds; e.g. 3000000 at 30 gives 90 frames. The
        // multiplication runs before the division to keep precision.
        this.frameCount = source.getDurationUs() * frameRate / 1000000L;
        // Integer division: 30 fps gives 33333 µs per frame, so 90 frames span 2999970 µs;
        // frameRate must be positive or these divisions throw.
        this.frameDurationUs = 1000000L / frameRate;
    }


    /**
     * 开始导出视频
     *
     * @param width 视频宽
     * @param height 视频高
     * @param path 输出路径
     */
    public boolean exportVideo(int width, int height, String path) {
        this.width = width;
        this.height = height;
        // About 5 bits per pixel per second: 544x960 gives 2611200 bps.
        this.bitrate = width * height * 5;

        Logger.log(TAG, "exportVideo start >>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>");
        long startTime = System.nanoTime();
        boolean flag = false;

        // When ensureFile fails, nothing is encoded, nothing is released, and false is returned.
        if (FileUtils.ensureFile(path, true)) {
            try {
                // 设置编码
                prepareEncoder(path);

                // Progress reaches the listener only after the encoder and muxer are ready.
                progressListener.onProgress(0.0);

                // 生成视频
                for (int i = 0; i < frameCount; i++) {
                    renderFrame(false, i);
                    drainEncoder(false);
                    // Reported after each frame as i / frameCount, so with 90 frames the loop ends
                    // at 89/90; 1.0 comes only after the final drain.
                    progressListener.onProgress((1.0f * i) / frameCount);
                }

                // 结束合成
                renderFrame(true, 0);
                // With endOfStream true, drainEncoder keeps polling until the end-of-stream buffer
                // arrives, so every queued frame reaches the file.
                drainEncoder(true);

                progressListener.onProgress(1.0);
                // Only reached when no exception was thrown; just IOException is caught, and other
                // exceptions propagate after the finally block.
                flag = true;
            } catch (IOException e) {
                Logger.log(TAG, e.getMessage());
            } finally {
                // The source is released once drawing is finished.
                source.release();
                // 释放编码资源，和文件流
                release();
            }
        }
        Logger.log(TAG, String.format("flag = %s, duration = %s S", flag, (System.nanoTime() - startTime) / 1000000000.0f));
        Logger.log(TAG, "exportVideo end   >>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>");
        return flag;
    }

    /**
     * 1. 配置编码器
     * 2. 创建合成器
     *
     * @param path 视频输出路径
     */
    private void prepareEncoder(String path) throws IOException {
        // 设置编码的视频格式
        MediaFormat format = MediaFormat.createVideoFormat(MediaFormat.MIMETYPE_VIDEO_AVC, width, height);

        // 挑选编码
        MediaCodecList list = new MediaCodecList(MediaCodecList.ALL_CODECS);
        // findEncoderForFormat returns null when no listed codec matches, so the default AVC
        // encoder for the MIME type is used instead.
        String name = list.findEncoderForFormat(format);
        if (name != null) {
            this.encoder = MediaCodec.createByCodecName(name);
        } else {
            this.encoder = MediaCodec.createEncoderByType(MediaFormat.MIMETYPE_VIDEO_AVC);
        }

        // 编码的视频参数
        format.setInteger(MediaFormat.KEY_BIT_RATE, bitrate);
        // COLOR_FormatSurface is needed because frames come in through createInputSurface rather
        // than through input buffers.
        format.setInteger(MediaFormat.KEY_COLOR_FORMAT, MediaCodecInfo.CodecCapabilities.COLOR_FormatSurface);
        format.setFloat(MediaFormat.KEY_FRAME_RATE, frameRate);
        // KEY_I_FRAME_INTERVAL takes a float from N_MR1 onward and an integer before; 1 means one
        // key frame per second.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N_MR1) {
            format.setFloat(MediaFormat.KEY_I_FRAME_INTERVAL, 1);
        } else {
            format.setInteger(MediaFormat.KEY_I_FRAME_INTERVAL, 1);
        }

        // 配置编码器
        this.encoder.configure(format, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
        // MediaCodec requires createInputSurface after configure and before start.
        this.inputSurface = encoder.createInputSurface();
        this.encoder.start();

        // 创建合成器
        muxer = new MediaMuxer(path, MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4);
        // Stays -1 until drainEncoder sees INFO_OUTPUT_FORMAT_CHANGED and adds the track.
        videoTrackIndex = -1;
        muxerStarted = false;
        bufferInfo = new MediaCodec.BufferInfo();
        // Sample timestamps count up from zero for each export.
        nextPresentationTimeUs = 0;
    }


    /**
     * 绘制图像到Surface，并传递给编码器
     *
     * @param endOfStream 是否结束视频图片序列
     */
    private void renderFrame(boolean endOfStream, int index) {
        if (endOfStream) {
            // After this call no further drawing is allowed; the index argument is unused on this
            // branch.
            encoder.signalEndOfInputStream();
        } else {
            // 锁定并获取加锁的画布
            Canvas canvas = inputSurface.lockCanvas(null);
            // unlockCanvasAndPost sits in finally so the surface is unlocked even if drawFrame
            // throws; posting is what queues the frame to the encoder.
            try {
                // 渲染图片
                source.drawFrame(canvas, index);
            } finally {
                // 释放画布
                inputSurface.unlockCanvasAndPost(canvas);
            }
        }
    }


    /**
     * 1. 編碼每帧图片
     * 2. 合成视频数据
     *
     * @param endOfStream 是否编码结束
     */
    private void drainEncoder(boolean endOfStream) {
        while (true) {
            // A timeout of 0 makes this call non-blocking; the loop below decides whether to keep
            // polling.
            int encoderStatus = encoder.dequeueOutputBuffer(bufferInfo, 0);
            // 不等待：未结束时没有output立即返回，结束时继续轮询
            if (encoderStatus == MediaCodec.INFO_TRY_AGAIN_LATER) {
                // Mid-stream, an empty poll returns so the next frame can be drawn; at end of
                // stream the loop spins until the final buffer arrives.
                if (!endOfStream) {
                    break;
                }
            } else if (encoderStatus == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
                // The output format may change only once, before any data; a second change would
                // need a new track after the muxer has started.
                if (muxerStarted) {
                    throw new IllegalStateException("mediaMuxerStarted == true");
                }

                MediaFormat newFormat = encoder.getOutputFormat();
                videoTrackIndex = muxer.addTrack(newFormat);
                // The muxer can start only once its single track is added, so writing waits for
                // this branch.
                muxer.start();
                muxerStarted = true;
            } else if (encoderStatus < 0) {
            } else {
                // 获取当前帧压缩后的数据
                ByteBuffer buffer = encoder.getOutputBuffer(encoderStatus);

                if (buffer == null) {
                    throw new IllegalStateException("outputBuffer = null");
                }

                // 忽略 MediaCodec.BUFFER_FLAG_CODEC_CONFIG
                if ((bufferInfo.flags & MediaCodec.BUFFER_FLAG_CODEC_CONFIG) != 0) {
                    // Codec config data is dropped because the muxer already receives it through
                    // the output format passed to addTrack.
                    bufferInfo.size = 0;
                }

                if (bufferInfo.size != 0) {
                    if (!muxerStarted) {
                        throw new IllegalStateException("mediaMuxerStarted == false");
                    }

                    // 调整ByteBuffer的读取偏移与长度
                    buffer.position(bufferInfo.offset);
                    buffer.limit(bufferInfo.offset + bufferInfo.size);

                    // 当前帧的播放时间
                    bufferInfo.presentationTimeUs = nextPresentationTimeUs;
                    // Timestamps come from a frame counter rather than the encoder, so at 30 fps
                    // samples get 0, 33333, 66666 and so on.
                    nextPresentationTimeUs += frameDurationUs;

                    // 写入视頻数据
                    muxer.writeSampleData(videoTrackIndex, buffer, bufferInfo);
                }
                // Each dequeued buffer is returned to the codec whether or not it was written.
                encoder.releaseOutputBuffer(encoderStatus, false);

                // Only the end-of-stream flag ends a final drain.
                if ((bufferInfo.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) {
                    break;
                }
            }
        }
    }

    /**
     * The encoder stops before its input surface is released, and the muxer is stopped last, which
     * finishes writing the file.
     */
    private void release() {
        if (encoder != null) {
            encoder.stop();
            encoder.release();
            encoder = null;
        }
        if (inputSurface != null) {
            inputSurface.release();
            inputSurface = null;
        }
        if (muxer != null) {
            muxer.stop();
            muxer.release();
            muxer = null;
        }
    }
}
