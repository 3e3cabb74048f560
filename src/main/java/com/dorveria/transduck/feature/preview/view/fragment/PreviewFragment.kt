/*
 * Plays back a sentence-based work on a PreviewTextureView with its audio, and lets the user read
 * the full text, edit sentences, publish, or export a video. initData fills dataHelper's work in
 * one of two ways: from a new recording, where a sample work gets the serialized sentences and
 * date and is then saved, or from a serialized WordDance. initSubscription keeps the preview in
 * step with RxBus events for sign-in, surface readiness, style changes and going home. dataHelper
 * holds the work and background bitmap that rendering, export and updates read, and isExported
 * decides whether leaving asks for confirmation first.
 */
package com.dorveria.transduck.feature.preview.view.fragment

import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.Typeface
import android.os.Bundle
import android.support.constraint.Group
import android.view.View
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView

import com.google.gson.Gson
import com.dorveria.transduck.R
import com.dorveria.transduck.common.BackPressHandler
import com.dorveria.transduck.common.GKOnClickListener
import com.dorveria.transduck.common.Logger
import com.dorveria.transduck.common.event.action.IgnoreThrowableAction
import com.dorveria.transduck.common.event.action.SafeAction1
import com.dorveria.transduck.common.event.bus.RxBus
import com.dorveria.transduck.common.view.dialog.DialogBuilder
import com.dorveria.transduck.common.view.fragment.FDFragment
import com.dorveria.transduck.feature.account.signin.SignInParams
import com.dorveria.transduck.feature.account.session.UserSession
import com.dorveria.transduck.feature.analytics.events.VideoStartTracker
import com.dorveria.transduck.feature.analytics.events.VideoStopTracker
import com.dorveria.transduck.feature.audio.encoder.AudioPlayer
import com.dorveria.transduck.feature.audio.view.dialogfragment.LoadingAnimationDialogFragment
import com.dorveria.transduck.feature.wordDance.WordDanceRepository2
import com.dorveria.transduck.feature.dance.model.WordDance
import com.dorveria.transduck.feature.order.model.GoodResult
import com.dorveria.transduck.feature.preview.event.BackHomeEvent
import com.dorveria.transduck.feature.preview.event.PreviewStyle
import com.dorveria.transduck.feature.preview.event.SurfaceAvailableEvent
import com.dorveria.transduck.feature.preview.event.WorkReference
import com.dorveria.transduck.feature.preview.image.FontSizes
import com.dorveria.transduck.feature.preview.image.ImageRotator
import com.dorveria.transduck.feature.preview.image.PlaybackListener
import com.dorveria.transduck.feature.preview.image.SentenceRenderer
import com.dorveria.transduck.feature.preview.sentence.Sentence
import com.dorveria.transduck.feature.preview.edit.BitmapLoader
import com.dorveria.transduck.feature.preview.edit.SentenceFormatter
import com.dorveria.transduck.feature.preview.edit.TimeFormatter
import com.dorveria.transduck.feature.preview.view.customview.PreviewTextureView
import com.dorveria.transduck.feature.preview.view.dialogfragment.BackConfirmDialogFragment
import com.dorveria.transduck.feature.preview.view.dialogfragment.TextPreviewDialogFragment
import com.dorveria.transduck.feature.preview.view.helper.PreviewRequestBuilder
import com.dorveria.transduck.feature.typeface.TypefaceCache
import com.dorveria.transduck.feature.video.export.VideoExporter

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * AudioPlayer receives this as its listener, the texture view as playStateListener, and
 * VideoExporter receives it twice; those callbacks (onPrepared, onCompletion, stateChanged,
 * progressChanged, onHintChanged) drive the on-screen controls.
 */
class PreviewFragment : FDFragment(), BackPressHandler, PlaybackListener, PreviewTextureView.PlayStateListener, VideoExporter.HintListener {
    /**
     * Owns the current work and background bitmap; saveWorkToDb replaces the work once the save
     * succeeds, and clearData releases it.
     */
    private var dataHelper: PreviewRequestBuilder = PreviewRequestBuilder()
    private var videoExportHelper: VideoExporter? = null
    private var audioPlayerHelper: AudioPlayer? = null

    /**
     * Read from arguments; it picks the init path in initData and the id that updateWork sends.
     */
    private var isNewWorks: Boolean = false

