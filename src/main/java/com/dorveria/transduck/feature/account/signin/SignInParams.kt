package com.dorveria.transduck.feature.account.signin

/**
 * Posted on RxBus after a successful sign-in; [loginFrom] is the login source the flow was opened
 * with, or null.
 */
class SignInParams @JvmOverloads constructor(loginSource: String? = null) {

    /**
     * Kept under the name loginFrom; the constructor argument itself is not a property.
     */
    val loginFrom: String? = loginSource
}
