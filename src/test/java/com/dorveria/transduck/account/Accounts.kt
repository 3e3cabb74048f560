package com.dorveria.transduck.account

import android.content.Intent
import android.os.Handler
import android.os.Looper
import android.widget.EditText
import com.dorveria.stubs.StandIns
import com.dorveria.transduck.AppTestCase
import com.dorveria.transduck.R
import com.dorveria.transduck.client.model.AccessToken
import com.dorveria.transduck.client.model.AccountInfo
import com.dorveria.transduck.common.view.customerview.VerificationCodeView
import com.dorveria.transduck.feature.account.session.UserSession
import com.dorveria.transduck.wxapi.WXEntryActivity
import com.google.gson.Gson
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.net.HttpURLConnection
import java.net.URL

/** Accounts on the backend stand-in for the sign-in and settings tests. */
object Accounts {

    /**
     * Added to the time, so two calls in the same microsecond still differ.
     */
    private var next = 0

    /** A mobile number no other test has used, so each test starts with a new account. */
    fun newMobile(): String = "137" + String.format("%08d", (System.nanoTime() / 1000 + next++) % 100_000_000)

    /** Leaves the app signed in as the account of [mobile], as an earlier login would have. */
    fun signIn(mobile: String) {
        val token = StandIns.backend.tokenFor(mobile)
        UserSession.getInstance().setToken(AccessToken().apply { this.token = token })
        // The profile is fetched with the same token, so the session's user matches that account
        // on the backend.
        UserSession.getInstance().setUser(Gson().fromJson(call("GET", "account/profile", token), AccountInfo::class.java))
    }

    /** The profile of the signed-in account on the backend. */
    fun profile(): AccountInfo =
        Gson().fromJson(call("GET", "account/profile", UserSession.getInstance().authorization!!.removePrefix("JWT ")), AccountInfo::class.java)

    /** Changes the signed-in account's profile on the backend, as another device would. */
    fun updateProfile(json: String) {
        call("PUT", "account/profile", UserSession.getInstance().authorization!!.removePrefix("JWT "), json)
    }

    /** Binds the WeChat user [openId] to the account of [mobile], as done earlier on another device. */
    fun bindWeChat(mobile: String, openId: String, nickname: String) {
        StandIns.backend.useWeChatUser(openId, nickname)
        val code = JsonParser.parseString(call("GET", "connect/authorize?appid=test&state=s")).asJsonObject["code"].asString
        val grant = JsonParser.parseString(call("GET", "weixin/access_token?code=$code")).asJsonObject
        call("POST", "weixin/bind", StandIns.backend.tokenFor(mobile), JsonObject().apply {
            addProperty("access_token", grant["access_token"].asString)
            addProperty("open_id", openId)
        }.toString())
    }

    /**
     * Lets the WeChat stand-in's answer reach the app: the system starts the WXEntryActivity the
     * stand-in asked for (Robolectric only records such a start).
     */
    fun answerFromWeChat(test: AppTestCase) {
        val app = shadowOf(RuntimeEnvironment.getApplication())
        var intent: Intent? = null
        test.waitFor {
            // nextStartedActivity removes each intent it returns, so other started activities are
            // dropped while waiting.
            intent = app.nextStartedActivity?.takeIf { it.component?.className == WXEntryActivity::class.java.name }
            intent != null
        }
        // Building the activity runs its onCreate, which hands the answer to WeixinLoginHelper.
        Robolectric.buildActivity(WXEntryActivity::class.java, intent).setup()
        test.idle()
    }

    fun call(method: String, path: String, token: String? = null, body: String? = null): String {
        val c = URL(StandIns.backend.url + path).openConnection() as HttpURLConnection
        c.requestMethod = method
        // The token is sent with the "JWT" scheme, the same form the session's authorization
        // holds.
        if (token != null) c.setRequestProperty("Authorization", "JWT $token")
        if (body != null) {
            c.doOutput = true
            c.setRequestProperty("Content-Type", "application/json")
            c.outputStream.use { it.write(body.toByteArray()) }
        }
        // Any status other than 200 fails the test with the method, path and code.
        check(c.responseCode == 200) { "$method $path: ${c.responseCode}" }
        return c.inputStream.use { String(it.readBytes(), Charsets.UTF_8) }
    }
}

/** Types [mobile] on the mobile screen shown (login or bind) and taps next. */
fun AppTestCase.askCode(mobile: String) {
    val root = topFragment().view!!
    root.findViewById<EditText>(R.id.edit_text_mobile).setText(mobile)
    // click waits out the throttle first, so this tap always goes through.
    click(root.findViewById(R.id.image_view_next_step))
}

/**
 * Types [code] as an input event on the main looper, so the screen's own follow-ups (the
 * progress dialog it shows through the bus) run before the stand-in's quick answer is handled.
 */
fun AppTestCase.typeCode(code: String) {
    val input = topFragment().view!!.findViewById<VerificationCodeView>(R.id.verification_code_input).editText
    // setText runs inside idle(), after whatever the main looper already has queued.
    Handler(Looper.getMainLooper()).post { input.setText(code) }
    idle()
}
