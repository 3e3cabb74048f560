/*
 * Lets the user edit a short title for a word dance work and publish it as a video. initData reads
 * the work from the arguments, loads its background bitmap and creates the exporter, and initView
 * fills the text field with the work's sentences, clipped to the length limit. A text watcher
 * keeps the clear button, the remaining-character count and the publish button in step with the
 * text. Tapping the publish region exports a video through PublishVideoExporter, drawn by a
 * SentenceRenderer, then hands it to WordDancePublisher while a loading dialog shows the progress
 * hints the exporter reports.
 */
package com.dorveria.transduck.feature.preview.view.fragment

import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.Typeface
import android.os.Bundle
import android.text.Editable
import android.text.InputFilter
import android.text.TextWatcher
import android.view.View
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import com.dorveria.transduck.R
import com.dorveria.transduck.common.GKOnClickListener
import com.dorveria.transduck.common.event.action.IgnoreThrowableAction
import com.dorveria.transduck.common.event.bus.RxBus
import com.dorveria.transduck.common.view.util.KeyboardUtils
import com.dorveria.transduck.common.view.fragment.FDFragment
import com.dorveria.transduck.feature.audio.view.dialogfragment.LoadingAnimationDialogFragment
import com.dorveria.transduck.feature.dance.model.WordDance
import com.dorveria.transduck.feature.publish.WordDancePublisher
import com.dorveria.transduck.feature.preview.edit.BitmapLoader
import com.dorveria.transduck.feature.preview.edit.SentenceFormatter
import com.dorveria.transduck.feature.preview.event.WorkReference
import com.dorveria.transduck.feature.preview.image.FontSizes
import com.dorveria.transduck.feature.preview.image.SentenceRenderer
import com.dorveria.transduck.feature.preview.sentence.Sentence
import com.dorveria.transduck.feature.typeface.TypefaceCache
import com.dorveria.transduck.feature.video.export.PublishVideoExporter
import rx.Observable
import java.util.concurrent.TimeUnit

/**
 * Implements HintListener because the exporter is built with this fragment and reports progress
 * text back through onHintChanged.
 */
class PublishFragment : FDFragment(), PublishVideoExporter.HintListener {

    private var wordDance: WordDance? = null
    private var edit_text_content: EditText? = null
    private var view_click_region: View? = null
    private var image_view_clear: ImageView? = null
    private var text_view_text_num: TextView? = null
    private var text_view_image_publish: TextView? = null

    private var videoPublishHelper: PublishVideoExporter? = null
    private var backgroundBitmap: Bitmap? = null
    /**
     * Guards against a second publish; it is set before the export starts and cleared on success,
     * failure or error.
     */
    private var isPublishingVideo = false

    private var loadingAnimationDialogFragment: LoadingAnimationDialogFragment? = null

    override fun initData(bundle: Bundle?) {
        super.initData(bundle)
        val args = arguments
        // The as? cast yields null when the argument is missing, so later code reads the work only
        // through safe calls.
        wordDance = args?.getSerializable(ARG_WORD_DANCE) as? WordDance
        // Runs once, before any renderer is built, so every export reuses the same loaded bitmap.
        updateBackgroundBitmap()
        videoPublishHelper = PublishVideoExporter(this)
        SA_APP_VIEW_SCREEN_HELPER.pageName = "视频发布"
    }

    private fun updateBackgroundBitmap() {
        val backgroundPicPath = wordDance?.backgroundPicPath

        // A null work or an empty path both give a null bitmap, without trying to load anything.
        val bitmap = if (backgroundPicPath.isNullOrEmpty()) {
            null
        } else {
            BitmapLoader.loadBitmap(backgroundPicPath)
        }
        backgroundBitmap = bitmap
    }

