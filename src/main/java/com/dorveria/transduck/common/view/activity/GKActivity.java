/*
 * Base activity that turns fragment and dialog events from RxBus into fragment manager
 * transactions. onCreate builds the subscription holders, then calls onPrepare, subscribeEvents
 * and setupViews in that order, so subclass hooks run with the bus usable but before setupViews
 * sets the content view. Each bus stream is bound through bindUntilDestroy and kept by
 * addSubscription, and onDestroy ends both kinds of tracking. Most events carry an id that is
 * accepted only when it is 0 or this activity's hash code, so a poster can address one activity or
 * all of them. Subclasses supply the layout and the primary and secondary container ids.
 */
package com.dorveria.transduck.common.view.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.text.TextUtils;

import com.crashlytics.android.Crashlytics;
import com.dorveria.transduck.R;
import com.dorveria.transduck.common.core.event.FragmentShowEvent;
import com.dorveria.transduck.common.event.action.IgnoreThrowableAction;
import com.dorveria.transduck.common.event.action.SafeAction1;
import com.dorveria.transduck.common.event.bus.RxBus;
import com.dorveria.transduck.common.event.navigation.AddToPrimaryEvent;
import com.dorveria.transduck.common.event.navigation.AddToSecondaryEvent;
import com.dorveria.transduck.common.event.navigation.DialogEvent;
import com.dorveria.transduck.common.event.navigation.FragmentTransactionEvent;
import com.dorveria.transduck.common.event.navigation.PopFragmentEvent;
import com.dorveria.transduck.common.event.navigation.RemoveFragmentEvent;
import com.dorveria.transduck.common.event.navigation.ReplacePrimaryEvent;
import com.dorveria.transduck.common.event.navigation.ReplaceSecondaryEvent;
import com.dorveria.transduck.common.media.GalleryPicker;
import com.dorveria.transduck.common.media.ImageCropper;
import com.dorveria.transduck.common.media.PermissionsRequestHelper;
import com.dorveria.transduck.common.media.PhotoCapture;
import com.dorveria.transduck.common.view.listener.ToastHelper;

import io.fabric.sdk.android.Fabric;

import rx.functions.Func1;
import rx.Observable;
import rx.Subscription;

/**
 * Subclasses that override onCreate must call super, because it creates both subscription fields
 * and subscribes every bus event.
 */
public abstract class GKActivity extends LoggingActivity {

    /**
     * Holds every live subscription. It is null before onCreate and after onDestroy, and
     * addSubscription treats null as a signal to unsubscribe at once.
     */
    private rx.subscriptions.CompositeSubscription subscriptions;
    /**
     * Emits once in onDestroy. bindUntilDestroy passes it to takeUntil, so that emission completes
     * every bound stream.
     */
    private rx.subjects.PublishSubject<Void> destroySubject;

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Crashlytics
        Fabric.with(this, new Crashlytics());

        // Subscription
        subscriptions = new rx.subscriptions.CompositeSubscription();
        // Both fields must exist before subscribeEvents runs, because every stream there goes
        // through bindUntilDestroy and addSubscription.
        destroySubject = rx.subjects.PublishSubject.create();

        // Pre-setup
        onPrepare(savedInstanceState);

        // Subscribe events
        subscribeEvents();

