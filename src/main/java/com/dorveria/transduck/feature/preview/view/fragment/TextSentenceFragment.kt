/*
 * Edits a list of timed sentences against an audio track, and keeps audio playback, the seek bar
 * and the sentence list scroll in step through AudioPlaybackController and SentenceScroller. RxBus
 * events for background, sentence updates, content selection, inserted images, focus, typeface and
 * page progress change the shared `sentences` list, `typefaceAlias` and `focusedPosition`, then
 * redraw through updateRecyclerView. Bottom-bar buttons open the colour, background, typeface and
 * illustration editors, passing the current state. The OK button either posts a PreviewStyle at
 * once or waits for the background upload callbacks, which post it with the uploaded url.
 */
package com.dorveria.transduck.feature.preview.view.fragment

import android.os.Bundle
import android.view.View
import android.widget.ImageView
import android.widget.SeekBar
import android.widget.TextView
import com.google.gson.Gson
import com.dorveria.transduck.R
import com.dorveria.transduck.common.GKOnClickListener
import com.dorveria.transduck.common.event.Pair as DataPair
import com.dorveria.transduck.common.event.action.IgnoreThrowableAction
import com.dorveria.transduck.common.event.action.SafeAction1
import com.dorveria.transduck.common.event.bus.RxBus
import com.dorveria.transduck.common.view.util.ResourceUtils
import com.dorveria.transduck.common.view.util.KeyboardUtils
import com.dorveria.transduck.feature.account.session.UserSession
import com.dorveria.transduck.feature.db.WordDanceDbHelper
import com.dorveria.transduck.feature.analytics.events.VideoStartTracker
import com.dorveria.transduck.feature.analytics.events.VideoStopTracker
import com.dorveria.transduck.feature.preview.image.AudioPlaybackController
import com.dorveria.transduck.feature.preview.image.PreviewUploader
import com.dorveria.transduck.feature.preview.image.SentenceScroller
import com.dorveria.transduck.feature.preview.model.Sentence
import com.dorveria.transduck.feature.preview.event.BackgroundSetting
import com.dorveria.transduck.feature.preview.model.event.SentenceFocusEvent
import com.dorveria.transduck.feature.preview.model.event.WordDanceSelectedEvent
import com.dorveria.transduck.feature.preview.event.PageProgress
import com.dorveria.transduck.feature.preview.event.ContentSelection
import com.dorveria.transduck.feature.preview.event.PreviewStyle
import com.dorveria.transduck.feature.preview.model.event.SentenceUpdatedEvent
import com.dorveria.transduck.feature.preview.event.TypefaceAlias
import com.dorveria.transduck.feature.preview.model.util.SentenceUtils
import com.dorveria.transduck.feature.preview.view.adapter.BaseSentenceAdapter
import com.dorveria.transduck.feature.preview.view.adapter.TextSentenceAdapter
import com.dorveria.transduck.feature.preview.view.customview.PreviewTextureView
import com.dorveria.transduck.feature.preview.view.dialogfragment.BackgroundChooseDialogFragment
import com.dorveria.transduck.feature.preview.view.dialogfragment.TypefaceChooseDialogFragment
import com.dorveria.transduck.feature.preview.view.helper.UserGuideHelper
import rx.Observable
import rx.functions.Action1
import rx.functions.Func1

class TextSentenceFragment: BaseSentenceFragment(), PreviewUploader.UploadListener, PreviewTextureView.PlayStateListener {

    private var image_view_pause: ImageView? = null
    private var seek_bar: SeekBar? = null
    private var text_view_duration: TextView? = null
    private var text_view_ok: TextView? = null
    private var text_view_cancel: TextView? = null

    private var linear_layout_text_color_settings: View? = null
    private var linear_layout_background_settings: View? = null
    private var linear_layout_typeface_settings: View? = null
    private var linear_layout_image_inset_settings: View? = null

    private var audioHelper: AudioPlaybackController? = null
    private var recyclerViewHelper: SentenceScroller? = null
    private var userGuideHelper: UserGuideHelper? = null

