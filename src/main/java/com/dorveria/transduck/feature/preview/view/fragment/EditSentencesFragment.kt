/*
 * Lets the user edit a list of timed sentences and their style: typeface, standard and major text
 * colors, and a background color or picture, while an optional audio track plays. newInstance
 * packs the inputs into arguments. initData unpacks them and initView wires the views. After that,
 * RxBus events from dialogs and item views change the sentences list and the style fields, and
 * then either the whole adapter or a single visible row is refreshed. The seek bar and
 * AudioPlaybackController drive each other. On OK, any background upload runs first, and its
 * completion callback calls handleSentences, which posts a PreviewStyle and goes back.
 */
package com.dorveria.transduck.feature.preview.view.fragment

import android.graphics.Color
import android.os.Bundle
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.view.View
import android.widget.ImageView
import android.widget.SeekBar
import android.widget.TextView
import com.nostra13.universalimageloader.core.ImageLoader
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.dorveria.transduck.R
import com.dorveria.transduck.common.GKOnClickListener
import com.dorveria.transduck.common.Logger
import com.dorveria.transduck.common.event.action.IgnoreThrowableAction
import com.dorveria.transduck.common.event.bus.RxBus
import com.dorveria.transduck.common.view.RoundRectView
import com.dorveria.transduck.common.view.util.KeyboardUtils
import com.dorveria.transduck.common.view.util.ResourceUtils
import com.dorveria.transduck.common.view.dialogfragment.BaseProgressDialog
import com.dorveria.transduck.common.view.fragment.FDFragment
import com.dorveria.transduck.feature.preview.edit.BitmapLoader
import com.dorveria.transduck.feature.preview.edit.SentenceFormatter
import com.dorveria.transduck.feature.preview.event.BackgroundSetting
import com.dorveria.transduck.feature.preview.event.ContentSelection
import com.dorveria.transduck.feature.preview.event.MajorColor
import com.dorveria.transduck.feature.preview.event.PageProgress
import com.dorveria.transduck.feature.preview.event.Position
import com.dorveria.transduck.feature.preview.event.PreviewStyle
import com.dorveria.transduck.feature.preview.event.SentenceIndex
import com.dorveria.transduck.feature.preview.event.TextSelection
import com.dorveria.transduck.feature.preview.event.TypefaceAlias
import com.dorveria.transduck.feature.preview.image.AudioPlaybackController
import com.dorveria.transduck.feature.preview.image.PreviewUploader
import com.dorveria.transduck.feature.preview.image.SentenceScroller
import com.dorveria.transduck.feature.preview.sentence.Sentence
import com.dorveria.transduck.feature.preview.view.adapter.ColorAdapter
import com.dorveria.transduck.feature.preview.view.adapter.SentenceAdapter
import com.dorveria.transduck.feature.preview.view.customview.PreviewTextureView
import com.dorveria.transduck.feature.preview.view.dialogfragment.BackgroundChooseDialogFragment
import com.dorveria.transduck.feature.preview.view.dialogfragment.TextColorChooseDialogFragment
import com.dorveria.transduck.feature.preview.view.dialogfragment.TypefaceChooseDialogFragment
import com.dorveria.transduck.feature.preview.view.viewholder.TextInputViewHolder

/**
 * Passed as the listener to PreviewUploader in initBackgroundHelper and to AudioPlaybackController
 * as this, so the upload and playback overrides near the end of the class receive those callbacks.
 */
