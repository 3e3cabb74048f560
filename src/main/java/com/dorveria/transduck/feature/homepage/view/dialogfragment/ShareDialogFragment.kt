/*
 * Bottom dialog that offers three share targets (WeChat message, moments, Weibo), a save-to-device
 * download and cancel, all routed through one click listener. initData reads its settings from the
 * fragment arguments built by one of two factories and parses the item from JSON through
 * SelectionTypeToken. In normal mode a click stores the target in type and passes a screenshot and
 * the item to ScreenshotHelper.share. Results come back as RxBus events for this pageId, are
 * tracked, and close the dialog. In pre-publish mode the download button is hidden and no share
 * runs: a ShareEvent carrying the chosen target is posted instead. A download asks for storage
 * permission, shows a loading dialog with a percentage, and posts a DownloadCompleteEvent tagged
 * with eventFilter.
 */
package com.dorveria.transduck.feature.homepage.view.dialogfragment

import android.Manifest
import android.os.Bundle
import android.os.Environment
import android.view.Gravity
import android.view.View
import android.view.WindowManager
import android.widget.TextView
import com.google.gson.Gson
import com.dorveria.transduck.R
import com.dorveria.transduck.common.GKOnClickListener
import com.dorveria.transduck.common.Logger
import com.dorveria.transduck.common.event.action.IgnoreThrowableAction
import com.dorveria.transduck.common.event.bus.RxBus
import com.dorveria.transduck.common.component.share.code.ShareCodes
import com.dorveria.transduck.common.media.PermissionsRequestHelper
import com.dorveria.transduck.common.view.dialogfragment.GKDialogFragment
import com.dorveria.transduck.api.model.ShareItem
import com.dorveria.transduck.feature.audio.view.dialogfragment.LoadingAnimationDialogFragment
import com.dorveria.transduck.feature.cache.FileStorage
import com.dorveria.transduck.feature.homepage.data.api.HomepageTracker
import com.dorveria.transduck.feature.homepage.data.event.DownloadCompleteEvent
import com.dorveria.transduck.feature.homepage.model.event.ShareEvent
import com.dorveria.transduck.feature.preview.view.helper.ScreenshotHelper
import com.dorveria.transduck.feature.sensors.tracking.share.SensorsTracker
import com.dorveria.transduck.feature.transfer.FileDownloader
import com.dorveria.transduck.feature.video.export.VideoExporter
import com.dorveria.transduck.feature.wechat.share.event.WeChatShareEvent
import com.dorveria.transduck.feature.weibo.share.event.WeiboShareEvent
import java.io.File
import java.util.concurrent.TimeUnit
import rx.android.schedulers.AndroidSchedulers
import rx.functions.Action0
import rx.functions.Action1
import rx.functions.Func1

/**
 * Implements VideoExporter.HintListener so hint text from an export goes to the same loading
 * dialog as the download progress.
 */
class ShareDialogFragment : GKDialogFragment(), VideoExporter.HintListener {
    private var text_view_cancel: TextView? = null
    private var text_view_download: TextView? = null
    private var text_view_moment: TextView? = null
    private var text_view_wechat: TextView? = null
    private var text_view_weibo: TextView? = null
    /**
     * Share target picked by the last click: "location", "message", "moments" or "weibo". share(),
     * postShareSensors() and the ShareEvent post all read it, so each click branch sets it before
     * they run.
     */
    private var type: String? = null
    private var selection: ShareItem? = null
    private var pageName: String? = null
    private var loadingDialog: LoadingAnimationDialogFragment? = null
    //分享的事件过滤标识
    private var eventFilter: Int? = null
    /**
     * True only when built by newInstance. createWithArgs never writes this key, so getBoolean
     * reads false, and it is null only without arguments; checks use != true and == true so null
     * acts like false.
     */
    private var shareBeforePublish: Boolean? = null

    /**
     * Passed unchanged to SensorsTracker.trackShare; getInt yields 0 when the key is absent, as
     * with newInstance.
     */
    private var playedSeconds: Int? = null
    private var duration: Int? = null

