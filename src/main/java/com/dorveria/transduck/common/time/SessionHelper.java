/*
 * Reads the user name from the current account held by the UserSession singleton, or returns an
 * empty string when no account is set.
 */
package com.dorveria.transduck.common.time;

import com.dorveria.transduck.client.model.AccountInfo;
import com.dorveria.transduck.feature.account.session.UserSession;

public final class SessionHelper {

    public static String getCurrentUserName() {
        final AccountInfo accountInfo = UserSession.getInstance().getUser();
        return accountInfo != null ? accountInfo.getUserName() : "";
    }
}
