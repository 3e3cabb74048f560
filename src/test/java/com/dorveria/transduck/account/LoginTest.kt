package com.dorveria.transduck.account

import android.view.View
import android.widget.TextView
import com.dorveria.stubs.StandIns
import com.dorveria.transduck.AppTestCase
import com.dorveria.transduck.R
import com.dorveria.transduck.common.event.bus.RxBus
import com.dorveria.transduck.feature.account.session.UserSession
import com.dorveria.transduck.feature.account.signin.SignInParams
import com.dorveria.transduck.feature.homepage.view.fragment.TempHomePageFragment
import com.dorveria.transduck.feature.login.view.fragment.BindMobileFragment
import com.dorveria.transduck.feature.login.view.fragment.BindMobilePhoneFailureFragment
import com.dorveria.transduck.feature.login.view.fragment.MobileLoginFragment
import com.dorveria.transduck.feature.login.view.fragment.VerificationCodeFragment
import com.dorveria.transduck.feature.login.view.fragment.WeixinLoginFragment
import com.dorveria.transduck.works.Works
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowToast
import rx.subscriptions.CompositeSubscription

/** Mobile and WeChat login from the home page's top-right button, against the backend stand-in. */
@RunWith(RobolectricTestRunner::class)
class LoginTest : AppTestCase() {

    /**
     * Holds the RxBus subscriptions a test opens, so out() can drop them before the next test
     * posts to the same bus.
     */
    private val bus = CompositeSubscription()

    @After fun out() {
        bus.clear()
        StandIns.backend.clock = { System.currentTimeMillis() }
    }

    @Test
    fun mobileLoginWithSmsCode() {
        val mobile = Accounts.newMobile()
        // Uploaded before login so the home list can show this work once the account signs in.
        Works(mobile).upload(Works.work("work-$mobile", "早上好鸭"))
        val signIns = ArrayList<SignInParams>()
        startApp()
        bus.add(RxBus.toObservable(SignInParams::class.java).subscribe { signIns.add(it) })

        openMobileLogin()
        askCode(mobile)
        waitFor { topFragment() is VerificationCodeFragment }
        typeCode(StandIns.backend.lastCode(mobile)!!)
        waitFor { UserSession.getInstance().isLoggedIn && topFragment() is TempHomePageFragment }

        // A new account's nickname is 用户 plus the mobile's last four digits: 13712345678 gives
        // 用户5678.
        assertEquals("用户" + mobile.takeLast(4), UserSession.getInstance().user.nickname)
        // Exactly one sign-in was posted, and it carries this login source.
        assertEquals(listOf("arg_login_source_worddancelist_fragment"), signIns.map { it.loginFrom })
        waitFor { texts().contains("早上好鸭") } // the home lists reloaded with the account's works
    }

    @Test
    fun invalidMobileStaysOnTheMobileScreen() {
        startApp()
        openMobileLogin()
        // The number has eleven digits but starts with 2; the test expects the app to refuse it
        // with a toast.
        askCode("23456789012")
        waitFor { ShadowToast.getTextOfLatestToast() == "请输入正确的手机号" }
        assertTrue(topFragment() is MobileLoginFragment)
    }

    @Test
    fun smsLimitsShowOnTheCodeScreen() {
        // Integer division floors now to midnight UTC, and 4 × 3_600_000 adds four hours. The test
        // moves the clock forward only 5 × 61 s, so every request falls on the same day.
        var now = System.currentTimeMillis() / 86_400_000 * 86_400_000 + 4 * 3_600_000 // 12:00 in Shanghai
        StandIns.backend.clock = { now }
        val mobile = Accounts.newMobile()
        startApp()
        openMobileLogin()
        askCode(mobile)
        waitFor { topFragment() is VerificationCodeFragment }
        // Going back to the mobile screen and asking again within the minute is refused, and the
        // code screen shows that refusal as its tip.
        click(activity.findViewById(R.id.image_view_back))

        askCode(mobile) // again within the minute
        waitFor { tip() == "获取验证码太频繁，请稍后再试" }
        val resend = topFragment().view!!.findViewById<View>(R.id.image_view_resend)
        assertTrue(resend.isShown)

        repeat(4) { // sends 2 to 5 of the day
            now += 61_000
            // Comparing toast counts stops an earlier identical success toast from satisfying the
            // wait. Each request comes 61 s after the previous one, just past the one-minute
            // interval.
            val toasts = ShadowToast.shownToastCount()
            click(resend)
            waitFor { ShadowToast.shownToastCount() > toasts && ShadowToast.getTextOfLatestToast() == "获取验证码成功！" }
        }
        // The first request and these four make five codes sent today, so this sixth request hits
        // the daily limit.
        now += 61_000
        click(resend)
        waitFor { tip() == "今日获取验证码次数已达上限，请明天再试" }
    }

