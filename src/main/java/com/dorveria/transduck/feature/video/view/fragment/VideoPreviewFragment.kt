/*
 * Shows a video file on a TextureView and lets the user convert the file's audio to text. initData
 * builds the player and transcriber from the path in the arguments, and initView binds the views
 * and click handlers. The surface callbacks attach the texture's surface to the player and detach
 * it again. Player state changes resize the video area and show or hide the play button. A tap on
 * the import text runs the transcription behind a loading dialog and opens a preview with its
 * result, while clearView and clearData drop the views and release the helpers.
 */
package com.dorveria.transduck.feature.video.view.fragment

import android.graphics.SurfaceTexture
import android.os.Bundle
import android.support.constraint.ConstraintLayout
import android.support.constraint.ConstraintSet
import android.view.Surface
import android.view.TextureView
import android.view.View
import android.widget.ImageView
import android.widget.SeekBar
import android.widget.TextView
import com.dorveria.transduck.R
import com.dorveria.transduck.common.GKOnClickListener
import com.dorveria.transduck.common.Logger
import com.dorveria.transduck.common.view.fragment.FDFragment
import com.dorveria.transduck.feature.audio.encoder.AudioTranscriber
import com.dorveria.transduck.feature.audio.view.dialogfragment.LoadingAnimationDialogFragment
import com.dorveria.transduck.feature.download.ResourceInfo
import com.dorveria.transduck.feature.order.model.GoodResult
import com.dorveria.transduck.feature.preview.view.fragment.PreviewFragment
import com.dorveria.transduck.feature.video.export.VideoPlayer
import rx.functions.Action1

/**
 * 视频预览页面
 */
