package com.dorveria.transduck.feature.account.session;

import android.text.TextUtils;

import com.google.gson.Gson;
import com.dorveria.transduck.client.model.AccessToken;
import com.dorveria.transduck.client.model.AccountInfo;
import com.dorveria.transduck.common.event.bus.PrefsHelper;
import com.dorveria.transduck.common.event.bus.RxBus;
import com.dorveria.transduck.feature.account.signin.LogoutEvent;
import com.dorveria.transduck.feature.login.view.fragment.WeixinLoginFragment;

/**
 * The signed-in account: its token and profile, kept in the preferences as JSON so they survive a
 * restart. They are read back on first use, so PrefsHelper must be initialised before that.
 */
public final class UserSession {

    /**
     * Changing either key loses the stored session, which then reads as logged out.
     */
    private static final String KEY_TOKEN = "user_session_token";

    private static final String KEY_USER = "user_session_user";

    private final Gson gson = new Gson();

    /**
     * Set once the preferences were read, or by logout, so that restore reads them at most once.
     */
    private boolean restored;

    private AccessToken token;

    private AccountInfo user;

    private UserSession() {
    }

    /**
     * The holder class creates the instance on first call; class initialisation makes that
     * thread-safe.
     */
    public static UserSession getInstance() {
        return Holder.instance;
    }

    private static final class Holder {
        private static final UserSession instance = new UserSession();
    }

    public synchronized void setToken(AccessToken token) {
        // Loads the stored session first. Otherwise a later restore would reload both values from
        // the preferences over the in-memory ones.
        restore();
        this.token = token;
        save(KEY_TOKEN, token);
    }

    public synchronized void setUser(AccountInfo user) {
        restore();
        this.user = user;
        save(KEY_USER, user);
    }

    public synchronized AccountInfo getUser() {
        restore();
        return user;
    }

    /**
     * Same as {@link #getUser()}.
     */
    public AccountInfo getAccount() {
        return getUser();
    }

    /**
     * True once both the token and the profile are stored.
     */
    public synchronized boolean isLoggedIn() {
        restore();
        // A token whose string is empty counts as no token, and the profile must be present too.
        return token != null && !TextUtils.isEmpty(token.getToken()) && user != null;
    }

    /**
     * Like {@link #isLoggedIn()}, but when logged out it also opens the WeChat login page with the
     * given login source.
     */
    public boolean isLoggedIn(String tag) {
        // On false, the login page has already been shown.
        if (isLoggedIn()) {
            return true;
        }
        WeixinLoginFragment.newInstance(tag).show();
        return false;
    }

    /**
     * Value for the Authorization header, "JWT <token>", or null without a token.
     */
    public synchronized String getAuthorization() {
        restore();
        if (token == null || TextUtils.isEmpty(token.getToken())) {
            return null;
        }
        return "JWT " + token.getToken();
    }

    /**
     * Clears the token and the profile, then posts {@link LogoutEvent}.
     */
    public void logout() {
        synchronized (this) {
            // Prevents any later restore from reading the preferences; the cleared state holds
            // until a value is set again.
            restored = true;
            token = null;
            user = null;
            save(KEY_TOKEN, null);
            save(KEY_USER, null);
        }
        // Posted only after the lock is released, once both keys are removed.
        RxBus.post(new LogoutEvent());
    }

    /**
     * Not synchronized itself, because every caller already holds the lock.
     */
    private void restore() {
        if (restored) {
            return;
        }
        // Set before loading, so a load that fails counts as restored and is not retried.
        restored = true;
        token = load(KEY_TOKEN, AccessToken.class);
        user = load(KEY_USER, AccountInfo.class);
    }

    private <T> T load(String key, Class<T> type) {
        String json = PrefsHelper.INSTANCE.getStringOrNull(key);
        // A missing or empty entry reads as null.
        if (TextUtils.isEmpty(json)) {
            return null;
        }
        try {
            return gson.fromJson(json, type);
        } catch (Exception e) {
            // A corrupt entry counts as logged out.
            return null;
        }
    }

    private void save(String key, Object value) {
        if (value == null) {
            // Null removes the key, so load later sees it as missing.
            PrefsHelper.INSTANCE.remove(key);
        } else {
            PrefsHelper.INSTANCE.putString(key, gson.toJson(value));
        }
    }
}
