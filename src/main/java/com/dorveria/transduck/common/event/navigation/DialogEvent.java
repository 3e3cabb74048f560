/*
 * Carries a DialogFragment to show, its fragment tag and an addressing id. GKActivity accepts the
 * event only when the id is 0 or its instance id. The two-argument constructor uses 0, so every
 * subscribed GKActivity accepts those events.
 */
package com.dorveria.transduck.common.event.navigation;

import android.support.v4.app.DialogFragment;

public final class DialogEvent {

    private final int containerId;

    private final DialogFragment dialog;

    private final String tag;

    public DialogEvent(final int containerId, final DialogFragment dialog, final String tag) {
        this.containerId = containerId;
        this.dialog = dialog;
        this.tag = tag;
    }

    public DialogEvent(final DialogFragment dialog, final String tag) {
        this(0, dialog, tag);
    }

    public int getContainerId() {
        return containerId;
    }

    public DialogFragment getDialog() {
        return dialog;
    }

    public String getTag() {
        return tag;
    }
}
