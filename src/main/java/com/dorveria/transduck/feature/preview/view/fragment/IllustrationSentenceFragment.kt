/*
 * Lets the user edit the illustrations attached to the sentences of one page. Several RxBus
 * subscriptions, each filtered to this fragment's pageId, change the shared `sentences` list
 * through SentenceEditor and then redraw the list. Picking an image runs through
 * getSelectImageObservable: it picks a photo from storage, queries the image's info endpoint, and
 * builds a thumbnail URL capped at ILLUSTRATION_MAX_WIDTH × ILLUSTRATION_MAX_HEIGHT. Every stream
 * is wrapped in bindFragment and registered with addSubscription, so it shares the base fragment's
 * lifecycle handling. newInstance packs the page data into arguments, with the sentence list
 * serialized to JSON by Gson.
 */
package com.dorveria.transduck.feature.preview.view.fragment

import android.os.Bundle
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import com.google.gson.Gson
import com.image.api.info.model.ImageInfo
import com.image.api.info.model.ImageInfoService
import com.dorveria.transduck.R
import com.dorveria.transduck.common.GKOnClickListener
import com.dorveria.transduck.common.media.StoragePhotoPicker
import com.dorveria.transduck.common.event.action.IgnoreThrowableAction
import com.dorveria.transduck.common.event.action.SafeAction1
import com.dorveria.transduck.common.event.bus.RxBus
import com.dorveria.transduck.feature.account.error.ToastErrorHandler
import com.dorveria.transduck.feature.preview.model.Sentence
import com.dorveria.transduck.feature.preview.model.editor.sentence.SentenceEditor
import com.dorveria.transduck.feature.preview.model.event.ApplySentenceEvent
import com.dorveria.transduck.feature.preview.model.event.ChooseImageEvent
import com.dorveria.transduck.feature.preview.model.event.ClearSentenceEvent
import com.dorveria.transduck.feature.preview.model.event.InsertImageEvent
import com.dorveria.transduck.feature.preview.model.event.ResetSentenceEvent
import com.dorveria.transduck.feature.preview.model.event.SentenceImageEvent
import com.dorveria.transduck.feature.preview.view.adapter.BaseSentenceAdapter
import com.dorveria.transduck.feature.preview.view.adapter.IllustrationSentenceAdapter
import com.dorveria.transduck.feature.preview.view.helper.UserGuideHelper
import com.dorveria.transduck.feature.preview.view.popupwindow.InsertImagePopupWindow
import com.dorveria.transduck.feature.preview.view.popupwindow.PausePopupWindow
import com.dorveria.transduck.feature.preview.view.popupwindow.RestorePopupWindow
import com.dorveria.transduck.client.RetrofitClient
import rx.Observable
import rx.functions.Action1
import rx.schedulers.Schedulers

/**
 * Holds the toolbar buttons and the guide helper; all of them are looked up in initView and partly
 * released in clearView.
 */
class IllustrationSentenceFragment : BaseSentenceFragment() {
    private var cancelButton: ImageView? = null
    private var confirmButton: TextView? = null
    private var previewButton: TextView? = null
    private var guideHelper: UserGuideHelper? = null

    override fun getViewLayoutId(): Int {
        return R.layout.fragment_illustration_sentence
    }

    /**
     * super.initView runs first so the base view state exists before the buttons are looked up.
     * All three buttons share gkOnClickListener, which dispatches on the view id. UserGuideHelper
     * is built on the fragment's root view.
     */
    override fun initView(savedInstanceState: Bundle?) {
        super.initView(savedInstanceState)

        cancelButton = findViewById(R.id.image_view_cancel)
        confirmButton = findViewById(R.id.text_view_confirm)
        previewButton = findViewById(R.id.text_view_preview)
        cancelButton?.setOnClickListener(gkOnClickListener)
        confirmButton?.setOnClickListener(gkOnClickListener)
        previewButton?.setOnClickListener(gkOnClickListener)
        guideHelper = UserGuideHelper(view)
    }

    override fun getAdapter(): BaseSentenceAdapter {
        // sentences, typefaceAlias and textColorStandard are force-unwrapped, so they must be set
        // before the adapter is requested or this throws a NullPointerException; textColorMajor
        // may be null.
        return IllustrationSentenceAdapter(pageId, sentences!!, typefaceAlias!!, textColorStandard!!, textColorMajor)
    }

    /**
     * The guide helper is released before its reference is dropped so it can free whatever it
     * holds on the view.
     */
    override fun clearView() {
        super.clearView()

        cancelButton = null
        guideHelper?.release()
        guideHelper = null
    }

