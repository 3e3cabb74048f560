package com.dorveria.transduck.preview

import android.support.v4.app.DialogFragment
import android.support.v7.widget.RecyclerView
import android.view.View
import android.widget.TextView
import com.dorveria.stubs.AppHost
import com.dorveria.stubs.FrameCanvas
import com.dorveria.stubs.MediaStandIn
import com.dorveria.stubs.StandInTextureView
import com.dorveria.stubs.StandIns
import com.dorveria.transduck.AppTestCase
import com.dorveria.transduck.R
import com.dorveria.transduck.feature.order.model.GoodResult
import com.dorveria.transduck.feature.preview.view.customview.PreviewTextureView
import com.dorveria.transduck.feature.preview.view.fragment.EditSentencesFragment
import com.dorveria.transduck.feature.preview.view.fragment.PreviewFragment
import com.dorveria.transduck.works.lists
import com.dorveria.transduck.works.recycler
import org.robolectric.shadow.api.Shadow
import java.io.File
import java.util.concurrent.atomic.AtomicInteger

/** A new work in the preview, as the app opens it after a transcription, and what the tests read of it. */
object Previews {

    /** n sentences of one second each, "第k句话" (or "第k" + word), as a transcription gives them. */
    fun sentences(n: Int, word: String = "句话") = (0 until n).map { GoodResult("第$it$word", it * 1000, it * 1000 + 900) }

    /**
     * Opens the preview of a new work as AudioRecordFragment and MediaImportPresenter do after a
     * transcription (PreviewFragment.newInstance with the audio file, its sentences and its uploaded
     * key and URL). The audio is an .m4a the test makes (MediaStandIn, as the recording path writes
     * one), as long as the sentences.
     */
    fun openNewWork(test: AppTestCase, results: List<GoodResult> = sentences(8)): String {
        // An example: a last end of 7900 gives 7 + 1 = 8 seconds. With no sentences the result is
        // 0 + 1 = 1 second, so the file is never empty.
        val seconds = ((results.lastOrNull()?.end ?: 0) / 1000 + 1).toInt()
        // `nanoTime` makes each file name, and so each upload key, differ between works made in
        // one run.
        val audio = File(test.activity.cacheDir, "work${System.nanoTime()}.m4a").path
        // The length is 16,000 samples a second, two bytes each, one channel: 32,000 bytes a
        // second, or 256,000 for 8 seconds.
        MediaStandIn.addMediaFile(audio, ByteArray(16000 * 2 * seconds), 16000, 1)
        val key = audioKey(audio)
        PreviewFragment.newInstance(audio, results, key, StandIns.qiniu.url + key).show()
        test.waitFor { test.topFragment() is PreviewFragment }
        // Waiting for the first frame lets callers read `frames` at once.
        test.waitFor { frames(test).isNotEmpty() }
        return audio
    }

    /** Runs [block] with the Qiniu stand-in stopped, as when uploads cannot reach it. */
    fun whileQiniuDown(block: () -> Unit) {
        val port = StandIns.qiniu.port
        StandIns.qiniu.stop()
        try {
            block()
        } finally {
            // This restart is in `finally` so later tests can reach Qiniu even when the block
            // throws.
            StandIns.qiniu.start(port)
        }
    }

    /** Opens the edit screen (改字幕) of a new work of n sentences. */
    fun openEditor(test: AppTestCase, n: Int) {
        test.startApp()
        openNewWork(test, sentences(n))
        test.click(test.activity.findViewById(R.id.text_view_edit_text))
        test.waitFor { test.topFragment() is EditSentencesFragment }
    }

    /** The view with id on the screen on top (the edit screen's ids repeat the preview's). */
    fun <V : View> AppTestCase.find(id: Int): V = topFragment().view!!.findViewById(id)

    /** The key the audio at path was uploaded under, as openNewWork gives it. */
    fun audioKey(path: String) = "audio/" + File(path).name

    /** The frames the preview's texture has shown so far. */
    fun frames(test: AppTestCase): List<FrameCanvas.Frame> {
        val texture = test.activity.findViewById<PreviewTextureView>(R.id.texture_view_preview)
        return Shadow.extract<StandInTextureView>(texture).frames()
    }

    /** The texts the home page's 全部 list (or its 已发布 list) shows. */
    fun listTexts(test: AppTestCase, published: Boolean = false): List<String> =
        AppHost.visibleTexts(list(test, published))

    /** Counts the reloads of the home page's 全部 list from now on. */
    fun watchList(test: AppTestCase): AtomicInteger {
        val reloads = AtomicInteger()
        list(test, false).adapter!!.registerAdapterDataObserver(object : RecyclerView.AdapterDataObserver() {
            override fun onChanged() {
                reloads.incrementAndGet()
            }
        })
        return reloads
    }

    /**
     * Index 0 is the 全部 list and index 1 the 已发布 list.
     */
    private fun list(test: AppTestCase, published: Boolean) = test.lists()[if (published) 1 else 0].recycler()

    fun text(test: AppTestCase, id: Int): String = test.activity.findViewById<TextView>(id).text.toString()

    /** The dialog of type T the app shows, once it is there. */
    inline fun <reified T : DialogFragment> dialog(test: AppTestCase, timeoutMs: Long = 10_000): T {
        // The wait covers the view too, since `find` reads `view!!`.
        test.waitFor(timeoutMs) { test.activity.supportFragmentManager.fragments.any { it is T && it.view != null } }
        // `last` takes the newest one when an earlier dialog of the same type is still attached.
        return test.activity.supportFragmentManager.fragments.last { it is T } as T
    }

    fun <V : View> DialogFragment.find(id: Int): V = view!!.findViewById(id)
}
