/*
 * Lets through only sign-in events whose loginFrom equals the source string PreviewLoginAction
 * hands the login screen.
 */
package com.dorveria.transduck.feature.preview.view.fragment

import com.dorveria.transduck.feature.account.signin.SignInParams

import rx.functions.Func1

internal object LoginSourcePredicate : Func1<SignInParams, Boolean> {

    override fun call(signInParams: SignInParams): Boolean {
        return "arg_login_source_preview_fragment" == signInParams.loginFrom
    }

}
