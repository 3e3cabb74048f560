/*
 * Opens the WeChat binding screens through their factories in the running app under Robolectric.
 * One test binds WeChat using the token of a mobile login, then checks the session, the profile
 * and the SignInParams events; the other shows the already-bound page for a number and leaves it
 * by its back button.
 */
package com.dorveria.transduck.account

import android.view.View
import com.dorveria.stubs.StandIns
import com.dorveria.transduck.AppTestCase
import com.dorveria.transduck.R
import com.dorveria.transduck.client.model.AccessToken
import com.dorveria.transduck.common.event.bus.RxBus
import com.dorveria.transduck.feature.account.session.UserSession
import com.dorveria.transduck.feature.account.signin.SignInParams
import com.dorveria.transduck.feature.login.view.dialog.WeChatAuthorizationDialog
import com.dorveria.transduck.feature.login.view.fragment.BindWxFailureFragment
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The WeChat binding screens, opened through their factories inside the running app. */
@RunWith(RobolectricTestRunner::class)
class WeChatBindTest : AppTestCase() {

    @Test
    fun bindWeChatRightAfterAMobileLogin() {
        val mobile = Accounts.newMobile()
        StandIns.backend.useWeChatUser("wx-$mobile", "鸭鸭")
        val signIns = ArrayList<SignInParams>()
        startApp()
        // Collects each SignInParams the app posts from here on; the binding must post exactly
        // one.
        RxBus.toObservable(SignInParams::class.java).subscribe { signIns.add(it) }
        // the token of the mobile login that has just happened
        val token = AccessToken().apply { this.token = StandIns.backend.tokenFor(mobile) }
        val dialog = WeChatAuthorizationDialog.newInstance("test", token)
        dialog.show()
        idle()
        click(dialog.dialog!!.findViewById<View>(R.id.view_action_button_bg))
        Accounts.answerFromWeChat(this)
        // Login and dismissal both finish asynchronously, so the wait covers both together.
        waitFor { UserSession.getInstance().isLoggedIn && !dialog.isAdded }

        assertEquals(mobile, UserSession.getInstance().user.phone)
        // The profile now carries the WeChat id registered above for this mobile.
        assertEquals("wx-$mobile", Accounts.profile().wechatId)
        assertEquals(1, signIns.size)
    }

    @Test
    fun weChatAlreadyBoundPage() {
        startApp()
        BindWxFailureFragment.newInstance("13800001111").show()
        waitFor { topFragment() is BindWxFailureFragment }
        // The message must name the number handed to newInstance.
        assertTrue(texts().contains("该微信号已绑定其他手机号，无法绑定手机号 13800001111"))
        click(activity.findViewById(R.id.image_view_back))
        waitFor { topFragment() !is BindWxFailureFragment }
    }
}