    /**
     * audioUrl and audioKey are set only by the new-work factory, so both are null for an opened
     * work; saveWorkToDb dereferences both with !!, which is why it runs only on the new-work
     * path.
     */
    private var audioUrl: String? = null
    private var audioKey: String? = null
    /**
     * Starts true, so an opened work leaves without a prompt; a new work or a style change sets it
     * false, and a successful export sets it true again.
     */
    private var isExported: Boolean = true

    /**
     * Non-null only while an export runs, so onHintChanged and stopAnimation reach the dialog that
     * is showing.
     */
    private var loadingAnimationDialogFragment: LoadingAnimationDialogFragment? = null

    /**
     * The view fields are set in initView and nulled in clearView, so every use goes through ?.
     * and does nothing while no view exists.
     */
    private var texture_view_preview: PreviewTextureView? = null
    private var text_view_publish: TextView? = null
    private var image_view_pause: ImageView? = null
    private var progress_horizontal: ProgressBar? = null
    private var text_view_duration: TextView? = null
    private var text_view_all_text: TextView? = null
    private var text_view_edit_text: TextView? = null
    private var text_view_change_speed: TextView? = null
    private var text_view_export_video: TextView? = null
    private var image_view_go_back: ImageView? = null
    private var group_publish: Group? = null

    override fun getViewLayoutId(): Int {
        return R.layout.fragment_preview
    }

    /**
     * Order matters: the work, including audioPath, must be in place before initAudioHelper reads
     * it. Each parse failure is only logged and leaves that field unchanged.
     */
    override fun initData(bundle: Bundle?) {
        super.initData(bundle)
        audioKey = arguments?.getString(ARG_AUDIO_KEY)
        audioUrl = arguments?.getString(ARG_AUDIO_URL)
        // Bundle.getBoolean returns false for a missing key, so the WordDance factory, which never
        // sets this flag, takes the else branch.
        isNewWorks = arguments?.getBoolean(ARG_IS_NEW_WORKS) ?: false
        if (isNewWorks) {
            // 新建作品
            dataHelper.initSampleWork()
            dataHelper.work?.audioPath = arguments?.getString(ARG_M4A_FILE_PATH)
            val gson = Gson()
            try {
                // 对于歌词参数形式转换
                dataHelper.work?.sentenceList = gson.fromJson(arguments?.getString(ARG_SENTENCE_LIST_STRING),
                        SentenceListTypeToken().type) as List<Sentence>
            } catch (e: Exception) {
                // On failure the sample work keeps whatever sentence list initSampleWork gave it.
                Logger.log(TAG, e.message)
            }

            try {
                // 对于Date参数形式转换
                dataHelper.work?.createDate = gson.fromJson(arguments?.getString(ARG_CREATE_DATE),
                        DateTypeToken().type) as Date
            } catch (e: Exception) {
                Logger.log(TAG, e.message)
            }

            // 保存新建作品到数据库
            saveWorkToDb()
            // A freshly recorded work has not been exported yet, so going back will ask for
            // confirmation.
            isExported = false
        } else {
            // 从参数解析作品
            try {
                // A failed parse leaves dataHelper.work as PreviewRequestBuilder built it;
                // updateTextureView and goToEditSentencesFragment do nothing while it is null.
                dataHelper.work = Gson().fromJson(arguments?.getString(ARG_WORD_DANCE), WordDanceTypeToken().type) as WordDance?
            } catch (e: Exception) {
                Logger.log(TAG, e.message)
            }
            // 解析默认的预览背景
            updateBackgroundBitmap()
        }

        // 默认加载音频
        initAudioHelper()

        // clearData releases and nulls this exporter, after which exportVideo returns without
        // doing anything.
        videoExportHelper = VideoExporter(this, this)

        // 神策埋点
        SA_APP_VIEW_SCREEN_HELPER.pageName = "视频预览"
    }

    // 把当前作品保存到数据库
    private fun saveWorkToDb() {
        // Runs asynchronously: the request is built from audioKey and audioUrl, the saved work
        // replaces the sample one only on success, and failures go to SaveWorkErrorHandler, which
        // leaves the sample in place.
        addSubscription(
                bindFragment(WordDanceRepository2.createPrivateWordDance(
                        context!!,
                        dataHelper.buildAudioRequest(audioKey!!, audioUrl!!)
                ))
                        .subscribe({ work ->
                            dataHelper.work = work
                            // Announces the saved work's id on the bus so other subscribers can
                            // refer to the stored work.
                            RxBus.post(WorkReference(work?.id!!))
                        }, SaveWorkErrorHandler))
    }

