package com.dorveria.transduck.account

import android.app.Activity
import android.content.ComponentName
import android.content.Intent
import android.content.IntentFilter
import android.net.Uri
import android.provider.MediaStore
import android.support.v7.widget.RecyclerView
import android.view.View
import android.webkit.WebView
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import com.dorveria.stubs.StandIns
import com.dorveria.transduck.AppTestCase
import com.dorveria.transduck.R
import com.dorveria.transduck.feature.account.session.UserSession
import com.dorveria.transduck.feature.account.view.dialogfragment.ChooseAvatarDialogFragment
import com.dorveria.transduck.feature.account.view.fragment.ProfileModifyFragment
import com.dorveria.transduck.feature.account.view.fragment.SettingsFragment
import com.dorveria.transduck.feature.homepage.view.fragment.TempHomePageFragment
import com.dorveria.transduck.feature.login.view.fragment.BrowserFragment
import com.dorveria.transduck.feature.login.view.fragment.WeixinLoginFragment
import com.dorveria.transduck.preview.Editor
import com.dorveria.transduck.record.allowRequestedPermissions
import com.dorveria.transduck.works.Works
import com.nostra13.universalimageloader.core.display.RoundedBitmapDisplayer
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.io.File

/** Settings, opened from the home page's top-right button when signed in. */
@RunWith(RobolectricTestRunner::class)
class SettingsTest : AppTestCase() {

    private lateinit var mobile: String

    /**
     * Runs before each test's startApp, so the app starts already signed in.
     */
    @Before fun signedIn() {
        mobile = Accounts.newMobile()
        Accounts.signIn(mobile)
    }

    @Test
    fun profileRowsShowTheAccountFromTheBackend() {
        Accounts.updateProfile("""{"nickname":"远方的鸭","intro":"爱录音"}""") // changed on another device
        openSettings()
        waitFor { content("昵称") == "远方的鸭" }
        // The mobile is shown masked: 13712345678 appears as 137****5678.
        assertEquals(mobile.take(3) + "****" + mobile.takeLast(4), content("手机号"))
        assertEquals("爱录音", content("个人介绍"))
        // No WeChat account is bound yet, so this row offers authorisation.
        assertEquals("点击授权", content("微信账号"))
    }

    @Test
    fun editNicknameAndIntro() {
        openSettings()
        edit("昵称", "新名字")
        waitFor { content("昵称") == "新名字" }
        edit("个人介绍", "每天录一段")
        waitFor { content("个人介绍") == "每天录一段" }
        // Read from the backend, so this checks that the edits were saved and not only shown.
        assertEquals("新名字", Accounts.profile().nickname)
        assertEquals("每天录一段", Accounts.profile().intro)
    }

    @Test
    fun bindWeChat() {
        StandIns.backend.useWeChatUser("wx-" + mobile, "鸭鸭")
        openSettings()
        click(row("微信账号")!!)
        Accounts.answerFromWeChat(this)
        waitFor { content("微信账号") == "鸭鸭" }
        assertEquals("wx-" + mobile, Accounts.profile().wechatId)
    }

    @Test
    fun changeAvatarFromTheGallery() {
        val pick = chooseAvatar(R.id.text_view_gallery)
        assertEquals(Intent.ACTION_GET_CONTENT, pick.intent.action)
        val picked = File(activity.cacheDir, "picked.png").apply { writeBytes(Editor.image(40, 30)) }
        // Delivers the gallery's answer to the same request, with a file URI pointing at the
        // picked image.
        shadowOf(activity).receiveResult(pick.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(picked)))
        idle()

