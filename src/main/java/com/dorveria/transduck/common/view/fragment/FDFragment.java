/*
 * Base fragment for pages with a title bar: it reads source-tracking values from the fragment
 * arguments into one PageSource, looks up the title-bar widgets through overridable id getters,
 * and wires the back and back-home clicks. The null-tolerant setters let subclasses restyle those
 * widgets, and the back-stack helpers pop through the activity's support FragmentManager. initData
 * fills the tracking fields, initView finds widgets and then wires them, and clearView drops every
 * widget reference so later setter calls do nothing.
 */
package com.dorveria.transduck.common.view.fragment;

import android.content.res.ColorStateList;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.ColorInt;
import android.support.annotation.DrawableRes;
import android.support.annotation.IdRes;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.dorveria.transduck.R;
import com.dorveria.transduck.common.GKOnClickListener;
import com.dorveria.transduck.common.view.util.KeyboardUtils;
import com.dorveria.transduck.feature.analytics.events.PageViewTracker;
import com.dorveria.transduck.feature.analytics.source.PageSource;
import com.dorveria.transduck.feature.source.bundle.SourceExtras;

/**
 * Subclasses adapt the layout by overriding the get*Id hooks. Every setter below first checks its
 * widget for null, or for the ImageView type, so a layout without a given widget turns the
 * matching calls into no-ops instead of crashes.
 */
public abstract class FDFragment extends GKFragment {

    // ------------------------------------------------------------------------------------------ //
    // 神策
    // ------------------------------------------------------------------------------------------ //

    // 页面分享来源
    protected String SA_FROM;

    // 页面分享来源分类
    protected String SA_FROM_CATEGORY;

    // 前一个页面分享来源链内的顺序
    protected Integer SA_FROM_ORDER;

    // 页面浏览足迹
    protected final PageSource SA_APP_VIEW_SCREEN_HELPER =
            new PageSource();

    // ------------------------------------------------------------------------------------------ //
    // 控件
    // ------------------------------------------------------------------------------------------ //

    protected View titleBarView;

    /**
     * Typed as View rather than ImageView, so the back-image setters test instanceof ImageView
     * before casting; a back view of any other type ignores them.
     */
    private View backView;

    /**
     * Stays in whatever visibility the layout gave it unless initBackHomeView decides to show it.
     */
    private View backHomeView;

    private View titleBarSplitLineView;

    protected TextView titleTextView;

    protected TextView textViewAction;

    protected ImageView imageViewAction;

    // ------------------------------------------------------------------------------------------ //
    // 初始化
    // ------------------------------------------------------------------------------------------ //

    @Override
    protected void initData(Bundle savedInstanceState) {
        super.initData(savedInstanceState);

        // 初始化神策属性
        Bundle arguments = getArguments();
        SA_FROM = SourceExtras.getSource(arguments);
        SA_FROM_ORDER = SourceExtras.getSourceOrder(arguments);
        SA_FROM_CATEGORY = SourceExtras.getSourceCategory(arguments);
        // All three values go into the single final PageSource, which is the same object handed to
        // PageViewTracker for each tracked view below and returned by
        // getSA_APP_VIEW_SCREEN_HELPER.
        SA_APP_VIEW_SCREEN_HELPER.setSource(SA_FROM, SA_FROM_ORDER, SA_FROM_CATEGORY);
    }

    @Override
    protected void initView(Bundle savedInstanceState) {
        // 获取所有可能与用户交互的控件
        titleBarView = findViewById(getTitleBarViewId());
        backView = findViewById(getBackViewId());
        backHomeView = findViewById(getBackHomeViewId());
        // These throw ClassCastException if a layout reuses the id for another widget type.
        titleTextView = findViewById(getTitleTextViewId());
        titleBarSplitLineView = findViewById(getTitleBarSplitLineViewId());
        textViewAction = findViewById(getTextViewActionId());
        imageViewAction = findViewById(getImageViewActionId());

        // 主要控件初始化
        initBackView();
        // Both init calls read the fields assigned just above, so they must stay after the
        // lookups. A subclass that overrides initView has to call super to get back navigation
        // wired.
        initBackHomeView();
    }

