/*
 * Base list page that pairs a SwipeRefreshLayout with a RecyclerView whose adapter the subclass
 * creates. Pull-to-refresh, scroll-to-bottom and hint clicks all go through refresh() or
 * loadMore(). Each of these checks the mode string and the isRefreshingOrLoadingMore lock, sets
 * the lock, then calls the overridable refreshData or loadMoreData. Subclasses record the outcome
 * with setRefreshDataSuccessfully and release the lock with stopRefreshingAndLoadingMore. That
 * call collapses the spinner after a delay and lets updateNoDataView fade in the empty-data hint
 * or the error hint when the adapter has no items.
 */
package com.dorveria.transduck.common.view.fragment;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.os.Bundle;
import android.support.annotation.ColorInt;
import android.support.annotation.DrawableRes;
import android.support.annotation.IdRes;
import android.support.annotation.LayoutRes;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.dorveria.transduck.R;
import com.dorveria.transduck.common.GKOnClickListener;
import com.dorveria.transduck.common.event.action.IgnoreThrowableAction;
import com.dorveria.transduck.common.event.action.SafeAction1;
import com.dorveria.transduck.common.event.bus.RxBus;
import com.dorveria.transduck.common.event.navigation.ResetEvent;
import com.dorveria.transduck.common.view.util.BooleanUtils;

/**
 * A is the concrete adapter type returned by createRecyclerAdapter and exposed through
 * getRecyclerAdapter.
 */