    override fun initSubscription() {
        super.initSubscription()

        // Every handler below follows the same pattern: the destructured first component of the
        // event is compared with pageId, so events for other pages are ignored.
        // IgnoreThrowableAction swallows stream errors rather than surfacing them.
        addSubscription(
                bindFragment(RxBus.toObservable(ChooseImageEvent::class.java))
                        .filter { (id) -> pageId == id }
                        .subscribe(object : SafeAction1<ChooseImageEvent>() {
                            override fun doAction(event: ChooseImageEvent) {
                                chooseImage(event)
                            }
                        }, IgnoreThrowableAction())
        )

        addSubscription(
                bindFragment(RxBus.toObservable(ApplySentenceEvent::class.java))
                        .filter { (id) -> pageId == id }
                        .subscribe(object : SafeAction1<ApplySentenceEvent>() {
                            override fun doAction(event: ApplySentenceEvent) {
                                // If the sentence list has not been set, the event is dropped and
                                // no redraw happens.
                                sentences?.let { sentences ->
                                    SentenceEditor.pause(sentences, event.sentence)
                                    updateRecyclerView()
                                }
                            }
                        }, IgnoreThrowableAction())
        )

        addSubscription(
                bindFragment(RxBus.toObservable(ClearSentenceEvent::class.java))
                        .filter { (id) -> pageId == id }
                        .subscribe(object : SafeAction1<ClearSentenceEvent>() {
                            override fun doAction(event: ClearSentenceEvent) {
                                sentences?.let { sentences ->
                                    SentenceEditor.restore(sentences, event.sentence)
                                    updateRecyclerView()
                                }
                            }
                        }, IgnoreThrowableAction())
        )

        // Opens the pause or restore popup for the sentence named in the event.
        addSubscription(
                bindFragment(RxBus.toObservable(SentenceImageEvent::class.java))
                        .filter { (id) -> pageId == id }
                        .subscribe(object : SafeAction1<SentenceImageEvent>() {
                            override fun doAction(event: SentenceImageEvent) {
                                showSentenceImagePopup(event)
                            }
                        }, IgnoreThrowableAction())
        )

        addSubscription(
                bindFragment(RxBus.toObservable(ResetSentenceEvent::class.java))
                        .filter { (id) -> pageId == id }
                        .subscribe(object : SafeAction1<ResetSentenceEvent>() {
                            override fun doAction(event: ResetSentenceEvent) {
                                sentences?.let { sentences ->
                                    SentenceEditor.reset(sentences, event.sentence)
                                    updateRecyclerView()
                                }
                            }
                        }, IgnoreThrowableAction())
        )
        // Here replaceImage is true and insertBefore keeps its default of false; the popup's
        // INSERT item passes the opposite flags.
        addSubscription(
                bindFragment(RxBus.toObservable(InsertImageEvent::class.java))
                        .filter { (id) -> pageId == id }
                        .subscribe(object : SafeAction1<InsertImageEvent>() {
                            override fun doAction(event: InsertImageEvent) {
                                chooseNewImage(true, event.sentence)
                            }
                        }, IgnoreThrowableAction())
        )

    }


    /**
     * Empty or null URLs are filtered out, so a cancelled pick or an image without dimensions
     * changes nothing. Errors are shown as toasts by ToastErrorHandler. The redraw runs even when
     * `sentences` is null.
     */
    private fun chooseImage(event: ChooseImageEvent) {
        addSubscription(
                bindFragment(
                        getSelectImageObservable()
                )
                        .filter { imageUrl -> !imageUrl.isNullOrEmpty() }
                        .subscribe(object : SafeAction1<String>() {
                            override fun doAction(imageUrl: String) {
                                sentences?.let { SentenceEditor.setImage(it, event.sentence, imageUrl) }
                                updateRecyclerView()
                            }
                        }, ToastErrorHandler(this@IllustrationSentenceFragment))
        )
    }

    /**
     * The picker is given the same width and height bounds as the thumbnail URL. Example: a
     * 1024×300 picked image gives w = min(1024, 640) = 640 and h = min(300, 480) = 300, so the URL
     * becomes "url?imageView2/1/w/640/h/300". A 320×200 image keeps 320×200.
     */
    private fun getSelectImageObservable(): Observable<String?> {
        return StoragePhotoPicker.pickPhoto(activity, ILLUSTRATION_MAX_WIDTH, ILLUSTRATION_MAX_HEIGHT, null)
                .flatMap { imageUrl: String? ->
                    if (imageUrl.isNullOrEmpty()) {
                        // Emitting null instead of an error lets callers drop a cancelled pick
                        // through their isNullOrEmpty filter.
                        Observable.just<String?>(null)
                    } else {
                        // The image-info request goes to imageUrl with "?imageInfo" appended, and
                        // subscribeOn(Schedulers.io()) keeps this network call off the calling
                        // thread.
                        RetrofitClient.getInstance()
                                .createService(ImageInfoService::class.java)
                                .getImageInfo("$imageUrl?imageInfo")
                                .subscribeOn(Schedulers.io())
                                // Builds a thumbnail url whose size does not exceed the illustration bounds
                                .map { imageInfo: ImageInfo? ->
                                    if (imageInfo == null || imageInfo.width == null || imageInfo.height == null) {
                                        // A missing info object or missing width or height yields
                                        // null, which downstream filters discard.
                                        null
                                    } else {
                                        val width = Math.min(imageInfo.width!!, ILLUSTRATION_MAX_WIDTH)
                                        val height = Math.min(imageInfo.height!!, ILLUSTRATION_MAX_HEIGHT)
                                        "$imageUrl?imageView2/1/w/$width/h/$height"
                                    }
                                }
                    }
                }
    }

