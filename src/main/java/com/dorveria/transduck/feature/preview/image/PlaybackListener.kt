/*
 * Callbacks through which an audio player reports preparation, completion and error codes.
 */
package com.dorveria.transduck.feature.preview.image

/**
 * 播放状态监听器。
 */
interface PlaybackListener {

    fun onPrepared()

    fun onCompletion()

    fun onError(errorCode: Int)
}