    // Only positions inside the current sentence list are accepted
    private var focusedPosition: Int? = 0
        set(value) {
            // A null or out-of-range value is dropped and the old value stays. With 5 sentences
            // only 0..4 pass, so 7 is ignored. A null list gives 0..0, so only 0 passes. An empty
            // list gives 0..-1, which accepts nothing.
            if (value != null && value in 0..(sentences?.lastIndex ?: 0)) {
                field = value
            }
        }
    /**
     * Set by the PageProgress handler just before it moves the seek bar, so that the next
     * onProgressChanged skips scrollToTime. onProgressChanged clears it on every call, so it
     * suppresses one change only.
     */
    private var forbidScroll = false

    /**
     * Routes every click in this fragment by view id.
     */
    private val gkOnClickListener = object : GKOnClickListener() {
        override fun onViewClick(id: Int, view: View) {
            when (id) {
                // Both editor launches run only when isParamValid() is true, because wordDanceId
                // is force-unwrapped. The editors get the result of SentenceUtils.copySentences
                // rather than this fragment's list, and edited sentences come back through
                // SentenceUpdatedEvent.
                R.id.linear_layout_text_color_settings -> if (isParamValid()) {
                        TextColorSentenceFragment.newInstance(
                                wordDanceId!!,
                                backgroundHelper?.backgroundColor,
                                backgroundHelper?.imagePath,
                                audioPath,
                                SentenceUtils.copySentences(sentences),
                                typefaceAlias,
                                textColorStandard,
                                textColorMajor
                        ).show()
                }
                R.id.linear_layout_background_settings -> backgroundHelper?.run {
                    BackgroundChooseDialogFragment.newInstance(backgroundColor, imagePath).show()
                }
                R.id.linear_layout_typeface_settings -> typefaceAlias?.run {
                    TypefaceChooseDialogFragment.newInstance(this).show()
                }
                R.id.linear_layout_image_inset_settings -> if (isParamValid()) {
                    IllustrationSentenceFragment.newInstance(
                            wordDanceId!!,
                            backgroundHelper?.backgroundColor,
                            backgroundHelper?.imagePath,
                            audioPath,
                            SentenceUtils.copySentences(sentences),
                            typefaceAlias,
                            textColorStandard,
                            textColorMajor
                    ).show()
                }
                R.id.image_view_pause -> audioHelper?.togglePlayback()
                R.id.text_view_cancel -> back()
                // If loadBackground() returns false, the sentences are posted at once with no
                // picture path. Otherwise nothing more happens here. The other caller of
                // handleSentences is onUploadCompleted, which passes the uploaded url.
                R.id.text_view_ok -> backgroundHelper?.run {
                    if (!this.loadBackground()) {
                        handleSentences()
                    }
                }
            }
        }
    }

    private val seekBarChangeListener = object : SeekBar.OnSeekBarChangeListener {
        // A user drag pauses the audio before seeking it, so playback does not run on from the new
        // point. Both user and programmatic changes scroll the list to the same time value unless
        // forbidScroll is set.
        override fun onProgressChanged(seekBar: SeekBar?, progress: Int, fromUser: Boolean) {
            if (fromUser) {
                audioHelper?.pause()
                audioHelper?.seekTo(progress)
            }
            if (!forbidScroll) {
                recyclerViewHelper?.scrollToTime(progress, fromUser)
            }
            forbidScroll = false
        }

        override fun onStartTrackingTouch(seekBar: SeekBar?) {
        }

        override fun onStopTrackingTouch(seekBar: SeekBar?) {
        }
    }

    companion object {
        /**
         * Used as the analytics screen name and as the page name sent by both video trackers.
         */
        private const val PAGE_NAME = "文本编辑"

        /**
         * Packs every argument into a Bundle under string keys, which must match whatever reads
         * these arguments. The sentence list is stored as a Gson JSON string, and null strings are
         * stored as null.
         */
        @JvmStatic
        fun newInstance(
            wordDanceId: String,
            backgroundColor: String?,
            backgroundPicturePath: String?,
            audioPath: String?,
            sentences: ArrayList<com.dorveria.transduck.feature.preview.model.Sentence>,
            typefaceAlias: String?,
            textColorStandard: String?,
            textColorMajor: String?
        ): TextSentenceFragment {
            val fragment = TextSentenceFragment()
            val args = Bundle()
            args.putString("word_dance_id", wordDanceId)
            args.putString("background_color", backgroundColor)
            args.putString("background_picture_path", backgroundPicturePath)
            args.putString("audio_path", audioPath)
            args.putString("sentences", Gson().toJson(sentences))
            args.putString("typeface_alias", typefaceAlias)
            args.putString("color_string_standard", textColorStandard)
            args.putString("text_color_major", textColorMajor)
            fragment.arguments = args
            return fragment
        }
    }

