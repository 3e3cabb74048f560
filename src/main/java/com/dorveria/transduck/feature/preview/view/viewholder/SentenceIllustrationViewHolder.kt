/*
 * Binds one sentence row of the illustration page and turns its taps into RxBus events that carry
 * the page id and the sentence. The adapter's active and canRestore flags decide three things: the
 * life-colour strip, the action icon, and which event the action posts (pause, restore or insert).
 * The subclass for rows where an image starts calls this first and then adds the picture.
 */
package com.dorveria.transduck.feature.preview.view.viewholder

import android.graphics.Color
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import com.dorveria.transduck.R
import com.dorveria.transduck.common.GKOnClickListener
import com.dorveria.transduck.common.event.bus.RxBus
import com.dorveria.transduck.common.view.viewholder.BaseViewHolder
import com.dorveria.transduck.feature.preview.model.Sentence
import com.dorveria.transduck.feature.preview.model.event.ApplySentenceEvent
import com.dorveria.transduck.feature.preview.model.event.ClearSentenceEvent
import com.dorveria.transduck.feature.preview.model.event.InsertImageEvent
import com.dorveria.transduck.feature.preview.model.event.SentenceImageEvent
import com.dorveria.transduck.feature.typeface.TypefaceCache

/**
 * A sentence of the illustration page (SENTENCE_ILLUSTRATION). A tap opens the popup of the
 * sentence ("pause" while an illustration shows at it, else "restore"); the action button pauses
 * the illustration shown, restores the one before (canRestore), or inserts a new one.
 */
open class SentenceIllustrationViewHolder(view: View) : BaseViewHolder(view) {

    private val lifeColorView = findView<View>(R.id.view_life_color)

    private val textView = findView<TextView>(R.id.text_view_content)

    private val actionView = findView<ImageView>(R.id.image_view_action)

    open fun bindSentence(pageId: Int, sentence: Sentence, typefaceAlias: String, colorStandard: String,
                          lifeColor: String, active: Boolean, canRestore: Boolean) {
        textView?.text = sentence.text
        textView?.typeface = TypefaceCache.loadTypeface(itemView.context, typefaceAlias)
        textView?.setTextColor(Color.parseColor(colorStandard))
        // INVISIBLE rather than GONE keeps the strip's space, so the row keeps its layout whether
        // or not an illustration covers the sentence.
        lifeColorView?.visibility = if (active) View.VISIBLE else View.INVISIBLE
        // Color.parseColor throws IllegalArgumentException on a malformed string, so lifeColor and
        // colorStandard must be valid colour strings.
        lifeColorView?.setBackgroundColor(Color.parseColor(lifeColor))
        itemView.setOnClickListener(object : GKOnClickListener() {
            override fun onViewClick(id: Int, view: View) {
                // The type string picks the popup. insertBefore is !active, so on a row with no
                // illustration the popup's insert starts at this sentence, and on an active row it
                // starts at the next one.
                RxBus.post(SentenceImageEvent(pageId, sentence, if (active) "pause" else "restore", view, !active))
            }
        })
        actionView?.setImageResource(when {
            active -> R.drawable.icon_pause_white
            canRestore -> R.drawable.icon_play_white
            else -> R.drawable.icon_add_image
        })
        actionView?.setOnClickListener(object : GKOnClickListener() {
            override fun onViewClick(id: Int, view: View) {
                // The checks run in the same order as the icon's, so the icon and the event always
                // match. A row that is active and could also restore shows pause and pauses.
                RxBus.post(when {
                    active -> ApplySentenceEvent(pageId, sentence)
                    canRestore -> ClearSentenceEvent(pageId, sentence)
                    else -> InsertImageEvent(pageId, sentence)
                })
            }
        })
    }
}