    // 初始化音频控制对象
    private fun initAudioHelper() {
        // A null or empty path leaves audioPlayerHelper null, so every ?. call on it is skipped
        // and onPrepared shows a duration of 0.
        val audioPath = dataHelper.work?.audioPath
        if (audioPath != null && audioPath.isNotEmpty()) {
            audioPlayerHelper = AudioPlayer(audioPath, this)
        }
    }

    /**
     * Each subscription is wrapped by bindFragment and registered with addSubscription; errors go
     * to handlers that only log.
     */
    override fun initSubscription() {
        super.initSubscription()
        // 监听登录事件
        addSubscription(
                bindFragment(RxBus.toObservable(SignInParams::class.java))
                        .filter(LoginSourcePredicate)
                        .subscribe(object : SafeAction1<SignInParams>() {
                            override fun doAction(signInParams: SignInParams) {
                                // This resumes an export that handleExportVideo held back for
                                // sign-in; it exports only if the session is actually logged in.
                                if (UserSession.getInstance().isLoggedIn) {
                                    exportVideo()
                                }
                            }
                        }, IgnoreThrowableAction()))

        // 监听预览画面可用事件，更新预览
        addSubscription(
                bindFragment(RxBus.toObservable(SurfaceAvailableEvent::class.java))
                        .subscribe(object : SafeAction1<SurfaceAvailableEvent>() {
                            override fun doAction(event: SurfaceAvailableEvent) {
                                // The texture view can draw only once its surface exists, so the
                                // preview is rebuilt whenever that happens.
                                updateTextureView()
                            }
                        }, IgnoreThrowableAction()))

        // 监听样式更新事件，更新预览
        addSubscription(
                bindFragment(RxBus.toObservable(PreviewStyle::class.java))
                        .doOnNext { style ->
                            texture_view_preview?.stop()

                            // doOnNext runs before the subscriber, so the work, background and
                            // saved copy are updated before isExported is reset and the view is
                            // redrawn.
                            dataHelper.work?.sentenceList = style.sentences
                            dataHelper.work?.typefaceAlias = style.typefaceAlias
                            dataHelper.work?.standardTextColor = style.textColorStandardString
                            dataHelper.work?.backgroundColor = style.backgroundColorString
                            dataHelper.work?.backgroundPicPath = style.backgroundPicturePath
                            // A local picture path from the style takes priority over
                            // backgroundPicPath; see updateBackgroundBitmap.
                            updateBackgroundBitmap(style.backgroundLocalPicturePath)
                            // Saves the restyled work through the repository.
                            updateWork()
                        }
                        .subscribe({ style ->
                            isExported = false
                            // A restyled work counts as unexported, so leaving will now prompt.
                            updateTextureView()
                        }, TextureErrorHandler))

        // 监听返回首页的事件
        addSubscription(
                bindFragment(RxBus.toObservable(BackHomeEvent::class.java))
                        .subscribe({ backHome() }, BackHomeErrorHandler))
    }

    // 更新textureView
    private fun updateTextureView() {
        // Nothing happens without a work. sentenceList must be an ArrayList and standardTextColor
        // non-null, or the cast or !! throws.
        if (dataHelper.work != null) {
            texture_view_preview?.setup(
                    dataHelper.work?.sentenceList as ArrayList<Sentence>,
                    dataHelper.work?.backgroundColor,
                    dataHelper.bitmap,
                    getTypeface(),
                    FontSizes.getFontSize(dataHelper.work?.typefaceAlias),
                    dataHelper.work?.standardTextColor!!
            )
            // The audio helper is assigned again so the view uses the player currently held.
            texture_view_preview?.audioHelper = audioPlayerHelper
        }
    }

    /**
     * Returns null when the fragment has no context; otherwise it loads the typeface for the
     * work's alias from TypefaceCache.
     */
    private fun getTypeface(): Typeface? {
        var typeface: Typeface? = null
        if (context != null) {
            typeface = TypefaceCache.loadTypeface(context!!, dataHelper.work?.typefaceAlias)
        }
        return typeface
    }