    @IdRes
    protected int getTitleBarViewId() {
        // Each id getter is a hook: returning another id maps the same title-bar behaviour onto a
        // differently named widget.
        return R.id.relative_layout_title_bar;
    }

    @IdRes
    protected int getBackViewId() {
        return R.id.image_view_back;
    }

    @IdRes
    protected int getBackHomeViewId() {
        return R.id.image_view_back_home;
    }

    @IdRes
    protected int getTitleTextViewId() {
        return R.id.text_view_title;
    }

    @IdRes
    protected int getTitleBarSplitLineViewId() {
        return R.id.image_view_split_line;
    }

    @IdRes
    protected int getTextViewActionId() {
        return R.id.text_view_action;
    }

    @IdRes
    protected int getImageViewActionId() {
        return R.id.image_view_action;
    }

    private void initBackView() {
        if (backView != null) {
            // The back click calls back(), which goes through the activity's onBackPressed rather
            // than popping directly, so any back handling the activity adds still applies.
            PageViewTracker.trackPageSource(backView, SA_APP_VIEW_SCREEN_HELPER);
            backView.setOnClickListener(new GKOnClickListener() {
                @Override
                protected void onViewClick(int id, View v) {
                    back();
                }
            });
        }
    }

    /**
     * The back-home button is only wired and shown when the view exists, the subclass allows it,
     * an activity is attached and getBackStackEntryCount() on the support FragmentManager returns 2 or more; otherwise
     * its visibility is left as the layout set it.
     */
    private void initBackHomeView() {
        if (backHomeView != null) {
            if (showBackHomeView()) {
                final FragmentActivity activity = getActivity();
                if (activity != null) {
                    FragmentManager fragmentManager = activity.getSupportFragmentManager();
                    // This is evaluated only once, during initView. With 1 entry the button keeps
                    // its layout visibility; with 2 it is shown. Later back-stack changes do not
                    // re-evaluate it.
                    if (fragmentManager.getBackStackEntryCount() >= 2) {
                        backHomeView.setVisibility(View.VISIBLE);
                        PageViewTracker.trackPageSource(backHomeView, SA_APP_VIEW_SCREEN_HELPER);
                        backHomeView.setOnClickListener(new GKOnClickListener() {
                            @Override
                            protected void onViewClick(int id, View v) {
                                backHome();
                            }
                        });
                    }
                }
            }
        }
    }

    /**
     * @return 是否显示返回首页按钮，默认显示。即，如果后退栈只有当前一个Fragment，则不显示返回首页按钮
     */
    protected boolean showBackHomeView() {
        // Returning false skips all of initBackHomeView's wiring, so the view keeps its layout
        // visibility and gets no click listener.
        return true;
    }

    // ------------------------------------------------------------------------------------------ //
    // 返回
    // ------------------------------------------------------------------------------------------ //

    public void back() {
        final FragmentActivity activity = getActivity();
        // Detached fragments have no activity, so back() silently does nothing then.
        if (activity != null) {
            activity.onBackPressed();
        }
    }

    // ------------------------------------------------------------------------------------------ //
    // 回退栈
    // ------------------------------------------------------------------------------------------ //

    public final void popBackStack(String name, boolean inclusive) {
        // The keyboard is hidden first, even when the pop is skipped afterwards. This happens
        // before the activity null check.
        KeyboardUtils.hideKeyboard(getActivity());

        final FragmentActivity activity = getActivity();
        if (activity != null) {
            FragmentManager fragmentManager = activity.getSupportFragmentManager();
            // The pop only runs while isStateSaved() returns false; a true result skips it silently.
            if (!fragmentManager.isStateSaved()) {
                // With inclusive true, the entry named name is popped as well; with false, entries
                // above it are popped and it stays. For example, on stack A, B, C, popping "B"
                // inclusive leaves A, while non-inclusive leaves A, B.
                fragmentManager.popBackStack(name,
                        inclusive ? FragmentManager.POP_BACK_STACK_INCLUSIVE : 0);
            }
        }
    }

