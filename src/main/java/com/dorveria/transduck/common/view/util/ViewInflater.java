/*
 * Inflates a layout using root's context and layout params. The two-argument form does not attach
 * the result, and root must not be null.
 */
package com.dorveria.transduck.common.view.util;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

public final class ViewInflater {

    public static View inflate(int layoutId, ViewGroup root) {
        return inflate(layoutId, root, false);
    }

    public static View inflate(
            int layoutId,
            ViewGroup root,
            boolean attachToRoot
    ) {
        return LayoutInflater.from(root.getContext()).inflate(layoutId, root, attachToRoot);
    }

}
