package com.dorveria.transduck.common;

import android.view.View;

import com.dorveria.transduck.common.view.util.ClickThrottle;

/**
 * A click listener that drops clicks arriving within ClickThrottle's window of the last one.
 */
public abstract class GKOnClickListener implements View.OnClickListener {

    @Override
    public final void onClick(View v) {
        if (ClickThrottle.allow()) {
            onViewClick(v.getId(), v);
        }
    }

    protected abstract void onViewClick(int id, View v);
}