    /**
     * The event's type string selects the popup. Any value other than "restore" or "pause", or a
     * null context, means no popup is shown and nothing is subscribed.
     */
    private fun showSentenceImagePopup(event: SentenceImageEvent) {
        val insertImagePopupWindow = context?.let { context ->
            when (event.type) {
                "restore" -> RestorePopupWindow(context)

                "pause" -> PausePopupWindow(context)

                else -> null
            }
        }
        insertImagePopupWindow?.let {
            addSubscription(
                    bindFragment(
                            it.showAt(event.view)
                    ).subscribe(object : Action1<InsertImagePopupWindow.ClickItem?> {
                        // A null item, or one not handled below, leaves the sentences unchanged.
                        override fun call(item: InsertImagePopupWindow.ClickItem?) {
                            item?.let {
                                when (it) {
                                    InsertImagePopupWindow.ClickItem.PAUSE -> sentences?.let { sentences ->
                                        SentenceEditor.pause(sentences, event.sentence)
                                        updateRecyclerView()
                                    }
                                    InsertImagePopupWindow.ClickItem.RESTORE -> sentences?.let { sentences ->
                                        SentenceEditor.restore(sentences, event.sentence)
                                        updateRecyclerView()
                                    }
                                    // INSERT passes replaceImage = false and the event's
                                    // insertBefore flag, so the new image goes before or after the
                                    // sentence instead of replacing it.
                                    InsertImagePopupWindow.ClickItem.INSERT -> chooseNewImage(false, event.sentence, event.insertBefore)
                                    else -> {
                                    }
                                }
                            }
                        }
                    }, ToastErrorHandler(this@IllustrationSentenceFragment))
            )
        }
    }

    /**
     * The subscriber only redraws the list. Any change to the sentence list is left to the
     * observable returned by prepareNewImage, which is handed the picker stream. If `sentences` is
     * null, nothing is subscribed.
     */
    private fun chooseNewImage(replaceImage: Boolean, sentence: Sentence, insertBefore: Boolean = false) {
        sentences?.let { sentences ->
            addSubscription(
                    bindFragment(
                            SentenceEditor.prepareNewImage(replaceImage, insertBefore, sentences, sentence, getSelectImageObservable())
                    )
                            .filter { imageUrl -> !imageUrl.isNullOrEmpty() }
                            .subscribe(object : SafeAction1<String>() {
                                override fun doAction(s: String) {
                                    updateRecyclerView()
                                }
                            }, ToastErrorHandler(this@IllustrationSentenceFragment))
            )
        }
    }

    /**
     * Although this property is declared below initView, it is initialized during construction, so
     * it is set before initView attaches it. Confirm posts the sentence-updated event before
     * back(), so listeners receive the edits before the fragment leaves. Clicks on
     * text_view_preview fall into the empty else branch.
     */
    private val gkOnClickListener = object : GKOnClickListener() {
        override fun onViewClick(id: Int, view: View) {
            when (id) {
                R.id.image_view_cancel -> back()
                R.id.text_view_confirm -> {
                    postSentenceUpdatedEvent()
                    back()
                }
                else -> {
                }
            }
        }
    }


    companion object {

        /**
         * These bounds are shared by the photo picker and the thumbnail URL, so a width or height
         * in the URL never exceeds 640 or 480.
         */
        const val ILLUSTRATION_MAX_WIDTH = 640
        const val ILLUSTRATION_MAX_HEIGHT = 480

        /**
         * The key strings must match the code that reads these arguments. The sentences are stored
         * as a Gson JSON string rather than a parcelable list, so Sentence must round-trip through
         * Gson. The nullable strings are put in as-is and may be null.
         */
        @JvmStatic
        fun newInstance(wordDanceId: String, backgroundColor: String?, backgroundPicturePath: String?, audioPath: String?, sentences: ArrayList<Sentence>,
                        typefaceAlias: String?, colorStringStandard: String?, textColorMajor: String?): IllustrationSentenceFragment {
            return IllustrationSentenceFragment()
                    .also {
                        it.arguments = Bundle()
                                .also { bundle ->
                                    bundle.putString("word_dance_id", wordDanceId)
                                    bundle.putString("background_color", backgroundColor)
                                    bundle.putString("background_picture_path", backgroundPicturePath)
                                    bundle.putString("audio_path", audioPath)
                                    bundle.putString("sentences", Gson().toJson(sentences))
                                    bundle.putString("typeface_alias", typefaceAlias)
                                    bundle.putString("color_string_standard", colorStringStandard)
                                    bundle.putString("text_color_major", textColorMajor)
                                }
                    }
        }
    }
}
