/*
 * Draws a scrolling audio-level waveform onto a transparent TextureView. Callers push pairs of
 * upper and lower levels, and each pair becomes a rounded bar above the vertical centre, another
 * below it, and a thin band joining them. Every push, resume and redraw is posted to a private
 * HandlerThread, so the two level lists and the canvas change in the order the calls were made.
 * The surface callbacks set up the paint and bar sizes and move a state field that gates drawing.
 * redraw recomputes how many bars fit the width, and release stops the worker thread.
 */
package com.dorveria.transduck.common.view.customerview;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.RectF;
import android.graphics.SurfaceTexture;
import android.os.Handler;
import android.os.HandlerThread;
import android.util.AttributeSet;
import android.view.TextureView;

import com.dorveria.transduck.common.view.util.ScreenMetrics;

import java.util.ArrayList;
import java.util.List;

public class VoiceWaveSurfaceView extends TextureView implements TextureView.SurfaceTextureListener {
    private static final int WAVE_COLOR = Color.argb(0xFF, 0xFF, 0xFF, 0xFF);
    private Paint paint;
    private float barWidth;
    private float barSpacing;
    private RectF topRect;
    private RectF bottomRect;
    /**
     * Number of bar slots that fit the width, set in redraw as width / (barWidth + barSpacing) +
     * 1. For example, a 300 px width with 9 px bars and 9 px gaps gives 300 / 18 = 16.67, plus 1,
     * truncated to 17. It stays 0 until the first redraw, and while it is 0 appendSamples trims
     * each sample as soon as it adds it.
     */
    private int maxBars;
    /**
     * Set once the lists have been trimmed to maxBars, which switches drawWave from right-anchored
     * to left-anchored layout; only the task posted by resume clears it.
     */
    private boolean overflowed = false;
    private boolean paused;
    private ArrayList<Integer> upperLevels = new ArrayList<Integer>();
    private ArrayList<Integer> lowerLevels = new ArrayList<Integer>();
    /**
     * Only states 1 and 2 let enqueueLevels store and draw. The surface callbacks write this field
     * on the UI thread, and the worker thread reads it.
     */
    private int state;//0 init; 1: ready; 2: ready; 3: destroyed
    private HandlerThread workerThread;
    private Handler workerHandler;

    public VoiceWaveSurfaceView(Context context) {
        super(context);
        init();
    }

