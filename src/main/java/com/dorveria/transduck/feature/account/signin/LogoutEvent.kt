package com.dorveria.transduck.feature.account.signin

/**
 * Posted on RxBus by UserSession.logout() once the session is cleared.
 */
class LogoutEvent
