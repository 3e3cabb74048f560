/*
 * Drives an audio recording screen where a Lottie countdown plays first and only its end starts
 * capture. After that, updateRecordButton switches between three button layouts: start, pause and
 * continue. Recording state comes back through callbacks handed to AudioRecorder: startedListener
 * shows the pause layout once capture succeeds, stopListener shows the continue layout, and a
 * SampleListener feeds left-channel peaks to the wave view. Completing merges the recording,
 * passes it to AudioTranscriber and opens a preview before resetting the UI. The flags
 * isAnimationOut, isHaveRecord and isFromPermission carry state from onStop to onResume so the
 * right layout comes back.
 */
package com.dorveria.transduck.feature.audio.view.fragment

import android.animation.Animator
import android.os.Bundle
import android.view.View
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView

import com.airbnb.lottie.LottieAnimationView
import com.dorveria.transduck.R
import com.dorveria.transduck.common.GKOnClickListener
import com.dorveria.transduck.common.Logger
import com.dorveria.transduck.common.event.action.IgnoreThrowableAction
import com.dorveria.transduck.common.event.bus.PrefsHelper
import com.dorveria.transduck.common.event.bus.RxBus
import com.dorveria.transduck.common.media.PermissionsRequestHelper
import com.dorveria.transduck.common.view.util.ScreenMetrics
import com.dorveria.transduck.common.view.util.TimerDisplay
import com.dorveria.transduck.common.view.customerview.VoiceWaveSurfaceView
import com.dorveria.transduck.common.view.fragment.FDFragment
import com.dorveria.transduck.feature.analytics.events.PageViewTracker
import com.dorveria.transduck.feature.audio.encoder.AudioRecorder
import com.dorveria.transduck.feature.audio.encoder.AudioTranscriber
import com.dorveria.transduck.feature.audio.encoder.SampleListener
import com.dorveria.transduck.feature.audio.util.MaxDurationReachedEvent
import com.dorveria.transduck.feature.audio.view.dialogfragment.LoadingAnimationDialogFragment
import com.dorveria.transduck.feature.preview.view.fragment.PreviewFragment
import com.dorveria.transduck.feature.videostore.fragment.MediaStoreFragment

import rx.Observable

/**
 * 音频录制页面
 */
class AudioRecordFragment : FDFragment(), AudioTranscriber.HintListener {

    /**
     * Passed both to AudioRecorder and to transcribePcm, so the recorder and the transcriber agree
     * on the PCM format; changing either value here changes both sides together.
     */
    private val SAMPLE_RATE = 44100
    private val CHANNEL_COUNT = 2

    private var audioRecordHelper: AudioRecorder? = null

    private var loadingAnimationDialogFragment: LoadingAnimationDialogFragment? = null

    private var timeCounterUtil: TimerDisplay? = null

    private var textViewDescription: TextView? = null
    private var textViewDescriptionTitle: TextView? = null
    private var textViewRecordTip: TextView? = null
    private var voiceWaveView: VoiceWaveSurfaceView? = null
    private var lottieAnimationView: LottieAnimationView? = null

    private var imageViewRecordStart: ImageView? = null
    private var imageViewRecordPause: ImageView? = null
    private var imageViewRecordContinue: ImageView? = null
    private var imageViewRecordComplete: ImageView? = null
    private var textViewComplete: TextView? = null
    private var imageViewRecordReset: ImageView? = null
    private var textViewRecordReset: TextView? = null
    private var tvBtnImport: TextView? = null

    /**
     * Set in onStop when the countdown was paused mid-play and cleared in onAnimationEnd. While it
     * is true, the continue button resumes the countdown instead of recording, and the continue
     * layout hides the complete and reset buttons.
     */
    private var isAnimationOut: Boolean = false
    private var audioRecognizeHelper: AudioTranscriber? = null
    /**
     * Read from the arguments in initData; when true, initView starts the countdown as soon as the
     * views are wired.
     */
    private var startRecord: Boolean = false

    // 该页面是否是权限申请后,返回到该页面还原录制状态。
    private var isFromPermission: Boolean = false
    /**
     * Set in onStop from whether the recorder held a recordInstance, and read by onResume to
     * restore the continue layout; the first-login branch of updateTextViewDescription clears it.
     */
    private var isHaveRecord: Boolean = false
    /**
     * Guards recognizeAudio against a second tap while a merge and transcription are still
     * running; doAfterTerminate resets it.
     */
    private var isRecognizingAudio: Boolean = false