class VideoPreviewFragment : FDFragment(),
        TextureView.SurfaceTextureListener,
        AudioTranscriber.HintListener,
        VideoPlayer.StateListener {
    companion object {
        private const val ARG_VIDEO_FILE_PATH = "video-file-path"

        /**
         * The path goes into the arguments bundle rather than a field, so initData can read it
         * again when the fragment is recreated; a null path is accepted and leaves the screen with
         * no player.
         */
        fun newInstance(videoFilePath: String?): VideoPreviewFragment {
            val bundle = Bundle().apply {
                putString(ARG_VIDEO_FILE_PATH, videoFilePath)
            }
            return VideoPreviewFragment().apply {
                arguments = bundle
            }
        }
    }

    private var textViewImportVideo: TextView? = null
    private var constraintLayoutBody: ConstraintLayout? = null
    private var textureViewVideo: TextureView? = null
    private var imageViewPlay: ImageView? = null
    private var seekBarVolume: SeekBar? = null

    private var videoFilePath: String? = null

    private var videoPlayerHelper: VideoPlayer? = null
    private var loadingAnimationDialogFragment: LoadingAnimationDialogFragment? = null
    private var audioRecognizeHelper: AudioTranscriber? = null

    /**
     * Set while a transcription is running so a second tap cannot start another; it is cleared in
     * doOnTerminate.
     */
    private var isImportingAudio = false
    override fun initData(bundle: Bundle?) {
        super.initData(bundle)
        // init data and helpers
        videoFilePath = arguments?.getString(ARG_VIDEO_FILE_PATH)
        // With a null or empty path both helpers stay null, and every later use goes through a
        // safe call, so the controls simply do nothing.
        if (!videoFilePath.isNullOrEmpty()) {
            videoPlayerHelper = VideoPlayer(videoFilePath!!, this)
            audioRecognizeHelper = AudioTranscriber(this)
        }

        SA_APP_VIEW_SCREEN_HELPER.pageName = "\u5bfc\u5165\u6587\u4ef6"
    }

    override fun initView(bundle: Bundle?) {
        super.initView(bundle)
        // init view
        textViewImportVideo = findViewById(R.id.text_view_import_video) as TextView?
        constraintLayoutBody = findViewById(R.id.constraint_layout_body) as ConstraintLayout?
        textureViewVideo = findViewById(R.id.texture_view_video) as TextureView?
        imageViewPlay = findViewById(R.id.image_view_play) as ImageView?
        seekBarVolume = findViewById(R.id.seek_bar_volume) as SeekBar?
        // glue view and helpers
        textViewImportVideo?.setOnClickListener(object : GKOnClickListener() {
            override fun onViewClick(index: Int, view: View?) {
                // The fields are copied into locals because mutable properties cannot be
                // smart-cast after the null checks.
                val path = videoFilePath
                val helper = audioRecognizeHelper
                if (!path.isNullOrEmpty() && helper != null) importAudio(helper, path)
            }
        })

        // The player only gets a surface once onSurfaceTextureAvailable fires, so playback cannot
        // show frames before then.
        textureViewVideo?.surfaceTextureListener = this
        // Tapping the video pauses it and the play image resumes it; the button's visibility is
        // refreshed in onStateChanged.
        textureViewVideo?.setOnClickListener(object : GKOnClickListener() {
            override fun onViewClick(index: Int, view: View?) {
                videoPlayerHelper?.pause()
            }
        })

        imageViewPlay?.setOnClickListener(object : GKOnClickListener() {
            override fun onViewClick(index: Int, view: View?) {
                videoPlayerHelper?.start()
            }
        })
        // auto update view
        updateImageViewPlay()
    }

    override fun getViewLayoutId(): Int {
        return R.layout.fragment_video_preview
    }

    override fun onSurfaceTextureAvailable(texture: SurfaceTexture?, width: Int, height: Int) {
        Logger.debug(VideoPreviewFragment::class.java.simpleName, "onSurfaceTextureAvailable")
        // A new Surface wraps the texture each time one becomes available.
        videoPlayerHelper?.setSurface(Surface(texture))
    }

    override fun onSurfaceTextureSizeChanged(texture: SurfaceTexture?, width: Int, height: Int) {
        Logger.debug(VideoPreviewFragment::class.java.simpleName, "onSurfaceTextureSizeChanged")
    }

    override fun onSurfaceTextureUpdated(texture: SurfaceTexture?) {
        Logger.debug(VideoPreviewFragment::class.java.simpleName, "onSurfaceTextureUpdated")
    }

    override fun onSurfaceTextureDestroyed(texture: SurfaceTexture?): Boolean {
        Logger.debug(VideoPreviewFragment::class.java.simpleName, "onSurfaceTextureDestroyed")
        // Detaches the player from the surface before the texture goes away.
        videoPlayerHelper?.let {
            it.setSurface(null)
        }
        // return true to delegate release operation to a system.
        return true
    }

    private fun updateImageViewPlay() {
        // A null player yields a null state, which falls to the hiding branch.
        val state = videoPlayerHelper?.state
        when (state) {
            // The play button is shown only while prepared, paused or completed; any other state, or no
            // player at all, hides it.
            VideoPlayer.STATE_PREPARED, VideoPlayer.STATE_PAUSED, VideoPlayer.STATE_PLAYBACK_COMPLETED -> imageViewPlay?.visibility = View.VISIBLE
            else -> imageViewPlay?.visibility = View.GONE
        }
    }

    private fun startAnimation() {
        // At most one dialog is kept; calls while one is showing are ignored.
        if (loadingAnimationDialogFragment == null) {
            loadingAnimationDialogFragment = LoadingAnimationDialogFragment.create()
            loadingAnimationDialogFragment!!.show()
        }
    }

    private fun stopAnimation() {
        // The allowing-state-loss variant lets the dialog be dismissed even after the fragment's
        // state has been saved, as can happen when clearView runs.
        loadingAnimationDialogFragment?.dismissAllowingStateLoss()
        loadingAnimationDialogFragment = null
    }

    /**
     * Progress hints from the transcriber are forwarded to the dialog, or dropped when none is
     * showing.
     */
    override fun onHintChanged(hint: CharSequence?) {
        loadingAnimationDialogFragment?.setHint(hint)
    }

    /**
     * Closing the dialog here keeps it from outliving the fragment's views.
     */
    override fun clearView() {
        super.clearView()
        textViewImportVideo = null
        constraintLayoutBody = null
        textureViewVideo = null
        imageViewPlay = null
        seekBarVolume = null

        stopAnimation()
    }

    override fun onStateChanged(state: Int?) {
        // update aspect ratio
        when (state) {
            // Once prepared the video size is known, so the texture view is given the video's aspect
            // ratio, e.g. 1280x720 becomes "1280:720". A zero or missing dimension leaves the
            // layout as it is.
            VideoPlayer.STATE_PREPARED -> {
                // A missing player gives 0, which fails the size check below.
                val width = videoPlayerHelper?.getVideoWidth() ?: 0
                val height = videoPlayerHelper?.getVideoHeight() ?: 0
                if (width > 0 && height > 0) {
                    constraintLayoutBody?.let {
                        val constraintSet = ConstraintSet()
                        constraintSet.clone(it)
                        constraintSet.setDimensionRatio(R.id.texture_view_video, "$width:$height")
                        constraintSet.applyTo(it)
                    }
                }
                // Rewinds to the first frame once the player is prepared.
                videoPlayerHelper?.seekTo(0)
            }
        }
        // Runs for every state, not only the prepared one.
        updateImageViewPlay()
    }

    override fun onPause() {
        super.onPause()
        // Playback is paused both on lifecycle pause and when the fragment is hidden.
        videoPlayerHelper?.pause()
    }

    override fun onHide() {
        super.onHide()
        videoPlayerHelper?.pause()
    }

    override fun clearData() {
        super.clearData()

        videoPlayerHelper?.stopAndRelease()
        // Nulling the fields makes any later click or callback a no-op.
        videoPlayerHelper = null
        audioRecognizeHelper?.release()
        audioRecognizeHelper = null
    }

    private fun importAudio(helper: AudioTranscriber, path: String) {
        // Returns early while an earlier transcription is still in progress.
        if (isImportingAudio) return
        isImportingAudio = true

        startAnimation()

        // doOnTerminate runs on both completion and error, so the flag is reset and the dialog
        // closed either way; errors show their message as a short toast.
        addSubscription(bindFragment(helper.transcribeMedia(path))
                .doOnTerminate {
                    isImportingAudio = false
                    stopAnimation()
                }
                .subscribe(
                        ShowPreviewAction,
                        Action1<Throwable> { showShortToast(it.message) }))
    }

    /**
     * A single shared action that treats each emitted item as a triple of text, a list of
     * GoodResult and a ResourceInfo. A null item shows nothing.
     */
    private object ShowPreviewAction : Action1<Any?> {
        override fun call(t: Any?) {
            showPreview(t as Triple<String, List<GoodResult>, ResourceInfo>?)
        }

        private fun showPreview(t: Triple<String, List<GoodResult>, ResourceInfo>?) {
            t?.let {
                val textSource = it.first
                val goodList = it.second
                // The resource's key and url must both be non-null here, or the !! throws.
                val resourceId = it.third.key!!
                PreviewFragment.newInstance(
                        textSource,
                        goodList,
                        resourceId,
                        it.third.url!!).show()
            }
        }
    }
}
