/*
 * Names by tag a fragment that each subscribed GKActivity looks up and removes.
 */
package com.dorveria.transduck.common.event.navigation;

public final class RemoveFragmentEvent {

    private String tag;

    public RemoveFragmentEvent(final String tag) {
        this.tag = tag;
    }

    public String getTag() {
        return tag;
    }
}