    /**
     * Non-positive counts do nothing. The count is capped at the value getBackStackEntryCount() returns, e.g. count 5
     * with 3 entries pops at most 3 times.
     */
    public final void popBackStack(int count) {
        if (count > 0) {
            final FragmentActivity activity = getActivity();
            if (activity != null) {
                FragmentManager fragmentManager = activity.getSupportFragmentManager();
                // The count is read once before the loop. popBackStack() only enqueues a pop and
                // does not change this count immediately, so the cap reflects the stack at call
                // time.
                final int stackEntryCount = fragmentManager.getBackStackEntryCount();
                if (count > stackEntryCount) {
                    count = stackEntryCount;
                }
                // isStateSaved() is checked again before every popBackStack() call, so the loop can stop early.
                for (int i = 0; i < count && !fragmentManager.isStateSaved(); i++) {
                    fragmentManager.popBackStack();
                }
            }
        }
    }

    /**
     * A null name with the inclusive flag passed to popBackStack() asks the manager to pop every back-stack
     * entry, leaving the activity's base content.
     */
    protected final void backHome() {
        // Unlike popBackStack(String, boolean), this does not hide the keyboard before popping.
        final FragmentActivity activity = getActivity();
        if (activity != null) {
            FragmentManager fragmentManager = activity.getSupportFragmentManager();
            if (!fragmentManager.isStateSaved()) {
                fragmentManager.popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
            }
        }
    }

    // ------------------------------------------------------------------------------------------ //
    // 控件处理
    // ------------------------------------------------------------------------------------------ //

    protected final void setTitleBarBackgroundResource(@DrawableRes int resid) {
        if (titleBarView != null) {
            titleBarView.setBackgroundResource(resid);
        }
    }

    protected final void setTitleBarBackgroundColor(@ColorInt int color) {
        if (titleBarView != null) {
            titleBarView.setBackgroundColor(color);
        }
    }

    protected final void setBackImageResource(@DrawableRes int resid) {
        // instanceof is false for null, so this one test covers both a missing view and a
        // non-image view.
        if (backView instanceof ImageView) {
            ((ImageView) backView).setImageResource(resid);
        }
    }

    protected final void setBackImageBitmap(Bitmap bm) {
        if (backView instanceof ImageView) {
            ((ImageView) backView).setImageBitmap(bm);
        }
    }

    protected final void setBackImageDrawable(Drawable drawable) {
        if (backView instanceof ImageView) {
            ((ImageView) backView).setImageDrawable(drawable);
        }
    }

    protected final void setBackImageTint(@ColorInt int color){
        // ColorStateList.valueOf applies the one color to every view state. On older platforms the
        // call is skipped and the image keeps its original colors.
        if(backView instanceof  ImageView && Build.VERSION.SDK_INT >=Build.VERSION_CODES.LOLLIPOP){
            //pre 5.0 not supported
            ((ImageView) backView).setImageTintList(ColorStateList.valueOf(color));
        }
    }


    protected final void setBackHomeImageResource(@DrawableRes int resid) {
        // Same pattern as the back-image setters, applied to the back-home view.
        if (backHomeView instanceof ImageView) {
            ((ImageView) backHomeView).setImageResource(resid);
        }
    }

    protected final void setBackHomeImageBitmap(Bitmap bm) {
        if (backHomeView instanceof ImageView) {
            ((ImageView) backHomeView).setImageBitmap(bm);
        }
    }

    protected final void setBackHomeImageDrawable(Drawable drawable) {
        if (backHomeView instanceof ImageView) {
            ((ImageView) backHomeView).setImageDrawable(drawable);
        }
    }

    protected final void setBackHomeImageTint(@ColorInt int color){
        if(backHomeView instanceof  ImageView && Build.VERSION.SDK_INT >=Build.VERSION_CODES.LOLLIPOP){
            //pre 5.0 not supported
            ((ImageView) backHomeView).setImageTintList(ColorStateList.valueOf(color));
        }
    }


    protected final void setTitle(CharSequence title) {
        if (titleTextView != null) {
            titleTextView.setText(title);
        }
    }

