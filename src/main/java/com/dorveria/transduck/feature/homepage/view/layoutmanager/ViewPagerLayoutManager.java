package com.dorveria.transduck.feature.homepage.view.layoutmanager;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.PagerSnapHelper;
import android.support.v7.widget.RecyclerView;
import android.view.View;

/**
 * A LinearLayoutManager whose pages fill the list and snap one at a time, as a pager does, and
 * which reports the pages shown and left to its PageChangeListener.
 */
public class ViewPagerLayoutManager extends LinearLayoutManager {

    /**
     * Makes a drag or fling settle on exactly one page; it follows the list on attach and detach.
     */
    private final PagerSnapHelper snapHelper = new PagerSnapHelper();

    private PageChangeListener pageChangeListener;

    private RecyclerView recyclerView;

    /**
     * Direction of the last scroll: positive when the list moved up (towards later pages).
     */
    private int drift;

    /**
     * NO_POSITION (-1) until a page is reported, so the first page counts as a slide up (0 > -1).
     */
    private int selectedPosition = RecyclerView.NO_POSITION;

    /**
     * True until the first layout that has pages, and again after onItemsChanged.
     */
    private boolean resetPending = true;

    private final RecyclerView.OnChildAttachStateChangeListener attachListener =
            new RecyclerView.OnChildAttachStateChangeListener() {
                @Override
                public void onChildViewAttachedToWindow(@NonNull View view) {
                }

                @Override
                public void onChildViewDetachedFromWindow(@NonNull View view) {
                    if (pageChangeListener != null && recyclerView != null) {
                        int position = recyclerView.getChildLayoutPosition(view);
                        if (position != RecyclerView.NO_POSITION) {
                            // drift 0 (no scroll since attach) counts as a slide up.
                            pageChangeListener.onPageRelease(drift >= 0, position);
                        }
                    }
                }
            };

    public ViewPagerLayoutManager(Context context, int orientation) {
        super(context, orientation, false);
    }

    public PageChangeListener getPageChangeListener() {
        return pageChangeListener;
    }

    public void setPageChangeListener(PageChangeListener pageChangeListener) {
        this.pageChangeListener = pageChangeListener;
    }

    @Override
    public void onAttachedToWindow(RecyclerView view) {
        super.onAttachedToWindow(view);
        recyclerView = view;
        snapHelper.attachToRecyclerView(view);
        view.addOnChildAttachStateChangeListener(attachListener);
    }

    @Override
    public void onDetachedFromWindow(RecyclerView view, RecyclerView.Recycler recycler) {
        super.onDetachedFromWindow(view, recycler);
        view.removeOnChildAttachStateChangeListener(attachListener);
        // Takes the snap helper off the old list, so it can be attached to the next one.
        snapHelper.attachToRecyclerView(null);
        recyclerView = null;
    }

    @Override
    public void onItemsChanged(@NonNull RecyclerView recyclerView) {
        super.onItemsChanged(recyclerView);
        // The whole list changed: the next layout reports a reset.
        resetPending = true;
    }

    /**
     * A jump in code leaves the page on screen: it is released here, while it is still laid out.
     */
    @Override
    public void scrollToPosition(int position) {
        if (pageChangeListener != null && selectedPosition != RecyclerView.NO_POSITION && position != selectedPosition) {
            // A jump to a later page counts as a slide up.
            pageChangeListener.onPageRelease(position > selectedPosition, selectedPosition);
        }
        super.scrollToPosition(position);
    }

    @Override
    public int scrollVerticallyBy(int dy, RecyclerView.Recycler recycler, RecyclerView.State state) {
        drift = dy;
        return super.scrollVerticallyBy(dy, recycler, state);
    }

    @Override
    public int scrollHorizontallyBy(int dx, RecyclerView.Recycler recycler, RecyclerView.State state) {
        drift = dx;
        return super.scrollHorizontallyBy(dx, recycler, state);
    }

    @Override
    public void onLayoutCompleted(RecyclerView.State state) {
        super.onLayoutCompleted(state);
        // An empty layout reports nothing and keeps resetPending, so the reset comes with the
        // first layout that has pages.
        if (getChildCount() == 0) {
            return;
        }
        if (resetPending) {
            resetPending = false;
            if (pageChangeListener != null) {
                pageChangeListener.onPageReset();
            }
        }
        // A jump in code (scrollToPosition) settles without a scroll state change.
        reportSelectedPage();
    }

    @Override
    public void onScrollStateChanged(int state) {
        super.onScrollStateChanged(state);
        if (state == RecyclerView.SCROLL_STATE_IDLE) {
            reportSelectedPage();
        }
    }

    /**
     * Reports the page on screen once it has settled alone, unless it was the last one reported.
     */
    private void reportSelectedPage() {
        int first = findFirstCompletelyVisibleItemPosition();
        // Only when one page alone is fully visible; mid-drag two pages show in part and this
        // returns.
        if (first == RecyclerView.NO_POSITION || first != findLastCompletelyVisibleItemPosition()) {
            return;
        }
        // A page that settles again after a short drag is not reported twice.
        if (first != selectedPosition) {
            boolean isSlideUp = first > selectedPosition;
            selectedPosition = first;
            if (pageChangeListener != null) {
                pageChangeListener.onPageSelected(first, isSlideUp);
            }
        }
    }
}
