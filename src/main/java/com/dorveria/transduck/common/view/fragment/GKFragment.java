/*
 * Abstract base fragment that fixes the lifecycle order for subclasses. onCreate restores saved
 * state, builds the subscription container and destroy signal, then calls initData and
 * initSubscription. onCreateView inflates getViewLayoutId, and onViewCreated keeps the view for
 * findViewById before calling initView. onDestroy emits the destroy signal, unsubscribes
 * everything collected, then calls clearData. It also filters toasts by visibility, posts a
 * transaction event to show itself, and hides the keyboard on hide and pause.
 */
package com.dorveria.transduck.common.view.fragment;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.widget.Toast;

import com.dorveria.transduck.R;
import com.dorveria.transduck.common.event.navigation.FragmentTransactionEvent;
import com.dorveria.transduck.common.event.bus.RxBus;
import com.dorveria.transduck.common.media.SavedStateManager;
import com.dorveria.transduck.common.view.activity.GKActivity;
import com.dorveria.transduck.common.view.listener.ToastHelper;
import com.dorveria.transduck.common.view.util.FragmentAnimations;
import com.dorveria.transduck.common.view.util.KeyboardUtils;

import rx.Observable;
import rx.Subscription;

public abstract class GKFragment extends LoggingFragment {

    public static final int DEFAULT_ANIMATION_DURATION = 300;
    /**
     * Duration passed to FragmentAnimations for every enter and exit animation in
     * onCreateAnimation.
     */
    public static final int DEFAULT_CHILD_ANIMATION_DURATION = 300;
    public static final int DEFAULT_DELAY_DURATION = 0;

    /**
     * Shared by every instance; getCustomAnimations returns this same array, so a caller that
     * changes it changes it for all fragments.
     */
    private static final int[] CUSTOM_ANIMATIONS = new int[]{
            R.anim.slide_enter,
            R.anim.slide_hide,
            R.anim.slide_pop_show,
            R.anim.slide_pop_exit};

    /**
     * Null before onCreate and again after onDestroy; addSubscription relies on that null to tell
     * a live fragment from one not yet created or already destroyed.
     */
    private rx.subscriptions.CompositeSubscription compositeSubscription;
    /**
     * takeUntil signal for bindFragment, fired once in onDestroy.
     */
    private rx.subjects.PublishSubject<Void> destroyPublishSubject;
    /**
     * Set only between onViewCreated and onDestroyView, so findViewById works only in that window.
     */
    protected View view;

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // SavedStateManager
        SavedStateManager.getInstance().restoreState(savedInstanceState, false);

        // 初始化
        compositeSubscription = new rx.subscriptions.CompositeSubscription();
        // Both objects are built before initData and initSubscription so those hooks can already
        // call addSubscription and bindFragment.
        destroyPublishSubject = rx.subjects.PublishSubject.create();

