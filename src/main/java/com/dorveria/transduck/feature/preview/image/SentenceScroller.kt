/*
 * Keeps a RecyclerView of timed sentences in step with audio playback and reports manual
 * scrolling. scrollToTime finds the sentence covering a time and brings its row to the top. When
 * that row lies below the visible rows, the final alignment waits for the next scroll callback.
 * Each scroll callback finishes such a pending alignment and, unless playback is driving, posts
 * the first visible sentence's start time as PageProgress on RxBus. Touching the list pauses the
 * audio controller.
 */
package com.dorveria.transduck.feature.preview.image

import android.graphics.Rect
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.view.MotionEvent
import android.view.View
import com.dorveria.transduck.common.event.bus.RxBus
import com.dorveria.transduck.feature.preview.event.PageProgress
import com.dorveria.transduck.feature.preview.sentence.Timed

class SentenceScroller(
    private val pageId: Int,
    private val recyclerView: RecyclerView?,
    private val sentences: List<Timed>,
    private val audioController: AudioPlaybackController?
) {

    private val scrollListener = object : RecyclerView.OnScrollListener() {
        override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
            super.onScrolled(recyclerView, dx, dy)

            // Finishes an alignment left pending by scrollToIndex, now that scrollToPosition has
            // laid out the target row.
            applyScroll()
            // While the audio controller's state is 2 the scroll is driven by playback, so no
            // progress event is posted back; with no controller every scroll posts one.
            if (audioController == null || audioController.state != 2) {
                postSentenceEvent()
            }
        }

        override fun onScrollStateChanged(recyclerView: RecyclerView, newState: Int) {
            super.onScrollStateChanged(recyclerView, newState)
        }
    }

    /**
     * Marks that targetIndex still has to be brought to the top on the next onScrolled.
     */
    private var pendingScroll = false
    private var targetIndex: Int = 0

    init {
        recyclerView?.addOnScrollListener(scrollListener)
        recyclerView?.setOnTouchListener(object : View.OnTouchListener {
            override fun onTouch(v: View?, event: MotionEvent?): Boolean {
                // Any touch pauses playback; returning false lets the list still handle the event
                // as a scroll.
                audioController?.pause()
                return false
            }
        })
        recyclerView?.addItemDecoration(object : RecyclerView.ItemDecoration() {

            override fun getItemOffsets(outRect: Rect, view: View, parent: RecyclerView, state: RecyclerView.State) {
                val layoutParams = view.layoutParams as RecyclerView.LayoutParams
                val position = layoutParams.viewLayoutPosition
                val itemCount = parent.adapter?.itemCount ?: 0
                // Pads the last row by the list height minus its own height, so even the last
                // sentence can be scrolled to the top.
                if (position == itemCount - 1) {
                    outRect.bottom = parent.height - view.height
                }
            }
        })

    }

    private fun applyScroll() {
        if (pendingScroll) {
            pendingScroll = false
            scrollToCurrent()
        }
    }

    private fun scrollToCurrent() {
        val manager = recyclerView?.layoutManager
        if (manager is LinearLayoutManager) {
            val firstVisible = manager.findFirstVisibleItemPosition()
            // Child views are indexed from the first visible row, so the target's child index is
            // its position minus that; scrolling by its top moves it to the list's top edge.
            val pos = targetIndex - firstVisible
            if (pos in 0 until (recyclerView?.childCount ?: 0)) {
                val view = recyclerView?.getChildAt(pos)
                val dy = view?.top ?: 0
                recyclerView?.scrollBy(0, dy)
            }
        }
    }

    /**
     * Scrolls the list to the sentence that covers the given time.
     */
    fun scrollToTime(milliseconds: Int, hard: Boolean) {
        scrollToIndex(findSentenceIndex(milliseconds), hard)
    }

    private fun findSentenceIndex(milliseconds: Int): Int {

        val lastIndex = sentences.lastIndex
        if (lastIndex < 0) {
            return 0
        }
        for (tempIndex in 0..lastIndex) {
            val item = sentences[tempIndex]
            val min = item.start
            // Each sentence covers from its start to the next one's start, both inclusive, and the
            // last one runs to its own end. With starts 0, 1000 and 2500, the time 1000 gives 0
            // and 1200 gives 1. A time outside every range, or an empty list, gives 0.
            val max = if (tempIndex < lastIndex) sentences[tempIndex + 1].start else item.end
            val time = milliseconds.toLong()
            if (time in min..max) {
                return tempIndex
            }
        }
        return 0
    }

    private fun scrollToIndex(index: Int, hard: Boolean) {
        targetIndex = index
        val layoutManager = recyclerView?.layoutManager
        if (layoutManager is LinearLayoutManager) {
            val firstVisibleItem = layoutManager.findFirstVisibleItemPosition()
            val lastVisibleItem = layoutManager.findLastVisibleItemPosition()

            // A row above the visible ones is jumped to directly. A visible row is scrolled to by
            // its top, at once when hard is true and animated otherwise. For a row below,
            // scrollToPosition only brings it into view, and the top alignment waits for
            // onScrolled.
            if (index < firstVisibleItem) {
                recyclerView?.scrollToPosition(index)
            } else if (index <= lastVisibleItem) {
                val top = recyclerView?.getChildAt(index - firstVisibleItem)?.top ?: 0
                if (hard) {
                    recyclerView?.scrollBy(0, top)
                } else {
                    recyclerView?.smoothScrollBy(0, top)
                }
            } else {
                pendingScroll = true
                recyclerView?.scrollToPosition(index)
            }
        }
    }

    private fun postSentenceEvent() {
        val time = currentSentenceTime()
        // The start time is cut to Int for the event.
        RxBus.post(PageProgress(pageId, time.toInt()))
    }

    /**
     * Reads sentences by adapter position, so this needs the adapter to show exactly one row per
     * sentence in the same order. With no visible row (index -1) it gives 0.
     */
    private fun currentSentenceTime(): Long {
        val layoutManager = recyclerView?.layoutManager
        return if (layoutManager is LinearLayoutManager) {
            val firstVisible = layoutManager.findFirstVisibleItemPosition()
            val sentence = sentences.getOrNull(firstVisible)
            sentence?.start ?: 0L
        } else {
            0L
        }
    }

}
