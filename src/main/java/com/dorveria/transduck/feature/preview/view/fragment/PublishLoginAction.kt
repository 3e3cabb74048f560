/*
 * Runs when publishing needs sign-in and opens WeixinLoginFragment; handlePublish calls it through
 * checkLoginStatus and then does not open the publish screen.
 */
package com.dorveria.transduck.feature.preview.view.fragment

import com.dorveria.transduck.feature.login.view.fragment.WeixinLoginFragment

internal object PublishLoginAction : () -> Unit {

    override operator fun invoke() {
        showWeixinLoginForPublish()
    }

    // 展示微信登录页面
    fun showWeixinLoginForPublish() {
        WeixinLoginFragment.newInstance(
                ""
        ).show()
    }
}
