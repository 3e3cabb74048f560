/*
 * Shows or hides the soft keyboard through the activity's InputMethodManager, and does nothing
 * when the activity, the service or the target is null.
 */
package com.dorveria.transduck.common.view.util;

import android.app.Activity;
import android.content.Context;
import android.support.annotation.Nullable;
import android.view.View;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;

public final class KeyboardUtils {

    public static void showKeyboard(@Nullable Activity activity, @Nullable View view) {
        if (activity != null) {
            InputMethodManager inputMethodManager = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
            if (inputMethodManager != null && view != null) {
                // SHOW_FORCED asks for the keyboard even when the user did not explicitly request
                // it. The view must be the one currently taking input for this to work.
                inputMethodManager.showSoftInput(view, InputMethodManager.SHOW_FORCED);
            }
        }
    }

    public static void hideKeyboard(@Nullable Activity activity) {
        if (activity != null) {
            InputMethodManager inputMethodManager = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
            if (inputMethodManager != null && inputMethodManager.isActive()) {
                Window window = activity.getWindow();
                if (window != null) {
                    // Using the decor view's token hides the keyboard for the whole window,
                    // whichever view holds focus.
                    inputMethodManager.hideSoftInputFromWindow(window.getDecorView().getWindowToken(), 0);
                }
            }
        }
    }

}
