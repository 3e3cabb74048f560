package com.dorveria.transduck.works

import android.os.SystemClock
import android.support.v4.widget.SwipeRefreshLayout
import android.support.v7.widget.RecyclerView
import android.view.MotionEvent
import android.view.View
import com.dorveria.transduck.AppTestCase
import com.dorveria.transduck.R
import com.dorveria.transduck.feature.account.session.UserSession
import com.dorveria.transduck.feature.account.view.fragment.MyTransDuckListFragment
import com.yanzhenjie.recyclerview.swipe.SwipeMenuLayout
import com.yanzhenjie.recyclerview.swipe.SwipeMenuView
import org.junit.After
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ExploreTest : AppTestCase() {
    @After fun out() = UserSession.getInstance().logout()

    fun allList(): MyTransDuckListFragment = activity.supportFragmentManager.fragments.flatMap { it.childFragmentManager.fragments }.first { it is MyTransDuckListFragment } as MyTransDuckListFragment

    fun swipeLeft(rv: View, row: View) {
        val t = SystemClock.uptimeMillis()
        val y = row.top + row.height / 2f
        val x0 = rv.width - 20f
        rv.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x0, y, 0))
        for (i in 1..20) rv.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 10, MotionEvent.ACTION_MOVE, x0 - i * 30, y, 0))
        rv.dispatchTouchEvent(MotionEvent.obtain(t, t + 300, MotionEvent.ACTION_UP, x0 - 600, y, 0))
    }

    @Test
    fun explore() {
        val works = Works.newAccount().signIn()
        works.upload(*(1..25).map { Works.work("w$it", "第${it}句") }.toTypedArray())
        startApp()
        idle(3000)
        val list = allList()
        val rv = list.view!!.findViewById<RecyclerView>(R.id.recycler_view)
        println("COUNT " + rv.adapter!!.itemCount + " h=" + rv.height)
        rv.scrollToPosition(rv.adapter!!.itemCount - 1)
        idle()
        rv.smoothScrollBy(0, 10000)
        idle(); org.robolectric.Shadows.shadowOf(android.os.Looper.getMainLooper()).idleFor(2, java.util.concurrent.TimeUnit.SECONDS); idle()
        println("COUNT2 " + rv.adapter!!.itemCount)
        // pull to refresh
        works.upload(Works.work("new1", "新的一句"))
        rv.scrollToPosition(0); idle()
        println("BEFORE PULL refreshing=" + list.view!!.findViewById<SwipeRefreshLayout>(R.id.swipe_refresh_layout).isRefreshing)
        val srl = list.view!!.findViewById<SwipeRefreshLayout>(R.id.swipe_refresh_layout)
        val t = SystemClock.uptimeMillis()
        val x = srl.width / 2f
        srl.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, 50f, 0))
        for (i in 1..20) srl.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 10, MotionEvent.ACTION_MOVE, x, 50f + i * 40, 0))
        srl.dispatchTouchEvent(MotionEvent.obtain(t, t + 300, MotionEvent.ACTION_UP, x, 850f, 0))
        println("AFTER PULL refreshing=" + srl.isRefreshing)
        val circle = (0 until srl.childCount).map { srl.getChildAt(it) }.first { it.javaClass.simpleName == "CircleImageView" }
        View::class.java.getDeclaredMethod("onAnimationEnd").apply { isAccessible = true }.invoke(circle)
        org.robolectric.Shadows.shadowOf(android.os.Looper.getMainLooper()).idleFor(2, java.util.concurrent.TimeUnit.SECONDS); idle(2000)
        println("AFTER PULL2 refreshing=" + srl.isRefreshing)
        waitFor { "新的一句" in texts(rv) }
        println("LOCAL " + com.dorveria.transduck.feature.wordDance.WordDanceRepository.findById(activity, "new1"))
        println("REFRESHING " + srl.isRefreshing + " TEXTS " + texts(rv).take(6))
        // swipe menu
        val row = rv.getChildAt(0) as SwipeMenuLayout
        swipeLeft(rv, row); idle()
        println("OPEN " + row.isRightMenuOpen + " sx=" + row.scrollX)
        val menu = row.findViewById<SwipeMenuView>(R.id.swipe_right)
        println("MENU children " + menu.childCount)
        click(menu.getChildAt(1))
        val cm = activity.getSystemService(android.content.Context.CLIPBOARD_SERVICE) as android.content.ClipboardManager
        println("CLIP " + cm.text)
        swipeLeft(rv, row); idle()
        click(menu.getChildAt(2))
        idle(3000)
        println("AFTER DELETE " + texts(rv).take(6) + " remote " + works.remoteIds().size)
        val c0 = (rv.getChildAt(0).findViewById<android.view.ViewGroup>(R.id.swipe_content)).getChildAt(0)
        println("ROW0 " + c0 + " " + c0.hasOnClickListeners() + " holder=" + rv.getChildViewHolder(rv.getChildAt(0)) + " " + rv.childCount)
        click((rv.getChildAt(0).findViewById<android.view.ViewGroup>(R.id.swipe_content)).getChildAt(0))
        idle(3000)
        println("TOP " + topFragment() + " " + activity.supportFragmentManager.fragments)
    }
}
