/*
 * Base fragment for sentence preview screens. It reads the word-dance id, colours, typeface, audio
 * path and a JSON list of sentences from its arguments, fills in defaults, and builds a
 * PreviewUploader for the background. It relies on initData having run before initView, because
 * the view step attaches the subclass's adapter only when isParamValid holds and paints the
 * background from that helper. Subclasses refresh the list through updateRecyclerView, broadcast
 * changes on RxBus with postSentenceUpdatedEvent, and track a single progress dialog through the
 * dialog helpers, while clearView and clearData drop the view references and the data
 * respectively.
 */
package com.dorveria.transduck.feature.preview.view.fragment

import android.graphics.Color
import android.os.Bundle
import android.support.v7.widget.RecyclerView
import android.widget.ImageView

import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.nostra13.universalimageloader.core.ImageLoader
import com.dorveria.transduck.R
import com.dorveria.transduck.common.Logger
import com.dorveria.transduck.common.event.bus.RxBus
import com.dorveria.transduck.common.view.util.ResourceUtils
import com.dorveria.transduck.common.view.dialogfragment.BaseProgressDialog
import com.dorveria.transduck.common.view.fragment.FDFragment
import com.dorveria.transduck.feature.preview.image.PreviewUploader
import com.dorveria.transduck.feature.preview.model.Sentence
import com.dorveria.transduck.feature.preview.model.event.SentenceUpdatedEvent
import com.dorveria.transduck.feature.preview.edit.BitmapLoader
import com.dorveria.transduck.feature.preview.view.adapter.BackgroundChooseAdapter
import com.dorveria.transduck.feature.preview.view.adapter.BaseSentenceAdapter
import com.dorveria.transduck.feature.preview.view.adapter.ColorAdapter

abstract class BaseSentenceFragment : FDFragment() {

    companion object Companion {

        private const val TAG = "BaseSentenceFragment"

        /**
         * Keys under which callers put string values into the arguments bundle; ARG_SENTENCES
         * holds the sentence list as a JSON string.
         */
        const val ARG_WORD_DANCE_ID = "word_dance_id"
        const val ARG_BACKGROUND_COLOR = "background_color"
        const val ARG_BACKGROUND_IMAGE = "background_picture_path"
        const val ARG_AUDIO_PATH = "audio_path"
        const val ARG_TYPEFACE_ALIAS = "typeface_alias"
        const val ARG_TEXT_COLOR_STANDARD = "color_string_standard"
        const val ARG_TEXT_COLOR_MAJOR = "text_color_major"
        const val ARG_SENTENCES = "sentences"
    }

    protected var wordDanceId: String? = null
    protected var audioPath: String? = null
    /**
     * Parsed from JSON in initArguments; it stays null when that JSON is missing or fails to
     * parse, which makes isParamValid false.
     */
    protected var sentences: ArrayList<Sentence>? = null
    protected var typefaceAlias: String? = null
    var textColorStandard: String? = null
    var textColorMajor: String? = null
    /**
     * Either of these two may be empty, but checkArguments makes sure that at least one is
     * non-empty before both are handed to PreviewUploader.
     */
    private var backgroundColor: String? = null
    private var backgroundImage: String? = null
    /**
     * Built once in initData from the defaulted background values; updateBackground reads
     * imagePath, backgroundColor and isLocalPicture from it.
     */
    protected var backgroundHelper: PreviewUploader? = null
    private var backgroundImageView: ImageView? = null
    protected var recyclerView: RecyclerView? = null
    private var progressDialog: BaseProgressDialog? = null

    override fun initData(bundle: Bundle?) {
        super.initData(bundle)
        initArguments()
        initBackgroundHelper()
    }

    private fun initArguments() {
        arguments?.let {
            wordDanceId = it.getString(ARG_WORD_DANCE_ID)
            backgroundColor = it.getString(ARG_BACKGROUND_COLOR)
            backgroundImage = it.getString(ARG_BACKGROUND_IMAGE)
            audioPath = it.getString(ARG_AUDIO_PATH)
            typefaceAlias = it.getString(ARG_TYPEFACE_ALIAS)
            textColorStandard = it.getString(ARG_TEXT_COLOR_STANDARD)
            textColorMajor = it.getString(ARG_TEXT_COLOR_MAJOR)
            // A parse failure is only logged, leaving sentences null rather than aborting setup.
            try {
                sentences = Gson().fromJson(it.getString(ARG_SENTENCES),
                        object : TypeToken<ArrayList<Sentence>>() {

                        }.type)
            } catch (e: Exception) {
                Logger.log(TAG, e.message)
            }
        }
        // Runs even when there are no arguments, so the defaults still apply in that case.
        checkArguments()
    }