    protected final void setTitleColor(@ColorInt int color) {
        if (titleTextView != null) {
            titleTextView.setTextColor(color);
        }
    }

    protected final void setActionTextViewVisibility(int visibility) {
        if (textViewAction != null) {
            textViewAction.setVisibility(visibility);
        }
    }

    protected final void setActionTextViewText(CharSequence text) {
        if (textViewAction != null) {
            textViewAction.setText(text);
        }
    }

    protected final void setActionTextViewColor(@ColorInt int color) {
        if (textViewAction != null) {
            textViewAction.setTextColor(color);
        }
    }

    protected final void setActionTextViewSize(float textSize) {
        if (textViewAction != null) {
            textViewAction.setTextSize(textSize);
        }
    }

    protected final void setActionTextViewOnClickListener(GKOnClickListener onClickListener) {
        if (textViewAction != null) {
            // Each call attaches the page-source tracker again before setting the listener. The
            // image-action listener setters below do not attach it.
            PageViewTracker.trackPageSource(textViewAction, SA_APP_VIEW_SCREEN_HELPER);
            textViewAction.setOnClickListener(onClickListener);
        }
    }

    protected final void setActionTextViewOnClickListener(View.OnClickListener onClickListener) {
        if (textViewAction != null) {
            PageViewTracker.trackPageSource(textViewAction, SA_APP_VIEW_SCREEN_HELPER);
            textViewAction.setOnClickListener(onClickListener);
        }
    }

    protected final void setActionImageViewVisibility(int visibility) {
        if (imageViewAction != null) {
            imageViewAction.setVisibility(visibility);
        }
    }

    protected final void setActionImageViewResource(@DrawableRes int resid) {
        if (imageViewAction != null) {
            imageViewAction.setImageResource(resid);
        }
    }

    protected final void setShareActionImageViewResourceAndVisibility(@DrawableRes int shareIcon, int visibility) {
        // Visibility and image are both applied only when the view exists; neither depends on the
        // other, so their order is free.
        if (imageViewAction != null) {
            imageViewAction.setVisibility(visibility);
            imageViewAction.setImageResource(shareIcon);
        }
    }
    protected final void setShareActionImageViewResourceAndVisibility(@DrawableRes int shareIcon) {
        if (imageViewAction != null) {
            imageViewAction.setVisibility(View.VISIBLE);
            imageViewAction.setImageResource(shareIcon);
        }
    }
    protected final void hideShareActionImageView() {
        if (imageViewAction != null) {
            imageViewAction.setVisibility(View.GONE);
        }
    }
    protected final void setShareActionImageViewResourceAndVisibility() {
        if (imageViewAction != null) {
            imageViewAction.setVisibility(View.VISIBLE);
            // The no-argument variant always uses R.drawable.icon_share and forces the view
            // visible.
            imageViewAction.setImageResource(R.drawable.icon_share);
        }
    }
    protected final void setShareActionImageViewOnClickListener(GKOnClickListener onClickListener) {
        if (imageViewAction != null) {
            imageViewAction.setOnClickListener(onClickListener);
        }
    }
    protected final void setShareActionImageViewOnClickListener(View.OnClickListener onClickListener) {
        if (imageViewAction != null) {
            imageViewAction.setOnClickListener(onClickListener);
        }
    }

    protected final void setTitleBarSplitLineVisibility(int visibility) {
        if (titleBarSplitLineView != null) {
            titleBarSplitLineView.setVisibility(visibility);
        }
    }

    // ------------------------------------------------------------------------------------------ //
    // Clear
    // ------------------------------------------------------------------------------------------ //

    @Override
    protected void clearView() {
        // Only widget references are cleared; the SA_* tracking values survive, since they are
        // data rather than views.
        super.clearView();

        titleBarView = null;

        backView = null;

        backHomeView = null;

        titleTextView = null;

        textViewAction = null;

        imageViewAction = null;

        titleBarSplitLineView = null;
    }

    public PageSource getSA_APP_VIEW_SCREEN_HELPER() {
        // Returns the same final instance the tracked views were given, so changes made through it
        // affect them too.
        return SA_APP_VIEW_SCREEN_HELPER;
    }
}