    /**
     * A single handler serves all five buttons: each branch sets type first, and the trailing
     * block then handles pre-publish mode.
     */
    private val gkOnclickListener = object : GKOnClickListener() {
        override fun onViewClick(viewId: Int, view: View) {
            when (viewId) {
                // Tracks the download and starts it, then closes the sheet. This button only gets
                // the listener when shareBeforePublish is not true, so the pre-publish block below
                // is skipped for it.
                R.id.text_view_download -> {
                    type = "location"
                    HomepageTracker.trackDownload(selection?.title, selection?.id)
                    postShareSensors()
                    downloadImpl()
                    dismissAllowingStateLoss()
                }
                R.id.text_view_wechat -> {
                    type = "message"
                    // In normal mode the share starts at once; in pre-publish mode it is left to
                    // whoever receives the ShareEvent posted below.
                    if (shareBeforePublish != true) {
                        share()
                    }
                }
                R.id.text_view_moment -> {
                    type = "moments"
                    if (shareBeforePublish != true) {
                        share()
                    }
                }
                R.id.text_view_weibo -> {
                    type = "weibo"
                    if (shareBeforePublish != true) {
                        share()
                    }
                }
                // Cancel sets no type, so unless an earlier click set one, the block below skips.
                R.id.text_view_cancel -> dismissAllowingStateLoss()
            }
            // Pre-publish mode: for example, tapping Weibo sets type to "weibo", posts
            // ShareEvent(filter, "weibo") and closes without sharing anything.
            if (shareBeforePublish == true && !type.isNullOrEmpty()) {
                val filter = eventFilter
                // eventFilter is null only when arguments were absent; then nothing is posted, but
                // the dialog still closes.
                if (filter != null) {
                    RxBus.post(ShareEvent(filter, type!!))
                }
                dismissAllowingStateLoss()
            }
        }
    }

    override fun getViewLayoutId(): Int = R.layout.dialog_fragment_share

    /**
     * All fields come from the fragment arguments. initView reads shareBeforePublish, which is set
     * here.
     */
    override fun initData(bundle: Bundle?) {
        super.initData(bundle)
        val arguments = arguments
        shareBeforePublish = arguments?.getBoolean(ARG_SHARE_BEFORE_PUBLISH)
        pageName = arguments?.getString(ARG_PAGE_NAME)
        eventFilter = arguments?.getInt(ARG_EVENT_FILTER)
        // A malformed JSON string is only logged and leaves selection null; Gson returns null for
        // a null string, as with newInstance. With no selection, share() just closes and
        // downloadImpl() does nothing.
        try {
            val gson = Gson()
            selection = gson.fromJson<ShareItem>(arguments?.getString(ARG_MODEL_STRING), SelectionTypeToken().type)
        } catch (e: Exception) {
            Logger.log(TAG, e.message)
        }

        playedSeconds = arguments?.getInt(ARG_PLAYED_SECONDS)
        duration = arguments?.getInt(ARG_DURATION)
    }

    /**
     * Listens for share results from WeChat and Weibo. The pageId filter stops results meant for
     * other pages from closing this dialog, and stream errors are ignored through
     * IgnoreThrowableAction.
     */
    override fun initSubscription() {
        super.initSubscription()
        addSubscription(bindFragment(RxBus.toObservable(WeChatShareEvent::class.java))
                .filter(Func1<WeChatShareEvent, Boolean> { it.pageId == pageId })
                .subscribe(Action1<WeChatShareEvent> { handleWeChatShareBackEvent(it) }, IgnoreThrowableAction()))
        addSubscription(bindFragment(RxBus.toObservable(WeiboShareEvent::class.java))
                .filter(Func1<WeiboShareEvent, Boolean> { it.pageId == pageId })
                .subscribe(Action1<WeiboShareEvent> { handleWeiBoShareBackEvent(event = it) }, IgnoreThrowableAction()))
    }