    // 更新背景图片
    private fun updateBackgroundBitmap(localPath: String? = null) {
        val filePath: String?
        if (!localPath.isNullOrEmpty()) {
            filePath = "file://" + localPath
        } else {
            filePath = dataHelper.work?.backgroundPicPath
        }

        var oldBitmap: Bitmap? = null
        if (!filePath.isNullOrEmpty()) {
            oldBitmap = BitmapLoader.loadBitmap(filePath!!)
            if (!localPath.isNullOrEmpty()) {
                oldBitmap = ImageRotator.correctBitmapOrientation(localPath!!, oldBitmap)
            }
        }

        // With neither path set this stores null, which clears any previous background.
        dataHelper.bitmap = oldBitmap
    }

    // 更新作品的数据
    private fun updateWork() {
        // For new works the id sent is audioKey, for opened works the work's own id; a null or
        // empty id skips the update entirely.
        var workId: String? = null
        if (isNewWorks) {
            workId = audioKey
        } else {
            workId = dataHelper.work?.id
        }

        if (!workId.isNullOrEmpty()) {
            // On success WorkNameSaveAction posts a WorkReference with this id; failures go to
            // WorkUpdateErrorHandler.
            addSubscription(
                    bindFragment(WordDanceRepository2.updateWordDance(context!!, dataHelper.buildWorkRequest(workId!!)))
                            .subscribe(WorkNameSaveAction(workId!!), WorkUpdateErrorHandler))
        }
    }

    /**
     * Clickable views share gkOnClickListener, which dispatches on view id.
     */
    override fun initView(bundle: Bundle?) {
        super.initView(bundle)
        image_view_go_back = findViewById(R.id.image_view_go_back) as ImageView?
        image_view_go_back?.setOnClickListener(gkOnClickListener)
        text_view_publish = findViewById(R.id.text_view_publish) as TextView?
        text_view_publish?.setOnClickListener(gkOnClickListener)
        // 视频播放器
        initTextureView()
        // 播放/暂停按钮
        image_view_pause = findViewById(R.id.image_view_pause) as ImageView?
        // 进度条
        progress_horizontal = findViewById(R.id.progress_horizontal) as ProgressBar?
        // 时长
        text_view_duration = findViewById(R.id.text_view_duration) as TextView?
        // 查看全文
        text_view_all_text = findViewById(R.id.text_view_all_text) as TextView?
        text_view_all_text?.setOnClickListener(gkOnClickListener)
        // 更改字幕事件
        text_view_edit_text = findViewById(R.id.text_view_edit_text) as TextView?
        text_view_edit_text?.setOnClickListener(gkOnClickListener)
        // 调整视频速度
        text_view_change_speed = findViewById(R.id.text_view_change_speed) as TextView?
        text_view_change_speed?.setOnClickListener(gkOnClickListener)
        // 导出视频
        text_view_export_video = findViewById(R.id.text_view_export_video) as TextView?
        text_view_export_video?.setOnClickListener(gkOnClickListener)

        // Visibility is fixed from the work's isPublished at the moment the view is built.
        handlePublishGroup()
    }

    // 初始化视频播放器TextureView
    private fun initTextureView() {
        // The fragment becomes the view's play state listener, so play and pause changes come back
        // through stateChanged.
        texture_view_preview = findViewById(R.id.texture_view_preview) as PreviewTextureView?
        texture_view_preview?.playStateListener = this
        texture_view_preview?.audioHelper = audioPlayerHelper
        texture_view_preview?.setOnClickListener(gkOnClickListener)
    }

    // 处理发表组的可见性
    private fun handlePublishGroup() {
        // Published works hide the publish group with INVISIBLE, which keeps its layout space;
        // null or false shows it.
        group_publish = findViewById(R.id.group_publish) as Group?

        group_publish?.visibility = (if (dataHelper.work?.isPublished == true)
            View.INVISIBLE
        else
            View.VISIBLE)
    }

    /**
     * Playback is stopped before the view reference is dropped, and any loading dialog is
     * dismissed.
     */
    override fun clearView() {
        super.clearView()

        image_view_go_back = null
        text_view_publish = null
        texture_view_preview?.stop()
        texture_view_preview = null
        image_view_pause = null
        progress_horizontal = null
        text_view_duration = null
        text_view_all_text = null
        text_view_edit_text = null
        text_view_change_speed = null
        text_view_export_video = null
        group_publish = null

        stopAnimation()
    }