    @Test
    fun wrongCodeShowsTheErrorAndOffersResend() {
        val mobile = Accounts.newMobile()
        startApp()
        openMobileLogin()
        askCode(mobile)
        waitFor { topFragment() is VerificationCodeFragment }
        val code = StandIns.backend.lastCode(mobile)!!
        // Picks a code sure to be wrong: 0000, or 1111 when the real code is 0000.
        typeCode(if (code == "0000") "1111" else "0000")
        waitFor { tip() == "验证码错误，请重新填写" }
        assertTrue(topFragment().view!!.findViewById<View>(R.id.image_view_resend).isShown)
        assertTrue(!UserSession.getInstance().isLoggedIn)
    }

    @Test
    fun weChatLogin() {
        val mobile = Accounts.newMobile()
        val openId = "wx-" + mobile
        // Binding before the app starts gives this WeChat user an existing account, so login ends
        // on the home page with no bind step.
        Accounts.bindWeChat(mobile, openId, "鸭鸭")
        val signIns = ArrayList<SignInParams>()
        startApp()
        bus.add(RxBus.toObservable(SignInParams::class.java).subscribe { signIns.add(it) })

        click(activity.findViewById(R.id.image_view_action))
        click(activity.findViewById(R.id.image_view_weixin_login))
        Accounts.answerFromWeChat(this)
        waitFor { UserSession.getInstance().isLoggedIn && topFragment() is TempHomePageFragment }

        assertEquals(mobile, UserSession.getInstance().user.phone)
        assertEquals("鸭鸭", UserSession.getInstance().user.wechatName)
        assertEquals(listOf("arg_login_source_worddancelist_fragment"), signIns.map { it.loginFrom })
    }

    @Test
    fun newWeChatUserBindsAMobile() {
        val mobile = Accounts.newMobile()
        // This WeChat user has no bound account, so the app asks for a mobile to bind.
        StandIns.backend.useWeChatUser("wx-" + mobile, "新鸭")
        weChatUserBinds(mobile)
        waitFor { UserSession.getInstance().isLoggedIn && topFragment() is TempHomePageFragment }

        assertEquals(mobile, UserSession.getInstance().user.phone)
        assertEquals("wx-" + mobile, UserSession.getInstance().user.wechatId)
    }

    @Test
    fun mobileBoundToAnotherWeChatShowsTheFailurePage() {
        val mobile = Accounts.newMobile()
        // The mobile is already bound to one WeChat user (wx-), and a second user (wx2-) then
        // tries to bind it.
        Accounts.bindWeChat(mobile, "wx-" + mobile, "老鸭")
        StandIns.backend.useWeChatUser("wx2-" + mobile, "新鸭")
        weChatUserBinds(mobile)
        waitFor { topFragment() is BindMobilePhoneFailureFragment }
        assertTrue(!UserSession.getInstance().isLoggedIn)
    }

    private fun openMobileLogin() {
        // While signed out, the top-right button opens WeChat login, and mobile login is reached
        // from there.
        click(activity.findViewById(R.id.image_view_action))
        assertTrue(topFragment() is WeixinLoginFragment)
        click(activity.findViewById(R.id.text_view_mobile_login))
        assertTrue(topFragment() is MobileLoginFragment)
    }

    /** A new WeChat user logs in from the home page and binds [mobile] with its SMS code. */
    private fun weChatUserBinds(mobile: String) {
        startApp()
        click(activity.findViewById(R.id.image_view_action))
        click(activity.findViewById(R.id.image_view_weixin_login))
        Accounts.answerFromWeChat(this)
        waitFor { topFragment() is BindMobileFragment }
        askCode(mobile)
        waitFor { topFragment() is VerificationCodeFragment }
        typeCode(StandIns.backend.lastCode(mobile)!!)
    }

    /**
     * Returns null unless the code screen is on top, so waitFor keeps polling while screens
     * change.
     */
    private fun tip(): String? = (topFragment() as? VerificationCodeFragment)?.view
        ?.findViewById<TextView>(R.id.text_view_tip)?.text?.toString()
}