    /**
     * The returned message is always shown, but the share is tracked only when the code equals
     * ShareCodes.WeChat.code; the dialog closes either way.
     */
    private fun handleWeChatShareBackEvent(event: WeChatShareEvent) {
        showShortToast(event.message)
        //只有在用户已经分享的情况下
        if (ShareCodes.WeChat.code == event.code) {
            postShareSensors()
            HomepageTracker.trackShare(selection?.title, selection?.id)
        }
        dismissAllowingStateLoss()
    }

    /**
     * Only code 0 is tracked as a share; any other code closes the dialog without tracking.
     */
    private fun handleWeiBoShareBackEvent(event: WeiboShareEvent) {
        when {
            event.code == 0 -> {
                postShareSensors()
                HomepageTracker.trackShare(selection?.title, selection?.id)
            }
        }
        dismissAllowingStateLoss()
    }


    /**
     * In pre-publish mode the download view is hidden and gets no listener, so that mode offers
     * only the three share targets and cancel.
     */
    override fun initView(arguments: Bundle?) {
        text_view_wechat = findViewById(R.id.text_view_wechat)
        text_view_wechat?.setOnClickListener(gkOnclickListener)
        text_view_moment = findViewById(R.id.text_view_moment)
        text_view_moment?.setOnClickListener(gkOnclickListener)
        text_view_weibo = findViewById(R.id.text_view_weibo)
        text_view_weibo?.setOnClickListener(gkOnclickListener)
        text_view_download = findViewById(R.id.text_view_download)
        if (shareBeforePublish != true) {
            text_view_download?.visibility = View.VISIBLE
            text_view_download?.setOnClickListener(gkOnclickListener)
        } else {
            text_view_download?.visibility = View.GONE
        }
        text_view_cancel = findViewById(R.id.text_view_cancel)
        text_view_cancel?.setOnClickListener(gkOnclickListener)
    }

    /**
     * Window layout is applied in onStart, with the dialog window null-checked: full width,
     * content height, no dimming, anchored to the bottom with the custom animation.
     */
    override fun onStart() {
        super.onStart()
        val window = dialog?.window
        if (window != null) {
            val layoutParams = window.attributes
            layoutParams.width = WindowManager.LayoutParams.MATCH_PARENT
            layoutParams.height = WindowManager.LayoutParams.WRAP_CONTENT
            layoutParams.dimAmount = 0f
            window.attributes = layoutParams
            window.setGravity(Gravity.BOTTOM)
            window.setWindowAnimations(R.style.background_choose_dialog_fragment)
        }
    }

    /**
     * Drops the view references held in fields.
     */
    override fun clearView() {
        super.clearView()
        text_view_wechat = null
        text_view_moment = null
        text_view_weibo = null
        text_view_download = null
        text_view_cancel = null
    }

    /**
     * Only selection is cleared; afterwards share() just dismisses and downloadImpl() does
     * nothing.
     */
    override fun clearData() {
        super.clearData()
        selection = null
    }

    /**
     * type is always set by the click branch that calls this. Without a selection there is nothing
     * to share, so the dialog simply closes.
     */
    private fun share() {
        if (selection != null) {
            ScreenshotHelper.share(pageId, type!!, ScreenshotHelper.capture(this), selection!!)
        } else {
            dismissAllowingStateLoss()
        }
    }