    /**
     * After this, videoExportHelper is null, so a later sign-in event can no longer start an
     * export.
     */
    override fun clearData() {
        super.clearData()

        dataHelper.release()
        audioPlayerHelper?.destroy()
        videoExportHelper?.release()
        videoExportHelper = null
    }

    override fun onPause() {
        super.onPause()
        // The reason string reaches stateChanged, which passes it to the stop tracker.
        texture_view_preview?.pause("others")
    }

    private fun handleBack() {
        // An exported or untouched work leaves at once; otherwise a confirmation dialog is shown.
        if (isExported) backHome() else handleBackConfirm()
    }

    // 处理返回确认
    private fun handleBackConfirm() {
        // 暂停播放
        texture_view_preview?.pause("others")

        // Playback was paused above so nothing keeps running behind the dialog.
        BackConfirmDialogFragment.newInstance().show()
    }

    // 开始/暂停播放
    private fun startPlayOrPause() {
        // currentStatus 1 is the state in which stateChanged hides the pause icon, so a tap
        // pauses; any other status plays.
        if (texture_view_preview?.currentStatus == 1) {
            pause("pause")
        } else {
            play()
        }
    }

    /**
     * play and pause drive both the view and the audio; stateChanged then also plays or pauses the
     * audio when the view reports its new state.
     */
    private fun play() {
        texture_view_preview?.play()
        audioPlayerHelper?.play()
    }

    private fun pause(reason: String) {
        texture_view_preview?.pause(reason)
        audioPlayerHelper?.pause()
    }

    // 显示视频全文
    private fun showTextPreviewDialog() {
        // Sentences are joined with newlines. The dialog opens only when the text is non-empty and
        // a creation date exists, showing month, day, hour and minute in the default locale.
        val textAll = SentenceFormatter.joinSentences(dataHelper.work?.sentenceList, "\n")
        val createDate: Date? = dataHelper.work?.createDate
        if (textAll.isNotEmpty() && createDate != null) {
            val createTimeFormat = SimpleDateFormat(
                    "MM月dd日 HH:mm",
                    Locale.getDefault()
            ).format(createDate)

            TextPreviewDialogFragment.newInstance(
                    createTimeFormat,
                    textAll
            ).show()
        }
    }

    // 跳转字幕编辑页面
    private fun goToEditSentencesFragment() {
        if (dataHelper.work != null) {
            // Same preconditions as updateTextureView: sentenceList must be an ArrayList and
            // standardTextColor non-null.
            EditSentencesFragment.newInstance(
                    dataHelper.work?.sentenceList as ArrayList<Sentence>,
                    dataHelper.work?.backgroundColor,
                    dataHelper.work?.backgroundPicPath,
                    dataHelper.work?.standardTextColor!!,
                    dataHelper.work?.typefaceAlias,
                    dataHelper.work?.audioPath
            ).show()
        }
    }

    // 处理导出
    private fun handleExportVideo() {
        // Playback is paused first, both for the export and for the login screen that may open
        // instead.
        pause("others")

        // 登录成功后直接导出视频
        if (checkLoginStatus(PreviewLoginAction)) {
            exportVideo()
        }
    }

    private fun startAnimation() {
        // The reference is kept so that export hints and stopAnimation reach this dialog.
        loadingAnimationDialogFragment = LoadingAnimationDialogFragment.create().also { it.show() }
    }

    private fun stopAnimation() {
        loadingAnimationDialogFragment?.dismissAllowingStateLoss()
        loadingAnimationDialogFragment = null
    }

    // 检测登录状态
    private fun checkLoginStatus(onNotLoggedIn: () -> Unit): Boolean {
        // Returns whether the session is logged in, and runs onNotLoggedIn only when it is not.
        var result = true
        if (!UserSession.getInstance().isLoggedIn) {
            result = false
            onNotLoggedIn()
        }
        return result
    }

    // 导出视频到本地存储
    private var isExportingVideo = false

