package com.dorveria.transduck.common;

import android.view.View;

import com.dorveria.transduck.common.view.util.ThrottleGuard;

/**
 * A click listener that drops clicks arriving within ThrottleGuard's window of the last one. The
 * back key has its own window (ClickThrottle, MainActivity), so a click that goes back is not
 * dropped there as a second click.
 */
public abstract class GKOnClickListener implements View.OnClickListener {

    /**
     * Final so that no subclass can skip the throttle; subclasses handle clicks in onViewClick.
     */
    @Override
    public final void onClick(View v) {
        if (ThrottleGuard.allow()) {
            onViewClick(v.getId(), v);
        }
    }

    /**
     * Receives the view's id first so a subclass can switch on it.
     */
    protected abstract void onViewClick(int id, View v);
}
