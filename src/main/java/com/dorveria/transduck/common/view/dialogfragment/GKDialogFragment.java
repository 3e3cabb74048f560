/*
 * Base dialog fragment that turns the lifecycle into a fixed template. onCreate, onCreateView,
 * onViewCreated, onDestroyView, onDestroy and onSaveInstanceState are final and call the
 * overridable hooks initData, initSubscription, initView, clearView, clearData and
 * saveInstanceState in a set order. It owns an Rx CompositeSubscription and a destroy subject, so
 * subscriptions added or bound here end when the fragment is destroyed. It also removes the dialog
 * title and background, shows toasts only while visible, and supplies default animations. To show
 * itself it posts an event on the app's Rx bus rather than using a FragmentManager.
 */
package com.dorveria.transduck.common.view.dialogfragment;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.support.annotation.CallSuper;
import android.support.annotation.IdRes;
import android.support.annotation.LayoutRes;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.annotation.UiThread;
import android.support.v4.app.FragmentActivity;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.animation.Animation;
import android.widget.Toast;

import com.dorveria.transduck.common.event.navigation.DialogEvent;
import com.dorveria.transduck.common.event.bus.RxBus;
import com.dorveria.transduck.common.media.SavedStateManager;
import com.dorveria.transduck.common.view.activity.GKActivity;
import com.dorveria.transduck.common.view.listener.ToastHelper;
import com.dorveria.transduck.common.view.util.FragmentAnimations;

import rx.Observable;
import rx.Subscription;

public abstract class GKDialogFragment extends LoggingDialogFragment {

    private static final int DEFAULT_CHILD_ANIMATION_DURATION = 300;

    // Event Publisher Fields
    private rx.subjects.PublishSubject<Void> destroyPublishSubject;
    // Rx Relative Fields
    private rx.subscriptions.CompositeSubscription compositeSubscription;

    /**
     * Root view, set in onViewCreated and nulled in clearView; findViewById depends on it.
     */
    protected View view;

    @LayoutRes
    protected abstract int getViewLayoutId();

    @CallSuper
    protected void initData(@Nullable Bundle savedInstanceState) {

    }

    @CallSuper
    protected void initSubscription() {

    }

    @UiThread
    @CallSuper
    protected abstract void initView(@Nullable Bundle savedInstanceState);

