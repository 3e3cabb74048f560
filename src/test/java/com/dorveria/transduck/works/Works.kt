package com.dorveria.transduck.works

import android.os.SystemClock
import android.support.v4.widget.SwipeRefreshLayout
import android.support.v7.widget.RecyclerView
import android.view.MotionEvent
import android.view.View
import com.dorveria.stubs.StandIns
import com.dorveria.transduck.AppTestCase
import com.dorveria.transduck.R
import com.dorveria.transduck.account.Accounts
import com.dorveria.transduck.feature.account.view.adapter.WordDanceAdapter
import com.dorveria.transduck.feature.account.view.fragment.BaseTransDuckListFragment
import com.dorveria.transduck.feature.dance.model.JsonWord
import com.dorveria.transduck.feature.dance.model.JsonWordDance
import com.dorveria.transduck.feature.homepage.view.fragment.TempHomePageFragment
import com.google.gson.Gson
import com.google.gson.JsonArray
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import java.net.HttpURLConnection
import java.net.URL

/**
 * One account's works on the backend stand-in as another device of the account sees them: the
 * tests sign the app in with the app's own session and change the works over the backend's HTTP API.
 */
class Works(val mobile: String = Accounts.newMobile()) {

    val token: String = StandIns.backend.tokenFor(mobile)

    /** Signs the app in as this account, as the login screens leave the session. */
    fun signIn() = apply { Accounts.signIn(mobile) }

    /** Creates (POST) or updates (PUT) works on the backend, one request each, oldest first. */
    fun upload(vararg works: JsonWordDance, create: Boolean = true) {
        works.forEach { w ->
            val item = JsonObject().apply {
                addProperty("id", w.id)
                addProperty("audio_url", w.audioUrl)
                addProperty("plain_text", w.plainText)
                addProperty("title", w.title)
                addProperty("json", Gson().toJson(w))
            }
            call(if (create) "POST" else "PUT", "view_voices",
                JsonObject().apply { add("items", JsonArray().apply { add(item) }) }.toString())
            Thread.sleep(2) // each work its own millisecond, as works made one after another
        }
    }

    fun delete(vararg ids: String) {
        call("DELETE", "view_voices", JsonObject().apply { add("ids", JsonArray().apply { ids.forEach { add(it) } }) }.toString())
    }

    /** The account's works on the backend that are not deleted, by id. */
    fun remote(): Map<String, JsonObject> = JsonParser.parseString(call("GET", "view_voices")).asJsonArray
        .map { it.asJsonObject }.associateBy { it["id"].asString }

    private fun call(method: String, path: String, body: String? = null) = Accounts.call(method, path, token, body)

    companion object {
        /** A work as the app sends it: one sentence, [text]. */
        fun work(id: String, text: String, typeface: String = "tehei", audioUrl: String? = null,
                 background: String? = null) = JsonWordDance(
            id, duration = 3000, typefaceAlias = typeface, audioUrl = audioUrl, plainText = text,
            backgroundPicPath = background, standardTextColor = "#FFFFFF", backgroundColor = "#000000",
            wordList = listOf(JsonWord(id + "_0", text = text, start = 0, end = 3000, isMajor = false))
        )

        /** Stores [bytes] on the Qiniu stand-in as the app's uploads do; returns the URL it is served at. */
        fun uploadToQiniu(key: String, bytes: ByteArray): String {
            val config = URL(StandIns.backend.url + "qiniu/config?bucket=transduck").openStream()
                .use { JsonParser.parseString(String(it.readBytes())).asJsonObject }
            val boundary = "----works" + System.nanoTime()
            fun field(name: String, value: String) =
                "--$boundary\r\nContent-Disposition: form-data; name=\"$name\"\r\n\r\n$value\r\n".toByteArray()
            val body = field("token", config["token"].asString) + field("key", key) +
                "--$boundary\r\nContent-Disposition: form-data; name=\"file\"; filename=\"$key\"\r\nContent-Type: application/octet-stream\r\n\r\n".toByteArray() +
                bytes + "\r\n--$boundary--\r\n".toByteArray()
            val c = URL(StandIns.qiniu.url).openConnection() as HttpURLConnection
            c.requestMethod = "POST"
            c.doOutput = true
            c.setRequestProperty("Content-Type", "multipart/form-data; boundary=$boundary")
            c.outputStream.use { it.write(body) }
            check(c.responseCode == 200) { "qiniu upload: ${c.responseCode}" }
            return StandIns.qiniu.url + key
        }
    }
}

