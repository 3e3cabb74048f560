package com.dorveria.transduck.common.event.navigation;

import android.support.v4.app.Fragment;

import com.dorveria.transduck.R;
import com.dorveria.transduck.common.view.fragment.GKFragment;

/**
 * Immutable description of one fragment transaction, which GKActivity commits into its primary
 * container.
 */
public final class FragmentTransactionEvent {

    private final int containerId;

    /**
     * Expected to hold at least four animation resource ids in the order enter, exit, popEnter,
     * popExit. A shorter array is ignored when the transaction is committed.
     */
    private final int[] animations;

    private final Fragment fragment;

    private final String fragmentTag;

    private final boolean addToBackStack;

    private final String backStackName;

    private final boolean allowStateLoss;

    public FragmentTransactionEvent(final int containerId, final int[] animations, final Fragment
            fragment, final String fragmentTag, final boolean addToBackStack, final String
            backStackName, final boolean allowStateLoss) {
        this.containerId = containerId;
        this.animations = animations;
        this.fragment = fragment;
        // Without an explicit tag the fragment's simple class name is stored. This needs a non-null
        // fragment, and two fragments of the same class then share one tag.
        this.fragmentTag = fragmentTag != null ? fragmentTag : fragment.getClass().getSimpleName();
        this.addToBackStack = addToBackStack;
        this.backStackName = backStackName;
        this.allowStateLoss = allowStateLoss;
    }

    /**
     * Defaults: resolved animations, no explicit tag, added to the back stack under the tag's name
     * (the fragment's simple class name), and state loss allowed.
     */
    public FragmentTransactionEvent(final int containerId, final Fragment fragment) {
        this(containerId, resolveAnimations(fragment), fragment, null, true,
                fragment.getClass().getSimpleName(), true);
    }

    /**
     * A containerId of 0 is accepted by every subscribed activity.
     */
    public FragmentTransactionEvent(final Fragment fragment) {
        this(0, fragment);
    }

    /**
     * Uses the fragment's own animations only if it is a GKFragment that returns at least four of
     * them. Otherwise it falls back to the slide set, so the result always has four entries.
     */
    private static int[] resolveAnimations(final Fragment fragment) {
        final int[] customAnimations = fragment instanceof GKFragment
                ? ((GKFragment) fragment).getCustomAnimations()
                : null;
        return customAnimations != null && customAnimations.length >= 4
                ? customAnimations
                : new int[] {R.anim.slide_enter, R.anim.slide_hide, R.anim.slide_pop_show, R.anim
                .slide_pop_exit};
    }

    public int getContainerId() {
        return containerId;
    }

    public int[] getAnimations() {
        return animations;
    }

    public Fragment getFragment() {
        return fragment;
    }

    public String getFragmentTag() {
        return fragmentTag;
    }

    public boolean isAddToBackStack() {
        return addToBackStack;
    }

    public String getBackStackName() {
        return backStackName;
    }

    public boolean isAllowStateLoss() {
        return allowStateLoss;
    }
}