    override fun initData(savedInstanceState: Bundle?) {
        super.initData(savedInstanceState)
        // The audio helper must exist before initRecyclerViewHelper runs, because the scroller is
        // built with whatever audioHelper holds at that moment.
        initAudioHelper()
        initBackgroundHelper()
        SA_APP_VIEW_SCREEN_HELPER.pageName = PAGE_NAME
    }

    private fun initAudioHelper() {
        // With no audioPath there is no controller. The play button and seeking then do nothing,
        // and the duration text shows its placeholder.
        audioPath?.run {
            audioHelper = AudioPlaybackController(this, audioDuration, this@TextSentenceFragment)
        }
    }

    private fun initBackgroundHelper() {
        // Registers this fragment as the upload listener, so the onUpload callbacks below receive
        // background upload progress.
        backgroundHelper?.listener = this
    }

    override fun initSubscription() {
        super.initSubscription()
        // doOnNext stores the new colour, picture and local flag in backgroundHelper before the
        // subscriber calls updateBackground(), so the redraw sees the new values.
        addSubscription(bindFragment(RxBus.toObservable(BackgroundSetting::class.java))
                .doOnNext(object : Action1<BackgroundSetting> {
                    override fun call(event: BackgroundSetting) {
                        backgroundHelper?.run {
                            this.update(event.backgroundColorString, event.backgroundPicturePath, event.isLocalPicture)
                        }
                    }
                })
                .subscribe(object : Action1<BackgroundSetting> {
                    override fun call(event: BackgroundSetting) {
                        updateBackground()
                    }
                }, BackgroundErrorHandler.instance))
        // Only updates for this wordDanceId are taken. The list and colours are replaced, then the
        // list is redrawn at the current focus.
        addSubscription(bindFragment(RxBus.toObservable(SentenceUpdatedEvent::class.java))
                .filter(object : Func1<SentenceUpdatedEvent, Boolean> {
                    override fun call(event: SentenceUpdatedEvent): Boolean {
                        return wordDanceId == event.wordDanceId
                    }
                })
                .subscribe(object : SafeAction1<SentenceUpdatedEvent>() {
                    override fun doAction(event: SentenceUpdatedEvent) {
                        handleSentencesUpdate(event)
                        updateRecyclerView(focusedPosition)
                    }
                }, IgnoreThrowableAction()))
        // Changes the list in place without redrawing it.
        addSubscription(bindFragment(RxBus.toObservable(ContentSelection::class.java))
                .filter(object : Func1<ContentSelection, Boolean> {
                    override fun call(event: ContentSelection): Boolean {
                        // The `return` inside run exits call() itself, so `?: false` is reached
                        // only when sentences is null.
                        return sentences?.run {
                            return this.isNotEmpty()
                        } ?: false
                    }
                })
                .subscribe(object : SafeAction1<ContentSelection>() {
                    override fun doAction(event: ContentSelection) {
                        SentenceUtils.updateSentences(event, sentences!!)
                    }
                }, IgnoreThrowableAction()))
        // Here bindFragment wraps the flatMap chain, and the filter and subscriber come after it.
        // Each event's image goes through WordDanceDbHelper.saveImage, and the emitted string is
        // paired with the event by WordDanceIdMapper.
        addSubscription(bindFragment(RxBus.toObservable(WordDanceSelectedEvent::class.java)
                .flatMap(object : Func1<WordDanceSelectedEvent, Observable<DataPair<String, WordDanceSelectedEvent>>> {
                    override fun call(event: WordDanceSelectedEvent): Observable<DataPair<String, WordDanceSelectedEvent>> {
                        return WordDanceDbHelper.saveImage(
                                context!!,
                                wordDanceId!!,
                                event.image
                        ).map(WordDanceIdMapper(event))
                    }
                }))
                .filter(object : Func1<DataPair<String, WordDanceSelectedEvent>, Boolean> {
                    override fun call(pair: DataPair<String, WordDanceSelectedEvent>): Boolean {
                        // A pair passes only when the saved string is non-empty and the list is
                        // non-empty. As above, the inner `return` exits call().
                        return if (pair.first?.isNotEmpty() == true) {
                            sentences?.run {
                                return this.isNotEmpty()
                            } ?: false
                        } else {
                            false
                        }
                    }
                })
                .subscribe(object : SafeAction1<DataPair<String, WordDanceSelectedEvent>>() {
                    override fun doAction(pair: DataPair<String, WordDanceSelectedEvent>) {
                          // The focus moves and the list redraws only when insertImage reports
                          // success. Focus then goes to the event's sentence, with 0 as the second
                          // redraw argument.
                          if (SentenceUtils.insertImage(
                                  pair.first!!,
                                  pair.second!!,
                                  sentences!!)) {
                              focusedPosition = SentenceUtils.getSentencePosition(pair.second!!)
                              updateRecyclerView(focusedPosition, 0)
                          }
                    }
                }, IgnoreThrowableAction()))
        addSubscription(bindFragment(RxBus.toObservable(SentenceFocusEvent::class.java))
                .filter(object : Func1<SentenceFocusEvent, Boolean> {
                    override fun call(event: SentenceFocusEvent): Boolean {
                        return sentences?.run {
                            return this.isNotEmpty()
                        } ?: false
                    }
                })
                .flatMap(object : Func1<SentenceFocusEvent, Observable<DataPair<Int?, SentenceFocusEvent?>>> {
                    override fun call(event: SentenceFocusEvent): Observable<DataPair<Int?, SentenceFocusEvent?>> {
                        // SentenceIndexMapper keeps the original event's position beside the
                        // processed result, so the subscriber can still redraw when the result is
                        // null.
                        return SentenceUtils.processSentenceEvent(
                                sentences!!,
                                event
                        ).map(SentenceIndexMapper(event))
                    }
                })
                .subscribe(object : SafeAction1<DataPair<Int?, SentenceFocusEvent?>>() {
                    override fun doAction(pair: DataPair<Int?, SentenceFocusEvent?>) {
                        // For a non-null result, applySentenceEvent returns two numbers. The first
                        // becomes the focus, which the setter may reject, and the second goes to
                        // updateRecyclerView. A null result only redraws at the original event
                        // position, and focus does not change.
                        if (pair.second != null) {
                            val positions = SentenceUtils.applySentenceEvent(
                                    pair.second!!,
                                    sentences!!
                            )
                            focusedPosition = positions[0]
                            updateRecyclerView(focusedPosition, positions[1])
                        } else {
                            updateRecyclerView(pair.first)
                        }
                    }
                }, IgnoreThrowableAction()))
        addSubscription(bindFragment(RxBus.toObservable(TypefaceAlias::class.java))
                .subscribe(object : SafeAction1<TypefaceAlias>() {
                    override fun doAction(event: TypefaceAlias) {
                        // Replaces the alias and redraws at the current focus. This subscription
                        // has no filter, so every TypefaceAlias event is taken.
                        typefaceAlias = event.typefaceAlias
                        updateRecyclerView(focusedPosition)
                    }
                }, IgnoreThrowableAction()))
        addSubscription(bindFragment(RxBus.toObservable(PageProgress::class.java))
                .filter(object : Func1<PageProgress, Boolean> {
                    override fun call(event: PageProgress): Boolean {
                        return pageId == event.pageId
                    }
                })
                .subscribe(object : Action1<PageProgress> {
                    override fun call(event: PageProgress) {
                        // Only events for this pageId are taken. The flag is set before moving the
                        // seek bar, so the resulting onProgressChanged, which is not from the
                        // user, does not scroll the list back. The audio is then moved to the same
                        // progress.
                        forbidScroll = true
                        seek_bar?.progress = event.progress
                        audioHelper?.seekTo(event.progress)
                    }
                }, SubscriptionErrorHandler.instance))
    }

