/*
 * Builds an exit animation for a nested support Fragment so it stays visible while a removed
 * ancestor plays its own transition. createFragmentAnimation finds that ancestor and reads its
 * pending animation resource through reflection on private Fragment fields. It loads that
 * animation to learn its duration and returns a no-op alpha animation of the same length. Any
 * reflection or loading failure falls back to the caller's default duration.
 */
package com.dorveria.transduck.common.view.util;

import android.content.res.Resources;
import android.support.v4.app.Fragment;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;

import com.dorveria.transduck.common.Logger;

import java.lang.reflect.Field;

public final class FragmentAnimations {

    private static long getNextAnimDuration(Fragment fragment, long defDuration) {
        try {
            Field nextAnimField = Fragment.class.getDeclaredField("mAnimationInfo");
            nextAnimField.setAccessible(true);
            Object animInfo = nextAnimField.get(fragment);
            if (animInfo == null) {
                return defDuration;
            }
            Class<?> infoClass = null;
            try {
                infoClass = Class.forName(nextAnimField.getType().getName());
            } catch (ClassNotFoundException e) {
                // Ignore
            }
            if (infoClass == null) {
                return defDuration;
            }
            Field animField = infoClass.getDeclaredField("mNextAnim");
            animField.setAccessible(true);
            int nextAnimResource = animField.getInt(animInfo);
            // A resource id that the loader can't resolve throws Resources.NotFoundException,
            // which is caught below and gives the default.
            Animation nextAnim = AnimationUtils.loadAnimation(fragment.getActivity(), nextAnimResource);
            return (nextAnim == null) ? defDuration : nextAnim.getDuration();
        } catch (NoSuchFieldException | SecurityException | IllegalArgumentException | IllegalAccessException | Resources.NotFoundException ex) {
            Logger.d("FragmentUtils", "Unable to load next animation from fragment." + ex);
            return defDuration;
        } catch (Exception ex) {
            Logger.d("FragmentUtils", "Unable to load next animation from fragment." + ex);
            return defDuration;
        }
    }

    private static Animation createAnimation(Fragment parent, int defDuration) {
        // An alpha of 1 to 1 changes nothing visually; it only keeps the child on screen for the
        // ancestor's duration.
        Animation animation = new AlphaAnimation(1.f, 1.0f);
        long duration = getNextAnimDuration(parent, defDuration);
        animation.setDuration(duration);
        return animation;
    }

    private static Fragment getParentNotRemoving(Fragment fragment) {
        Fragment parent = fragment.getParentFragment();
        // Walks up until it meets an ancestor whose isRemoving() is true and returns that one, or
        // null when there is none.
        while (parent != null && !parent.isRemoving()) {
            parent = parent.getParentFragment();
        }
        return parent;
    }

    public static Animation createFragmentAnimation(Fragment fragment, boolean enter, int defDuration) {
        // Enter transitions, and exits with no removing ancestor, return null so the framework's
        // usual animation applies.
        if (!enter) {
            Fragment parent = getParentNotRemoving(fragment);
            if (parent != null) {
                return createAnimation(parent, defDuration);
            }
        }
        return null;
    }

}