    /**
     * Built once in audioStartListener and passed to every startRecording call, so it must exist
     * before the countdown can end.
     */
    private var startedListener: AudioRecorder.RecordCallback? = null

    private var stopListener: AudioRecorder.StopCallback? = null

    /**
     * Only chooses the transition set in getCustomAnimations; it is assigned as a field by
     * newInstance, not stored in the arguments.
     */
    private var showForFirstTime: Boolean = false

    // 是否是第一次登陆。
    private var isFirstLogin = true

    companion object {
        private const val ARGS_START_RECORD = "args_start_record"

        @JvmStatic
        fun newInstance(showForFirstTime: Boolean = false, startRecord: Boolean): AudioRecordFragment {
            val args = Bundle().apply {
                putBoolean(ARGS_START_RECORD, startRecord)
            }
            return AudioRecordFragment().apply {
                this.showForFirstTime = showForFirstTime
                arguments = args
            }
        }
    }

    override fun initData(savedInstanceState: Bundle?) {
        super.initData(savedInstanceState)

        // A missing argument or missing bundle falls back to false, so the screen waits for a tap.
        startRecord = arguments?.getBoolean(ARGS_START_RECORD) ?: false

        audioRecordHelper = AudioRecorder(SAMPLE_RATE, CHANNEL_COUNT)
        timeCounterUtil = TimerDisplay()
        audioRecognizeHelper = AudioTranscriber(this)

        // The page name changes to the recording name only when the countdown ends, in
        // onAnimationEnd.
        SA_APP_VIEW_SCREEN_HELPER.pageName = "录制引导"
    }

    override fun initSubscription() {
        super.initSubscription()
        // Bound to the fragment's lifecycle. It calls stopRecording without stopListener, so it
        // sets the wave pause and the continue layout itself and shows a toast about the maximum
        // length.
        addSubscription(bindFragment(RxBus.toObservable(MaxDurationReachedEvent::class.java)).subscribe({
            // 停止录制音频、停止画波纹、修改按钮状态弹 Toast 提示“最长两分钟”
            audioRecordHelper?.stopRecording()
            voiceWaveView!!.setPause(true)
            updateRecordButton("continue")
            showShortToast("最长两分钟")
        }, { IgnoreThrowableAction() }))
    }

    override fun initView(savedInstanceState: Bundle?) {
        super.initView(savedInstanceState)

        val textViewCancel = findViewById<TextView>(R.id.text_view_cancel)
        PageViewTracker.trackPageSource(textViewCancel, SA_APP_VIEW_SCREEN_HELPER)
        textViewCancel.setOnClickListener {
            back()
        }

        val textViewInputMin = findViewById<TextView>(R.id.text_view_input_min)
        val textViewInputSec = findViewById<TextView>(R.id.text_view_input_sec)
        // initView dereferences timeCounterUtil with !!, so it relies on initData having created
        // it first.
        timeCounterUtil!!.setMinutesView(textViewInputMin)
        timeCounterUtil!!.setSecondsView(textViewInputSec)

        textViewDescription = findViewById(R.id.text_view_description)
        textViewDescriptionTitle = findViewById(R.id.text_view_description_first_login)
        textViewRecordTip = findViewById(R.id.text_view_record_tip)

        voiceWaveView = findViewById(R.id.voice_wave_view)
        lottieAnimationView = findViewById(R.id.lottie_animation_view)

        // Defaults to true when the key is absent. In the first-login case,
        // updateTextViewDescription writes false right away, so the next visit uses the
        // returning-user layout, while this instance keeps isFirstLogin true.
        isFirstLogin = PrefsHelper.getBoolean("IS_FIRST_LOGIN", true)

        // These two calls touch only the description, tip and wave views, which are looked up just
        // above; the button views are not assigned yet.
        updateTextViewDescription()
        showTextViewRecordTip()

        imageViewRecordStart = findViewById(R.id.image_view_record_start)
        tvBtnImport = findViewById(R.id.tv_btn_import)
        imageViewRecordPause = findViewById(R.id.image_view_record_pause)
        imageViewRecordContinue = findViewById(R.id.image_view_record_continue)

        imageViewRecordComplete = findViewById(R.id.image_view_record_complete)
        textViewComplete = findViewById(R.id.text_view_complete)
        imageViewRecordReset = findViewById(R.id.image_view_record_reset)
        textViewRecordReset=findViewById(R.id.text_view_record_reset)

        lottieAnimationView?.setImageAssetsFolder("lottieloader/")
        lottieAnimationView?.setAnimation("purple_counter.json")
        // The listener is attached once here; its onAnimationEnd is the only place that starts a
        // fresh recording.
        addLottieAnimationListener()

        val progressBar = findViewById<ProgressBar>(R.id.progress_bar)

        timeCounterUtil!!.setProgressBar(progressBar)

        // Both callbacks are created before the optional auto-start below, so an early countdown
        // end never passes a null startedListener.
        audioStartListener()

        audioStopListener()

        if (startRecord) {
            startCountDownAnimation()
        }

        importListener()
        setOnClickListener()
    }