    override fun initView(savedInstanceState: Bundle?) {
        super.initView(savedInstanceState)
        // Order matters. initRecyclerViewHelper needs recyclerView from the base class and the
        // audioHelper built in initData.
        initTopBar()
        initPlayerView()
        initRecyclerViewHelper()
        initBottomBar()
        userGuideHelper = UserGuideHelper(view)
    }

    private fun initTopBar() {
        text_view_cancel = findViewById(R.id.text_view_cancel)
        text_view_ok = findViewById(R.id.text_view_ok)
        text_view_cancel?.setOnClickListener(gkOnClickListener)
        text_view_ok?.setOnClickListener(gkOnClickListener)
    }

    private fun initPlayerView() {
        image_view_pause = findViewById(R.id.image_view_pause)
        seek_bar = findViewById(R.id.seek_bar)
        text_view_duration = findViewById(R.id.text_view_duration)

        image_view_pause?.setOnClickListener(gkOnClickListener)
        // The maximum is the last sentence's end, truncated to Int, and it is set once. A later
        // sentence update does not change it. For example, if the last end is 65000, progress runs
        // 0..65000 in the same units that seekTo and scrollToTime take.
        seek_bar?.max = audioDuration.toInt()
        seek_bar?.setOnSeekBarChangeListener(seekBarChangeListener)
        // The placeholder is shown when there is no audio controller.
        text_view_duration?.text = audioHelper?.formatProgress() ?: "--:--/--:--"
    }

