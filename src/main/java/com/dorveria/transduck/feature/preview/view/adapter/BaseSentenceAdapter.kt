/*
 * Adapts a list of Sentence objects into RecyclerView rows, leaving row layout to subclasses. The
 * constructor, and every later updateSentences call, rebuilds items with one SentenceItem per
 * sentence. Each item records its view type from the subclass's getItemType and a colour taken
 * from the running currentColor. The view type travels as an enum ordinal from getItemViewType to
 * onCreateViewHolder, which hands it to ViewHolderFactory. Subclasses draw rows in bindItem, using
 * the word-dance helpers to see where an image range begins, ends or continues.
 */
package com.dorveria.transduck.feature.preview.view.adapter

import android.support.v7.widget.RecyclerView
import android.view.ViewGroup
import com.dorveria.transduck.common.view.viewholder.BaseViewHolder
import com.dorveria.transduck.feature.preview.model.Sentence
import com.dorveria.transduck.feature.preview.view.factory.ViewHolderFactory

abstract class BaseSentenceAdapter(
        private val layoutResId: Int,
        private var sentences: ArrayList<Sentence>,
        protected var typefaceAlias: String,
        protected var colorStandard: String,
        protected var colorMajor: String?
) : RecyclerView.Adapter<BaseViewHolder>() {

    /**
     * index is the sentence's position in sentences, which is also its position in items, because
     * buildItems makes exactly one item per sentence.
     */
    class SentenceItem(val itemViewType: ItemViewType, val sentence: Sentence?, val index: Int, val lifeColor: String)

    protected var focusedPosition: Int? = null
    protected var cursor: Int? = null
    protected var items: List<SentenceItem> = listOf()

    /**
     * Carries state from one item to the next while items are built, so it must be reset before
     * each rebuild.
     */
    private var currentColor = "#5b73b2"

    init {
        this.buildItems()
    }

    enum class ItemViewType {
        SENTENCE_MAIN,
        SENTENCE_MAIN_WITH_IMAGE,
        SENTENCE_TEXT_COLOR,
        SENTENCE_ILLUSTRATION,
        SENTENCE_ILLUSTRATION_WITH_IMAGE;

        companion object {

            @JvmStatic
            fun getItemViewType(raw: Int): ItemViewType? = values().getOrNull(raw)
        }
    }

    abstract fun getItemType(sentence: Sentence): ItemViewType

    /**
     * Items must be built in sentence order because nextColor changes currentColor as it goes.
     * Example: if A starts an image, B does not and C starts one, A and B get #cb7979 and C gets
     * #5b73b2.
     */
    private fun buildItems() {
        items = if (sentences.isEmpty()) {
            listOf()
        } else {
            val buffer = arrayListOf<SentenceItem>()
            for ((index, sentence) in sentences.withIndex()) {
                val item = SentenceItem(
                        getItemType(sentence), sentence, index, nextColor(sentence)
                )
                buffer.add(item)
            }
            buffer
        }
    }

    private fun resetCurrentColor() {
        currentColor = "#5b73b2"
    }

    /**
     * 呼叫時間: 進到下一個 item 時
     */
    private fun nextColor(sentence: Sentence): String {
        return if (sentence.wordDanceImage?.startWordId == sentence.id) {
            currentColor = toggleColor(currentColor)
            currentColor
        } else {
            currentColor
        }
    }

    fun updateSentences(sentences: ArrayList<Sentence>,
                        typefaceAlias: String,
                        colorStandard: String,
                        colorMajor: String?,
                        focusedPosition: Int?,
                        cursor: Int?) {
        this.sentences = sentences
        this.typefaceAlias = typefaceAlias
        this.colorStandard = colorStandard
        this.colorMajor = colorMajor
        this.focusedPosition = focusedPosition
        this.cursor = cursor
        // Resetting first makes an update colour rows from the same starting colour as a new
        // adapter.
        this.resetCurrentColor()
        this.buildItems()
        notifyDataSetChanged()
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): BaseViewHolder {
        // viewType is an ordinal from getItemViewType; a value outside the enum range reaches the
        // factory as null.
        return ViewHolderFactory.create(ItemViewType.getItemViewType(viewType), parent, layoutResId)
    }

    override fun getItemCount(): Int = items.size

    override fun getItemViewType(position: Int): Int = items[position].itemViewType.ordinal

    override fun onBindViewHolder(gkViewHolder: BaseViewHolder, position: Int) {
        bindItem(gkViewHolder, position)
    }

    abstract fun bindItem(holder: BaseViewHolder, position: Int)

    fun getItem(position: Int): SentenceItem = items[position]

    /**
     * Throws if an item's sentence is null, but buildItems never creates such an item.
     */
    protected fun getSentence(position: Int): Sentence = items[position].sentence!!

    protected fun isWordDanceStart(sentence: Sentence): Boolean {
        return if (sentence.id.isNullOrEmpty()) {
            false
        } else {
            sentence.wordDanceImage?.startWordId == sentence.id
        }
    }

    protected fun isWordDanceEnd(sentence: Sentence): Boolean {
        return if (sentence.id.isNullOrEmpty()) {
            false
        } else {
            sentence.wordDanceImage?.endWordId == sentence.id
        }
    }

    /**
     * 判斷是否在句舞圖片範圍內
     * 注意: indexInSentences -- item 其實是從句子裡面撕下來用的,
     * item 的 index 是屬於陣列 sentences 的
     */
    protected fun isWordDanceActive(item: SentenceItem): Boolean {
        val sentence = item.sentence
        if (sentence != null && (isWordDanceStart(sentence) || isWordDanceEnd(sentence))) {
            return true
        }
        // Walks backward to the nearest earlier sentence with an image url, which alone decides
        // the result. Example: with a start at index 2 and no end after it, index 5 is active; if
        // that sentence is also the end, it is not.
        for (prevIndex in (item.index - 1) downTo 0) {
            val prevSentence = getSentence(prevIndex)
            if (!prevSentence.wordDanceImage?.url.isNullOrEmpty()) {
                return isWordDanceStart(prevSentence) && !isWordDanceEnd(prevSentence)
            }
        }
        return false
    }

    protected fun isLast(position: Int): Boolean = position == items.lastIndex

    protected fun isNextWordDanceStart(position: Int): Boolean {
        // On the last position there is no next sentence, so the answer is false.
        return if (position < items.lastIndex) {
            isWordDanceStart(getSentence(position + 1))
        } else {
            false
        }
    }

    protected fun isPrevWordDanceEnd(position: Int): Boolean {
        return if (position > 0) {
            isWordDanceEnd(getSentence(position - 1))
        } else {
            false
        }
    }

    companion object {

        /**
         * Any value other than #5b73b2 maps back to #5b73b2.
         */
        fun toggleColor(color: String): String = if (color == "#5b73b2") "#cb7979" else "#5b73b2"
    }

}
