/*
 * Shows a scrolling voice waveform on a transparent TextureView, with each sample drawn as one bar
 * made of an upper and a lower rounded half that meet at the vertical centre. Callers pass
 * amplitude pairs to addSample, which posts them to a private HandlerThread; on that thread they
 * are appended to two parallel lists and the whole strip is redrawn. The SurfaceTexture callbacks
 * set state, and samples are drawn only in states 1 and 2, only while not paused. refresh derives
 * the bar capacity maxBars from the width. Once the lists exceed it, the oldest samples are
 * dropped and the layout switches from right-aligned to left-aligned.
 */
package com.dorveria.transduck.common.view.customview;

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

    /**
     * Reused for every bar, so no RectF is allocated per frame.
     */
    private RectF upperRect;
    private RectF lowerRect;
    private Paint paint;
    private int state;// 0,1,2,3->idle,running,surfaceChanged,destroy
    /**
     * Written by setPause and resume on the caller's thread and read on the handler thread;
     * samples that arrive while it is set are discarded.
     */
    private boolean paused;
    private HandlerThread handlerThread;
    /**
     * Every runnable posted here runs in order on one thread, so list changes and frame drawing
     * never run at the same time.
     */
    private Handler handler;
    private boolean overflowed = false;

    private int maxBars;//total bars according to width
    private static final int WHITE = Color.argb(255, 255, 255, 255);
    private float barWidth;
    private float barSpacing;
    /**
     * Index 0 holds the oldest sample; appendSample and the clears keep both lists the same
     * length.
     */
    private ArrayList<Integer> upperHeights = new ArrayList<>();//上半部分波幅集合
    private ArrayList<Integer> lowerHeights = new ArrayList<>();//下半部分波幅集合

    public VoiceWaveSurfaceView(Context context) {
        super(context);
        init();
    }

    public VoiceWaveSurfaceView(Context context, AttributeSet attr) {
        super(context, attr);
        init();
    }

    @SuppressLint("RestrictedApi")
    public VoiceWaveSurfaceView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    private void init() {
        // Each constructor starts a thread, and release must be called to stop it.
        handlerThread = new HandlerThread("handler_thead");
        handlerThread.start();
        handler = new Handler(handlerThread.getLooper());
        state = 0;
        setSurfaceTextureListener(this);
        // Keeps cleared pixels see-through, so views behind show between the bars.
        setOpaque(false);
    }

    @Override
    public void onSurfaceTextureAvailable(SurfaceTexture surface, int width, int height) {
        // The paint and rects are first created here, before state can become 1, so no drawing
        // runs with them still null.
        paint = new Paint();
        paint.setColor(WHITE);
        barWidth = ScreenMetrics.dpToPx(3);
        barSpacing = ScreenMetrics.dpToPx(3);
        paint.setAntiAlias(true);
        paint.setDither(true);
        upperRect = new RectF();
        lowerRect = new RectF();

        state = 1;
        // The refresh is queued behind any samples that were already posted.
        postRefresh();
    }

    @Override
    public void onSurfaceTextureSizeChanged(SurfaceTexture surface, int width, int height) {
        state = 2;
        // maxBars follows the new width.
        postRefresh();
    }

    @Override
    public boolean onSurfaceTextureDestroyed(SurfaceTexture surface) {
        state = 3;
        // Setting state to 3 stops further sample drawing, and returning true lets TextureView
        // release the SurfaceTexture itself.
        return true;
    }

    @Override
    public void onSurfaceTextureUpdated(SurfaceTexture surface) {

    }

    /**
     * 画声波
     * upperHeights：上半区声波波幅集合
     * lowerHeights：下半区声波波幅集合
     */
    private void drawWaves(List<Integer> upperHeights, List<Integer> lowerHeights) {
        Canvas canvas = lockCanvas();
        if (canvas != null) {

            // The surface keeps the previous frame, so every pixel is cleared, alpha included,
            // before bars are redrawn.
            canvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);
            canvas.drawARGB(0, 0, 0, 0);//设置画布透明
            int width = canvas.getWidth();
            int height = canvas.getHeight();
            if (upperHeights == null || lowerHeights == null) {
                return;
            }
            // Right-aligned layout, newest sample at the right edge: with a width of 300 and 6 px
            // bars and gaps, the newest bar spans 294 to 300 and the one before it spans 282 to
            // 288.
            if (!overflowed) {
                for (int i = 0; i < lowerHeights.size(); i++) {
                    int revertI = lowerHeights.size() - 1 - i;
                    int uh = clampHeight(upperHeights.get(i)), lh = clampHeight(lowerHeights.get(i));

                    //画上半圆角矩形
                    float left = width - ((revertI + 1) * barWidth + revertI * barSpacing),
                            top = height / 2 - uh, right = width - (revertI * barWidth + revertI * barSpacing), bottom = height / 2;
                    drawBar(canvas, upperRect, left, top, right, bottom);

                    //画下半圆角矩形
                    left = width - ((revertI + 1) * barWidth + revertI * barSpacing);
                    top = height / 2;
                    right = width - (revertI * barWidth + revertI * barSpacing);
                    bottom = height / 2 + lh;
                    drawBar(canvas, lowerRect, left, top, right, bottom);

                    //画中间线段
                    left = width - ((revertI + 1) * barWidth + revertI * barSpacing);
                    // A square of height barWidth centred on the midline fills the gap where the
                    // rounded ends of the two halves meet.
                    top = height / 2 - barWidth / 2;
                    right = width - (revertI * barWidth + revertI * barSpacing);
                    bottom = height / 2 + barWidth / 2;
                    canvas.drawRect(left, top, right, bottom, paint);
                }
            } else {
                // Left-aligned layout once trimming has begun: bar i spans i * (barWidth +
                // barSpacing) to that plus barWidth, so with 6 px values bar 2 spans 24 to 30.
                for (int i = upperHeights.size() - 1; i >= 0; i--) {
                    int uh = clampHeight(upperHeights.get(i)), lh = clampHeight(lowerHeights.get(i));

                    //画上半圆角矩形
                    float left = i * barWidth + i * barSpacing, top = height / 2 - uh, right = (i + 1) * barWidth + i * barSpacing, bottom = height / 2;
                    drawBar(canvas, upperRect, left, top, right, bottom);

                    //画下半圆角矩形
                    left = i * barWidth + i * barSpacing;
                    top = height / 2;
                    right = (i + 1) * barWidth + i * barSpacing;
                    bottom = height / 2 + lh;
                    drawBar(canvas, lowerRect, left, top, right, bottom);

                    //画中间线段
                    left = i * barWidth + i * barSpacing;
                    top = height / 2 - barWidth / 2;
                    right = (i + 1) * barWidth + i * barSpacing;
                    bottom = height / 2 + barWidth / 2;
                    canvas.drawRect(left, top, right, bottom, paint);
                }
            }

            unlockCanvasAndPost(canvas);
        }
    }

    private void drawBar(Canvas canvas, RectF rect, float left, float top, float right, float bottom) {
        rect.left = left;
        rect.top = top;
        rect.right = right;
        rect.bottom = bottom;
        // A radius of half the bar width gives each bar semicircular ends.
        canvas.drawRoundRect(rect, barWidth / 2, barWidth / 2, paint);
    }

    /**
     * Can be called from any thread; the work happens on the handler thread.
     */
    public void addSample(final int upperHeight, final int lowerHeight) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                addSampleInternal(upperHeight, lowerHeight);
            }
        });

    }


    private void addSampleInternal(int upperHeight, int lowerHeight) {
        if (paused)
            return;
        if (state == 1 || state == 2) {
            appendSample(upperHeight, lowerHeight);
            drawWaves(upperHeights, lowerHeights);
        }
    }

    //添加新的波幅算法
    private void appendSample(int upperHeight, int lowerHeight) {
        upperHeights.add(upperHeight);
        lowerHeights.add(lowerHeight);

        // With maxBars at 26, adding a 27th sample gives an overflow of 1 and removes index 0 from
        // both lists; overflowed then stays true until resume.
        if (upperHeights.size() > maxBars) {
            overflowed = true;
            int overflow = upperHeights.size() - maxBars;
            upperHeights.subList(0, overflow).clear();
            lowerHeights.subList(0, overflow).clear();
        }
    }

    /**
     * 将波幅控制在一定区间`
     */
    private Integer clampHeight(Integer height) {
        // Null and any value up to dpToPx(2) become dpToPx(2), so every bar half keeps a minimum
        // visible height.
        return height != null && height > ScreenMetrics.dpToPx(2) ? height : ScreenMetrics.dpToPx(2);
    }

    public void setPause(boolean pause) {
        paused = pause;
    }

    public void resume() {
        if (paused) {
            paused = false;
            // Buffer reset and redraw are posted, so they run after samples already queued and
            // give an empty strip.
            handler.post(new Runnable() {
                @Override
                public void run() {
                    overflowed = false;
                    upperHeights.clear();
                    lowerHeights.clear();
                    refresh();
                }
            });
        }
    }

    private void postRefresh() {
        handler.post(new Runnable() {
            @Override
            public void run() {
                refresh();
            }
        });
    }

    /**
     * 刷新波形图
     * 按宽度重新计算可显示的条数并重绘
     */
    private void refresh() {
        Canvas canvas = lockCanvas();
        if (canvas != null) {
            // Bars that fit, plus one: a width of 300 with bar and gap of 6 gives 300 / 12 + 1 =
            // 26.
            maxBars = (int) (getWidth() / (barWidth + barSpacing) + 1);
            canvas.drawARGB(0, 0, 0, 0);//设置画布透明
            unlockCanvasAndPost(canvas);
        }
        // Runs even when no canvas was available, in which case drawWaves also draws nothing and
        // maxBars keeps its old value.
        drawWaves(upperHeights, lowerHeights);
    }

    /**
     * 释放资源
     */
    public void release() {
        // quitSafely lets messages already due finish, and runnables posted later are not run.
        handlerThread.quitSafely();
    }
}