    // 导入本地文件。
    private fun importListener(){
        // tvBtnImport is tracked even if null, but the click listener is only set when the view
        // exists.
        PageViewTracker.trackPageSource(tvBtnImport, SA_APP_VIEW_SCREEN_HELPER)
        tvBtnImport?.let {
            it.setOnClickListener(object : GKOnClickListener() {
                override fun onViewClick(viewId: Int, view: View?) {
                    MediaStoreFragment.create().show()
                }
            })
        }
    }

    /**
     * 添加开始录制监听
     */
    private fun audioStartListener() {
        startedListener = object : AudioRecorder.RecordCallback {

            override fun onResult(succeed: Boolean) {
                // Set on every result, success or not, which stops onResume from forcing the
                // continue layout afterwards.
                isFromPermission = true
                // Both branches re-enable the start button that startCountDownAnimation dimmed to
                // 0.6. Only success starts the timer, shows the pause layout and refreshes the
                // description.
                if (succeed) {
                    timeCounterUtil!!.start()
                    updateRecordButton("pause")
                    imageViewRecordStart?.let {
                        it.isEnabled = true
                        it.alpha = 1.0f
                    }
                    updateTextViewDescription()
                } else {
                    imageViewRecordStart?.let {
                        it.isEnabled = true
                        it.alpha = 1.0f
                    }
                }
            }

        }
    }

    /**
     * 添加停止录制监听
     */
    private fun audioStopListener() {
        stopListener = object : AudioRecorder.StopCallback {

            override fun onStopped() {
                // Runs after a stop requested with this callback (pause button or onStop): it
                // halts the timer, freezes the wave and offers continue.
                timeCounterUtil!!.stop()
                voiceWaveView!!.setPause(true)
                updateRecordButton("continue")
            }

        }
    }

    /**
     * 添加 lottie 动画监听
     */
    private fun addLottieAnimationListener() {
        lottieAnimationView?.addAnimatorListener(object : Animator.AnimatorListener {

            override fun onAnimationRepeat(animation: Animator) {
            }

            // Countdown finished: it clears the interrupted flag, hides the animation, starts a
            // new recording with isResume false and lets the wave move again.
            override fun onAnimationEnd(animation: Animator) {
                isAnimationOut = false
                lottieAnimationView?.visibility = View.GONE
                audioStartRecord(false)
                voiceWaveView!!.setPause(false)
                SA_APP_VIEW_SCREEN_HELPER.pageName = "录制"
            }

            override fun onAnimationCancel(animation: Animator) {
            }

            override fun onAnimationStart(animation: Animator) {
            }

        })
    }

    /**
     * Shared by the start button, the reset button and the startRecord argument. It dims and
     * disables start so it cannot be tapped during the countdown, and shows the start layout with
     * import hidden before playing.
     */
    private fun startCountDownAnimation(){
        if(isFirstLogin){
            textViewDescriptionTitle?.visibility = View.INVISIBLE
        }else{
            textViewRecordTip?.visibility = View.GONE
        }

        imageViewRecordStart?.let {
            it.isEnabled = false
            it.alpha = 0.6f
        }
        showRecordStartView(true)
        lottieAnimationView?.visibility = View.VISIBLE
        lottieAnimationView?.playAnimation()
    }