    /**
     * The isExportingVideo flag blocks a second export, whether from a repeat tap or a sign-in
     * event, until doAfterTerminate clears it.
     */
    private fun exportVideo() {
        if (videoExportHelper != null) {
            if (isExportingVideo) return
            // A work with no sentences has no video to export, so nothing is started.
            if (dataHelper.work?.sentenceList.isNullOrEmpty()) return
            isExportingVideo = true

            startAnimation()
            // The exporter receives the audio path, the last sentence's end as the video length,
            // and a renderer built at FRAME_RATE_VIDEO.
            addSubscription(
                    bindFragment(videoExportHelper!!.exportVideo(
                            dataHelper.work?.audioPath,
                            dataHelper.work?.sentenceList?.let { it[it.lastIndex] }?.end,
                            getWordDanceDrawer()
                    ))
                            .doAfterTerminate {
                                // doAfterTerminate runs after both success and error, so the flag
                                // and loading dialog are reset either way.
                                isExportingVideo = false
                                stopAnimation()
                            }
                            .subscribe({ filePath ->
                                if (filePath != null) {
                                    // 设置已导出，返回时不再确认
                                    isExported = true
                                    // Only a non-null file path counts as exported; the success
                                    // dialog shows for 3000 ms.
                                    DialogBuilder().setLayoutResId(R.layout.dialog_fragment_export_successfully).setText(R.id.text_view_title, getString(R.string.save_to_gallery)).setDurationMs(3000).build().show()
                                }
                            }, {
                                // Export errors are shown as a short toast with the throwable's
                                // message.
                                showShortToast(it.message)
                            })
            )
        }
    }

    // 获取作品的绘制工具的实例对象
    private fun getWordDanceDrawer(): SentenceRenderer {
        // Takes the same inputs as the preview, but the text color goes through Color.parseColor,
        // so standardTextColor must be a string it accepts, such as "#RRGGBB", or this throws.
        return SentenceRenderer(
                dataHelper.work?.sentenceList as ArrayList<Sentence>,
                dataHelper.work?.backgroundColor,
                dataHelper.bitmap,
                getTypeface(),
                FontSizes.getFontSize(dataHelper.work?.typefaceAlias),
                Color.parseColor(dataHelper.work?.standardTextColor),
                FRAME_RATE_VIDEO
        )
    }

    /**
     * Sends the page name set in initData, the user's id and nickname (null with no user), the
     * video id, and the audio duration and position (null with no player).
     */
    private fun trackStartSensors() {
        VideoStartTracker.trackVideoStart(
                SA_APP_VIEW_SCREEN_HELPER.pageName,
                getProducerId(),
                getProducerNickName(),
                getVideoId(),
                audioPlayerHelper?.getDuration(),
                audioPlayerHelper?.getCurrentPosition())
    }

    /**
     * Same fields as the start tracker, plus the stop reason, for example "pause", "others" or
     * "complete".
     */
    private fun trackStopSensors(reason: String?) {
        VideoStopTracker.trackVideoStop(
                SA_APP_VIEW_SCREEN_HELPER.pageName,
                getProducerId(),
                getProducerNickName(),
                getVideoId(),
                reason,
                audioPlayerHelper?.getDuration(),
                audioPlayerHelper?.getCurrentPosition())
    }

    private fun getVideoId(): String? {
        // New works have audioKey, so they report it; opened works fall back to the work's id.
        return if (audioKey.isNullOrEmpty()) dataHelper.work?.id else audioKey
    }

    private fun getProducerId(): String? {
        return UserSession.getInstance().user?.id
    }

    private fun getProducerNickName(): String? {
        return UserSession.getInstance().user?.nickname
    }

    /**
     * Passes the exporter's hint text to the loading dialog; does nothing when no export dialog is
     * showing.
     */
    override fun onHintChanged(hint: CharSequence?) {
        loadingAnimationDialogFragment?.setHint(hint)
    }

    override fun progressChanged(progress: Long) {
        // The bar's max is the audio duration set in onPrepared; the Long is narrowed with
        // toInt().
        progress_horizontal?.progress = progress.toInt()
    }

    /**
     * The pause icon is hidden only in state 1. State 1 plays audio and tracks a start, 2 pauses
     * and tracks a stop with the reason, 0 pauses and rewinds the audio and bar to 0; other states
     * only update the icon.
     */
    override fun stateChanged(state: Int, reason: String?) {
        image_view_pause?.visibility = if (1 == state) View.GONE else View.VISIBLE
        when (state) {
            1 -> {
                audioPlayerHelper?.play()
                trackStartSensors()
            }
            2 -> {
                audioPlayerHelper?.pause()
                trackStopSensors(reason)
            }
            0 -> {
                audioPlayerHelper?.pause()
                audioPlayerHelper?.seekTo(0)
                progress_horizontal?.progress = 0
            }
        }
    }

