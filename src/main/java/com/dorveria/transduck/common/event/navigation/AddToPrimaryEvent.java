/*
 * Carries a fragment and an id. GKActivity accepts the event when the id is 0 or its own instance
 * id, then adds the fragment to its primary container.
 */
package com.dorveria.transduck.common.event.navigation;

import android.support.v4.app.Fragment;

public final class AddToPrimaryEvent {

    private int containerId;

    private Fragment fragment;

    public AddToPrimaryEvent(final int containerId, final Fragment fragment) {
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