    private fun updateSharePreference(){
        // Only the first-login path writes the flag, and it always writes false.
        if (isFirstLogin) {
            PrefsHelper.putBoolean("IS_FIRST_LOGIN", false)
        }
    }

    private fun updateTextViewDescription(){
        // The first-login branch also clears isHaveRecord; both branches make the wave view
        // visible.
        if (isFirstLogin) {
            isHaveRecord = false
            textViewDescription?.visibility = View.VISIBLE
            voiceWaveView?.visibility = View.VISIBLE
            updateSharePreference()
        }else{
            textViewDescriptionTitle?.visibility = View.GONE
            voiceWaveView?.visibility = View.VISIBLE
        }
    }

    /**
     * Exactly one of the title and the tip is visible, chosen by isFirstLogin.
     */
    private fun showTextViewRecordTip(){
        if (isFirstLogin) {
            textViewDescriptionTitle?.visibility = View.VISIBLE
            textViewRecordTip?.visibility = View.GONE
        } else {
            textViewDescriptionTitle?.visibility = View.GONE
            textViewRecordTip?.visibility = View.VISIBLE
        }
    }

    private fun setOnClickListener() {

        PageViewTracker.trackPageSource(imageViewRecordStart, SA_APP_VIEW_SCREEN_HELPER, hashMapOf<String, Any>("icon_name" to "录制"))
        imageViewRecordStart!!.setOnClickListener(object : GKOnClickListener() {
            override fun onViewClick(viewId: Int, view: View) {
                // The countdown starts only if all three permissions are granted; a denial and an
                // error both end in the same toast.
                PermissionsRequestHelper.requestPermissions(activity, android.Manifest.permission.RECORD_AUDIO,
                        android.Manifest.permission.READ_EXTERNAL_STORAGE, android.Manifest.permission.WRITE_EXTERNAL_STORAGE)
                        .subscribe({ result ->
                            if (result) {
                                updateTextViewDescription()
                                startCountDownAnimation()
                            } else {
                                showShortToast("申请录音相关权限失败！")
                            }
                        }, {
                            showShortToast("申请录音相关权限失败！")
                        })
            }
        })

        PageViewTracker.trackPageName(imageViewRecordPause, "录制",null)
        imageViewRecordPause!!.setOnClickListener(object : GKOnClickListener() {
            override fun onViewClick(viewId: Int, view: View) {
                // Passing stopListener makes onStopped stop the timer and switch to the continue
                // layout.
                audioRecordHelper?.stopRecording(stopListener)
            }
        })

        PageViewTracker.trackPageName(imageViewRecordContinue, "录制", null)
        imageViewRecordContinue!!.setOnClickListener(object : GKOnClickListener() {
            override fun onViewClick(viewId: Int, view: View) {
                // When onStop interrupted the countdown, continue resumes that animation.
                // Recording then starts from onAnimationEnd with isResume false, not from here.
                if(isAnimationOut) {
                    showRecordStartView(true)
                    imageViewRecordStart?.let {
                        it.isEnabled = false
                        it.alpha = 0.6f
                    }
                    lottieAnimationView!!.resumeAnimation()
                    return
                }
                voiceWaveView!!.setPause(false)
                // isResume true appends to the existing recording; the pause layout is shown at
                // once, and onResult shows it again on success.
                audioStartRecord(true)
                updateRecordButton("pause")
            }
        })


        PageViewTracker.trackPageName(imageViewRecordComplete, "录制", hashMapOf<String, Any>("icon_name" to "录制完成"))
        imageViewRecordComplete!!.setOnClickListener(object : GKOnClickListener() {
            override fun onViewClick(viewId: Int, view: View) {
                // The helpers are non-null from initData until onDestroy nulls
                // audioRecognizeHelper, so this check only matters after teardown.
                if(audioRecordHelper != null && audioRecognizeHelper != null) {
                    recognizeAudio(audioRecordHelper!!, audioRecognizeHelper!!)
                }
            }
        })

        PageViewTracker.trackPageName(imageViewRecordReset, "录制", hashMapOf<String, Any>("icon_name" to "重录"))
        imageViewRecordReset!!.setOnClickListener(object : GKOnClickListener() {
            override fun onViewClick(viewId: Int, view: View?) {
                // Clears the progress and the wave, then reruns the countdown, whose end starts a
                // recording with isResume false.
                timeCounterUtil!!.resetProgress()
                voiceWaveView!!.resume()
                startCountDownAnimation()
            }
        })
    }