    /**
     * Needs both a URL and a title, since the title names the saved file. The download starts only
     * if permission is granted; a denial posts nothing, while an error from the permission stream
     * posts a failed DownloadCompleteEvent.
     */
    private fun downloadImpl() {
        if (selection != null) {
            val url = selection?.url
            val title = selection?.title
            if (!url.isNullOrEmpty() && !title.isNullOrEmpty()) {
                PermissionsRequestHelper.requestPermissions(this, Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                        .subscribe(Action1<Boolean> { granted ->
                            if (granted) {
                                download(url, title!!)
                            }
                        }, Action1<Throwable> { RxBus.post(DownloadCompleteEvent(eventFilter, false)) })
            }
        }
    }

    /**
     * The target path is built from the DCIM directory, a fixed folder name, the item title and
     * the mp4 extension.
     */
    private fun download(url: String, name: String) {
        startAnimation()
        val path = FileStorage.publicStoragePath(Environment.DIRECTORY_DCIM, "倒鸭子", name, "mp4")
        // Progress is sampled every 500 ms; progress updates and completion are delivered on the
        // main thread.
        FileDownloader.download(url, path)
                .sample(500, TimeUnit.MILLISECONDS)
                .observeOn(AndroidSchedulers.mainThread())
                .doOnCompleted(Action0 {
                    // the download finished; report whether the file actually landed on disk
                    if (File(path).exists()) {
                        RxBus.post(DownloadCompleteEvent(eventFilter, true, path))
                    } else {
                        RxBus.post(DownloadCompleteEvent(eventFilter, false))
                    }
                })
                .doOnError(Action1<Throwable> { RxBus.post(DownloadCompleteEvent(eventFilter, false)) })
                .doOnTerminate(Action0 { stopAnimation() })
                .subscribe(Action1<FileDownloader.DownloadInfo> { t -> loadingDialog?.setHint("正在下载(" + (t.fileSizeDownloaded.toFloat() / t.fileSize * 100).toInt() + "%)") }, IgnoreThrowableAction())
    }

    //弹出下载loading框
    private fun startAnimation() {
        // One loading dialog is created on first use and reused for later downloads.
        if (loadingDialog == null) {
            loadingDialog = LoadingAnimationDialogFragment()
        }
        loadingDialog?.show()
    }

    private fun stopAnimation() {
        loadingDialog?.dismiss()
    }

    /**
     * Export hint text goes to the loading dialog; if none was ever created, it is dropped.
     */
    override fun onHintChanged(text: CharSequence?) {
        loadingDialog?.setHint(text)
    }

    /**
     * Reports the current type together with the item fields, so type must already be set, as it
     * is by the click that led here.
     */
    private fun postShareSensors() {
        SensorsTracker.trackShare(pageName, type, selection?.id, selection?.nickname, selection?.title, selection?.category, duration, playedSeconds, selection?.source)
    }

    companion object {

        private const val TAG = "ShareDialogFragment"
        private const val ARG_PAGE_NAME = "page_name"
        private const val ARG_MODEL_STRING = "model"
        private const val ARG_EVENT_FILTER = "event_filter"
        /**
         * Only newInstance writes this key, always as true.
         */
        private const val ARG_SHARE_BEFORE_PUBLISH = "share_video"
        private const val ARG_PLAYED_SECONDS = "played_seconds"
        private const val ARG_DURATION = "duration"

        /**
         * @param eventFilter   下载完成后的事件过滤标识
         * @return              分享dialog
         */
        @JvmStatic
        fun newInstance(eventFilter: Int): ShareDialogFragment {
            val dialogFragment = ShareDialogFragment()
            val args = Bundle()
            args.putInt(ARG_EVENT_FILTER, eventFilter)
            // Marks pre-publish mode. No selection, page name or tracking values are stored, so
            // this dialog only reports the chosen target through a ShareEvent.
            args.putBoolean(ARG_SHARE_BEFORE_PUBLISH, true)
            dialogFragment.arguments = args
            return dialogFragment
        }

        /**
         * @param pageName      页面的名称，分享跟踪使用
         * @param eventFilter   下载完成后的事件过滤标识
         * @param selection     选中内容的JSON
         * @param playedSeconds    播放进度，分享跟踪用
         * @param duration          总进度，分析跟踪用
         *
         * @return              分享dialog
         */
        @JvmStatic
        fun createWithArgs(pageName: String, eventFilter: Int, selection: String?, playedSeconds: Int, duration: Int): ShareDialogFragment {
            // Leaves the pre-publish key unset, which reads back as false and gives the normal
            // share-and-download mode. A null selection string leaves nothing to share or
            // download.
            val args = Bundle()
            args.putString(ARG_PAGE_NAME, pageName)
            args.putInt(ARG_EVENT_FILTER, eventFilter)
            args.putString(ARG_MODEL_STRING, selection)
            args.putInt(ARG_PLAYED_SECONDS, playedSeconds)
            args.putInt(ARG_DURATION, duration)
            val dialogFragment = ShareDialogFragment()
            dialogFragment.arguments = args
            return dialogFragment
        }
    }
}