    /**
     * Returns true, so the back press is always consumed here, whether it leaves directly or shows
     * the confirm dialog.
     */
    override fun onBackPressed(): Boolean {
        handleBack()
        return true
    }

    override fun onError(errorCode: Int) {

    }

    private fun handlePublish() {
        // Needs a work and a logged-in session; if not logged in, PublishLoginAction shows login
        // instead and the publish screen is not opened on this tap.
        dataHelper.work?.also {
            if (checkLoginStatus(PublishLoginAction)) {
                PublishFragment.newInstance(it).show()
            }
        }
    }

    override fun onPrepared() {
        // View.post runs the update on the UI thread. With no player the duration falls back to 0,
        // so the bar max and the label both show 0.
        progress_horizontal?.post {
            val duration: Int = audioPlayerHelper?.getDuration() ?: 0
            progress_horizontal?.max = duration
            text_view_duration?.text = TimeFormatter.formatDuration(duration.toLong())
        }
    }

    override fun onCompletion() {
        // Stopping the view ends the preview once the audio finishes, and the stop is tracked with
        // reason "complete".
        texture_view_preview?.stop()

        trackStopSensors("complete")
    }

    /**
     * As a property initializer, this listener is created during construction, so it already
     * exists when initView attaches it.
     */
    private val gkOnClickListener = object : GKOnClickListener() {
        override fun onViewClick(id: Int, view: View) {
            when (id) {
                R.id.image_view_go_back -> {
                    handleBack()
                }
                R.id.text_view_all_text -> {
                    showTextPreviewDialog()
                }
                R.id.text_view_publish -> {
                    handlePublish()
                }
                R.id.text_view_edit_text -> {
                    goToEditSentencesFragment()
                }
                R.id.text_view_export_video -> {
                    handleExportVideo()
                }
                R.id.texture_view_preview -> {
                    startPlayOrPause()
                }
            }
        }
    }

    companion object {

        private const val TAG: String = "PreviewFragment"

        /**
         * FRAME_RATE_VIDEO sets the exported renderer's rate in getWordDanceDrawer.
         */
        const val FRAME_RATE_PREVIEW = 60
        const val FRAME_RATE_VIDEO = 30

        /**
         * The new-work factory writes the flag, file path, sentences, audio key, audio URL and
         * date; the WordDance factory writes only ARG_WORD_DANCE.
         */
        private const val ARG_IS_NEW_WORKS: String = "is_new_works"

        private const val ARG_WORD_DANCE: String = "word_dance"

        private const val ARG_M4A_FILE_PATH: String = "m4a_file_path"
        private const val ARG_SENTENCE_LIST_STRING: String = "sentence_list_string"
        private const val ARG_AUDIO_KEY: String = "audio_key"
        private const val ARG_AUDIO_URL: String = "audio_url"
        private const val ARG_CREATE_DATE: String = "create_date"

        /**
         * Sentences built from goodResultList and the current time are stored as JSON; initData
         * reads them back with SentenceListTypeToken and DateTypeToken.
         */
        @JvmStatic
        fun newInstance(
                m4aFilePath: String,
                goodResultList: List<GoodResult>,
                audioKey: String,
                audioUrl: String): PreviewFragment {

            val bundle = Bundle()
            bundle.putBoolean(ARG_IS_NEW_WORKS, true)
            bundle.putString(ARG_M4A_FILE_PATH, m4aFilePath)
            bundle.putString(ARG_AUDIO_KEY, audioKey)
            bundle.putString(ARG_AUDIO_URL, audioUrl)
            Gson().also {
                bundle.putString(ARG_SENTENCE_LIST_STRING, it.toJson(SentenceFormatter.buildSentences(goodResultList)))
                bundle.putString(ARG_CREATE_DATE, it.toJson(Date()))
            }
            val fragment = PreviewFragment()
            fragment.arguments = bundle
            return fragment
        }

        /**
         * The whole WordDance is stored as JSON, and initData rebuilds it with WordDanceTypeToken.
         */
        @JvmStatic
        fun newInstance(wordDance: WordDance): PreviewFragment {
            val bundle = Bundle()
            bundle.putString(ARG_WORD_DANCE, Gson().toJson(wordDance))
            val fragment = PreviewFragment()
            fragment.arguments = bundle
            return fragment
        }
    }
}