    private fun recognizeAudio(recorder: AudioRecorder, transcriber: AudioTranscriber) {
        if (isRecognizingAudio) {
            return
        }
        isRecognizingAudio = true

        showLoadingAnimation()
        addSubscription(bindFragment(recorder.mergeAsync()
                .flatMap {
                    // A null merge result is mapped to Observable.just(null) so the chain still
                    // completes, doAfterTerminate still runs and the subscriber simply ignores it.
                    if (it != null) {
                        transcriber.transcribePcm(it, SAMPLE_RATE, CHANNEL_COUNT)
                    } else {
                        Observable.just(null)
                    }
                })
                .doAfterTerminate {
                    isRecognizingAudio = false
                    dismissLoadingAnimation()
                }
                .subscribe({
                    // A non-null triple resets the recording UI first, then opens the preview with
                    // its first two values and the key and url of its third.
                    it?.let {
                        clearDataAndUpdateView()
                        PreviewFragment.newInstance(it.first, it.second, it.third.key!!,
                                it.third.url!!).show()
                    }
                }, {
                    showShortToast(it.message)
                }))
    }

    /**
     * 开始录制
     *
     * @param isResume true-继续录制 false-重新录制
     */
    private fun audioStartRecord(isResume: Boolean) {
        // this@AudioRecordFragment is needed because a bare this inside the object expression
        // would refer to the SampleListener.
        audioRecordHelper?.startRecording(this@AudioRecordFragment, isResume, object : SampleListener {

            override fun getChunkDurationMs(): Int {
                // Asks for a sample range roughly every 33 ms, about 30 wave updates per second.
                return 33
            }

            override fun onLeftRange(max: Int, min: Int) {
                // Scales a peak to at most 120 dp. For example, max = 16384 gives 16384 / 32767 ≈
                // 0.5, so on a density-2 screen (240 px) it pushes about 120 px. Math.abs lets a
                // negative min map the same way.
                val maxVoiceWavePx = Math.abs(max).toDouble() / Short.MAX_VALUE *
                        ScreenMetrics.dpToPx(120.0f)
                val minVoiceWavePx = Math.abs(min).toDouble() / Short.MAX_VALUE *
                        ScreenMetrics.dpToPx( 120.0f)
                voiceWaveView!!.pushLevels(maxVoiceWavePx.toInt(), minVoiceWavePx.toInt())
            }

            override fun onRightRange(max: Int, min: Int) {
                // The right channel is only logged; the wave shows the left channel alone.
                Logger.log("getSecondChannelAudioSampleRange", "max = " + max + ", min = " + min)
            }

        }, startedListener)
    }

    /**
     * 修改录制按钮状态
     */
    private fun updateRecordButton(state: String?) {
        // Any other value, including "start" and null, falls to the start layout with the import
        // button visible.
        when (state) {
            "continue" -> showRecordContinueView()
            "pause" -> showRecordPauseView()
            else -> showRecordStartView(false)
        }
    }

    private fun showRecordStartView(hideBtnImport: Boolean) {
        imageViewRecordStart!!.visibility = View.VISIBLE
        if(hideBtnImport) {
            tvBtnImport!!.visibility = View.GONE
        }else{
            tvBtnImport!!.visibility = View.VISIBLE
        }
        imageViewRecordPause!!.visibility = View.GONE

        imageViewRecordContinue!!.visibility = View.GONE
        imageViewRecordComplete!!.visibility = View.GONE
        textViewComplete!!.visibility = View.GONE
        imageViewRecordReset!!.visibility = View.GONE
        textViewRecordReset!!.visibility = View.GONE

        // Only the pause button, which is visible only in the pause layout, sets keepScreenOn to
        // true, so the screen is kept on while recording is active.
        imageViewRecordStart!!.keepScreenOn = false
    }