        // initData and initSubscription
        initData(savedInstanceState);
        initSubscription();
    }

    @Override
    public final View onCreateView(LayoutInflater inflater, ViewGroup container,
                                   Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        return inflater.inflate(getViewLayoutId(), container, false);
    }

    @Override
    public final void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        this.view = view;
        initView(savedInstanceState);
    }

    public final <T extends View> T findViewById(int id) {
        return view.findViewById(id);
    }

    protected void clearView() {
        view = null;
    }

    @Override
    public final void onDestroyView() {
        super.onDestroyView();

        // view
        clearView();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // compositeSubscription
        if (destroyPublishSubject != null) {
            // Emits first so streams from bindFragment complete before the collected subscriptions
            // are cut.
            destroyPublishSubject.onNext(null);
        }
        if (compositeSubscription != null) {
            compositeSubscription.unsubscribe();
            // Nulled so that any later addSubscription unsubscribes its argument at once instead
            // of keeping it.
            compositeSubscription = null;
        }

        // data
        clearData();
    }

    protected void clearData() {
    }

    /**
     * 初始化数据，禁止在此方法中做耗时操作
     */
    protected void initData(Bundle savedInstanceState) {
    }

    /**
     * 初始化 View
     */
    protected abstract void initView(Bundle savedInstanceState);

    /**
     * 返回视图的 Layout Id，替代 {@link Fragment} 的 {@link Fragment#onCreateView(LayoutInflater, ViewGroup, Bundle)}
     */
    protected abstract int getViewLayoutId();

    /**
     * 初始化订阅
     */
    protected void initSubscription() {
    }

    /**
     * Null or already-unsubscribed input is ignored. A live subscription is kept until onDestroy,
     * or cancelled immediately when the container is null, before onCreate or after onDestroy.
     */
    public final void addSubscription(Subscription subscription) {
        if (compositeSubscription != null) {
            if (subscription != null && !subscription.isUnsubscribed()) {
                compositeSubscription.add(subscription);
            }
        } else if (subscription != null && !subscription.isUnsubscribed()) {
            subscription.unsubscribe();
        }
    }

    /**
     * 在 Fragment 销毁时自动取消订阅
     */
    public final <T> Observable<T> bindFragment(Observable<T> observable) {
        // Ends the stream on the destroy signal and then moves delivery to the scheduler returned
        // by AndroidSchedulers.mainThread().
        return observable.takeUntil(destroyPublishSubject).observeOn(rx.android.schedulers.AndroidSchedulers.mainThread());
    }

    public final void showToast(CharSequence message, int duration) {
        // 仅在可见时， 才显示 Toast
        FragmentActivity activity = getActivity();
        // A toast is dropped silently when the activity is gone or finishing, the fragment is
        // hidden or not user-visible, or the message is null or empty.
        if (activity == null || activity.isFinishing() || !isVisible() || !getUserVisibleHint()
                || TextUtils.isEmpty(message)) {
            return;
        }
        ToastHelper.INSTANCE.show(message, duration);
    }

    public final void showShortToast(CharSequence message) {
        showToast(message, Toast.LENGTH_SHORT);
    }

    public final void showLongToast(CharSequence message) {
        showToast(message, Toast.LENGTH_LONG);
    }

    private void showImpl(Context context) {
        if (context instanceof FragmentActivity) {
            int instanceId;
            // A GKActivity supplies its own instance id, and any other FragmentActivity falls back
            // to its hashCode.
            if (context instanceof GKActivity) {
                instanceId = ((GKActivity) context).getInstanceId();
            } else {
                instanceId = context.hashCode();
            }
            RxBus.post(new FragmentTransactionEvent(instanceId, this));
        } else {
            // context 可以为空
            RxBus.post(new FragmentTransactionEvent(this));
        }
    }

    public final void show() {
        // Passes null, so the event is posted without an instance id and receivers decide where
        // the fragment goes.
        showImpl(null);
    }

    @Override
    public Animation onCreateAnimation(int transit, boolean enter, int nextAnim) {
        Animation animation = FragmentAnimations.createFragmentAnimation(
                this, enter, DEFAULT_CHILD_ANIMATION_DURATION);
        // A null from FragmentAnimations means no custom animation, so the framework default from
        // nextAnim is used.
        if (animation != null) {
            return animation;
        }
        return super.onCreateAnimation(transit, enter, nextAnim);
    }

    public int[] getCustomAnimations() {
        return CUSTOM_ANIMATIONS;
    }

    public final int getPageId() {
        // Based on this instance's hashCode, so a fragment recreated after process death gets a
        // different id.
        return hashCode();
    }

    @Override
    public final void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // The subclass hook writes to outState before SavedStateManager adds its own entries to
        // the same bundle.
        saveInstanceState(outState);
        SavedStateManager.getInstance().saveState(outState);
    }

    protected void saveInstanceState(Bundle outState) {
    }

    @Override
    public final void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        // Fires only on hide and show transactions, not on pause or resume.
        if (hidden) {
            onHide();
        } else {
            onShow();
        }
    }

    protected void onShow() {
        log("onShow");
    }

    protected void onHide() {
        log("onHide");

        // Hiding the keyboard here and in onPause keeps it from staying open over a page the user
        // can no longer see.
        KeyboardUtils.hideKeyboard(getActivity());
    }

    @Override
    public void onPause() {
        super.onPause();

        KeyboardUtils.hideKeyboard(getActivity());
    }

}
