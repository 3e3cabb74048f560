package com.dorveria.transduck.social

import android.os.Looper
import android.os.SystemClock
import android.support.v7.widget.RecyclerView
import android.view.MotionEvent
import com.dorveria.stubs.StandIns
import com.dorveria.transduck.AppTestCase
import com.dorveria.transduck.R
import com.dorveria.transduck.feature.homepage.view.fragment.RecommendWordDanceFeedFragment
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.util.concurrent.TimeUnit

@RunWith(RobolectricTestRunner::class)
class ProbeSocialTest : AppTestCase() {

    fun swipeUp(rv: RecyclerView) {
        val x = rv.width / 2f
        val y0 = rv.height * 0.8f
        val y1 = rv.height * 0.2f
        val t = SystemClock.uptimeMillis()
        rv.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y0, 0))
        for (i in 1..10) {
            rv.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 10, MotionEvent.ACTION_MOVE, x, y0 + (y1 - y0) * i / 10, 0))
        }
        rv.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_UP, x, y1, 0))
        repeat(60) { shadowOf(Looper.getMainLooper()).idleFor(20, TimeUnit.MILLISECONDS) }
        idle()
    }

    @Test
    fun probe() {
        val social = StandIns.backend.social
        social.clear()
        val a = social.addAuthor("小明", "爱唱歌")
        val ids = (1..8).map { social.addVideo(a, "视频$it") }
        startApp()
        RecommendWordDanceFeedFragment.create().show()
        idle(2000)
        val rv = topFragment().view!!.findViewById<RecyclerView>(R.id.recycler_view)
        println("PROBE top=" + topFragment() + " count=" + rv.adapter?.itemCount + " children=" + rv.childCount + " h=" + rv.height)
        println("PROBE texts=" + texts())
        for (k in 1..5) {
            swipeUp(rv)
            idle(500)
            println("PROBE texts=" + texts() + " count=" + rv.adapter?.itemCount)
        }
        println("PROBE stats=" + ids.map { social.stats(it) })
    }
}