    public VoiceWaveSurfaceView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    @SuppressLint("RestrictedApi")
    public VoiceWaveSurfaceView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    public VoiceWaveSurfaceView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        init();
    }

    /**
     * Every constructor ends here, so each instance starts its own worker thread. setOpaque(false)
     * lets whatever is behind the view show through the cleared canvas.
     */
    private void init() {
        workerThread = new HandlerThread("handler_thead");
        workerThread.start();
        workerHandler = new Handler(workerThread.getLooper());
        state = 0;
        setSurfaceTextureListener(this);
        setOpaque(false);
    }

    @Override
    public void onSurfaceTextureAvailable(SurfaceTexture surface, int width, int height) {
        // Paint, bar sizes and rects are created only once a surface exists, and state becomes 1
        // after them, so enqueueLevels cannot draw with them unset.
        paint = new Paint();
        paint.setColor(WAVE_COLOR);
        barWidth = ScreenMetrics.dpToPx(3F);
        barSpacing = ScreenMetrics.dpToPx(3F);
        paint.setAntiAlias(true);
        paint.setDither(true);
        topRect = new RectF();
        bottomRect = new RectF();
        state = 1;
        postRedraw();
    }

    @Override
    public void onSurfaceTextureSizeChanged(SurfaceTexture surface, int width, int height) {
        state = 2;
        // maxBars follows the new width.
        postRedraw();
    }

    @Override
    public boolean onSurfaceTextureDestroyed(SurfaceTexture surface) {
        // Returning true lets the TextureView release the SurfaceTexture itself; state 3 makes
        // enqueueLevels ignore any further levels.
        state = 3;
        return true;
    }

    @Override
    public void onSurfaceTextureUpdated(SurfaceTexture surface) {

    }

    /**
     * Clears the whole canvas and redraws every stored bar each time. Before overflow, bar i is
     * placed from the right edge, so the newest sample sits at the right and the row grows
     * leftward. For example, with 3 samples, width 300 and 9 px bars and gaps, sample 0 gets
     * position 2: left = 300 - (27 + 18) = 255 and right = 300 - (18 + 18) = 264. After overflow,
     * bar j starts j * (barWidth + barSpacing) from the left, so the full row scrolls with the
     * newest sample at the right end.
     */
    private void drawWave(final List<Integer> upperLevels, final List<Integer> lowerLevels) {
        Canvas canvas = lockCanvas();
        if (canvas != null) {
            // PorterDuff CLEAR sets every pixel to transparent, so bars from the previous frame
            // disappear.
            canvas.drawColor(0, PorterDuff.Mode.CLEAR);
            canvas.drawARGB(0, 0, 0, 0);
            final int width = canvas.getWidth();
            final int height = canvas.getHeight();
            if (upperLevels != null && lowerLevels != null) {
                if (!overflowed) {
                    for (int i = 0; i < lowerLevels.size(); i++) {
                        final int position = lowerLevels.size() - 1 - i;
                        final float left = width - (barWidth * (position + 1) + barSpacing * position);
                        final float right = width - (barWidth * position + barSpacing * position);
                        Integer upper = clampLevel(upperLevels.get(i));
                        Integer lower = clampLevel(lowerLevels.get(i));
                        // Levels are pixel heights from the centre line: the upper bar runs from
                        // height/2 - upper down to the centre and the lower bar from the centre
                        // down. clampLevel makes both at least 2 dp tall.
                        drawBar(canvas, topRect, left, height / 2 - upper, right, height / 2);
                        drawBar(canvas, bottomRect, left, height / 2, right, height / 2 + lower);
                        // A barWidth-high rectangle straddling the centre joins the two rounded
                        // halves into one continuous bar.
                        canvas.drawRect(left, height / 2 - barWidth / 2, right, height / 2 + barWidth / 2, paint);
                    }
                } else {
                    for (int j = upperLevels.size() - 1; j >= 0; j--) {
                        Integer upper = clampLevel(upperLevels.get(j));
                        Integer lower = clampLevel(lowerLevels.get(j));
                        final float left = barWidth * j + barSpacing * j;
                        final float right = barWidth * (j + 1) + barSpacing * j;
                        drawBar(canvas, topRect, left, height / 2 - upper, right, height / 2);
                        drawBar(canvas, bottomRect, left, height / 2, right, height / 2 + lower);
                        canvas.drawRect(left, height / 2 - barWidth / 2, right, height / 2 + barWidth / 2, paint);
                    }
                }
                unlockCanvasAndPost(canvas);
            }
        }
    }

    private void drawBar(Canvas canvas, RectF cacheRect, final float left, final float top, final float right,
                         final float bottom) {
        cacheRect.left = left;
        cacheRect.top = top;
        cacheRect.right = right;
        cacheRect.bottom = bottom;
        // A corner radius of half the bar width fully rounds the bar ends. One cached RectF per
        // half is reused, so no rect is allocated per bar on each frame.
        canvas.drawRoundRect(cacheRect, barWidth / 2, barWidth / 2, paint);
    }

    /**
     * Can be called from any thread because it only posts. Whether a level is kept depends on
     * paused and state when the task runs on the worker, not when it is pushed.
     */
    public void pushLevels(final int upperLevel, final int lowerLevel) {
        workerHandler.post(new Runnable() {
            @Override
            public void run() {
                enqueueLevels(upperLevel, lowerLevel);
            }
        });
    }

    private void enqueueLevels(int upperLevel, int lowerLevel) {
        if (!paused && (state == 1 || state == 2)) {
            appendSamples(upperLevel, lowerLevel);
            drawWave(upperLevels, lowerLevels);
        }
    }

    /**
     * Keeps both lists the same length and at most maxBars long by dropping the oldest entries
     * from the front. For example, with maxBars 17 the 18th sample gives an overflow of 1 and
     * removes index 0 from each list.
     */
    private void appendSamples(int upperLevel, int lowerLevel) {
        upperLevels.add(upperLevel);
        lowerLevels.add(lowerLevel);
        if (upperLevels.size() > maxBars) {
            overflowed = true;
            int overflow = upperLevels.size() - maxBars;
            upperLevels.subList(0, overflow).clear();
            lowerLevels.subList(0, overflow).clear();
        }
    }

    /**
     * Returns a floor of dpToPx(2) pixels for null or small levels so every bar stays visible.
     * Larger values pass through unchanged, with no upper limit tied to the view height.
     */
    private Integer clampLevel(Integer i) {
        if (i != null && i > ScreenMetrics.dpToPx(2F)) {
            return i;
        } else {
            return ScreenMetrics.dpToPx(2F);
        }
    }

    /**
     * 暂停
     */
    public void setPause(boolean pause) {
        // Only stops new levels from being stored; the bars already drawn stay on screen until
        // resume clears them.
        paused = pause;
    }

    /**
     * 继续开始
     */
    public void resume() {
        // paused becomes false at once, but the clearing runs as a posted task. Level tasks
        // already queued therefore run first, see paused false, and may store and draw before the
        // lists are emptied.
        if (paused) {
            paused = false;
            workerHandler.post(new Runnable() {
                @Override
                public void run() {
                    overflowed = false;
                    upperLevels.clear();
                    lowerLevels.clear();
                    redraw();
                }
            });
        }
    }

    /**
     * The wave's lists and canvas are only touched on the worker thread, where the samples are
     * drawn.
     */
    private void postRedraw() {
        workerHandler.post(new Runnable() {
            @Override
            public void run() {
                redraw();
            }
        });
    }

    private void redraw() {
        Canvas canvas = lockCanvas();
        if (null != canvas) {
            // Recomputed on every redraw so a size change takes effect, but only when a canvas
            // could be locked.
            maxBars = (int) (getWidth() / (barWidth + barSpacing) + 1);
            canvas.drawARGB(0, 0, 0, 0);
            unlockCanvasAndPost(canvas);
        }
        // drawWave locks the canvas again and paints the stored bars over the cleared frame.
        drawWave(upperLevels, lowerLevels);
    }

    public void release(){
        // quitSafely lets tasks already due finish and then stops the looper; posts made after
        // that are not run.
        workerThread.quitSafely();
    }
}