    private fun initRecyclerViewHelper() {
        // With a null list no scroller is made, and seek changes then move nothing in the list.
        sentences?.run {
            recyclerViewHelper = SentenceScroller(pageId, recyclerView, this, audioHelper)
        }
    }

    private fun initBottomBar() {
        linear_layout_background_settings = findViewById(R.id.linear_layout_background_settings)
        linear_layout_text_color_settings = findViewById(R.id.linear_layout_text_color_settings)
        linear_layout_typeface_settings = findViewById(R.id.linear_layout_typeface_settings)
        linear_layout_image_inset_settings = findViewById(R.id.linear_layout_image_inset_settings)

        linear_layout_background_settings?.setOnClickListener(gkOnClickListener)
        linear_layout_text_color_settings?.setOnClickListener(gkOnClickListener)
        linear_layout_typeface_settings?.setOnClickListener(gkOnClickListener)
        linear_layout_image_inset_settings?.setOnClickListener(gkOnClickListener)
    }

    /**
     * sentences, typefaceAlias and textColorStandard must be non-null when the adapter is built;
     * only textColorMajor may be null.
     */
    override fun getAdapter(): BaseSentenceAdapter = TextSentenceAdapter(
            pageId,
            sentences!!,
            typefaceAlias!!,
            textColorStandard!!,
            textColorMajor
    )

    override fun onPause() {
        super.onPause()
        // Stops audio when the fragment leaves the foreground. The icon is then updated through
        // stateChanged if the player reports it.
        audioHelper?.pause()
    }

    override fun clearView() {
        super.clearView()
        // Drops the top-bar and player view references and releases the guide helper. The
        // controllers are left for clearData.
        KeyboardUtils.hideKeyboard(activity)
        text_view_cancel = null
        text_view_ok = null
        image_view_pause = null
        seek_bar = null
        text_view_duration = null
        userGuideHelper?.release()
        userGuideHelper = null
    }

    override fun clearData() {
        super.clearData()
        // The controller is released before its reference is cleared. The scroller is only
        // dereferenced.
        audioHelper?.run {
            release()
            audioHelper = null
        }
        recyclerViewHelper = null
    }