    override fun initView(bundle: Bundle?) {
        super.initView(bundle)
        edit_text_content = findViewById(R.id.edit_text_content)
        val content = getClippedSentencesString()
        edit_text_content?.setText(if (content.isEmpty()) EMPTY_VALUE else content)
        // The filters are installed after setText, so the initial text depends on clip() to stay
        // within the limit.
        edit_text_content?.filters = arrayOf(InputFilter.LengthFilter(MAX_CONTENT_LENGTH))
        edit_text_content?.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
            }

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
            }

            // clearEditText's setText also passes through here, so clearing updates all three
            // views.
            override fun afterTextChanged(s: Editable?) {
                updateClearButton()
                updateContentNum()
                updatePublishButton()
            }
        })

        image_view_clear = findViewById(R.id.image_view_clear)
        image_view_clear?.setOnClickListener(gkOnClickListener)
        // The watcher only fires on later edits, so the initial state is set by hand here and
        // below.
        updateClearButton()

        text_view_text_num = findViewById(R.id.text_view_text_num)
        updateContentNum()

        text_view_image_publish = findViewById(R.id.text_view_image_publish)
        view_click_region = findViewById(R.id.view_click_region)
        view_click_region?.setOnClickListener(gkOnClickListener)
        updatePublishButton()
    }

    private fun getClippedSentencesString(): String {
        // Sentences are joined with a single space before clipping, so a 45-character join becomes
        // its first 30 characters.
        return SentenceFormatter.joinSentences(wordDance?.sentenceList, " ")
            .clip()
    }

    private fun updateClearButton() {
        if (image_view_clear != null) {
            val content = edit_text_content?.text?.toString()
            image_view_clear?.visibility = if (content.isNullOrEmpty()) View.GONE else View.VISIBLE
        }
    }

    private fun updateContentNum() {
        val strlen = edit_text_content?.text?.toString()?.length ?: 0
        // With 12 characters typed the label reports 30 - 12 = 18 remaining.
        val numStr = "还可写${MAX_CONTENT_LENGTH - strlen}字"
        text_view_text_num?.text = numStr
    }

    private fun updatePublishButton() {
        val content = edit_text_content?.text?.toString()
        // Empty text disables both views, and a disabled region delivers no clicks, so publishing
        // needs a non-empty title.
        val enable = !content.isNullOrEmpty()
        text_view_image_publish?.let {
            it.isEnabled = enable
        }
        view_click_region?.let {
            it.isEnabled = enable
        }
    }

    override fun onResume() {
        super.onResume()
        // The 300 ms timer defers focus and the keyboard until the fragment is shown; bindFragment
        // ties it to the fragment's lifecycle and errors are dropped.
        addSubscription(
            bindFragment(Observable.timer(300, TimeUnit.MILLISECONDS))
                .subscribe({
                    edit_text_content?.requestFocus()
                    // Puts the caret after the last character.
                    edit_text_content?.setSelection(edit_text_content?.text?.toString()?.length ?: 0)
                    KeyboardUtils.showKeyboard(activity, edit_text_content)
                }, IgnoreThrowableAction())
        )
    }

    /**
     * The update methods use safe calls, so they do nothing once these references are cleared.
     */
    override fun clearView() {
        super.clearView()
        edit_text_content = null
        image_view_clear = null
        text_view_image_publish = null
        text_view_text_num = null
        view_click_region = null
    }

    override fun clearData() {
        super.clearData()
        videoPublishHelper?.release()
        wordDance = null
    }

    override fun getViewLayoutId(): Int {
        return R.layout.fragment_publish
    }

    override fun getBackViewId(): Int {
        return R.id.image_view_go_back
    }

    private fun clearEditText() {
        edit_text_content?.setText(EMPTY_VALUE)
    }

    private fun publishVideo() {
        // Nothing happens before initData has created the exporter.
        val videoPublishHelper = videoPublishHelper ?: return

        // 已经在合成视频并上传
        if (isPublishingVideo) {
            return
        }
        // A work with no sentences has no video to publish; it fails before anything starts.
        if (wordDance?.sentenceList.isNullOrEmpty()) {
            showShortToast("发布失败")
            return
        }
        // The flag and the dialog are set before the asynchronous chain starts.
        isPublishingVideo = true
        startAnimation()
        val audioPath = wordDance?.audioPath
        // The export length comes from the last sentence's end; the list is not empty here.
        val audioEnd = wordDance?.sentenceList?.let {
            it[it.lastIndex].end
        }
        val wordDanceDrawer = getWordDanceDrawer()
        addSubscription(
            bindFragment(videoPublishHelper.exportVideo(audioPath, audioEnd, wordDanceDrawer)
                .flatMap { videoPath ->
                    if (videoPath.isNullOrEmpty()) {
                        return@flatMap Observable.just(false)
                    }
                    // The publisher's Boolean result decides which toast the subscriber shows.
                    WordDancePublisher.publish(
                        context!!,
                        wordDance?.id!!,
                        getTitle(),
                        videoPath
                    )
                })
                .doOnTerminate {
                    isPublishingVideo = false
                    stopAnimation()
                }
                .subscribe({
                    if (it) {
                        showShortToast("发布成功")
                        // The lists sync and reload, as after any change to a work, so the work
                        // shows as published.
                        RxBus.post(WorkReference(wordDance?.id!!))
                        // Posting before leaving lets other screens refresh while this one closes.
                        backHome()
                    } else {
                        showShortToast("发布失败")
                    }
                    isPublishingVideo = false
                    stopAnimation()
                }, {
                    isPublishingVideo = false
                    stopAnimation()
                    // On an error, its message is shown as the toast.
                    showShortToast(it.message)
                })
        )
    }

    private fun getTitle(): String {
        // The title is whatever the user typed, at most 30 characters.
        return edit_text_content?.text?.toString()!!
    }

    private fun startAnimation() {
        // A new dialog is made for each publish and kept so that onHintChanged and stopAnimation
        // can reach it.
        loadingAnimationDialogFragment = LoadingAnimationDialogFragment.create()
        loadingAnimationDialogFragment!!.show()
    }

    private fun stopAnimation() {
        // dismissAllowingStateLoss lets the dialog close even after the host state has been saved.
        loadingAnimationDialogFragment?.dismissAllowingStateLoss()
        loadingAnimationDialogFragment = null
    }

    private fun getWordDanceDrawer(): SentenceRenderer {

        // The background bitmap and the typeface may be null, the font size follows the typeface
        // alias, and the frame rate is the one PreviewFragment uses.
        return SentenceRenderer(
            wordDance?.sentenceList as ArrayList<Sentence>,
            wordDance?.backgroundColor,
            backgroundBitmap,
            getTypeface(),
            FontSizes.getFontSize(wordDance?.typefaceAlias),
            Color.parseColor(wordDance?.standardTextColor),
            PreviewFragment.FRAME_RATE_VIDEO
        )
    }

    private fun getTypeface(): Typeface? {
        // Without an attached context no typeface is loaded and the renderer receives null.
        return if (context != null) {
            TypefaceCache.loadTypeface(context!!, wordDance?.typefaceAlias)
        } else {
            null
        }
    }

    override fun onHintChanged(sequence: CharSequence) {
        // Hints that arrive while no dialog is showing are dropped.
        loadingAnimationDialogFragment?.let {
            it.setHint(sequence)
        }
    }

    companion object {

        private const val ARG_WORD_DANCE = "word_dance"

        /**
         * Limits typed input, the clipped initial text and the remaining-count label.
         */
        private const val MAX_CONTENT_LENGTH = 30
        private const val EMPTY_VALUE = ""

        /**
         * The work travels as a Serializable argument, so it can be restored when the fragment is
         * recreated.
         */
        fun newInstance(wordDance: WordDance): PublishFragment {
            val fragment = PublishFragment()
            val args = Bundle()
            args.putSerializable(ARG_WORD_DANCE, wordDance)
            fragment.arguments = args
            return fragment
        }
    }

    private fun String.clip(): String {
        return this.let {
            // Text of exactly 30 characters comes back unchanged, and 31 characters are cut to the
            // first 30.
            if (it.length >= MAX_CONTENT_LENGTH) {
                it.substring(0, MAX_CONTENT_LENGTH)
            } else {
                it
            }
        }
    }

    /**
     * GKOnClickListener passes the clicked view's id, which selects the action below.
     */
    private val gkOnClickListener = object : GKOnClickListener() {
        override fun onViewClick(viewId: Int, view: View?) {
            when (viewId) {
                R.id.view_click_region -> {
                    // The keyboard is hidden before the loading dialog appears.
                    KeyboardUtils.hideKeyboard(activity)
                    publishVideo()
                }
                R.id.image_view_clear -> {
                    // Setting empty text fires the watcher, which hides the clear button and
                    // disables publishing.
                    clearEditText()
                }
            }
        }
    }
}
