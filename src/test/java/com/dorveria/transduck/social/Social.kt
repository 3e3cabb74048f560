package com.dorveria.transduck.social

import android.os.Looper
import android.os.SystemClock
import android.support.v4.app.Fragment
import android.support.v7.widget.RecyclerView
import android.view.MotionEvent
import android.view.View
import android.widget.TextView
import com.dorveria.stubs.StandIns
import com.dorveria.transduck.AppTestCase
import com.dorveria.transduck.R
import com.dorveria.transduck.api.model.ShareItem
import com.dorveria.transduck.feature.homepage.view.fragment.RecommendWordDanceFeedFragment
import com.google.gson.Gson
import org.robolectric.Shadows.shadowOf
import java.util.concurrent.TimeUnit

/** The social part of the backend stand-in, emptied for each test. */
val social get() = StandIns.backend.social

/** A video as the feed gets it from the stand-in, as JSON for the players and the share dialog. */
fun videoJson(videoId: String, title: String, authorId: String, nickname: String, durationMs: Int = 15_000): String =
    Gson().toJson(ShareItem().apply {
        id = videoId
        this.title = title
        url = social.videoUrl(videoId)
        duration = durationMs
        this.authorId = authorId
        this.nickname = nickname
        followed = false
        liked = false
        likeCount = 0
        shareCount = 0
    })

/** [this] fragment and all the fragments it holds, at any depth. */
fun Fragment.all(): List<Fragment> = listOf(this) + childFragmentManager.fragments.flatMap { it.all() }

/** The pager list of the recommended feed (RecommendWordDanceFeedFragment), wherever the app shows it. */
fun AppTestCase.feed(): RecyclerView = activity.supportFragmentManager.fragments.flatMap { it.all() }
    .first { it is RecommendWordDanceFeedFragment }.view!!.findViewById(R.id.recycler_view)

/** Drags the list up by most of its height and lets go, as a finger does. */
fun AppTestCase.swipeUp(list: RecyclerView) = drag(list, 0.8f, 0.2f)

fun AppTestCase.swipeDown(list: RecyclerView) = drag(list, 0.2f, 0.8f)

private fun AppTestCase.drag(list: RecyclerView, from: Float, to: Float) {
    val x = list.width / 2f
    val y0 = list.height * from
    val y1 = list.height * to
    val t = SystemClock.uptimeMillis()
    list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y0, 0))
    for (i in 1..10) {
        list.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 10, MotionEvent.ACTION_MOVE, x, y0 + (y1 - y0) * i / 10, 0))
    }
    list.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_UP, x, y1, 0))
    repeat(60) { shadowOf(Looper.getMainLooper()).idleFor(20, TimeUnit.MILLISECONDS) }
    idle()
}

/** The one video page a pager list shows once it has settled. */
fun RecyclerView.page(): View {
    check(childCount == 1) { "$childCount pages on screen" }
    return getChildAt(0)
}

fun RecyclerView.pageText(id: Int): String = page().findViewById<TextView>(id).text.toString()

fun RecyclerView.pageTitle(): String? = if (childCount == 1) pageText(R.id.tv_title) else null