/** The home page's three lists: 全部, 已发布, 未发布. */
fun AppTestCase.lists(): List<BaseTransDuckListFragment> {
    val home = activity.supportFragmentManager.fragments.first { it is TempHomePageFragment }
    return home.childFragmentManager.fragments.filterIsInstance<BaseTransDuckListFragment>()
        .sortedBy { listOf("MyTransDuckListFragment", "MyPublishedTransDuckListFragment", "MyPrivateTransDuckListFragment").indexOf(it.javaClass.simpleName) }
}

/** Signs [works]' account in with one work per text (ids "<mobile>-1", …), starts the app; 全部 once it lists them, and the ids. */
fun AppTestCase.startWithWorks(works: Works, vararg texts: String): Pair<BaseTransDuckListFragment, List<String>> {
    val ids = texts.indices.map { "${works.mobile}-${it + 1}" }
    works.signIn().upload(*texts.indices.map { Works.work(ids[it], texts[it]) }.toTypedArray())
    startApp()
    val all = lists()[0]
    waitFor { all.summaries() == texts.reversed() }
    return all to ids
}

fun BaseTransDuckListFragment.recycler(): RecyclerView = view!!.findViewById(R.id.recycler_view)

/** The texts of the works the list holds, top to bottom. */
fun BaseTransDuckListFragment.summaries(): List<String?> {
    val adapter = getRecyclerAdapter()
    return (0 until adapter.itemCount).mapNotNull { adapter.getWordDance(it) }.map { it.summary }
}

/** The row view of the work at [index] (rows are separated by dividers). */
fun AppTestCase.row(list: BaseTransDuckListFragment, index: Int): View {
    val rv = list.recycler()
    rv.scrollToPosition(index * 2)
    waitFor { rv.findViewHolderForAdapterPosition(index * 2) != null }
    return rv.findViewHolderForAdapterPosition(index * 2)!!.itemView
}

/** Pulls the list down as a finger does, until the spinner would start the refresh. */
fun AppTestCase.pullToRefresh(list: BaseTransDuckListFragment) {
    val srl = list.view!!.findViewById<SwipeRefreshLayout>(R.id.swipe_refresh_layout)
    list.recycler().scrollToPosition(0)
    idle()
    drag(srl, srl.width / 2f, 20f, srl.width / 2f, 20f + srl.height)
    // The spinner then animates into place and starts the refresh when its animation ends; a
    // device's drawing pass reports that end (View.onAnimationEnd), which Robolectric does not
    // draw, so it is reported here.
    val spinner = (0 until srl.childCount).map { srl.getChildAt(it) }.first { it.javaClass.simpleName == "CircleImageView" }
    View::class.java.getDeclaredMethod("onAnimationEnd").apply { isAccessible = true }.invoke(spinner)
    idle()
}

/** Swipes the row left as a finger does, opening its menu. */
fun AppTestCase.swipeLeft(list: BaseTransDuckListFragment, row: View) {
    val y = row.top + row.height / 2f
    drag(list.recycler(), row.width - 10f, y, 10f, y)
}

private fun AppTestCase.drag(view: View, x0: Float, y0: Float, x1: Float, y1: Float) {
    val t = SystemClock.uptimeMillis()
    view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x0, y0, 0))
    for (i in 1..20) {
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 10, MotionEvent.ACTION_MOVE, x0 + (x1 - x0) * i / 20, y0 + (y1 - y0) * i / 20, 0))
    }
    view.dispatchTouchEvent(MotionEvent.obtain(t, t + 210, MotionEvent.ACTION_UP, x1, y1, 0))
    idle()
}