        // Views
        setupViews(savedInstanceState);
    }

    @Override
    public void onRequestPermissionsResult(final int requestCode, final String[] permissions,
            final int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Hands the result to the shared permissions helper after super has done the framework's
        // own handling.
        PermissionsRequestHelper.INSTANCE.onRequestPermissionsResult(requestCode, permissions,
                grantResults);
    }

    @Override
    protected void onActivityResult(final int requestCode, final int resultCode,
            final Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);

        // Media providers
        GalleryPicker.INSTANCE.onPickResult(requestCode, resultCode, intent);
        // The gallery picker above, photo capture here and the cropper below each receive every
        // result unchanged. This method does no request-code filtering of its own.
        PhotoCapture.INSTANCE.onActivityResult(requestCode, resultCode, intent);
        ImageCropper.INSTANCE.onCropResult(requestCode, resultCode, intent);
    }

    /**
     * Invoked in onCreate() before events are subscribed and views are set up.
     */
    protected void onPrepare(final Bundle savedInstanceState) {
        // Default implementation
    }

    /**
     * Invoked when this activity should setup its contents and views.
     */
    protected void setupViews(final Bundle savedInstanceState) {
        // Default implementation
        setTheme(R.style.AppTheme_NoActionBar);
        // setTheme comes before setContentView because the theme must be in place when the layout
        // is inflated. A subclass that overrides setupViews without calling super skips both
        // steps.
        setContentView(getLayoutId());
    }

    /**
     * Layout resource id that the default setupViews inflates.
     */
    protected abstract int getLayoutId();

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // Emitting first lets takeUntil complete each stream from bindUntilDestroy before the
        // composite is unsubscribed below. The null checks cover a destroy that happens without
        // onCreate having set the fields.
        if (destroySubject != null) {
            destroySubject.onNext(null);
        }

        if (subscriptions != null) {
            subscriptions.unsubscribe();
            // Nulling the field makes any later addSubscription unsubscribe its argument at once
            // instead of keeping it.
            subscriptions = null;
        }
    }

    /***
     * Add a subscription that is unsubscribed in onDestroy(). The super.onDestroy()
     * must be called!
     */
    public final void addSubscription(final Subscription subscription) {
        // With a live composite, only non-null subscriptions that are still subscribed are added.
        // Null or finished ones are dropped.
        if (subscriptions != null) {
            if (subscription != null && !subscription.isUnsubscribed()) {
                subscriptions.add(subscription);
            }
        } else if (subscription != null && !subscription.isUnsubscribed()) {
            // There is no composite here, either before onCreate or after onDestroy, so a
            // still-active subscription is ended right away instead of being kept.
            subscription.unsubscribe();
        }
    }

    /***
     * Manage subscription for RxBus, and invoke unsubscribe() once onDestroy()
     */
    public final <T> Observable<T> bindUntilDestroy(final Observable<T> observable) {
        // Call this only after onCreate, because takeUntil needs destroySubject to be non-null.
        // Items are observed on the main thread even when the source does not already do so.
        return observable.takeUntil(destroySubject).observeOn(rx.android.schedulers.AndroidSchedulers.mainThread());
    }

    /**
     * Invoked when this activity should subscribe all events.
     */
    protected void subscribeEvents() {
        // Add fragment event
        addSubscription(bindUntilDestroy(RxBus.toObservable(AddToPrimaryEvent.class))
                .filter(new Func1<AddToPrimaryEvent, Boolean>() {

                    @Override
                    public Boolean call(final AddToPrimaryEvent addFragmentEvent) {
                        final int eventContainerId = addFragmentEvent.getContainerId();
                        // The event is accepted when its id is 0 or this activity's hashCode. For
                        // example, id 0 is handled by every live GKActivity, while an id copied
                        // from one activity's getInstanceId() is handled only by that instance.
                        return eventContainerId == 0 || eventContainerId == getInstanceId();
                    }
                }).subscribe(new SafeAction1<AddToPrimaryEvent>() {

                    @Override
                    public void doAction(final AddToPrimaryEvent addFragmentEvent) {
                        // SafeAction1 logs any exception from the transaction, so one failed event
                        // does not end this subscription. IgnoreThrowableAction only sees errors
                        // from the stream itself.
                        addFragmentToPrimary(addFragmentEvent.getFragment());
                    }
                }, new IgnoreThrowableAction()));

        addSubscription(bindUntilDestroy(RxBus.toObservable(AddToSecondaryEvent.class))
                .filter(new Func1<AddToSecondaryEvent, Boolean>() {

                    @Override
                    public Boolean call(final AddToSecondaryEvent addFragmentEvent) {
                        final int eventContainerId = addFragmentEvent.getContainerId();
                        // Same addressing rule as the primary-add filter above.
                        return eventContainerId == 0 || eventContainerId == getInstanceId();
                    }
                }).subscribe(new SafeAction1<AddToSecondaryEvent>() {

                    @Override
                    public void doAction(final AddToSecondaryEvent addFragmentEvent) {
                        // Adds the fragment to the secondary container with no animation, tag or
                        // back stack entry.
                        addFragmentToSecondary(addFragmentEvent.getFragment());
                    }
                }, new IgnoreThrowableAction()));


        // Replace Event
        addSubscription(bindUntilDestroy(RxBus.toObservable(ReplacePrimaryEvent.class))
                .filter(new Func1<ReplacePrimaryEvent, Boolean>() {

                    @Override
                    public Boolean call(final ReplacePrimaryEvent replaceFragmentEvent) {
                        final int eventContainerId = replaceFragmentEvent.getContainerId();
                        // Same rule: the id picks the activity, and the container is always this
                        // activity's primary one.
                        return eventContainerId == 0 || eventContainerId == getInstanceId();
                    }
                }).subscribe(new SafeAction1<ReplacePrimaryEvent>() {

                    @Override
                    public void doAction(final ReplacePrimaryEvent replaceFragmentEvent) {
                        // The replace commits synchronously and without a back stack entry, so
                        // back does not bring the old fragment back.
                        replacePrimaryFragment(replaceFragmentEvent.getFragment());
                    }
                }, new IgnoreThrowableAction()));

        addSubscription(bindUntilDestroy(RxBus.toObservable(ReplaceSecondaryEvent.class))
                .filter(new Func1<ReplaceSecondaryEvent, Boolean>() {

                    @Override
                    public Boolean call(final ReplaceSecondaryEvent replaceFragmentEvent) {
                        final int eventContainerId = replaceFragmentEvent.getContainerId();
                        return eventContainerId == 0 || eventContainerId == getInstanceId();
                    }
                }).subscribe(new SafeAction1<ReplaceSecondaryEvent>() {

                    @Override
                    public void doAction(final ReplaceSecondaryEvent replaceFragmentEvent) {
                        // Replaces the secondary container's content the same way as the primary
                        // replace.
                        replaceSecondaryFragment(replaceFragmentEvent.getFragment());
                    }
                }, new IgnoreThrowableAction()));

        // Pop event
        addSubscription(bindUntilDestroy(RxBus.toObservable(PopFragmentEvent.class))
                .filter(new Func1<PopFragmentEvent, Boolean>() {

                    @Override
                    public Boolean call(final PopFragmentEvent popFragmentEvent) {
                        final int eventContainerId = popFragmentEvent.getContainerId();
                        return eventContainerId == 0 || eventContainerId == getInstanceId();
                    }
                }).subscribe(new SafeAction1<PopFragmentEvent>() {

                    @Override
                    public void doAction(final PopFragmentEvent popFragmentEvent) {
                        // The event's id only chose the activity. removeFragment removes the
                        // fragment from whichever container holds it.
                        popFragment(popFragmentEvent.getFragment());
                    }
                }, new IgnoreThrowableAction()));

        // Add fragment to backstack
        addSubscription(bindUntilDestroy(RxBus.toObservable(FragmentTransactionEvent.class))
                .filter(new Func1<FragmentTransactionEvent, Boolean>() {

                    @Override
                    public Boolean call(final FragmentTransactionEvent fragmentTransactionEvent) {
                        final int eventContainerId = fragmentTransactionEvent.getContainerId();
                        return eventContainerId == 0 || eventContainerId == getInstanceId();
                    }
                }).subscribe(new SafeAction1<FragmentTransactionEvent>() {

                    @Override
                    public void doAction(final FragmentTransactionEvent fragmentTransactionEvent) {
                        // Unlike the add events, this keeps the event's animations, tag, back
                        // stack choice and state-loss flag.
                        commitFragmentTransaction(fragmentTransactionEvent);
                    }
                }, new IgnoreThrowableAction()));

        addSubscription(bindUntilDestroy(RxBus.toObservable(DialogEvent.class))
                .filter(new Func1<DialogEvent, Boolean>() {

                    @Override
                    public Boolean call(final DialogEvent dialogEvent) {
                        final int eventContainerId = dialogEvent.getContainerId();
                        // DialogEvent's two-argument constructor sets the id to 0, so those
                        // dialogs are accepted by every subscribed GKActivity.
                        return eventContainerId == 0 || eventContainerId == getInstanceId();
                    }
                }).subscribe(new SafeAction1<DialogEvent>() {

                    @Override
                    public void doAction(final DialogEvent dialogEvent) {
                        // The dialog is shown only when the fragment manager's isStateSaved() returns
                        // false. When it returns true the event is dropped.
                        if (!getSupportFragmentManager().isStateSaved()) {
                            final DialogFragment fragment = dialogEvent.getDialog();
                            final String tag = dialogEvent.getTag();
                            // show adds the dialog to the support fragment manager under the given
                            // tag. Anything it throws is logged by SafeAction1.
                            fragment.show(getSupportFragmentManager(), tag);
                        }
                    }
                }, new IgnoreThrowableAction()));

        // There is no addressing filter here: every live GKActivity handles this event and looks
        // the tag up in its own fragment manager.
        addSubscription(
                bindUntilDestroy(RxBus.toObservable(RemoveFragmentEvent.class)).subscribe(
                        new SafeAction1<RemoveFragmentEvent>() {
                            @Override
                            public void doAction(final RemoveFragmentEvent event) {
                                final android.support.v4.app.FragmentManager supportFragmentManager =
                                        getSupportFragmentManager();
                                final Fragment fragment = supportFragmentManager.findFragmentByTag(event.getTag());
                                // A tag that matches no fragment leaves the event with no effect.
                                if (fragment != null) {
                                    final android.support.v4.app.FragmentTransaction fragmentTransaction =
                                            supportFragmentManager.beginTransaction();
                                    fragmentTransaction.remove(fragment);

                                    // When isStateSaved() returns true, commitAllowingStateLoss() is used instead of commit(), matching
                                    // the state-loss branch used elsewhere in this class.
                                    if (supportFragmentManager.isStateSaved()) {
                                        fragmentTransaction.commitAllowingStateLoss();
                                    } else {
                                        fragmentTransaction.commit();
                                    }
                                }
                            }
                        }, new IgnoreThrowableAction()));

        // Also unfiltered. takeAway itself ignores fragments that are not added to this activity's
        // manager.
        addSubscription(bindUntilDestroy(RxBus.toObservable(FragmentShowEvent.class)).subscribe(
                new SafeAction1<FragmentShowEvent>() {
                    @Override
                    public void doAction(final FragmentShowEvent event) {
                        takeAway(event.getFragment());
                    }
                }, new IgnoreThrowableAction()));
    }

    /**
     * Takes away a fragment that has done its part: it is removed at once, and the back stack entry
     * that added it is popped as soon as it is on top again, so back returns to what lay under it.
     */
    private void takeAway(final Fragment fragment) {
        final android.support.v4.app.FragmentManager fragmentManager = getSupportFragmentManager();
        // Only a fragment currently added to this activity's own manager is handled. Other
        // activities that receive the same event leave it alone.
        if (!fragment.isAdded() || fragment.getFragmentManager() != fragmentManager) {
            return;
        }
        // Scans down from the top of the back stack for the entry whose name equals the fragment's
        // tag. With FragmentTransactionEvent's defaults, both are the fragment's simple class
        // name. TextUtils.equals also matches a null tag to an unnamed entry.
        int entry = fragmentManager.getBackStackEntryCount() - 1;
        while (entry >= 0 && !TextUtils.equals(fragmentManager.getBackStackEntryAt(entry).getName(), fragment.getTag())) {
            entry--;
        }
        // entryCount is the stack size up to and including the match, or 0 when nothing matches.
        // Example: entries named A, B, C with tag B stop the scan at entry 1, so entryCount is 2.
        final int entryCount = entry + 1;
        // When the matched entry is on top, an asynchronous pop undoes the transaction that added
        // the fragment, including any hide it did. Example: tag C on stack A, B, C gives
        // entryCount 3, which equals the count.
        if (entryCount > 0 && entryCount == fragmentManager.getBackStackEntryCount()) {
            fragmentManager.popBackStack();
            return;
        }
        // The match is not on top, or there is none: the fragment is removed now and its back
        // stack entry, if any, stays.
        removeFragment(fragment);
        // With no matching entry there is nothing to pop later.
        if (entryCount == 0) {
            return;
        }
        // Waits for the entries above the match to go. In the tag B example it waits until C is
        // popped and the count falls to 2.
        fragmentManager.addOnBackStackChangedListener(
                new android.support.v4.app.FragmentManager.OnBackStackChangedListener() {
                    @Override
                    public void onBackStackChanged() {
                        final int count = fragmentManager.getBackStackEntryCount();
                        // Entries above the match remain, so keep waiting.
                        if (count > entryCount) {
                            return;
                        }
                        // The listener removes itself as soon as the count reaches or drops below
                        // entryCount, so it acts at most once.
                        fragmentManager.removeOnBackStackChangedListener(this);
                        // Pops only when the matched entry is exactly on top and state is not
                        // saved. Otherwise the entry stays in place.
                        if (count == entryCount && !fragmentManager.isStateSaved()) {
                            fragmentManager.popBackStack();
                        }
                    }
                });
    }

    /**
     * Shows the fragment in containerId and hides the fragment findFragmentById returns there, in
     * one transaction. The commit method depends on the back stack and state-loss flags.
     */
    private void commitFragment(final int[] animations, final int containerId,
            final Fragment fragment, final String fragmentTag, final boolean addToBackStack,
            final String backStackName, final boolean allowStateLoss) {
        final android.support.v4.app.FragmentManager fragmentManager = getSupportFragmentManager();
        final Fragment fragmentById = findFragmentById(containerId);
        if (fragment == fragmentById) {
            // The fragment already fills the container, so no transaction is begun. This also
            // returns when fragment is null and the container holds nothing.
            return;
        }

        final android.support.v4.app.FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
        // Needs four resource ids in the order enter, exit, pop enter, pop exit. A shorter or null
        // array means no custom animations.
        if (animations != null && animations.length >= 4) {
            fragmentTransaction
                    .setCustomAnimations(animations[0], animations[1], animations[2], animations[3]);
        }
        if (fragmentById != null) {
            // The current fragment is hidden, not removed, so it stays added and can be shown
            // again later.
            fragmentTransaction.hide(fragmentById);
        }

        if (fragment.isAdded()) {
            // A fragment that is already added, such as one hidden earlier, is shown again and
            // keeps its existing tag. fragmentTag is used only when adding.
            fragmentTransaction.show(fragment);
        } else {
            fragmentTransaction.add(containerId, fragment, fragmentTag);
        }

        // Only with a back stack entry can popBackStack reverse this whole transaction, including
        // the hide.
        if (addToBackStack) {
            fragmentTransaction.addToBackStack(backStackName);
        }

        // When state loss is allowed, or isStateSaved() returns true, the commitAllowingStateLoss()/
        // commitNowAllowingStateLoss() pair is used. Otherwise commit()/commitNow() is used. In each pair the first is chosen with a back stack and the second
        // without.
        final boolean fmStateSaved = allowStateLoss || fragmentManager.isStateSaved();

        // The commitNow variants cannot be used on a transaction that is added to the back stack,
        // so the synchronous ones are kept for the no-back-stack case.
        if (fmStateSaved) {
            if (addToBackStack) {
                fragmentTransaction.commitAllowingStateLoss();
            } else {
                // Example: addFragment passes no back stack and allowStateLoss false, so it
                // reaches this branch only when the manager's state is already saved.
                fragmentTransaction.commitNowAllowingStateLoss();
            }
        } else {
            if (addToBackStack) {
                fragmentTransaction.commit();
            } else {
                // Example: addFragment with unsaved state lands here, so the fragment is in place
                // when the method returns.
                fragmentTransaction.commitNow();
            }
        }
    }

    /**
     * Works like commitFragment but uses replace and skips the same-fragment check. Replacing with
     * the fragment already shown still runs a transaction.
     */
    private void commitReplaceFragment(final int[] animations, final int containerId,
            final Fragment fragment, final String fragmentTag, final boolean addToBackStack,
            final String backStackName, final boolean allowStateLoss) {

        final android.support.v4.app.FragmentManager fragmentManager = getSupportFragmentManager();
        final android.support.v4.app.FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
        if (animations != null && animations.length >= 4) {
            fragmentTransaction
                    .setCustomAnimations(animations[0], animations[1], animations[2], animations[3]);
        }

        // replace removes every fragment added to containerId before adding this one, so fragments
        // hidden there are dropped too.
        fragmentTransaction.replace(containerId, fragment, fragmentTag);

        if (addToBackStack) {
            fragmentTransaction.addToBackStack(backStackName);
        }

        // Same commit choice as commitFragment. A back stack forces an asynchronous commit, and
        // allowed state loss or a saved state selects the allowing-state-loss variant.
        final boolean fmStateSaved = allowStateLoss || fragmentManager.isStateSaved();

        if (fmStateSaved) {
            if (addToBackStack) {
                fragmentTransaction.commitAllowingStateLoss();
            } else {
                fragmentTransaction.commitNowAllowingStateLoss();
            }
        } else {
            if (addToBackStack) {
                fragmentTransaction.commit();
            } else {
                fragmentTransaction.commitNow();
            }
        }
    }

    /**
     * Removes synchronously, so the fragment is gone before the caller continues. takeAway calls
     * this before it registers its back stack listener.
     */
    private void removeFragment(final Fragment fragment) {
        final android.support.v4.app.FragmentManager fragmentManager = getSupportFragmentManager();
        final android.support.v4.app.FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
        fragmentTransaction.remove(fragment);

        // commitNowAllowingStateLoss() runs when isStateSaved() returns true, otherwise commitNow().
        if (fragmentManager.isStateSaved()) {
            fragmentTransaction.commitNowAllowingStateLoss();
        } else {
            fragmentTransaction.commitNow();
        }
    }

    private void addFragment(final int containerId, final Fragment fragment) {
        // Passes no animations, tag, back stack entry or allowed state loss. The add therefore
        // happens synchronously and back does not undo it.
        commitFragment(null, containerId, fragment, null, false, null, false);
    }

    private void addFragmentToPrimary(final Fragment fragment) {
        addFragment(getPrimaryContainerId(), fragment);
    }

    private void addFragmentToSecondary(final Fragment fragment) {
        addFragment(getSecondaryContainerId(), fragment);
    }

    private void replaceFragment(final int containerId, final Fragment fragment) {
        commitReplaceFragment(null, containerId, fragment, null, false, null, false);
    }

    protected final void replacePrimaryFragment(final Fragment fragment) {
        replaceFragment(getPrimaryContainerId(), fragment);
    }

    protected final void replaceSecondaryFragment(final Fragment fragment) {
        replaceFragment(getSecondaryContainerId(), fragment);
    }

    /**
     * Pops nothing from the back stack; it only removes the fragment.
     */
    private void popFragment(final Fragment fragment) {
        removeFragment(fragment);
    }

    private void commitFragmentTransaction(final FragmentTransactionEvent event) {
        // The container is always getPrimaryContainerId(). The event's id only selected this
        // activity.
        commitFragment(event.getAnimations(), getPrimaryContainerId(), event.getFragment(),
                event.getFragmentTag(), event.isAddToBackStack(), event.getBackStackName(),
                event.isAllowStateLoss());
    }

    /**
     * Return the id of the activity container that this activity should display
     * its primary content in.
     */
    protected abstract int getPrimaryContainerId();

    /**
     * Return the id of the activity container that this activity should display
     * its secondary content in.
     */
    protected abstract int getSecondaryContainerId();

    public final void showToast(final CharSequence info, final int duration) {
        // Skips the toast when the activity is finishing or info is null or empty;
        // TextUtils.isEmpty covers both.
        if (!isFinishing() && !TextUtils.isEmpty(info)) {
            ToastHelper.INSTANCE.show(info, duration);
        }
    }

    private Fragment findFragmentById(final int id) {
        return getSupportFragmentManager().findFragmentById(id);
    }

    /**
     * Return the fragment displaying in the primary container.
     */
    public final Fragment getPrimaryFragment() {
        return findFragmentById(getPrimaryContainerId());
    }

    /**
     * Return the fragment displaying in the secondary container.
     */
    public final Fragment getSecondaryFragment() {
        return findFragmentById(getSecondaryContainerId());
    }

    /**
     * Returns the value of the fragment manager's getBackStackEntryCount().
     */
    protected final int getBackStackCount() {
        return getSupportFragmentManager().getBackStackEntryCount();
    }

    /**
     * Return the hash code of this activity, used to match events addressed to it.
     */
    public final int getInstanceId() {
        // Posting an event with this value addresses it to this instance, while 0 addresses every
        // GKActivity.
        return hashCode();
    }
}
