/*
 * Lets a view inside a FrameLayout be dragged by rewriting its layout margins. ACTION_DOWN records
 * the starting margins, the finger's raw screen position and the largest margin that keeps the
 * view inside its parent. Each ACTION_MOVE adds the finger's offset to those saved values and
 * reapplies the params. ACTION_UP reports whether the gesture counted as a drag. That state lives
 * in instance fields, so one listener instance should serve one view at a time.
 */
package com.dorveria.transduck.common.view.listener;

import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

/**
 * 在屏幕上拖动的 View 的 OnTouchListener
 * <pre>
 * <code>imageView.setOnTouchListener(new DragTouchListener())</code>
 * </pre>
 */

public final class DragTouchListener implements View.OnTouchListener {

    private int initialLeftMargin;
    private int initialRightMargin;
    private int initialTopMargin;
    private int initialBottomMargin;

    private int maxHorizontalMargin;
    private int maxVerticalMargin;

    private float downRawX;
    private float downRawY;

    private long downTime;
    private boolean isDragging;

    @Override
    public boolean onTouch(final View view, final MotionEvent event) {

        // Moving by margins only works for FrameLayout children, so any other view is left to its
        // normal touch handling.
        if (!(view.getParent() instanceof FrameLayout)) {
            return false;
        }

        ViewGroup.LayoutParams layoutParams = view.getLayoutParams();

        if (!(layoutParams instanceof FrameLayout.LayoutParams)) {
            return false;
        }

        FrameLayout.LayoutParams frameLayoutParams = (FrameLayout.LayoutParams) layoutParams;

        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            isDragging = false;
            downTime = System.currentTimeMillis();

            initialLeftMargin = frameLayoutParams.leftMargin;
            initialRightMargin = frameLayoutParams.rightMargin;
            initialTopMargin = frameLayoutParams.topMargin;
            initialBottomMargin = frameLayoutParams.bottomMargin;

            // Parent size minus view size is the margin at which the view touches the opposite
            // edge: 1080 - 200 = 880.
            maxHorizontalMargin = ((FrameLayout) view.getParent()).getWidth() - view.getWidth();
            maxVerticalMargin = ((FrameLayout) view.getParent()).getHeight() - view.getHeight();

            downRawX = event.getRawX();
            downRawY = event.getRawY();
        } else if (event.getAction() == MotionEvent.ACTION_MOVE) {
            isDragging = true;

            // Offsets are measured from the down position rather than from the previous move, so
            // int rounding does not pile up over many move events.
            int dx = (int) (event.getRawX() - downRawX);
            int dy = (int) (event.getRawY() - downRawY);

            final int gravity = frameLayoutParams.gravity;

            // 居中、靠右等对齐方式下调整右边距，否则调整左边距
            if (gravity != -1
                    && (gravity & Gravity.START) != Gravity.START
                    && (gravity & Gravity.LEFT) != Gravity.LEFT
                    && ((gravity & Gravity.CENTER) == Gravity.CENTER
                    || (gravity & Gravity.CENTER_HORIZONTAL) == Gravity.CENTER_HORIZONTAL
                    || (gravity & Gravity.CLIP_HORIZONTAL) == Gravity.CLIP_HORIZONTAL
                    || (gravity & Gravity.END) == Gravity.END)) {
                // With END or centred gravity the view is anchored on the right, so dragging right
                // shrinks the right margin: dx = 30 takes 50 down to 20.
                frameLayoutParams.rightMargin = clamp(initialRightMargin - dx, maxHorizontalMargin);
            } else {
                frameLayoutParams.leftMargin = clamp(initialLeftMargin + dx, maxHorizontalMargin);
            }

            // 居中、靠下等对齐方式下调整下边距，否则调整上边距
            if (gravity != -1
                    && (gravity & Gravity.TOP) != Gravity.TOP
                    && ((gravity & Gravity.CENTER) == Gravity.CENTER
                    || (gravity & Gravity.CENTER_VERTICAL) == Gravity.CENTER_VERTICAL
                    || (gravity & Gravity.CLIP_VERTICAL) == Gravity.CLIP_VERTICAL
                    || (gravity & Gravity.BOTTOM) == Gravity.BOTTOM)) {
                frameLayoutParams.bottomMargin = clamp(initialBottomMargin - dy, maxVerticalMargin);
            } else {
                frameLayoutParams.topMargin = clamp(initialTopMargin + dy, maxVerticalMargin);
            }

            view.setLayoutParams(frameLayoutParams);
            return true;
        } else if (event.getAction() == MotionEvent.ACTION_UP) {
            // A gesture counts as a drag only if a move happened and the press lasted over 100 ms.
            // Returning false for short taps leaves them to the view's own click handling.
            return isDragging && (System.currentTimeMillis() - downTime) > 100;
        }

        // Down ends up here returning false, so the view's own touch handling also sees the press.
        return false;
    }

    private int clamp(int value, int max) {
        // Keeps a margin within 0..max: clamp(-10, 880) = 0 and clamp(900, 880) = 880.
        return Math.min(Math.max(value, 0), max);
    }

}