    private fun showRecordPauseView() {
        imageViewRecordStart!!.visibility = View.GONE
        tvBtnImport!!.visibility = View.GONE
        imageViewRecordPause!!.visibility = View.VISIBLE

        imageViewRecordContinue!!.visibility = View.GONE
        imageViewRecordComplete!!.visibility = View.GONE
        textViewComplete!!.visibility = View.GONE
        imageViewRecordReset!!.visibility = View.GONE
        textViewRecordReset!!.visibility = View.GONE

        imageViewRecordPause!!.keepScreenOn = true
    }

    private fun showRecordContinueView() {
        imageViewRecordStart!!.visibility = View.GONE
        tvBtnImport!!.visibility = View.GONE
        imageViewRecordPause!!.visibility = View.GONE
        imageViewRecordContinue!!.visibility = View.VISIBLE

        // While the countdown is interrupted, only continue is offered; complete and reset appear
        // once a real stop has happened.
        if(isAnimationOut){
            imageViewRecordComplete!!.visibility = View.GONE
            textViewComplete!!.visibility = View.GONE
            imageViewRecordReset!!.visibility = View.GONE
            textViewRecordReset!!.visibility = View.GONE
        }else{
            imageViewRecordComplete!!.visibility = View.VISIBLE
            textViewComplete!!.visibility = View.VISIBLE
            imageViewRecordReset!!.visibility = View.VISIBLE
            textViewRecordReset!!.visibility = View.VISIBLE
        }

        imageViewRecordContinue!!.keepScreenOn = false
    }

    /**
     * 清除录音数据，并更新录制前的 UI
     */
    private fun clearDataAndUpdateView() {
        // Clears the wave and the timer text, then shows the start layout with import visible,
        // ready for a new recording.
        voiceWaveView?.resume()
        timeCounterUtil?.resetDisplay()

        updateRecordButton("start")
    }

    override fun onResume() {
        super.onResume()

        // Restores the continue layout after the countdown or a recording was interrupted in
        // onStop, unless a start result has already set isFromPermission.
        if(!isFromPermission && (isAnimationOut || isHaveRecord)) {
            updateRecordButton("continue")
        }
    }

    override fun onStop() {
        super.onStop()

        // Pausing rather than letting the animation finish keeps onAnimationEnd from starting a
        // recording while the screen is stopped.
        if(lottieAnimationView!!.isAnimating()){
            isAnimationOut = true
            lottieAnimationView!!.pauseAnimation()
        }

        // A live recordInstance means capture was running; stopping it with stopListener leaves
        // the continue layout ready for onResume.
        if(audioRecordHelper?.recordInstance == null){
            isHaveRecord = false
        }else{
            isHaveRecord = true
            audioRecordHelper!!.stopRecording(stopListener)
        }

    }

    override fun onDestroy() {
        super.onDestroy()
        // Recording is stopped before quit, and the transcriber is released and nulled so the
        // completion handler's null check skips recognition afterwards.
        audioRecordHelper?.stopRecording()
        audioRecordHelper?.quit()
        audioRecognizeHelper?.release()
        audioRecognizeHelper = null
        voiceWaveView?.release()
        timeCounterUtil!!.stopAndReset()
    }

    override fun getCustomAnimations(): IntArray {
        // On a first showing, the first two animation slots are 0 and the last two use the
        // slide-pop animations; otherwise the base class decides.
        return if (showForFirstTime) {
            intArrayOf(0, 0, R.anim.slide_pop_show, R.anim.slide_pop_exit)
        } else {
            super.getCustomAnimations()
        }
    }

    private fun showLoadingAnimation() {
        // Creates and shows a dialog only when none is held, so repeated calls never stack
        // dialogs.
        if (loadingAnimationDialogFragment == null) {
            loadingAnimationDialogFragment = LoadingAnimationDialogFragment.create()
            loadingAnimationDialogFragment!!.show()
        }
    }

    private fun dismissLoadingAnimation() {
        // dismissAllowingStateLoss lets doAfterTerminate close the dialog even after the
        // fragment's state has been saved; nulling the field allows the next show.
        loadingAnimationDialogFragment?.dismissAllowingStateLoss()
        loadingAnimationDialogFragment = null
    }

    override fun onHintChanged(hint: CharSequence?) {
        // Hints from the transcriber update the dialog only while one is held; otherwise they are
        // dropped.
        loadingAnimationDialogFragment?.let {
            it.setHint(hint)
        }
    }

    override fun getViewLayoutId(): Int {
        return R.layout.fragment_audio_record
    }

}