    @Override
    @CallSuper
    public final void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Saved state is restored through the shared manager before the subscription holders exist
        // and before any subclass hook runs.
        SavedStateManager.getInstance().restoreState(savedInstanceState, false);
        compositeSubscription = new rx.subscriptions.CompositeSubscription();
        destroyPublishSubject = rx.subjects.PublishSubject.create();
        // initData runs before initSubscription, and both run after compositeSubscription is
        // created, so addSubscription in either hook keeps the subscription instead of cancelling
        // it.
        initData(savedInstanceState);
        initSubscription();
    }

    @Override
    @CallSuper
    public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The super result is discarded; the call still runs the parent's logging.
        super.onCreateView(inflater, container, savedInstanceState);
        // getDialog is null when the fragment is not shown as a dialog, and the window changes are
        // then skipped. FEATURE_NO_TITLE has to be requested before the dialog gets its content,
        // which DialogFragment sets after this method returns.
        Dialog dialog = getDialog();
        if (null != dialog) {
            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            Window dialogWindow = dialog.getWindow();
            if (null != dialogWindow) {
                dialogWindow.setBackgroundDrawableResource(android.R.color.transparent);
            }
        }
        // attachToRoot is false because the fragment machinery adds the returned view itself.
        return inflater.inflate(getViewLayoutId(), container, false);
    }

    @Override
    @CallSuper
    public final void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        this.view = view;
        // view is stored before initView so that subclasses can call findViewById inside it.
        initView(savedInstanceState);
    }

    /**
     * @see android.app.Activity#findViewById
     * View， 并强制转为T类型
     * 常用方法，通过会自动获取控件
     *
     *          Button button = findViewById(R.id.button)
     */
    protected final <T extends View> T findViewById(@IdRes int id) {
        // Valid only between onViewCreated and clearView, because view is null outside that
        // window.
        return view.findViewById(id);
    }

    /**
     * Work if you want to clear some view state before destroy UI Thread
     */
    @CallSuper
    protected void clearView() {
        view = null;
    }

    @Override
    @CallSuper
    public final void onDestroyView() {
        super.onDestroyView();
        clearView();
    }

    /**
     * Destroy in this method Work if you want to clear some data before Fragment Instance Destroy
     * Do nothing by default
     */
    @CallSuper
    protected void clearData() {

    }

    @Override
    @CallSuper
    public final void onDestroy() {
        super.onDestroy();
        // 当前页面销毁时发出销毁事件，结束通过 bindFragment 绑定的订阅
        if (destroyPublishSubject != null) {
            destroyPublishSubject.onNext(null);
        }
        // 移除页面上的订阅，防止内存泄漏
        if (compositeSubscription != null) {
            compositeSubscription.unsubscribe();
            // A null holder marks the fragment as destroyed: from then on addSubscription
            // unsubscribes anything passed to it instead of keeping it.
            compositeSubscription = null;
        }
        // clearData runs last, after every held subscription has been cancelled.
        clearData();
    }

    @CallSuper
    protected void saveInstanceState(@NonNull Bundle outState) {

    }

    @Override
    @CallSuper
    public final void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Subclass state is written first, then the shared manager saves into the same bundle.
        saveInstanceState(outState);
        // 缓存数据
        SavedStateManager.getInstance().saveState(outState);
    }

    /**
     * 返回页面 ID（当前实例的 hashCode）
     */
    public final int getPageId() {
        return hashCode();
    }

    /**
     * Observable 统一增加取消订阅
     */
    public final void addSubscription(Subscription subscription) {
        // Null or already-unsubscribed subscriptions are ignored in both branches.
        if (compositeSubscription != null) {
            if (subscription != null && !subscription.isUnsubscribed()) {
                compositeSubscription.add(subscription);
            }
        } else {
            if (subscription != null && !subscription.isUnsubscribed()) {
                subscription.unsubscribe();
            }
        }
    }

    /**
     * 绑定到当前 Fragment 的销毁事件
     */
    public final <T> Observable<T> bindFragment(final Observable<T> observable) {
        // Stops the stream when the fragment is destroyed and delivers its results on the
        // scheduler from AndroidSchedulers.
        return observable
                .takeUntil(destroyPublishSubject)
                .observeOn(rx.android.schedulers.AndroidSchedulers.mainThread());
    }

    /**
     * 在当前 Fragment 弹 Toast
     */
    public final void showToast(CharSequence message, final int duration) {
        FragmentActivity activity = getActivity();
        // The toast is dropped when there is no live activity, when the fragment is not visible or
        // not marked visible to the user, or when the message is null or empty.
        if (activity == null || activity.isFinishing() || !isVisible() || !getUserVisibleHint() || TextUtils.isEmpty(message)) {
            return;
        }
        ToastHelper.INSTANCE.show(message, duration);
    }

    /**
     * 短时间弹 Toast
     */
    public final void showShortToast(CharSequence message) {
        showToast(message, Toast.LENGTH_SHORT);
    }

    /**
     * 长时间弹 Toast
     */
    public final void showLongToast(CharSequence message) {
        showToast(message, Toast.LENGTH_LONG);
    }

    /**
     * 获取动画
     */

    @Override
    public Animation onCreateAnimation(int transit, boolean enter, int nextAnim) {
        // 提供默认的动画时间长度以及动画展示方式
        Animation animation = FragmentAnimations.createFragmentAnimation(this, enter, DEFAULT_CHILD_ANIMATION_DURATION);
        // Falls back to the framework animation when the helper returns null.
        if (animation != null) {
            return animation;
        }
        return super.onCreateAnimation(transit, enter, nextAnim);
    }

    /**
     * 通过事件总线展示当前 Fragment
     *
     * @param activity：宿主 Activity，可为 null
     * @param tag：Fragment 的 tag
     */
    private void showImpl(Context activity, String tag) {
        // 有宿主 Activity 时，事件带上该 Activity 的 ID
        if (activity instanceof FragmentActivity) {
            // A GKActivity supplies its own instance ID; any other FragmentActivity host is
            // identified by its hashCode.
            int activityId = 0;
            // 如果来源是 GKActivity
            if (activity instanceof GKActivity) {
                activityId = ((GKActivity) activity).getInstanceId();
            }
            else {
                activityId = activity.hashCode();
            }
            RxBus.post(new DialogEvent(activityId, this, tag));
        }
        // 否则发送不带 Activity ID 的事件
        else {
            RxBus.post(new DialogEvent(this, tag));
        }
    }

    /**
     * 在当前 Activity 展示此 Fragment
     */
    public final void show(String tag) {
        // Passing null makes showImpl post the event without an activity ID, since null is never
        // an instance of FragmentActivity.
        showImpl(null, tag);
    }

    public final void show() {
        // The null tag is passed through into the posted event.
        show(null);
    }
}