    private fun checkArguments() {
        if (textColorStandard.isNullOrEmpty()) {
            textColorStandard = ColorAdapter.defaultColors[0]
        }
        if (typefaceAlias.isNullOrEmpty()) {
            typefaceAlias = "tehei"
        }
        // A fallback colour is needed only when no image was given either; for example, colour ""
        // with image "/a.png" keeps the image and leaves the colour empty.
        if (backgroundColor.isNullOrEmpty() && backgroundImage.isNullOrEmpty()) {
            backgroundColor = BackgroundChooseAdapter.colorHexes[0]
        }
    }

    private fun initBackgroundHelper() {
        backgroundHelper = PreviewUploader(backgroundColor, backgroundImage)
    }

    abstract fun getAdapter(): BaseSentenceAdapter

    override fun initView(bundle: Bundle?) {
        super.initView(bundle)
        backgroundImageView = findViewById(R.id.image_view_background)
        recyclerView = findViewById(R.id.recycler_view)
        // Without valid parameters the recycler view gets no adapter, and later updateRecyclerView
        // calls then do nothing, because they need a BaseSentenceAdapter to be attached.
        if (isParamValid()) {
            recyclerView?.adapter = getAdapter()
        }
        updateBackground()
    }

    protected fun updateBackground() {
        backgroundImageView?.let { imageView ->
            backgroundHelper?.let {
                val backgroundUrl = it.imagePath
                // An empty image path means a plain colour background; the drawable is cleared
                // first so that an earlier image does not cover the colour.
                if (backgroundUrl.isNullOrEmpty()) {
                    imageView.setImageDrawable(null)
                    imageView.setBackgroundColor(Color.parseColor(
                            it.backgroundColor))
                } else {
                    // Local images need the file scheme for the image loader
                    val result = if (it.isLocalPicture) "file://${it.imagePath}" else it.imagePath
                    // The helper itself is passed as the loading listener for this display call.
                    ImageLoader.getInstance().displayImage(result, imageView,
                            BitmapLoader.defaultDisplayOptions(ResourceUtils.getDrawable(imageView.context,
                                    R.drawable.rectangle_181818)), it)
                }
            }
        }
    }

    /**
     * audioPath and textColorMajor are not required; wordDanceId must be non-empty, while the
     * other fields only need to be non-null.
     */
    protected fun isParamValid(): Boolean =
            !wordDanceId.isNullOrEmpty() &&
                    sentences != null &&
                    typefaceAlias != null &&
                    textColorStandard != null

    /**
     * Does nothing when the view has been cleared, when the parameters are invalid, or when the
     * attached adapter is not a BaseSentenceAdapter.
     */
    fun updateRecyclerView(focusedPosition: Int? = null, cursor: Int? = null) {
        if (isParamValid()) {
            recyclerView?.let {
                val adapter = it.adapter
                if (adapter is BaseSentenceAdapter) {
                    // The force-unwraps rely on the isParamValid check just above; null positions
                    // are passed through unchanged.
                    adapter.updateSentences(sentences!!, typefaceAlias!!, textColorStandard!!,
                            textColorMajor, focusedPosition, cursor)
                }
            }
        }
    }

    /**
     * hint has no default value, so callers must name it or also pass isCancellable. The dialog is
     * shown at once only while an activity is attached, but the reference is stored either way, so
     * dismissProgressDialog still resets it.
     */
    protected fun showProgressDialog(isCancellable: Boolean = false, hint: String?) {
        val dialog = BaseProgressDialog.newInstance()
        dialog.isCancelable = isCancellable
        dialog.updateHint(hint)
        activity?.let {
            val ft = it.supportFragmentManager
            if (ft != null) {
                dialog.showNow(ft, null)
            }
        }
        progressDialog = dialog
    }

    protected fun updateProgressDialogHint(hint: String) {
        progressDialog?.updateHint(hint)
    }

    /**
     * When no dialog is tracked, only the field is reset. Allowing state loss lets the dismissal
     * go through even after the activity has saved its state.
     */
    protected fun dismissProgressDialog() {
        progressDialog?.dismissAllowingStateLoss()
        progressDialog = null
    }

    /**
     * Only the view references are dropped here; the data survives until clearData.
     */
    override fun clearView() {
        super.clearView()
        backgroundImageView = null
        recyclerView = null
    }

    /**
     * Empties the list in place and then drops it; after this, isParamValid returns false, so
     * updates and event posts stop.
     */
    override fun clearData() {
        super.clearData()
        sentences?.clear()
        sentences = null
        backgroundHelper = null
    }

    /**
     * Nothing is posted while the parameters are invalid, and that check is what guards the
     * force-unwraps in the event's constructor call.
     */
    protected fun postSentenceUpdatedEvent() {
        if (isParamValid()) {
            RxBus.post(SentenceUpdatedEvent(wordDanceId!!, sentences!!, textColorStandard!!, textColorMajor))
        }
    }
}
