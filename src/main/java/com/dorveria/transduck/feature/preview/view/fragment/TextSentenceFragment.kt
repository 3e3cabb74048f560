package com.dorveria.transduck.feature.preview.view.fragment

import android.os.Bundle
import android.view.View
import android.widget.ImageView
import android.widget.SeekBar
import android.widget.TextView
import com.google.gson.Gson
import com.dorveria.transduck.R
import com.dorveria.transduck.common.GKOnClickListener
import com.dorveria.transduck.common.reactive.DataPair
import com.dorveria.transduck.common.reactive.action.ActionSubscriber
import com.dorveria.transduck.common.reactive.action.ErrorLogger
import com.dorveria.transduck.common.reactive.bus.EventBus
import com.dorveria.transduck.common.view.utils.ColorUtils
import com.dorveria.transduck.common.view.utils.ViewUtils
import com.dorveria.transduck.feature.account.session.UserSession
import com.dorveria.transduck.feature.db.WordDanceDbHelper
import com.dorveria.transduck.feature.sensors.tracker.event.PlaySensors
import com.dorveria.transduck.feature.sensors.tracker.event.StopSensors
import com.dorveria.transduck.feature.preview.helper.AudioHelper
import com.dorveria.transduck.feature.preview.helper.BackgroundHelper
import com.dorveria.transduck.feature.preview.helper.RecyclerViewHelper
import com.dorveria.transduck.feature.preview.model.Sentence
import com.dorveria.transduck.feature.preview.model.event.BackgroundChangedEvent
import com.dorveria.transduck.feature.preview.model.event.SentenceFocusEvent
import com.dorveria.transduck.feature.preview.model.event.WordDanceSelectedEvent
import com.dorveria.transduck.feature.preview.model.event.SeekProgressEvent
import com.dorveria.transduck.feature.preview.model.event.SentenceListEvent
import com.dorveria.transduck.feature.preview.model.event.SentencesSaveEvent
import com.dorveria.transduck.feature.preview.model.event.SentenceUpdatedEvent
import com.dorveria.transduck.feature.preview.model.event.TypefaceChangedEvent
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

/**
 * Text-editing page; it listens for background-upload progress and audio player state, and keeps
 * the seek bar, audio and sentence list in step.
 */
class TextSentenceFragment: BaseSentenceFragment(), BackgroundHelper.UploadCallback, PreviewTextureView.PlayerCallback {

    private var image_view_pause: ImageView? = null
    private var seek_bar: SeekBar? = null
    private var text_view_duration: TextView? = null
    private var text_view_ok: TextView? = null
    private var text_view_cancel: TextView? = null

    private var linear_layout_text_color_settings: View? = null
    private var linear_layout_background_settings: View? = null
    private var linear_layout_typeface_settings: View? = null
    private var linear_layout_image_inset_settings: View? = null

    private var audioHelper: AudioHelper? = null
    private var recyclerViewHelper: RecyclerViewHelper? = null
    private var userGuideHelper: UserGuideHelper? = null

    // Only positions inside the current sentence list are accepted
    private var focusedPosition: Int? = 0
        set(value) {
            // A null, negative or out-of-range value is ignored, so the previous position stays;
            // with no sentences only 0 is accepted.
            if (value != null && value in 0..(sentences?.lastIndex ?: 0)) {
                field = value
            }
        }
    /**
     * Set when a SeekProgressEvent moves the seek bar, so the next progress change does not scroll
     * the list back; it is cleared after one change.
     */
    private var forbidScroll = false

    private val gkOnClickListener = object : GKOnClickListener() {
        override fun onViewClick(id: Int, view: View) {
            when (id) {
                // The sentences are copied before being handed to the child page, so edits there
                // reach this page only through SentenceUpdatedEvent.
                R.id.linear_layout_text_color_settings -> if (isParamValid()) {
                        TextColorSentenceFragment.newInstance(
                                wordDanceId!!,
                                backgroundHelper?.color,
                                backgroundHelper?.picturePath,
                                audioPath,
                                SentenceUtils.copySentences(sentences),
                                typefaceAlias,
                                textColorStandard,
                                textColorMajor
                        ).show()
                }
                // Does nothing while there is no background helper.
                R.id.linear_layout_background_settings -> backgroundHelper?.run {
                    BackgroundChooseDialogFragment.newInstance(color, picturePath).show()
                }
                // Does nothing when no typeface alias is set.
                R.id.linear_layout_typeface_settings -> typefaceAlias?.run {
                    TypefaceChooseDialogFragment.newInstance(this).show()
                }
                R.id.linear_layout_image_inset_settings -> if (isParamValid()) {
                    IllustrationSentenceFragment.newInstance(
                            wordDanceId!!,
                            backgroundHelper?.color,
                            backgroundHelper?.picturePath,
                            audioPath,
                            SentenceUtils.copySentences(sentences),
                            typefaceAlias,
                            textColorStandard,
                            textColorMajor
                    ).show()
                }
                R.id.image_view_pause -> audioHelper?.togglePause()
                R.id.text_view_cancel -> back()
                // If an upload starts, saving waits for onUploadCompleted; otherwise the sentences
                // are saved at once with no uploaded path.
                R.id.text_view_ok -> backgroundHelper?.run {
                    if (!this.startUploadIfNeeded()) {
                        handleSentences()
                    }
                }
            }
        }
    }

