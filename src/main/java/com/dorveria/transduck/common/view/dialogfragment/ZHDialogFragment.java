/*
 * Confirm-style dialog base built on GKDialogFragment. After the view is created, it binds an
 * optional title TextView and optional positive and negative buttons, found by overridable IDs in
 * a default layout. A button click first dismisses the dialog, allowing state loss, and then calls
 * the matching hook. An optional dialog style stored in the arguments is applied during onCreate
 * through initData, and clearView drops the view references.
 */
package com.dorveria.transduck.common.view.dialogfragment;

import android.os.Bundle;
import android.support.annotation.CallSuper;
import android.support.annotation.IdRes;
import android.support.annotation.Nullable;
import android.view.View;
import android.widget.TextView;

import com.dorveria.transduck.R;
import com.dorveria.transduck.common.GKOnClickListener;

public abstract class ZHDialogFragment extends GKDialogFragment {

    private static final String ARG_DIALOG_STYLE = "dialog_style";

    private TextView tv_title;

    private View btn_positive;

    private View btn_negative;

    @Override
    protected void initView(@Nullable Bundle savedInstanceState) {
        initTitleView();
        initPositiveButton();
        initNegativeButton();
    }

    private void initTitleView() {
        // The view is kept only if it is a TextView; otherwise tv_title stays null and setTitle
        // does nothing.
        View tvTitle = findViewById(getTitleTextViewId());
        if (tvTitle instanceof TextView) {
            tv_title = (TextView) tvTitle;
        }
    }

    private void initPositiveButton() {
        btn_positive = findViewById(getPositiveButtonId());
        // A layout without this ID leaves the button unbound, and its click hook is never called.
        if (btn_positive != null) {
            btn_positive.setOnClickListener(new GKOnClickListener() {
                @Override
                protected void onViewClick(int id, View view) {
                    customDismiss();
                    onClickPositiveButton();
                }
            });
        }
    }

    private void initNegativeButton() {
        btn_negative = findViewById(getNegativeButtonId());
        if (btn_negative != null) {
            btn_negative.setOnClickListener(new GKOnClickListener() {
                @Override
                protected void onViewClick(int id, View view) {
                    customDismiss();
                    onClickNegativeButton();
                }
            });
        }
    }

    private void customDismiss() {
        // dismissAllowingStateLoss does not throw when the click arrives after the host has saved
        // its state.
        dismissAllowingStateLoss();
    }

    @CallSuper
    protected void onClickPositiveButton() {

    }

    @CallSuper
    protected void onClickNegativeButton() {

    }

    /**
     * Writes the DialogFragment style (e.g. STYLE_NORMAL) into args, so it survives recreation;
     * initData applies it.
     */
    public final void setDialogStyle(Bundle args, int style) {
        // args must be the bundle later given to setArguments, and that has to happen before
        // onCreate for initData to see the style.
        args.putInt(ARG_DIALOG_STYLE, style);
    }

    @Override
    protected void initData(@Nullable Bundle savedInstanceState) {
        super.initData(savedInstanceState);
        Bundle args = getArguments();
        if (args != null && args.containsKey(ARG_DIALOG_STYLE)) {
            // Runs during onCreate, before the dialog is built, which setStyle requires; the
            // current theme is kept.
            setStyle(args.getInt(ARG_DIALOG_STYLE), getTheme());
        }
    }

    protected final void setTitle(CharSequence title) {
        // Does nothing before initView, after clearView, or when the layout has no TextView with
        // the title ID.
        if (tv_title != null) {
            tv_title.setText(title);
        }
    }

    @Override
    protected void clearView() {
        super.clearView();
        tv_title = null;
        btn_positive = null;
        btn_negative = null;
    }

    /**
     * Subclasses override the three ID getters to bind views from a different layout, usually
     * together with getViewLayoutId.
     */
    @IdRes
    protected int getTitleTextViewId() {
        return R.id.tv_title;
    }

    @IdRes
    protected int getPositiveButtonId() {
        return R.id.btn_positive;
    }

    @IdRes
    protected int getNegativeButtonId() {
        return R.id.btn_negative;
    }

    @Override
    protected int getViewLayoutId() {
        return R.layout.dialog_fragment_confirm;
    }
}
