/*
 * Drives the publish page end to end under Robolectric. Each test signs in a fresh mobile, starts
 * the app, opens a new work built from a given number of sentences and taps publish until
 * PublishFragment is on top. It then checks the title field, the toasts and what the backend lists
 * for that account, read back through Works(mobile).remote(). A test passes only when the backend
 * record agrees with the screen. Uploads go through StandIns.qiniu, whose keys and url let the
 * test match the stored video to the work.
 */
package com.dorveria.transduck.preview

import android.view.View
import android.widget.EditText
import android.widget.TextView
import com.dorveria.stubs.MediaStandIn
import com.dorveria.stubs.StandIns
import com.dorveria.transduck.AppTestCase
import com.dorveria.transduck.R
import com.dorveria.transduck.account.Accounts
import com.dorveria.transduck.feature.homepage.view.fragment.TempHomePageFragment
import com.dorveria.transduck.feature.preview.view.fragment.PublishFragment
import com.dorveria.transduck.preview.Previews.find
import com.dorveria.transduck.works.Works
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowToast

/** Publishing a work from its preview. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class PublishTest : AppTestCase() {

    /**
     * Installed before each test, so it is in place before openPublish starts the app.
     */
    @Before
    fun devices() = MediaStandIn.install()

    /** The account's works on the backend, as another device of the account would list them. */
    private fun remoteWorks(mobile: String) = Works(mobile).remote().values.toList()

    /**
     * Order matters: the account is signed in before the app starts, and publish is clicked only
     * once the new work's preview is open. The final wait returns only when PublishFragment is on
     * top, so callers can look up its views straight away.
     */
    private fun openPublish(mobile: String, sentences: Int) {
        Accounts.signIn(mobile)
        startApp()
        Previews.openNewWork(this, Previews.sentences(sentences))
        click(activity.findViewById(R.id.text_view_publish))
        waitFor { topFragment() is PublishFragment }
    }

    @Test
    fun publishTheWork() {
        val mobile = Accounts.newMobile()
        openPublish(mobile, 3)
        val title = find<EditText>(R.id.edit_text_content)
        // The title is prefilled with the sentence texts, each followed by a space, so three
        // sentences leave a trailing space.
        assertEquals("第0句话 第1句话 第2句话 ", title.text.toString())
        title.setText("第一次发布")
        click(find(R.id.view_click_region))

        // Publishing includes the video upload, so this wait allows 60 seconds; reaching the home
        // page marks the end.
        waitFor(60_000) { topFragment() is TempHomePageFragment }
        assertEquals("发布成功", ShadowToast.getTextOfLatestToast())
        // single() fails if publishing created no work or more than one.
        val work = remoteWorks(mobile).single()
        assertEquals("第一次发布", work["title"].asString)
        assertEquals("published", work["publish_status"].asString)
        // the video is the one uploaded to Qiniu
        val key = StandIns.qiniu.keys().last()
        assertTrue(key.endsWith(".mp4"))
        assertEquals(StandIns.qiniu.url + key, work["video_url"].asString)
        // The app's own published list must show the new title too, not only the backend.
        waitFor { Previews.listTexts(this, published = true).contains("第一次发布") }
    }

    @Test
    fun aFailedUploadPublishesNothing() {
        val mobile = Accounts.newMobile()
        openPublish(mobile, 3)
        // Both the click and the wait for the upload-failure toast run inside whileQiniuDown.
        Previews.whileQiniuDown {
            click(find(R.id.view_click_region))
            waitFor(60_000) { ShadowToast.getTextOfLatestToast()?.startsWith("文件上传失败") == true }
        }
        // idle() lets work queued after the toast run, so the page must still be the publish page
        // once it has settled.
        idle()
        assertTrue(topFragment() is PublishFragment)
        // the work (synced when it was made) is not published
        assertTrue(remoteWorks(mobile).none { it["publish_status"].asString == "published" })
    }

    @Test
    fun theTitleIsAtMostThirtyCharacters() {
        openPublish(Accounts.newMobile(), 8)
        val title = find<EditText>(R.id.edit_text_content)
        // the sentences, cut to 30 characters
        assertEquals("第0句话 第1句话 第2句话 第3句话 第4句话 第5句话 ", title.text.toString())
        // Eight sentences of five characters each make 40 characters. The prefill is cut to 30,
        // which is six sentences, so the counter reads 0 left.
        assertEquals("还可写0字", find<TextView>(R.id.text_view_text_num).text.toString())
        title.setText("一二三四五六七八九十".repeat(4))
        // A 40-character setText is cut to its first 30, so the limit also applies to text set in
        // code.
        assertEquals("一二三四五六七八九十".repeat(3), title.text.toString())
        title.setText("")
        assertEquals("还可写30字", find<TextView>(R.id.text_view_text_num).text.toString())
        // An empty title frees all 30 characters and disables the publish button.
        assertFalse(find<View>(R.id.view_click_region).isEnabled)
    }

    @Test
    fun aWorkWithNoSentencesIsNotPublished() {
        val mobile = Accounts.newMobile()
        openPublish(mobile, 0)
        find<EditText>(R.id.edit_text_content).setText("没有句子")
        click(find(R.id.view_click_region))
        // With no sentences the failure toast is already the latest right after the click, with no
        // wait. The page stays, and nothing may be published on the backend.
        assertEquals("发布失败", ShadowToast.getTextOfLatestToast())
        assertTrue(topFragment() is PublishFragment)
        assertTrue(remoteWorks(mobile).none { it["publish_status"].asString == "published" })
    }
}