    private val seekBarChangeListener = object : SeekBar.OnSeekBarChangeListener {
        override fun onProgressChanged(seekBar: SeekBar?, progress: Int, fromUser: Boolean) {
            // Only user drags pause and seek the audio; progress set from code (player callbacks,
            // SeekProgressEvent) must not seek again.
            if (fromUser) {
                audioHelper?.pause()
                audioHelper?.seekTo(progress)
            }
            if (!forbidScroll) {
                recyclerViewHelper?.scrollToProgress(progress, fromUser)
            }
            // Reset on every change, so the suppression covers exactly one progress update.
            forbidScroll = false
        }

        override fun onStartTrackingTouch(seekBar: SeekBar?) {
        }

        override fun onStopTrackingTouch(seekBar: SeekBar?) {
        }
    }

    companion object {
        private const val PAGE_NAME = "文本编辑"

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
            // Sentences travel as one JSON string because the bundle holds only strings here.
            args.putString("word_dance_id", wordDanceId)
            args.putString("background_color", backgroundColor)
            args.putString("background_picture_path", backgroundPicturePath)
            args.putString("audio_path", audioPath)
            args.putString("sentences", Gson().toJson(sentences))
            args.putString("typeface_alias", typefaceAlias)
            // The standard text colour is stored under "color_string_standard", not a
            // "text_color_" key; readers must use that exact key.
            args.putString("color_string_standard", textColorStandard)
            args.putString("text_color_major", textColorMajor)
            fragment.arguments = args
            return fragment
        }
    }

    override fun initData(savedInstanceState: Bundle?) {
        super.initData(savedInstanceState)
        initAudioHelper()
        initBackgroundHelper()
        SA_APP_VIEW_SCREEN_HELPER.trackViewScreen(PAGE_NAME)
    }

    private fun initAudioHelper() {
        // Without an audio path no audio helper is made, so play, pause and seek all do nothing.
        audioPath?.run {
            audioHelper = AudioHelper(this, audioDuration, this@TextSentenceFragment)
        }
    }

    private fun initBackgroundHelper() {
        backgroundHelper?.setInitializedCallback(this)
    }

    override fun initSubscription() {
        super.initSubscription()
        addSubscription(bindFragment(EventBus.toObservable(BackgroundChangedEvent::class.java))
                .doOnNext(object : Action1<BackgroundChangedEvent> {
                    override fun call(event: BackgroundChangedEvent) {
                        backgroundHelper?.run {
                            this.setBackground(event.color, event.picturePath, event.isLocal)
                        }
                    }
                })
                .subscribe(object : Action1<BackgroundChangedEvent> {
                    override fun call(event: BackgroundChangedEvent) {
                        updateBackground()
                    }
                }, BackgroundErrorHandler.instance))
        addSubscription(bindFragment(EventBus.toObservable(SentenceUpdatedEvent::class.java))
                .filter(object : Func1<SentenceUpdatedEvent, Boolean> {
                    override fun call(event: SentenceUpdatedEvent): Boolean {
                        // Updates for other works are ignored.
                        return wordDanceId == event.wordDanceId
                    }
                })
                .subscribe(object : ActionSubscriber<SentenceUpdatedEvent>() {
                    override fun onAction(event: SentenceUpdatedEvent) {
                        handleSentencesUpdate(event)
                        updateRecyclerView(focusedPosition)
                    }
                }, ErrorLogger()))
        addSubscription(bindFragment(EventBus.toObservable(SentenceListEvent::class.java))
                .filter(object : Func1<SentenceListEvent, Boolean> {
                    override fun call(event: SentenceListEvent): Boolean {
                        // Events are dropped while the list is null or empty, so the forced unwrap
                        // in onAction is reached only with a non-empty list.
                        return sentences?.run {
                            return this.isNotEmpty()
                        } ?: false
                    }
                })
                .subscribe(object : ActionSubscriber<SentenceListEvent>() {
                    override fun onAction(event: SentenceListEvent) {
                        SentenceUtils.updateSentences(event, sentences!!)
                    }
                }, ErrorLogger()))
        // The image is saved first; each saved result is paired with its event so the later steps
        // still know which sentence it belongs to.
        addSubscription(bindFragment(EventBus.toObservable(WordDanceSelectedEvent::class.java)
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
                        // An empty or null saved id, or an empty list, drops the pair before
                        // insertion.
                        return if (pair.data1?.isNotEmpty() == true) {
                            sentences?.run {
                                return this.isNotEmpty()
                            } ?: false
                        } else {
                            false
                        }
                    }
                })
                .subscribe(object : ActionSubscriber<DataPair<String, WordDanceSelectedEvent>>() {
                    override fun onAction(pair: DataPair<String, WordDanceSelectedEvent>) {
                          if (SentenceUtils.insertImage(
                                  pair.data1!!,
                                  pair.data2!!,
                                  sentences!!)) {
                              // Focus moves to the sentence that got the image only when the
                              // insert succeeds.
                              focusedPosition = SentenceUtils.getSentencePosition(pair.data2!!)
                              updateRecyclerView(focusedPosition, 0)
                          }
                    }
                }, ErrorLogger()))
        addSubscription(bindFragment(EventBus.toObservable(SentenceFocusEvent::class.java))
                .filter(object : Func1<SentenceFocusEvent, Boolean> {
                    override fun call(event: SentenceFocusEvent): Boolean {
                        return sentences?.run {
                            return this.isNotEmpty()
                        } ?: false
                    }
                })
                .flatMap(object : Func1<SentenceFocusEvent, Observable<DataPair<Int?, SentenceFocusEvent?>>> {
                    override fun call(event: SentenceFocusEvent): Observable<DataPair<Int?, SentenceFocusEvent?>> {
                        return SentenceUtils.processSentenceEvent(
                                sentences!!,
                                event
                        ).map(SentenceIndexMapper(event))
                    }
                })
                .subscribe(object : ActionSubscriber<DataPair<Int?, SentenceFocusEvent?>>() {
                    override fun onAction(pair: DataPair<Int?, SentenceFocusEvent?>) {
                        // A non-null result means the event changed the list, so focus and scroll
                        // come from the two positions it returns; otherwise the list is just
                        // redrawn at the event's own position.
                        if (pair.data2 != null) {
                            val positions = SentenceUtils.applySentenceEvent(
                                    pair.data2!!,
                                    sentences!!
                            )
                            focusedPosition = positions[0]
                            updateRecyclerView(focusedPosition, positions[1])
                        } else {
                            updateRecyclerView(pair.data1)
                        }
                    }
                }, ErrorLogger()))
        addSubscription(bindFragment(EventBus.toObservable(TypefaceChangedEvent::class.java))
                .subscribe(object : ActionSubscriber<TypefaceChangedEvent>() {
                    override fun onAction(event: TypefaceChangedEvent) {
                        typefaceAlias = event.typefaceAlias
                        updateRecyclerView(focusedPosition)
                    }
                }, ErrorLogger()))
        addSubscription(bindFragment(EventBus.toObservable(SeekProgressEvent::class.java))
                .filter(object : Func1<SeekProgressEvent, Boolean> {
                    override fun call(event: SeekProgressEvent): Boolean {
                        // Only progress from this page is applied, since the same event type is
                        // shared across pages.
                        return pageId == event.pageId
                    }
                })
                .subscribe(object : Action1<SeekProgressEvent> {
                    override fun call(event: SeekProgressEvent) {
                        // Must be set before the progress changes so the listener skips the scroll
                        // it would cause.
                        forbidScroll = true
                        seek_bar?.progress = event.progress
                        audioHelper?.seekTo(event.progress)
                    }
                }, SubscriptionErrorHandler.instance))
    }

    override fun initView(savedInstanceState: Bundle?) {
        super.initView(savedInstanceState)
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
        // The maximum is the last sentence's end time, the same unit as the progress the player
        // reports.
        seek_bar?.max = audioDuration.toInt()
        seek_bar?.setOnSeekBarChangeListener(seekBarChangeListener)
        // Without audio a placeholder is shown instead of times.
        text_view_duration?.text = audioHelper?.formatTime() ?: "--:--/--:--"
    }

    private fun initRecyclerViewHelper() {
        sentences?.run {
            recyclerViewHelper = RecyclerViewHelper(pageId, recyclerView, this, audioHelper)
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
     * Throws if sentences, the typeface alias or the standard colour is null when the adapter is
     * built.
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
        // Audio stops when the page leaves the foreground.
        audioHelper?.pause()
    }

    override fun clearView() {
        super.clearView()
        ViewUtils.hideSoftKeyboard(activity)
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
        audioHelper?.run {
            release()
            audioHelper = null
        }
        recyclerViewHelper = null
    }

    /**
     * backgroundPicturePath is the uploaded URL when reached from onUploadCompleted, and null when
     * no upload was needed.
     */
    private fun handleSentences(backgroundPicturePath: String? = null) {
        if (isParamValid()) {
            val sentenceList = SentenceUtils.copySentences(sentences)
            if (sentenceList.isNotEmpty()) {
                backgroundHelper?.run {
                    EventBus.post(SentencesSaveEvent(
                            sentenceList,
                            typefaceAlias,
                            textColorStandard!!,
                            textColorMajor,
                            color,
                            if (!isLocalPicture()) {
                                picturePath
                            } else {
                                backgroundPicturePath
                            },
                            if (isLocalPicture()) {
                                picturePath
                            } else {
                                null
                            },
                            SentenceUtils.collectImages(sentenceList)
                    ))
                }
                back()
            } else {
                // An empty list is not saved and the page stays open.
                showShortToast("内容不能为空哦")
            }
        } else {
            // With invalid parameters the page just closes without saving.
            back()
        }
    }

    private fun handleSentencesUpdate(event: SentenceUpdatedEvent) {
        // A new list is made so later changes here do not alter the event's list.
        sentences = ArrayList(event.sentences)
        textColorStandard = event.textColorStandard
        textColorMajor = event.textColorMajor
    }

    /**
     * The end of the last sentence; 0 when the list is null. An empty non-null list throws,
     * because lastIndex is -1.
     */
    private val audioDuration: Long
        get() = sentences?.run {
            this[lastIndex].end
        } ?: 0L

    override fun progressChanged(progress: Long) {
        seek_bar?.progress = progress.toInt()
        text_view_duration?.text = audioHelper?.formatTime(progress)
    }

    override fun stateChanged(state: Int, path: String?) {
        context?.run {
            when (state) {
                // state 2: audio is playing
                2 -> {
                    image_view_pause?.setImageDrawable(
                            ColorUtils.getDrawable(
                            this,
                            R.drawable.icon_pause_white
                    ))
                    postStartPlaySensors()
                }
                else -> {
                    image_view_pause?.setImageDrawable(
                            ColorUtils.getDrawable(
                            this,
                            R.drawable.icon_play_white
                    ))
                    // A stop event is recorded only when the player gives a path, which is passed
                    // as the stop reason.
                    if (path != null) {
                        postStopSensors(path)
                    }
                }
            }
        }
    }

    override fun onUploadStarted() {
        showProgressDialog(hint = "图片处理中0%")
    }

    override fun onUploadProgressChanged(progress: Double) {
        // progress is a fraction; 0.456 becomes "46%".
        updateProgressDialogHint(String.format("图片处理中%.0f%%", progress * 100))
    }

    override fun onUploadCompleted(url: String) {
        handleSentences(url)
    }

    /**
     * The dialog is closed and the page stays, so the user can try saving again.
     */
    override fun onError(errorMsg: String) {
        showShortToast(errorMsg)
        dismissProgressDialog()
    }

    override fun onTerminate() {
        dismissProgressDialog()
    }

    private fun postStartPlaySensors() {
        PlaySensors.post(
                PAGE_NAME,
                producerId,
                producerNickName,
                wordDanceId,
                null,
                audioHelper?.currentPosition,
                audioHelper?.duration,
                null
        )
    }

    private fun postStopSensors(reason: String) {
        StopSensors.post(
                PAGE_NAME,
                producerId,
                producerNickName,
                wordDanceId,
                null,
                reason,
                audioHelper?.currentPosition,
                audioHelper?.duration,
                null
        )
    }

    private val producerId: String?
        get() = UserSession.getInstance().account?.id

    private val producerNickName: String?
        get() = UserSession.getInstance().account?.nickname

    override fun getViewLayoutId(): Int = R.layout.fragment_text_sentence
}
