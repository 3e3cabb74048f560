/*
 * Carries a fragment and an addressing id. A GKActivity that accepts it (id 0 or its instance id)
 * replaces its primary container's contents with the fragment.
 */
package com.dorveria.transduck.common.event.navigation;

import android.support.v4.app.Fragment;

public final class ReplacePrimaryEvent {

    private int containerId;

    private Fragment fragment;

    public ReplacePrimaryEvent(final int containerId, final Fragment fragment) {
        this.containerId = containerId;
        this.fragment = fragment;
    }

    public int getContainerId() {
        return containerId;
    }

    public Fragment getFragment() {
        return fragment;
    }
}