public abstract class FDSwipeRefreshListFragment<A extends RecyclerView.Adapter>
        extends FDFragment {

    // region 控件

    protected SwipeRefreshLayout swipeRefreshLayout;

    private View view_loading_hint;

    protected RecyclerView recyclerView;

    protected A recyclerAdapter;

    private TextView text_view_no_data_hint;

    private View custom_view_no_data_hint;

    private TextView text_view_no_data_error_hint;

    private View custom_view_no_data_error_hint;

    // endregion

    // region 成员

    private static final String DEFAULT_NO_DATA_HINT = "暂无数据";

    private static final String DEFAULT_NO_DATA_ERROR_HINT = "获取数据失败！点击重试";

    /**
     * One lock shared by refresh and load-more. It is set only in startRefreshingOrLoadingMore and
     * cleared only by stopRefreshingAndLoadingMore(false) or clearData, so at most one of the two
     * requests runs at a time.
     */
    protected boolean isRefreshingOrLoadingMore;

    /**
     * 模式：both(刷新+加载更多)、refresh、load_more，默认值 both
     */
    private String mode;

    /**
     * Tri-state result. null means no refresh outcome yet, and both hints stay hidden. true or
     * false choose between the empty hint and the error hint when the adapter is empty.
     */
    private Boolean refreshDataSuccessfully;

    /**
     * Only "both", "refresh" and "load_more" are recognised. Any other string, including null,
     * blocks both refresh and loadMore.
     */
    protected final void setMode(String mode) {
        this.mode = mode;
    }

    protected final String getMode() {
        return mode;
    }

    protected final void setRefreshDataSuccessfully(boolean isRefreshDataSuccessfully) {
        this.refreshDataSuccessfully = isRefreshDataSuccessfully;
    }

    protected final Boolean isRefreshDataSuccessfully() {
        return refreshDataSuccessfully;
    }

    // endregion

    // region 初始化

    @Override
    protected void initData(Bundle savedInstanceState) {
        super.initData(savedInstanceState);

        this.setMode("both");

        this.refreshDataSuccessfully = null;

        this.isRefreshingOrLoadingMore = false;
    }

    @Override
    protected void initSubscription() {
        super.initSubscription();

        addSubscription(bindFragment(RxBus.toObservable(ResetEvent.class))
                .subscribe(new SafeAction1<ResetEvent>() {
                    @Override
                    public void doAction(ResetEvent resetEvent) {
                        // A ResetEvent re-runs refresh() without forcing the spinner, but only
                        // when the last refresh is not recorded as successful, as judged through
                        // BooleanUtils.orFalse.
                        if (!BooleanUtils.orFalse(isRefreshDataSuccessfully())) {
                            refresh();
                        }
                    }
                }, new IgnoreThrowableAction()));
    }

    protected abstract A createRecyclerAdapter();

    public A getRecyclerAdapter() {
        return recyclerAdapter;
    }

    @Override
    protected void initView(Bundle savedInstanceState) {
        super.initView(savedInstanceState);

        // 获取可能与用户交互的控件
        swipeRefreshLayout = findViewById(getSwipeRefreshLayoutViewId());
        recyclerView = findViewById(getRecyclerViewId());
        text_view_no_data_hint = findViewById(getNoDataHintTextViewId());
        text_view_no_data_error_hint = findViewById(getNoDataHintErrorTextViewId());
        custom_view_no_data_hint = findViewById(getNoDataHintCustomViewId());
        custom_view_no_data_error_hint = findViewById(getNoDataHintErrorCustomViewId());

        if (titleBarView != null) {
            // Tapping the title bar jumps the list back to its first item.
            titleBarView.setOnClickListener(new GKOnClickListener() {
                @Override
                protected void onViewClick(int id, View view) {
                    if (recyclerView != null) {
                        recyclerView.scrollToPosition(0);
                    }
                }
            });
        }

        // 下拉刷新
        swipeRefreshLayout.setColorSchemeResources(R.color.colorPrimary);

        swipeRefreshLayout.setOnRefreshListener(
                new SwipeRefreshLayout.OnRefreshListener() {
                    @Override
                    public void onRefresh() {
                        // The swipe gesture already shows the layout's spinner itself, so
                        // refresh() passes false and does not set it a second time.
                        refresh();
                    }
                });

        // 上拉加载更多
        recyclerView.setHasFixedSize(true);

        recyclerView.setItemAnimator(new DefaultItemAnimator());

        recyclerAdapter = createRecyclerAdapter();

        recyclerView.setAdapter(recyclerAdapter);

        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView view, int scrollState) {
                if (scrollState == RecyclerView.SCROLL_STATE_IDLE) {
                    // Load-more fires when scrolling settles at the bottom: the list cannot scroll
                    // down (1) but can scroll up (-1). A list shorter than the screen can scroll
                    // neither way, so it never triggers load-more this way.
                    if (("both".equals(getMode())
                            || "load_more".equals(getMode()))
                            && !view.canScrollVertically(1)
                            && view.canScrollVertically(-1)) {
                        loadMore();
                    }
                }
            }
        });

        // 从窗口分离时，释放 Adapter
        recyclerView.addOnAttachStateChangeListener(new View.OnAttachStateChangeListener() {
            @Override
            public void onViewAttachedToWindow(View view) { }

            @Override
            public void onViewDetachedFromWindow(View view) {
                // The adapter is dropped when the list leaves the window; the empty attach
                // callback does not set it back.
                if (view instanceof RecyclerView) {
                    ((RecyclerView) view).setAdapter(null);
                }
            }
        });

        // Loading View
        initLoadingView();

        // No Data View
        initNoDataView();
        // refreshDataSuccessfully is still null at this point, so this pass hides both hints.
        updateNoDataView();
    }

    protected
    @IdRes
    int getSwipeRefreshLayoutViewId() {
        return R.id.swipe_refresh_layout;
    }

    protected
    @IdRes
    int getRecyclerViewId() {
        return R.id.recycler_view;
    }

    protected final void setRecyclerViewBackgroundResource(@DrawableRes int resid) {
        if (recyclerView != null) {
            recyclerView.setBackgroundResource(resid);
        }
    }

    protected final void setRecyclerViewBackgroundColor(@ColorInt int color) {
        if (recyclerView != null) {
            recyclerView.setBackgroundColor(color);
        }
    }

    protected
    @LayoutRes
    int getLoadingLayoutId() {
        return -1;
    }

    private void initLoadingView() {
    }

    protected
    @IdRes
    int getNoDataHintTextViewId() {
        return R.id.text_view_no_data_hint;
    }

    protected
    @IdRes
    int getNoDataHintErrorTextViewId() {
        return R.id.text_view_no_data_error_hint;
    }

    protected
    @IdRes
    int getNoDataHintCustomViewId() {
        // 默认不显示
        return -1;
    }

    protected
    @IdRes
    int getNoDataHintErrorCustomViewId() {
        // 默认不显示
        return -1;
    }

    protected String getNoDataHint() {
        // Subclasses override these two to change the hint texts; both are applied once in
        // initNoDataView.
        return DEFAULT_NO_DATA_HINT;
    }

    protected String getNoDataErrorHint() {
        return DEFAULT_NO_DATA_ERROR_HINT;
    }

    @Override
    protected int getViewLayoutId() {
        return R.layout.fragment_swipe_refresh_list;
    }

    private void initNoDataView() {
        // NoDataHintView
        if (custom_view_no_data_hint != null) {
            custom_view_no_data_hint.setVisibility(View.GONE);
        }
        if (text_view_no_data_hint != null) {
            text_view_no_data_hint.setVisibility(View.GONE);
            text_view_no_data_hint.setText(getNoDataHint());
        }

        // NoDataErrorHintView
        if (custom_view_no_data_error_hint != null) {
            custom_view_no_data_error_hint.setVisibility(View.GONE);
            custom_view_no_data_error_hint.setOnClickListener(new GKOnClickListener() {
                @Override
                protected void onViewClick(int id, View v) {
                    // Both error hints retry with refresh(true), which also forces the pull
                    // spinner to show.
                    refresh(true);
                }
            });
        }
        if (text_view_no_data_error_hint != null) {
            text_view_no_data_error_hint.setVisibility(View.GONE);
            text_view_no_data_error_hint.setText(getNoDataErrorHint());
            text_view_no_data_error_hint.setOnClickListener(new GKOnClickListener() {
                @Override
                protected void onViewClick(int id, View v) {
                    refresh(true);
                }
            });
        }
    }

    @SuppressWarnings("ResourceType")
    private void setVisibility(final View view, final int visibility) {
        // The view's tag holds the last fade animator, so this method owns that tag. Cancelling a
        // running fade-out triggers onAnimationCancel, which applies its target visibility and
        // alpha 1. The checks below then see the settled state. For example, a fade-out to GONE
        // followed by a call with VISIBLE ends GONE, then fades in from 0.
        Object alphaAnimator = view.getTag();
        if (alphaAnimator instanceof ObjectAnimator) {
            ObjectAnimator alphaObjectAnimator = (ObjectAnimator) alphaAnimator;
            if (alphaObjectAnimator.isRunning()) {
                alphaObjectAnimator.cancel();
            }
        }
        // Fade-out: the new visibility is applied only at the end, so the view stays visible while
        // it fades. Alpha is then reset to 1 so a later show is not transparent.
        if (view.getVisibility() == View.VISIBLE && visibility != View.VISIBLE) {
            ObjectAnimator objectAnimator = ObjectAnimator.ofFloat(view, "alpha", 1f, 0f)
                    .setDuration(500L);
            objectAnimator.addListener(new Animator.AnimatorListener() {
                @Override
                public void onAnimationStart(Animator animation) {

                }

                @Override
                public void onAnimationEnd(Animator animation) {
                    view.setVisibility(visibility);
                    view.setAlpha(1f);
                }

                @Override
                public void onAnimationCancel(Animator animation) {
                    onAnimationEnd(animation);
                }

                @Override
                public void onAnimationRepeat(Animator animation) {

                }
            });
            objectAnimator.start();
            view.setTag(objectAnimator);
        } else if (view.getVisibility() != View.VISIBLE && visibility == View.VISIBLE) {
            ObjectAnimator objectAnimator = ObjectAnimator.ofFloat(view, "alpha", 0f, 1f)
                    .setDuration(500L);
            objectAnimator.addListener(new Animator.AnimatorListener() {
                @Override
                public void onAnimationStart(Animator animation) {
                    view.setVisibility(View.VISIBLE);
                }

                @Override
                public void onAnimationEnd(Animator animation) {
                    view.setAlpha(1f);
                }

                @Override
                public void onAnimationCancel(Animator animation) {
                    view.setAlpha(1f);
                }

                @Override
                public void onAnimationRepeat(Animator animation) {

                }
            });
            objectAnimator.start();
            view.setTag(objectAnimator);
        } else {
            // No visible/hidden transition is involved, for example GONE to INVISIBLE, so the
            // change is applied at once and the stale animator tag is cleared.
            view.setVisibility(visibility);
            view.setTag(null);
        }
    }

    private void updateNoDataHintView(int visibility) {
        // A custom hint view, when one was found, takes priority; the text view is used only when
        // no custom view exists.
        if (custom_view_no_data_hint != null) {
            setVisibility(custom_view_no_data_hint, visibility);
        } else if (text_view_no_data_hint != null) {
            setVisibility(text_view_no_data_hint, visibility);
        }
    }

    private void updateNoDataErrorHintView(int visibility) {
        if (custom_view_no_data_error_hint != null) {
            setVisibility(custom_view_no_data_error_hint, visibility);
        } else if (text_view_no_data_error_hint != null) {
            setVisibility(text_view_no_data_error_hint, visibility);
        }
    }

    private void updateNoDataView() {
        // Decision order: while loading, both hints are hidden. With a known result and an empty
        // adapter, success shows the empty hint and failure shows the error hint. Otherwise both
        // are hidden; for example, a failed refresh that leaves 3 old items shows no hint.
        if (isRefreshingOrLoadingMore) {
            updateNoDataHintView(View.GONE);
            updateNoDataErrorHintView(View.GONE);
        } else if (refreshDataSuccessfully != null
                && recyclerAdapter != null
                && recyclerAdapter.getItemCount() <= 0) {
            if (refreshDataSuccessfully) {
                updateNoDataHintView(View.VISIBLE);
                updateNoDataErrorHintView(View.GONE);
            } else {
                updateNoDataHintView(View.GONE);
                updateNoDataErrorHintView(View.VISIBLE);
            }
        } else {
            updateNoDataHintView(View.GONE);
            updateNoDataErrorHintView(View.GONE);
        }
    }

    private void updateLoadingView() {
    }

    // endregion

    // region Clear

    @Override
    protected void clearView() {
        super.clearView();

        if (swipeRefreshLayout != null) {
            // The spinner is stopped before its reference is dropped, since later code can no
            // longer reach it.
            if (swipeRefreshLayout.isRefreshing()) {
                swipeRefreshLayout.setRefreshing(false);
            }
            swipeRefreshLayout = null;
        }

        view_loading_hint = null;

        recyclerView = null;

        recyclerAdapter = null;

        text_view_no_data_hint = null;

        text_view_no_data_error_hint = null;

        custom_view_no_data_hint = null;

        custom_view_no_data_error_hint = null;
    }

    @Override
    protected void clearData() {
        super.clearData();

        // Resetting the lock here lets a rebuilt view start unlocked, even if a request was
        // pending when the data was cleared.
        this.isRefreshingOrLoadingMore = false;

        this.refreshDataSuccessfully = null;

        this.setMode("both");
    }

    // endregion

    // region 刷新

    protected final void startRefreshingOrLoadingMore(boolean isRefreshing) {
        this.isRefreshingOrLoadingMore = true;
        // The flag is set before updateNoDataView, so both hints are hidden for the duration of
        // the request.
        updateNoDataView();
        updateLoadingView();
        // The spinner is turned on only when asked to and not already spinning.
        if (isRefreshing
                && swipeRefreshLayout != null
                && !swipeRefreshLayout.isRefreshing()) {
            swipeRefreshLayout.setRefreshing(true);
        }
    }

    protected final void startRefreshingOrLoadingMore() {
        startRefreshingOrLoadingMore(true);
    }

    protected final void stopRefreshingAndLoadingMore(boolean isContinue) {
        if (isContinue) {
            // With isContinue true, the lock stays held and nothing updates; only a later call
            // with false releases it.
            return;
        }
        this.isRefreshingOrLoadingMore = false;
        updateLoadingView();
        // The spinner collapses after 850 ms. The runnable re-reads both fields at run time, so a
        // request started within that window keeps its spinner, and a view cleared by clearView is
        // skipped.
        if (swipeRefreshLayout != null
                && swipeRefreshLayout.isRefreshing()) {
            // 延迟收起刷新动画
            swipeRefreshLayout.postDelayed(
                    new Runnable() {
                        @Override
                        public void run() {
                            if (swipeRefreshLayout != null
                                    && !isRefreshingOrLoadingMore) {
                                swipeRefreshLayout.setRefreshing(false);
                            }
                            updateNoDataView();
                        }
                    }, 850L);
        } else {
            updateNoDataView();
        }
    }

    protected final void stopRefreshingAndLoadingMore() {
        stopRefreshingAndLoadingMore(false);
    }

    public final void refresh(boolean isRefreshing) {
        // Disallowed modes and a request already in progress make this a no-op, so refreshData is
        // never called twice at once. A disallowed pull stops its spinner unless a load-more runs.
        if (!"both".equals(mode)
                && !"refresh".equals(mode)) {
            if (swipeRefreshLayout != null && !isRefreshingOrLoadingMore) {
                swipeRefreshLayout.setRefreshing(false);
            }
            return;
        }

        if (isRefreshingOrLoadingMore) {
            return;
        }

        // The lock is taken before refreshData runs, so refresh calls made while it is working
        // return early.
        startRefreshingOrLoadingMore(isRefreshing);
        refreshData();
    }

    public final void refresh() {
        refresh(false);
    }

    protected final void loadMore() {
        if (!"both".equals(mode)
                && !"load_more".equals(mode)) {
            return;
        }

        if (isRefreshingOrLoadingMore) {
            return;
        }

        // Load-more also passes true, so the pull spinner at the top shows during a load-more as
        // well.
        startRefreshingOrLoadingMore(true);
        loadMoreData();
    }

    protected void refreshData() {
        // These defaults release the lock immediately. An override must eventually call
        // stopRefreshingAndLoadingMore(false), or every later refresh and loadMore stays a no-op.
        stopRefreshingAndLoadingMore();
    }

    protected void loadMoreData() {
        stopRefreshingAndLoadingMore();
    }

    // endregion
    public static final int DEFAULT_PER_PAGE = 20;
    /**
     * Paging defaults: pages count from 1 while offsets count from 0, and DEFAULT_LIMIT mirrors
     * DEFAULT_PER_PAGE, which is 20.
     */
    public static final int DEFAULT_PAGE = 1; //第一页
    public static final int DEFAULT_LIMIT = DEFAULT_PER_PAGE;
    public static final int DEFAULT_OFFSET = 0;
}
