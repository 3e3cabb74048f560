/*
 * Binds one read-only sentence row on the colour page by setting its text, typeface and colour. A
 * tap anywhere on the row posts a SentenceUpdateEvent to RxBus with the page id, the sentence id
 * and the sentence's isMajor state at bind time.
 */
package com.dorveria.transduck.feature.preview.view.viewholder

import android.graphics.Color
import android.view.View
import android.widget.TextView
import com.dorveria.transduck.R
import com.dorveria.transduck.common.GKOnClickListener
import com.dorveria.transduck.common.event.bus.RxBus
import com.dorveria.transduck.common.view.viewholder.BaseViewHolder
import com.dorveria.transduck.feature.preview.model.Sentence
import com.dorveria.transduck.feature.preview.model.event.SentenceUpdateEvent
import com.dorveria.transduck.feature.typeface.TypefaceCache

/**
 * A sentence of the colour page (SENTENCE_TEXT_COLOR), in the major or the standard colour; a tap
 * turns it to the other one.
 */
class SentenceTextColorViewHolder(view: View) : BaseViewHolder(view) {

    private val textView = findView<TextView>(R.id.text_view_content)

    fun bindSentence(pageId: Int, sentence: Sentence, typefaceAlias: String, colorStandard: String, colorMajor: String?) {
        textView?.text = sentence.text
        textView?.typeface = TypefaceCache.loadTypeface(itemView.context, typefaceAlias)
        // A major sentence takes colorMajor, or the sentence's own majorTextColor when colorMajor
        // is null; every other sentence takes colorStandard.
        val color = if (sentence.isMajor) colorMajor ?: sentence.majorTextColor else colorStandard
        textView?.setTextColor(Color.parseColor(color))
        itemView.setOnClickListener(object : GKOnClickListener() {
            override fun onViewClick(id: Int, view: View) {
                // The click listener is replaced on each bind, so it reports the sentence from the
                // latest bind.
                RxBus.post(SentenceUpdateEvent(pageId, sentence.id, sentence.isMajor))
            }
        })
    }
}
