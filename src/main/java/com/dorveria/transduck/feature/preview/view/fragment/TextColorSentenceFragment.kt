/*
 * Shows the sentence list on a screen for choosing text colours. ColorChooserHelper wires the
 * standard and major colour choices to two RecyclerViews, and TextColorAdapter fills the list.
 * newInstance packs the inputs into a Bundle. SentenceUpdateEvents for this page flip a sentence's
 * isMajor flag and redraw the list. initData must run before initView, because the colour lists
 * are bound only if colorChooserHelper already exists.
 */
package com.dorveria.transduck.feature.preview.view.fragment

import android.os.Bundle
import android.support.v7.widget.RecyclerView
import android.view.View
import android.widget.ImageView
import android.widget.TextView

import com.google.gson.Gson
import com.dorveria.transduck.R
import com.dorveria.transduck.common.GKOnClickListener
import com.dorveria.transduck.common.event.action.IgnoreThrowableAction
import com.dorveria.transduck.common.event.action.SafeAction1
import com.dorveria.transduck.common.event.bus.RxBus
import com.dorveria.transduck.feature.preview.model.Sentence
import com.dorveria.transduck.feature.preview.model.event.SentenceUpdateEvent
import com.dorveria.transduck.feature.preview.view.adapter.BaseSentenceAdapter
import com.dorveria.transduck.feature.preview.view.adapter.TextColorAdapter
import com.dorveria.transduck.feature.preview.view.helper.ColorChooserHelper
import com.dorveria.transduck.feature.preview.view.helper.UserGuideHelper

/**
 * [com.dorveria.transduck.feature.preview.model.Sentence] 文本颜色修改界面
 */
class TextColorSentenceFragment : BaseSentenceFragment() {

    companion object {

        @JvmStatic
        fun newInstance(wordDanceId: String,
                        backgroundColor: String?,
                        backgroundPicturePath: String?,
                        audioPath: String?,
                        sentences: ArrayList<Sentence>,
                        typefaceAlias: String?,
                        textColorStandard: String?,
                        textColorMajor: String?): TextColorSentenceFragment {
            val fragment = TextColorSentenceFragment()
            val args = Bundle()
            args.putString("word_dance_id", wordDanceId)
            args.putString("background_color", backgroundColor)
            args.putString("background_picture_path", backgroundPicturePath)
            args.putString("audio_path", audioPath)
            // Sentence objects do not go into the Bundle; the whole list becomes one JSON string
            // that has to be parsed back before use.
            args.putString("sentences", Gson().toJson(sentences))
            args.putString("typeface_alias", typefaceAlias)
            // The standard colour uses the key color_string_standard, unlike the text_color_
            // prefix of the major colour.
            args.putString("color_string_standard", textColorStandard)
            args.putString("text_color_major", textColorMajor)
            fragment.arguments = args
            return fragment
        }

    }

    /**
     * One listener serves both buttons and dispatches on view id; other ids are ignored. Confirm
     * posts the sentence update, then leaves; cancel leaves without posting.
     */
    private val gkOnClickListener = object : GKOnClickListener() {
        override fun onViewClick(id: Int, view: View) {
            when (id) {
                R.id.text_view_text_color_cancel -> back()
                R.id.text_view_text_color_confirm -> {
                    postSentenceUpdatedEvent()
                    back()
                }
            }
        }
    }

    private var guideHelper: UserGuideHelper? = null

    private var rightShader: ImageView? = null    // 右边阴影

    private var cancelButton: TextView? = null
    private var confirmButton: TextView? = null

    private var standardRecyclerView: RecyclerView? = null
    private var majorRecyclerView: RecyclerView? = null

    private var colorChooserHelper: ColorChooserHelper? = null

    override fun getViewLayoutId(): Int {
        return R.layout.fragment_text_color_sentence
    }

    override fun initData(savedData: Bundle?) {
        super.initData(savedData)
        colorChooserHelper = ColorChooserHelper(this)
    }

    override fun initSubscription() {
        super.initSubscription()
        // Only events whose pageId matches this fragment are handled; stream errors go to
        // IgnoreThrowableAction.
        addSubscription(
                bindFragment(RxBus.toObservable(SentenceUpdateEvent::class.java))
                        .filter({ it.pageId == pageId })
                        .subscribe(object : SafeAction1<SentenceUpdateEvent>() {
                            override fun doAction(t: SentenceUpdateEvent) {
                                handleUpdateSentenceMajorInfo(t)
                            }
                        }, IgnoreThrowableAction()))
    }

    override fun initView(savedView: Bundle?) {
        super.initView(savedView)
        rightShader = findViewById(R.id.image_view_shader) as ImageView?
        rightShader?.visibility = View.VISIBLE
        cancelButton = findViewById(R.id.text_view_text_color_cancel) as TextView?
        confirmButton = findViewById(R.id.text_view_text_color_confirm) as TextView?
        cancelButton?.setOnClickListener(gkOnClickListener)
        confirmButton?.setOnClickListener(gkOnClickListener)

        standardRecyclerView = findViewById(R.id.recycler_view_standard) as RecyclerView?
        majorRecyclerView = findViewById(R.id.recycler_view_major) as RecyclerView?
        colorChooserHelper?.bindRecyclerViews(standardRecyclerView!!, majorRecyclerView!!)

        guideHelper = UserGuideHelper(view)
    }

    override fun getAdapter(): BaseSentenceAdapter {
        // sentences, typefaceAlias and textColorStandard must be non-null here or this throws;
        // textColorMajor may be null.
        return TextColorAdapter(
                pageId, sentences!!, typefaceAlias!!, textColorStandard!!, textColorMajor)
    }

    private fun handleUpdateSentenceMajorInfo(event: SentenceUpdateEvent) {
        // Sets isMajor to the opposite of the event's value, e.g. an event with isMajor = true
        // leaves the sentence non-major; an unknown sentenceId changes nothing, yet the list is
        // still refreshed.
        this.sentences?.find { it.id == event.sentenceId }?.isMajor = !event.isMajor
        updateRecyclerView()
    }

    /**
     * Drops view references and releases the guide helper; colorChooserHelper lives on until
     * clearData.
     */
    override fun clearView() {
        super.clearView()
        rightShader = null
        guideHelper?.release()
        guideHelper = null
    }

    override fun clearData() {
        super.clearData()
        colorChooserHelper = null
    }
}
