/*
 * Shows a phone-number entry screen and requests a login verification code for the typed number.
 * initData reads the login source from the arguments, and initView binds the three views before
 * attaching listeners, because those listeners dereference the views with !!. The next-step button
 * is enabled only at exactly 11 characters. A tap sends the request on the io scheduler, and the
 * shared isLogining flag blocks duplicate requests until the stream terminates. On success, or on
 * a rate-limit error, the screen opens VerificationCodeFragment, passing the number and the login
 * source; clearView nulls the views, which later callbacks check.
 */
package com.dorveria.transduck.feature.login.view.fragment

import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.View
import android.widget.EditText
import android.widget.ImageButton
import android.widget.ImageView
import com.dorveria.transduck.R
import com.dorveria.transduck.client.RetrofitClient
import com.dorveria.transduck.client.api.AuthApi
import com.dorveria.transduck.client.model.ApiError
import com.dorveria.transduck.client.model.LoginCodeRequest
import com.dorveria.transduck.common.GKOnClickListener
import com.dorveria.transduck.common.view.util.KeyboardUtils
import com.dorveria.transduck.common.view.fragment.FDFragment
import com.dorveria.transduck.feature.account.error.ToastErrorHandler
import com.dorveria.transduck.feature.network.config.RequestHeaders

class MobileLoginFragment : FDFragment() {

    /**
     * Set from the arguments under ARG_LOGIN_SOURCE, or null when there are none, and forwarded
     * unchanged to every VerificationCodeFragment this screen opens.
     */
    private var loginSource: String? = null
    /**
     * True from the start of a code request until its stream completes or errors; both the click
     * listener and retrieveVerificationCode check it, so repeated taps send one request.
     */
    private var isLogining: Boolean = false

    override fun initData(bundle: Bundle?) {
        super.initData(bundle)
        val loginFragmentParams = arguments
        if (loginFragmentParams != null) {
            this.loginSource = loginFragmentParams.getString(ARG_LOGIN_SOURCE)
        } else {
            this.loginSource = null
        }
        SA_APP_VIEW_SCREEN_HELPER.setPageName("手机号注册登录")
    }

    override fun getViewLayoutId(): Int {
        return R.layout.fragment_mobile_login
    }

    private var edit_text_mobile: EditText? = null

    private var image_view_delete_mobile: ImageView? = null

    private var image_view_next_step: ImageButton? = null

    override fun initView(bundle: Bundle?) {
        this.edit_text_mobile = findViewById(R.id.edit_text_mobile)
        this.image_view_delete_mobile = findViewById(R.id.image_view_delete_mobile)
        this.image_view_next_step = findViewById(R.id.image_view_next_step)
        // The field starts empty, so the button stays disabled until the text watcher sees 11
        // characters.
        this.image_view_next_step!!.isEnabled = false
        findViewById<View>(R.id.image_view_back).setOnClickListener(object : GKOnClickListener() {
            override fun onViewClick(i: Int, view: View) {
                back()
            }
        })
        mobileEditTextChangedListener()
        deleteMobileListener()
        nextStepListener()
    }

    private fun deleteMobileListener() {
        image_view_delete_mobile!!.setOnClickListener(object : GKOnClickListener() {
            override fun onViewClick(i: Int, view: View) {
                if (edit_text_mobile != null) {
                    // Clearing the text fires afterTextChanged with length 0, which hides this
                    // delete button and disables next step.
                    edit_text_mobile!!.setText(null as CharSequence?)
                }
            }
        })
    }

    private fun nextStepListener() {
        image_view_next_step!!.setOnClickListener(object : GKOnClickListener() {
            override fun onViewClick(i: Int, view: View) {
                if (edit_text_mobile != null && !isLogining) {
                    retrieveVerificationCode(edit_text_mobile!!.text.toString())
                }
            }
        })
    }

    private fun mobileEditTextChangedListener() {
        edit_text_mobile!!.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(charSequence: CharSequence, i: Int, i2: Int, i3: Int) {}

            override fun onTextChanged(charSequence: CharSequence, i: Int, i2: Int, i3: Int) {}

            override fun afterTextChanged(editable: Editable) {
                if (image_view_delete_mobile != null && image_view_next_step != null) {
                    updateImageViewNextStep(editable)
                }
            }
        })
    }

    private fun updateImageViewNextStep(editable: Editable) {
        // Length counts characters, not digits: "1380013" (7) shows the delete button but keeps
        // next step disabled, and any 11 characters enable it.
        image_view_delete_mobile!!.visibility = if (editable.length > 0) View.VISIBLE else View.GONE
        image_view_next_step!!.isEnabled = editable.length == 11
    }

    override fun clearView() {
        super.clearView()
        this.edit_text_mobile = null
        this.image_view_delete_mobile = null
        this.image_view_next_step = null
        KeyboardUtils.hideKeyboard(activity)
    }



    private fun retrieveVerificationCode(mobile: String) {
        // Checked again here because this is the only place that sets the flag, just before the
        // request is built.
        if(isLogining){
            return
        }
        isLogining = true
        val loginCodeRequestModel = LoginCodeRequest()
        loginCodeRequestModel.setType("login")
        loginCodeRequestModel.setMobile(mobile)
        // The request carries the fixed headers and type "login", with null as the first argument
        // to verifyMobile.
        addSubscription(bindFragment(
            RetrofitClient.getInstance().withHeaders(
                RequestHeaders.getInstance().getFixedHeaders()
            ).create(
                AuthApi::class.java
            ).verifyMobile(null, loginCodeRequestModel)
            .subscribeOn(rx.schedulers.Schedulers.io()))
            .doOnTerminate(rx.functions.Action0 {
                // Runs on completion or error, not on unsubscription, and re-enables taps after
                // either outcome.
                isLogining = false
            })
            .subscribe(rx.functions.Action1<Any> {
                showShortToast("获取验证码成功！")
                VerificationCodeFragment.newInstance(
                    loginSource,
                    "mobile_login",
                    mobile,
                    false,
                    ""
                ).show()
            }, object : ToastErrorHandler(this, true, true) {
                public override fun onHttpError(i: Int, apiError: ApiError?) {
                    // "invalid_mobile" shows the server message. "frequency_limit_exceeded" and
                    // "times_limit_exceeded" still open the verification screen, passing the
                    // ApiError. Any other code, or a null error, falls back to the superclass
                    // handling.
                    if (apiError != null && "invalid_mobile" == apiError.getCode()) {
                        showToast(apiError.getMessage())
                    } else if (apiError == null || ("frequency_limit_exceeded" != apiError.getCode() && "times_limit_exceeded" != apiError.getCode())) {
                        super.onHttpError(i, apiError)
                    } else {
                        VerificationCodeFragment.newInstance(
                            loginSource,
                            "mobile_login",
                            mobile,
                            apiError
                        )
                            .show()
                    }
                }
            })
        )
    }

    companion object {
        private var ARG_LOGIN_SOURCE = "login-source"

        /**
         * Stores loginSource in the arguments so that initData can read it back under the same
         * key.
         */
        fun newInstance(loginSource: String): MobileLoginFragment {
            val bundle = Bundle()
            bundle.putString(ARG_LOGIN_SOURCE, loginSource)
            val fragment = MobileLoginFragment()
            fragment.arguments = bundle
            return fragment
        }
    }
}
