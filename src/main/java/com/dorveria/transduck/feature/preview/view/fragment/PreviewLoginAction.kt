/*
 * Runs when an export needs sign-in: it opens WeixinLoginFragment with the source that
 * LoginSourcePredicate matches, so a completed sign-in resumes the export.
 */
package com.dorveria.transduck.feature.preview.view.fragment

import com.dorveria.transduck.feature.login.view.fragment.WeixinLoginFragment

internal object PreviewLoginAction : () -> Unit {

    override operator fun invoke() {
        showWeixinLogin()
    }

    // 展示微信登录页面
    fun showWeixinLogin() {
        WeixinLoginFragment.newInstance(
                "arg_login_source_preview_fragment"
        ).show()
    }
}
