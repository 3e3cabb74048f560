package com.dorveria.transduck.preview

import android.widget.EditText
import android.widget.TextView
import com.dorveria.stubs.MediaStandIn
import com.dorveria.stubs.StandIns
import com.dorveria.transduck.AppTestCase
import com.dorveria.transduck.R
import com.dorveria.transduck.feature.account.session.UserSession
import com.dorveria.transduck.feature.homepage.view.fragment.TempHomePageFragment
import com.dorveria.transduck.feature.preview.view.fragment.PublishFragment
import com.dorveria.transduck.preview.Previews.find
import com.google.gson.JsonParser
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowToast
import java.net.HttpURLConnection
import java.net.URL

/** Publishing a work from its preview (issue 7). */
@RunWith(RobolectricTestRunner::class)
class PublishTest : AppTestCase() {

    @Before
    fun devices() { MediaStandIn.install(); org.robolectric.shadows.ShadowLog.stream = System.out }

    @After
    fun signOut() = UserSession.getInstance().logout()

    /** The account's works on the backend, as another device of the account would list them. */
    private fun remoteWorks(mobile: String) = JsonParser.parseString(
        (URL(StandIns.backend.url + "view_voices").openConnection() as HttpURLConnection).apply {
            setRequestProperty("Authorization", "JWT " + StandIns.backend.tokenFor(mobile))
        }.inputStream.use { String(it.readBytes()) }).asJsonArray.map { it.asJsonObject }

    @Test
    fun publishTheWork() {
        val mobile = Previews.newMobile()
        Previews.signIn(mobile)
        startApp()
        Previews.openNewWork(this, Previews.sentences(3))
        click(activity.findViewById(R.id.text_view_publish))
        waitFor { topFragment() is PublishFragment }
        assertEquals("第0句话 第1句话 第2句话 ", find<EditText>(R.id.edit_text_content).text.toString())
        find<EditText>(R.id.edit_text_content).setText("我的作品")
        click(find(R.id.view_click_region))

        try { waitFor(60_000) { topFragment() is TempHomePageFragment } } finally { println("TOP " + topFragment() + " " + ShadowToast.getTextOfLatestToast()) }
        assertEquals("发布成功", ShadowToast.getTextOfLatestToast())
        val work = remoteWorks(mobile).single()
        println("WORK " + work)
        println("PUBLISHED " + Previews.listed(this, published = true) + " " + texts())
    }
}