        val cropped = Editor.crop(this, 64, 64)
        assertAvatarShown(cropped)
    }

    @Test
    fun changeAvatarWithTheCamera() {
        val capture = chooseAvatar(R.id.text_view_take_photo)
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, capture.intent.action)
        val output = capture.intent.getParcelableExtra<Uri>(MediaStore.EXTRA_OUTPUT)!!
        // The camera writes the photo where the FileProvider URI points ("external_cache" in
        // res/xml/file_paths.xml); Robolectric cannot open the provider's file descriptors on JDK 17.
        assertEquals("external_cache", output.pathSegments[0])
        File(activity.externalCacheDir, output.pathSegments.drop(1).joinToString("/")).writeBytes(Editor.image(50, 40))
        // A camera that writes to EXTRA_OUTPUT returns no data, so the result intent is null.
        shadowOf(activity).receiveResult(capture.intent, Activity.RESULT_OK, null)
        idle()

        val cropped = Editor.crop(this, 64, 64)
        assertAvatarShown(cropped)
    }

    @Test
    fun policiesAndFeedbackOpenInTheBrowser() {
        openSettings()
        click(activity.findViewById(R.id.text_view_use_policy))
        assertEquals("https://docs.example/help/agreement", browserUrl())
        // Going back returns to Settings before the next link is tapped.
        click(activity.findViewById(R.id.image_view_back))
        click(activity.findViewById(R.id.text_view_privacy_policy))
        assertEquals("https://docs.example/help/privacy", browserUrl())
        click(activity.findViewById(R.id.image_view_back))
        click(row("向产品经理反馈")!!)
        assertEquals("https://jinshuju.net/f/feedback", browserUrl())
    }

    @Test
    fun logout() {
        // A work for the account, so logout can be seen clearing it from the home list.
        Works(mobile).upload(Works.work("work-$mobile", "晚安鸭"))
        startApp()
        waitFor { texts().contains("晚安鸭") }
        click(activity.findViewById(R.id.image_view_action))
        click(activity.findViewById(R.id.text_view_logout))
        // The session is already cleared once the click and its idle have run.
        assertFalse(UserSession.getInstance().isLoggedIn)
        assertTrue(topFragment() is TempHomePageFragment)
        waitFor { !texts().contains("晚安鸭") }
        click(activity.findViewById(R.id.image_view_action))
        // While signed out, the same button opens WeChat login instead of Settings.
        assertTrue(topFragment() is WeixinLoginFragment)
    }

    private fun openSettings() {
        startApp()
        click(activity.findViewById(R.id.image_view_action))
        assertTrue(topFragment() is SettingsFragment)
        // Rows appear only after the profile loads; until then content returns null.
        waitFor { content("昵称") != null }
    }

    /** The settings row titled [title], scrolled into view, or null while the list is not shown. */
    private fun row(title: String): View? {
        val list = (topFragment() as? SettingsFragment)?.view?.findViewById<RecyclerView>(R.id.recycler_view) ?: return null
        // A RecyclerView holds views only for rows on screen, so each position is scrolled into
        // view before the search.
        for (position in 0 until (list.adapter?.itemCount ?: 0)) {
            list.scrollToPosition(position)
            // With a zero timeout, idle runs the main looper, sleeps 20 ms once and runs the
            // looper again, which lets the scroll lay out.
            idle(0)
            // All attached children are searched, because several rows are on screen at once and
            // the row scrolled to need not come first.
            val row = (0 until list.childCount).map { list.getChildAt(it) }
                .firstOrNull { it.findViewById<TextView>(R.id.text_view_title)?.text?.toString() == title }
            if (row != null) return row
        }
        return null
    }

    private fun content(title: String): String? =
        row(title)?.findViewById<TextView>(R.id.text_view_content)?.text?.toString()

    private fun edit(title: String, text: String) {
        click(row(title)!!)
        assertTrue(topFragment() is ProfileModifyFragment)
        topFragment().view!!.findViewById<EditText>(R.id.edit_text_content).setText(text)
        click(topFragment().view!!.findViewById(R.id.text_view_action))
        waitFor { topFragment() is SettingsFragment }
    }

    private fun browserUrl(): String? {
        assertTrue(topFragment() is BrowserFragment)
        // The URL the browser's WebView last loaded, as Robolectric records it.
        return shadowOf(topFragment().view!!.findViewById<WebView>(R.id.web_view_browser)).lastLoadedUrl
    }

    /** Opens Settings with a camera and a gallery app on the device, taps 头像 and then [option], allows the permissions; what the app started. */
    private fun chooseAvatar(option: Int) = run {
        openSettings()
        installPhotoApps()
        click(row("头像")!!)
        click(avatarDialog().findViewById(option))
        allowRequestedPermissions()
        idle()
        // The intent and request the app started for a result; receiveResult uses this intent to
        // answer that same request.
        shadowOf(activity).nextStartedActivityForResult
    }

    private fun avatarDialog(): View {
        // single() fails the test unless exactly one avatar dialog is open.
        val dialog = activity.supportFragmentManager.fragments.filterIsInstance<ChooseAvatarDialogFragment>().single()
        // The dialog's views live in its own window, not under the activity's decor view.
        return dialog.dialog!!.window!!.decorView
    }

    /** A camera and a gallery app on the device, as Robolectric has none. */
    private fun installPhotoApps() {
        val pm = shadowOf(RuntimeEnvironment.getApplication().packageManager)
        val camera = ComponentName("com.example.camera", "com.example.camera.Capture")
        pm.addActivityIfNotPresent(camera)
        // An implicit startActivity resolves only to activities whose filter has CATEGORY_DEFAULT.
        pm.addIntentFilterForActivity(camera, IntentFilter(MediaStore.ACTION_IMAGE_CAPTURE).apply { addCategory(Intent.CATEGORY_DEFAULT) })
        Editor.installGallery(activity)
    }

    /** The cropped image went to the Qiniu stand-in, the profile names it, and Settings shows it. */
    private fun assertAvatarShown(cropped: ByteArray) {
        waitFor { Accounts.profile().avatar != null }
        val avatar = Accounts.profile().avatar!!
        val key = avatar.removePrefix(StandIns.qiniu.url)
        assertArrayEquals(cropped, StandIns.qiniu.file(key))
        // A RoundedDrawable shows that the image loader has finished displaying the avatar in its
        // rounded form.
        waitFor { row("头像")?.findViewById<ImageView>(R.id.image_view_avatar)?.drawable is RoundedBitmapDisplayer.RoundedDrawable }
    }

    @Test
    fun aNicknameAtItsLimitTakesASelectedCharsReplacementOfTheSameWidth() {
        openSettings()
        click(row("昵称")!!)
        val field = topFragment().view!!.findViewById<EditText>(R.id.edit_text_content)
        // Ten characters fill the 20-unit limit, so each one counts as two.
        field.setText("一二三四五六七八九十") // 20 of 20
        // Replacing the tenth character (index 9 to 10) with another of the same width keeps the
        // total at 20. The assertion checks that the edit was kept rather than refused.
        field.text.replace(9, 10, "百") // the last char selected and typed over
        assertEquals("一二三四五六七八九百", field.text.toString())
    }
}