class EditSentencesFragment : FDFragment(), PreviewUploader.UploadListener,
        PreviewTextureView.PlayStateListener {

    /**
     * Holds backgroundColor, imagePath and isLocalPicture. It is built in initData before any
     * subscription or view reads it, and BackgroundSetting events update it later.
     */
    private lateinit var backgroundHelper: PreviewUploader

    /**
     * Taken from the arguments, or the first default color when absent. MajorColor events with
     * isMajor false replace it.
     */
    private lateinit var colorStandard: String

    /**
     * Not read from the arguments. MajorColor events with isMajor true replace it, and
     * SentenceIndex events copy it onto the sentence they mark.
     */
    private var colorMajor: String = ColorAdapter.choiceColors[0]

    private var adapter: SentenceAdapter? = null

    /**
     * Set by the PageProgress handler just before it moves the seek bar, so the next
     * onProgressChanged skips scrollToTime. onProgressChanged resets it after every change.
     */
    private var forbidScroll = false

    /**
     * Stays null when no audio path or an empty path was given, so every use goes through a
     * null-safe call.
     */
    private var audioHelper: AudioPlaybackController? = null

    private var audioPath: String? = null

    private var recyclerViewHelper: SentenceScroller? = null

    /**
     * The setter ignores values outside 0..lastIndex. With 3 sentences, assigning 5 keeps the old
     * value. With an empty list the range is 0..-1, so every assignment is ignored.
     */
    private var focusedPosition = 0
        set(value) {
            if (value in 0..sentences.lastIndex) field = value
        }

    private var progressDialog: BaseProgressDialog? = null

    private lateinit var sentences: ArrayList<Sentence>

    private var typefaceAlias: String? = null

    /**
     * These view references are looked up in initView and are nullable, so handlers that run
     * without views skip their work.
     */
    private var image_view_background: ImageView? = null

    private var text_view_cancel: TextView? = null

    private var text_view_ok: TextView? = null

    private var image_view_pause: ImageView? = null

    private var seek_bar: SeekBar? = null

    private var text_view_duration: TextView? = null

    private var recycler_view: RecyclerView? = null

    private var round_rect_view_background: RoundRectView? = null

    private var text_view_background: TextView? = null

    private var round_rect_view_standard_color: RoundRectView? = null

    private var text_view_standard_color: TextView? = null

    private var round_rect_view_major_color: RoundRectView? = null

    private var text_view_major_color: TextView? = null

    private var image_view_typeface: ImageView? = null

    private var text_view_typeface: TextView? = null

    /**
     * Pixel size of background_radius, read in initData. initView uses it for the round-rect
     * swatches, and updateBottomViews uses it for the rounded image options.
     */
    private var radius = 0

    override fun getViewLayoutId(): Int {
        return R.layout.fragment_edit_sentences
    }

    /**
     * Order matters here: sentences must be decoded before the audio controller is built, because
     * getAudioDuration reads the last sentence's end.
     */
    override fun initData(savedInstanceState: Bundle?) {
        super.initData(savedInstanceState)
        val arguments = arguments
        try {
            // The anonymous TypeToken keeps the generic ArrayList<Sentence> type for Gson. A parse
            // exception is only logged.
            sentences = Gson().fromJson(
                    arguments?.getString(ARG_SENTENCES),
                    object : TypeToken<ArrayList<Sentence>>() {}.type
            )
        } catch (e: Exception) {
            Logger.log(TAG, e.message)
        }

        initBackgroundHelper(arguments)
        colorStandard = arguments?.getString(ARG_COLOR_STRING_STANDARD) ?: ColorAdapter.defaultColors[0]
        // The typeface alias is never null after this line, which the later typefaceAlias!! uses
        // rely on.
        typefaceAlias = arguments?.getString(ARG_TYPEFACE_ALIAS) ?: "tehei"

        audioPath = arguments?.getString(ARG_AUDIO_PATH)
        // A controller is created only for a non-empty path. Its duration is the end of the last
        // sentence.
        audioPath?.let {
            if (it.isNotEmpty()) {
                audioHelper = AudioPlaybackController(it, getAudioDuration(), this@EditSentencesFragment)
            }
        }
        radius = resources.getDimensionPixelOffset(R.dimen.background_radius)

        SA_APP_VIEW_SCREEN_HELPER.pageName = "文本编辑"
    }

    /**
     * Either argument may be missing. Setting the listener routes upload start, progress,
     * completion, error and termination to this fragment.
     */
    private fun initBackgroundHelper(bundle: Bundle?) {
        val backgroundColor = bundle?.getString(ARG_BACKGROUND_COLOR)
        val path = bundle?.getString(ARG_BACKGROUND_PICTURE_PATH)
        backgroundHelper = PreviewUploader(backgroundColor, path)
        backgroundHelper.listener = this@EditSentencesFragment
    }

    // The audio lasts until the end of the last sentence (0 with no sentences)
    private fun getAudioDuration(): Long {
        return sentences.lastOrNull()?.end ?: 0L
    }

    /**
     * Each RxBus stream is tied to the fragment through bindFragment and registered with
     * addSubscription. The handlers share sentences, focusedPosition and the style fields.
     */
    override fun initSubscription() {
        super.initSubscription()
        // doOnNext updates the helper's state first, so updateBackground reads the new color or
        // picture.
        addSubscription(bindFragment(RxBus.toObservable(BackgroundSetting::class.java))
                .doOnNext { backgroundHelper.update(it.backgroundColorString, it.backgroundPicturePath,
                        it.isLocalPicture) }
                .subscribe({ updateBackground() }, { IgnoreThrowableAction() }))
        // Marks one sentence as major or not and gives it the current major color, then rebinds
        // only that row. An index outside sentences makes the indexing throw.
        addSubscription(bindFragment(RxBus.toObservable(SentenceIndex::class.java))
                .subscribe({
                    val position = it.index
                    sentences[position].let { sentence ->
                        sentence.isMajor = it.isMajor
                        sentence.majorTextColor = colorMajor
                    }
                    updateItemView(position)
                }, { IgnoreThrowableAction() }))
        // ContentSelection changes the sentences in place. No view refresh is triggered here.
        addSubscription(bindFragment(RxBus.toObservable(ContentSelection::class.java))
                .subscribe({ SentenceFormatter.applyTextEvent(it, sentences) }, { IgnoreThrowableAction() }))
        addSubscription(bindFragment(RxBus.toObservable(TextSelection::class.java))
                .subscribe({
                    // Focus moves and the list refreshes only when applyRangeEvent reports a
                    // change. The cursor is then placed at position 0 of the focused row.
                    if (SentenceFormatter.applyRangeEvent(it, sentences)) {
                        focusedPosition = SentenceFormatter.caretPosition(it)
                        updateRecyclerView(0)
                    }
                }, { IgnoreThrowableAction() }))
        // Backspace events are handed to SentenceFormatter, which edits sentences and may return
        // where focus should go.
        addSubscription(bindFragment(RxBus.toObservable(Position::class.java))
                .subscribe({
                    val positions = SentenceFormatter.applyBackspaceEvent(it, sentences)
                    positions?.let {
                        // positions[0] is the sentence to focus and positions[1] is the position
                        // inside its text view. Nothing changes when applyBackspaceEvent returns null.
                        focusedPosition = it[0]!!
                        updateRecyclerView(it[1])
                    }
                }, { IgnoreThrowableAction() }))
        // A new typeface applies to every row, so the whole adapter is updated.
        addSubscription(bindFragment(RxBus.toObservable(TypefaceAlias::class.java))
                .subscribe({
                    typefaceAlias = it.typefaceAlias
                    updateRecyclerView()
                }, { IgnoreThrowableAction() }))
        addSubscription(bindFragment(RxBus.toObservable(MajorColor::class.java))
                .subscribe({
                    // A new major color is only stored and shown on its swatch. Sentences already
                    // marked keep their old majorTextColor until a later SentenceIndex event
                    // restamps them.
                    if (it.isMajor) {
                        colorMajor = it.colorString
                    } else {
                        colorStandard = it.colorString
                        updateRecyclerView()
                    }
                    updateBottomViews()
                }, { IgnoreThrowableAction() }))
        // Only progress for this fragment's pageId is handled. The seek bar change is made with
        // forbidScroll set, so the list does not scroll, and the audio seeks to the same point.
        addSubscription(bindFragment(RxBus.toObservable(PageProgress::class.java))
                .filter { pageId == it.pageId }
                .subscribe({
                    forbidScroll = true
                    seek_bar?.progress = it.progress
                    audioHelper?.seekTo(it.progress)
                }, { IgnoreThrowableAction() }))
    }

    /**
     * The swatch views must be found before updateBackground and updateBottomViews run, because
     * updateBottomViews returns early while any swatch is null.
     */
    override fun initView(savedInstanceState: Bundle?) {
        super.initView(savedInstanceState)
        image_view_background = findViewById(R.id.image_view_background)
        text_view_cancel = findViewById(R.id.text_view_cancel)
        text_view_ok = findViewById(R.id.text_view_ok)
        initPlayerViews()
        recycler_view = findViewById(R.id.recycler_view)
        round_rect_view_background = findViewById(R.id.round_rect_view_background)
        round_rect_view_background?.hasStroke = true
        round_rect_view_background?.setRadius(radius)
        text_view_background = findViewById(R.id.text_view_background)
        round_rect_view_standard_color = findViewById(R.id.round_rect_view_standard_color)
        round_rect_view_standard_color?.hasStroke = true
        round_rect_view_standard_color?.setRadius(radius)
        text_view_standard_color = findViewById(R.id.text_view_standard_color)
        round_rect_view_major_color = findViewById(R.id.round_rect_view_major_color)
        round_rect_view_major_color?.hasStroke = true
        round_rect_view_major_color?.setRadius(radius)
        text_view_major_color = findViewById(R.id.text_view_major_color)
        image_view_typeface = findViewById(R.id.image_view_typeface)
        text_view_typeface = findViewById(R.id.text_view_typeface)

        updateBackground()
        updateBottomViews()

        text_view_cancel?.setOnClickListener(gkOnClickListener)
        text_view_ok?.setOnClickListener(gkOnClickListener)
        round_rect_view_background?.setOnClickListener(gkOnClickListener)
        text_view_background?.setOnClickListener(gkOnClickListener)
        round_rect_view_standard_color?.setOnClickListener(gkOnClickListener)
        text_view_standard_color?.setOnClickListener(gkOnClickListener)
        round_rect_view_major_color?.setOnClickListener(gkOnClickListener)
        text_view_major_color?.setOnClickListener(gkOnClickListener)
        image_view_typeface?.setOnClickListener(gkOnClickListener)
        text_view_typeface?.setOnClickListener(gkOnClickListener)

        // The adapter starts from the sentences, typeface and standard color gathered in initData.
        adapter = SentenceAdapter(sentences, typefaceAlias!!, colorStandard)
        recycler_view?.adapter = adapter
        // The scroller is given the same audio controller, which may be null when there is no
        // audio.
        recyclerViewHelper = SentenceScroller(pageId,
                recycler_view, sentences, audioHelper)
    }

    /**
     * Shows the background picture when imagePath is non-empty, otherwise clears the image and
     * fills the view with backgroundColor. The swatches are refreshed afterwards in either case.
     */
    private fun updateBackground() {
        if (image_view_background != null) {

            backgroundHelper.run {
                if (!imagePath.isNullOrEmpty()) {
                    val newPath = if (isLocalPicture) {
                        "file://$imagePath"
                    } else {
                        imagePath
                    }
                    // context!! requires the fragment to be attached when a background with a
                    // picture is shown.
                    ImageLoader.getInstance().displayImage(newPath, image_view_background,
                            BitmapLoader.defaultDisplayOptions(ResourceUtils.getDrawable(context!!, R.drawable.rectangle_181818)),
                            backgroundHelper)
                } else {
                    image_view_background?.setImageDrawable(null)
                    // With no image, backgroundColor must hold a color string that Color.parseColor
                    // accepts, or parsing throws.
                    image_view_background?.setBackgroundColor(Color.parseColor(backgroundColor))
                }
            }

        }
        updateBottomViews()
    }

    /**
     * The seek bar's maximum is the last sentence's end, so seek bar progress, audio seeks and
     * sentence times share one unit. With no audio the duration text shows a placeholder.
     */
    private fun initPlayerViews() {
        image_view_pause = findViewById(R.id.image_view_pause)
        seek_bar = findViewById(R.id.seek_bar)
        text_view_duration = findViewById(R.id.text_view_duration)

        image_view_pause?.setOnClickListener(gkOnClickListener)
        seek_bar?.max = getAudioDuration().toInt()
        seek_bar?.setOnSeekBarChangeListener(seekBarChangeListener)
        text_view_duration?.text = audioHelper?.formatProgress() ?: "--:--/--:--"
    }

    /**
     * Returns early until all three swatches exist. With a picture, the background swatch is made
     * transparent and the image is drawn with rounded corners. Without one, it is filled with the
     * background color.
     */
    private fun updateBottomViews() {
        if (round_rect_view_background == null || round_rect_view_standard_color == null ||
                round_rect_view_major_color == null) return
        backgroundHelper.run {
            if (!imagePath.isNullOrEmpty()) {
                round_rect_view_background?.setSolidColor("#00000000")
                ImageLoader.getInstance().displayImage(if (isLocalPicture)
                    "file://" + backgroundHelper.imagePath
                else
                    backgroundHelper.imagePath,
                        round_rect_view_background,
                        BitmapLoader.roundedOptions(radius))
            } else {
                // The same rule applies here: backgroundColor must be non-null whenever there is no
                // image path.
                round_rect_view_background?.setSolidColor(backgroundColor!!)
            }
        }
        round_rect_view_standard_color?.setSolidColor(colorStandard)
        round_rect_view_major_color?.setSolidColor(colorMajor)
    }

    /**
     * Pushes the current typeface, standard color and focusedPosition to the adapter.
     * textViewPosition, when given, is the cursor position inside the focused row. This does
     * nothing once recycler_view has been cleared.
     */
    private fun updateRecyclerView(textViewPosition: Int? = null) {
        if (recycler_view == null) return
        adapter?.update(typefaceAlias!!, colorStandard, focusedPosition, textViewPosition)
    }

    /**
     * Rebinds one row in place without refreshing the whole adapter. An index outside sentences
     * returns at getOrNull. A row outside the visible range is skipped: with rows 2..6 visible,
     * position 8 is not touched.
     */
    private fun updateItemView(position: Int, textViewPosition: Int? = null) {
        (recycler_view?.layoutManager as? LinearLayoutManager)?.run {
            val sentence = sentences.getOrNull(position) ?: return@run
            val firstPosition = findFirstVisibleItemPosition()
            val lastPosition = findLastVisibleItemPosition()
            if (firstPosition <= position && lastPosition >= position) {
                (recycler_view?.findViewHolderForLayoutPosition(position) as? TextInputViewHolder)?.apply {
                    bindSentence(typefaceAlias!!, colorStandard, sentence, position,
                            cursorIndex = textViewPosition)
                }
            }
        }
    }

    /**
     * Playback is paused whenever the fragment pauses.
     */
    override fun onPause() {
        super.onPause()
        audioHelper?.pause()
    }

    /**
     * Hides the soft keyboard and drops view references, which makes the null checks in the update
     * methods skip their work.
     */
    override fun clearView() {
        super.clearView()
        KeyboardUtils.hideKeyboard(activity)
        text_view_cancel = null
        text_view_ok = null
        image_view_pause = null
        seek_bar = null
        text_view_duration = null
        recycler_view = null
        image_view_typeface = null
        text_view_typeface = null
        round_rect_view_standard_color = null
        text_view_standard_color = null
        round_rect_view_major_color = null
        text_view_major_color = null
    }

    /**
     * Releases the player, drops the scroller and cancels any background upload still running.
     */
    override fun clearData() {
        super.clearData()
        if (audioHelper != null) {
            audioHelper?.release()
            audioHelper = null
        }
        recyclerViewHelper = null
        backgroundHelper.cancelUpload()
    }

    /**
     * Dispatches clicks by view id. Each swatch or icon and its label open the same dialog, seeded
     * with the current value.
     */
    private val gkOnClickListener = object : GKOnClickListener() {

        override fun onViewClick(viewId: Int, view: View) {
            when (viewId) {
                R.id.text_view_cancel -> {
                    back()
                }
                R.id.text_view_ok -> {
                    // Sentences are handled after the background upload when one is started
                    if (!backgroundHelper.loadBackground()) {
                        handleSentences()
                    }
                }
                R.id.image_view_pause -> {
                    audioHelper?.togglePlayback()
                }
                R.id.image_view_typeface, R.id.text_view_typeface -> {
                    TypefaceChooseDialogFragment.newInstance(typefaceAlias!!).show()
                }
                R.id.round_rect_view_background, R.id.text_view_background -> {
                    BackgroundChooseDialogFragment.newInstance(backgroundHelper.backgroundColor,
                            backgroundHelper.imagePath).show()
                }
                R.id.round_rect_view_standard_color, R.id.text_view_standard_color -> {
                    // The boolean tells the dialog which color is being chosen: false for the
                    // standard swatch, true for the major swatch.
                    TextColorChooseDialogFragment.newInstance(false, colorStandard).show()
                }
                R.id.round_rect_view_major_color, R.id.text_view_major_color -> {
                    TextColorChooseDialogFragment.newInstance(true, colorMajor).show()
                }
            }
        }
    }

    private val seekBarChangeListener = object : SeekBar.OnSeekBarChangeListener {
        // A user drag pauses playback and seeks the audio. Changes from playback callbacks arrive
        // with fromUser false and only scroll the list.
        override fun onProgressChanged(seekBar: SeekBar?, progress: Int, fromUser: Boolean) {
            if (fromUser) {
                audioHelper?.pause()
                audioHelper?.seekTo(progress)
            }
            // The scroll is skipped once, right after a PageProgress event, because forbidScroll
            // is then true. It is cleared on every call.
            if (!forbidScroll) recyclerViewHelper?.scrollToTime(progress, fromUser)
            forbidScroll = false
        }

        override fun onStartTrackingTouch(seekBar: SeekBar?) {
        }

        override fun onStopTrackingTouch(seekBar: SeekBar?) {
        }
    }

    /**
     * Keeps only non-empty sentences. If none remain, a toast is shown and the fragment stays
     * open. For a remote picture the post carries imagePath as the URL and null as the local path.
     * For a local picture it carries the uploaded imageUrl and imagePath as the local path.
     */
    private fun handleSentences(imageUrl: String? = null) {
        val list = SentenceFormatter.filterNonEmpty(sentences)
        if (list.isNullOrEmpty()) {
            showShortToast("内容不能为空哦")
        } else {
            backgroundHelper.run {
                // When called from OK without an upload, imageUrl is null, so a local picture is
                // posted with a null URL.
                RxBus.post(PreviewStyle(list, typefaceAlias, colorStandard, backgroundColor,
                        if (!isLocalPicture) imagePath else imageUrl,
                        if (isLocalPicture) imagePath else null))
            }
            back()
        }
    }

    /**
     * Playback progress is narrowed to Int for the seek bar. This fires onProgressChanged with
     * fromUser false, which scrolls the list to match.
     */
    override fun progressChanged(progress: Long) {
        seek_bar?.progress = progress.toInt()
        text_view_duration?.text = audioHelper?.formatProgress(progress)
    }

    override fun stateChanged(state: Int, reason: String?) {
        // With no context, for example after the fragment is detached, the icon is left unchanged.
        context?.let {
            // State 2 is playing, so the pause icon is shown
            image_view_pause?.setImageDrawable(ResourceUtils.getDrawable(it, when (state) {
                2 -> R.drawable.icon_pause_white
                else -> R.drawable.icon_play_white
            }))
        }
    }

    override fun onUploadStarted() {
        showProgressDialog()
    }

    override fun onUploadProgressChanged(progress: Double) {
        // The progress value is multiplied by 100 and printed with no decimals, so 0.437 is shown
        // as 44 followed by a percent sign.
        progressDialog?.text_view_hint?.text = String.format("图片处理中%.0f%%", 100 * progress)
    }

    /**
     * Completing the upload finishes the OK flow with the uploaded URL.
     */
    override fun onUploadCompleted(url: String) {
        handleSentences(url)
    }

    override fun onError(errorMsg: String) {
        showShortToast(errorMsg)
    }

    override fun onTerminate() {
        // Allowing state loss lets the dialog close even if the fragment's state has already been
        // saved.
        progressDialog?.dismissAllowingStateLoss()
    }

    /**
     * A new dialog is created for each upload, and its hint starts at zero percent.
     */
    private fun showProgressDialog() {
        progressDialog = BaseProgressDialog.newInstance()
        progressDialog?.text_view_hint?.text = "图片处理中0%"
        progressDialog?.show()
    }

    /**
     * These keys are shared by newInstance, which writes the arguments, and initData, which reads
     * them back.
     */
    companion object {

        private const val TAG = "EditSentencesFragment"

        private const val ARG_SENTENCES = "sentences"

        private const val ARG_BACKGROUND_COLOR = "background_color"

        private const val ARG_BACKGROUND_PICTURE_PATH = "background_picture_path"

        private const val ARG_COLOR_STRING_STANDARD = "color_string_standard"

        private const val ARG_TYPEFACE_ALIAS = "typeface_alias"

        private const val ARG_AUDIO_PATH = "audio_path"

        /**
         * Sentences travel as a Gson JSON string and are decoded in initData with a TypeToken. A
         * null typeface alias falls back to a default there, and a null or empty audio path means
         * no player is created.
         */
        fun newInstance(sentences: ArrayList<Sentence>, background_color: String?,
                        background_picture_path: String?, colorStringStandard: String,
                        typeface_alias: String?, audio_path: String?): EditSentencesFragment =
                EditSentencesFragment().apply {
                    arguments = Bundle().apply {
                        putString(ARG_SENTENCES, Gson().toJson(sentences))
                        putString(ARG_BACKGROUND_COLOR, background_color)
                        putString(ARG_BACKGROUND_PICTURE_PATH, background_picture_path)
                        putString(ARG_COLOR_STRING_STANDARD, colorStringStandard)
                        putString(ARG_TYPEFACE_ALIAS, typeface_alias)
                        putString(ARG_AUDIO_PATH, audio_path)
                    }
                }
    }
}