    /**
     * There are three outcomes. If the parameters are invalid, it goes back without posting. If
     * the copied list is empty, it shows a toast and stays. Otherwise it posts a PreviewStyle and
     * goes back. backgroundPicturePath is the upload url from onUploadCompleted, or null from the
     * OK button.
     */
    private fun handleSentences(backgroundPicturePath: String? = null) {
        if (isParamValid()) {
            val sentenceList = SentenceUtils.copySentences(sentences)
            if (sentenceList.isNotEmpty()) {
                // With no backgroundHelper nothing is posted, but back() still runs.
                backgroundHelper?.run {
                    // The preview reads its own sentence model: the same JSON, less the illustrations.
                    RxBus.post(PreviewStyle(
                            Gson().fromJson(Gson().toJson(sentenceList), SentenceListTypeToken().type),
                            typefaceAlias,
                            textColorStandard!!,
                            backgroundColor,
                            if (!isLocalPicture) {
                                // Remote picture: the helper's imagePath is the picture and the
                                // local slot is null. Local picture: the passed path, such as the
                                // upload url, is the picture, and imagePath fills the local slot.
                                imagePath
                            } else {
                                backgroundPicturePath
                            },
                            if (isLocalPicture) {
                                imagePath
                            } else {
                                null
                            },
                            textColorMajor,
                            SentenceUtils.collectImages(sentenceList)
                    ))
                }
                back()
            } else {
                showShortToast("内容不能为空哦")
            }
        } else {
            back()
        }
    }

    private fun handleSentencesUpdate(event: SentenceUpdatedEvent) {
        // Wrapping the list in a new ArrayList means later in-place edits from ContentSelection
        // and insertImage change this fragment's list, not the event's list.
        sentences = ArrayList(event.sentences)
        textColorStandard = event.textColorStandard
        textColorMajor = event.textColorMajor
    }

    /**
     * The end of the last sentence; 0 when the list is null or empty.
     */
    private val audioDuration: Long
        get() = sentences?.run {
            // Recomputed on every read. If the last sentence ends at 12000, the duration is 12000.
            lastOrNull()?.end
        } ?: 0L

    override fun progressChanged(progress: Long) {
        // Setting the seek bar here fires onProgressChanged with fromUser false, which scrolls the
        // list to the playing time unless forbidScroll is set.
        seek_bar?.progress = progress.toInt()
        text_view_duration?.text = audioHelper?.formatProgress(progress)
    }

    override fun stateChanged(state: Int, reason: String?) {
        // Nothing happens while the fragment has no context. Every state other than 2 shows the
        // play icon.
        context?.run {
            when (state) {
                // state 2: audio is playing
                2 -> {
                    image_view_pause?.setImageDrawable(
                            ResourceUtils.getDrawable(
                            this,
                            R.drawable.icon_pause_white
                    ))
                    // A start event is tracked each time state 2 is reported.
                    postStartPlaySensors()
                }
                else -> {
                    image_view_pause?.setImageDrawable(
                            ResourceUtils.getDrawable(
                            this,
                            R.drawable.icon_play_white
                    ))
                    // A stop event is recorded only when the player gives a reason.
                    if (reason != null) {
                        postStopSensors(reason)
                    }
                }
            }
        }
    }

    override fun onUploadStarted() {
        // Opens the progress dialog at 0; later hints replace its text.
        showProgressDialog(hint = "图片处理中0%")
    }

    override fun onUploadProgressChanged(progress: Double) {
        // The progress fraction is scaled to a whole percentage, so 0.456 gives 46.
        updateProgressDialogHint(String.format("图片处理中%.0f%%", progress * 100))
    }

    override fun onUploadCompleted(url: String) {
        // The uploaded url becomes the picture path that handleSentences posts.
        handleSentences(url)
    }

    override fun onError(errorMsg: String) {
        // The message is shown before the dialog is dismissed.
        showShortToast(errorMsg)
        dismissProgressDialog()
    }

    override fun onTerminate() {
        dismissProgressDialog()
    }

    private fun postStartPlaySensors() {
        // Duration and position are null when there is no audio controller.
        VideoStartTracker.trackVideoStart(
                PAGE_NAME,
                producerId,
                producerNickName,
                wordDanceId,
                audioHelper?.duration,
                audioHelper?.currentPosition
        )
    }

    private fun postStopSensors(reason: String) {
        VideoStopTracker.trackVideoStop(
                PAGE_NAME,
                producerId,
                producerNickName,
                wordDanceId,
                reason,
                audioHelper?.duration,
                audioHelper?.currentPosition
        )
    }

    /**
     * Read from UserSession on each access; null when there is no account.
     */
    private val producerId: String?
        get() = UserSession.getInstance().account?.id

    private val producerNickName: String?
        get() = UserSession.getInstance().account?.nickname

    override fun getViewLayoutId(): Int = R.layout.fragment_text_sentence
}
