/*
 * Draws a five-pointed star that fills a square view, as a thin outline when unselected and as a
 * filled shape when selected. onMeasure stores the smaller side in size, and onDraw reads it to
 * build a ten-vertex path on every draw. getPaint picks one of two prepared paints from isSelect.
 * The setters change the state or a paint colour and call invalidate, so the next draw shows the
 * change.
 */
package com.dorveria.transduck.common.view.customview;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.CornerPathEffect;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.view.View;

import com.dorveria.transduck.common.view.util.ScreenMetrics;

public class FivePointedStarView extends View {

    private final Paint strokePaint = new Paint(Paint.ANTI_ALIAS_FLAG);//画描边的画笔
    private final Paint solidPaint = new Paint(Paint.ANTI_ALIAS_FLAG);//画实心的画笔
    private String strokeColor = "#90ffffff";//描边的颜色
    /**
     * Both paints use this width, so the selected star, drawn with FILL_AND_STROKE, is half a
     * stroke wider on each side than its path.
     */
    private final float strokeWidth = ScreenMetrics.dpToPx(1);
    private String solidColor = "#ffffff";
    private boolean isSelect = false;
    /**
     * Written in onMeasure and read in onDraw; it stays 0 until the first measure pass.
     */
    private double size;//因为只能是正五边形,所以size不用分别对应宽度和高度

    public FivePointedStarView(Context context) {
        super(context);
        initPaints();
    }

    public FivePointedStarView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initPaints();
    }

    public FivePointedStarView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initPaints();
    }

    private void initPaints() {

        strokePaint.setStyle(Paint.Style.STROKE);
        strokePaint.setStrokeWidth(strokeWidth);
        // Rounds each of the ten path corners with a 5 px radius; both paints use it, so the tips
        // look the same outlined or filled.
        strokePaint.setPathEffect(new CornerPathEffect(5f));
        // Color.parseColor throws IllegalArgumentException for strings it cannot parse; the two
        // colour setters call it the same way.
        strokePaint.setColor(Color.parseColor(strokeColor));

        solidPaint.setStyle(Paint.Style.FILL_AND_STROKE);
        solidPaint.setStrokeWidth(strokeWidth);
        solidPaint.setPathEffect(new CornerPathEffect(5f));
        solidPaint.setColor(Color.parseColor(solidColor));
    }

    /**
     * Only getPaint reads the flag; invalidate makes onDraw run again with the other paint.
     */
    public void setIsSelect(boolean selected) {
        isSelect = selected;
        invalidate();
    }

    public void setStrokeColor(String color) {
        strokeColor = color;
        strokePaint.setColor(Color.parseColor(color));
        invalidate();
    }

    public void setSolidColor(String solidColor) {
        this.solidColor = solidColor;
        solidPaint.setColor(Color.parseColor(solidColor));
        invalidate();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

        // The MeasureSpec modes are ignored: the view becomes a square of the smaller given size,
        // so 120 by 80 measures as 80 by 80.
        int widthSize = MeasureSpec.getSize(widthMeasureSpec);
        int heightSize = MeasureSpec.getSize(heightMeasureSpec);
        size = Math.min(widthSize, heightSize);

        setMeasuredDimension((int) size, (int) size);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        Paint paint = getPaint();
        // The star is sized from size alone, so padding does not shrink it.
        drawStar(canvas, paint, size);
    }

    private Paint getPaint() {
        Paint paint;
        if (isSelect)
            paint = solidPaint;
        else
            paint = strokePaint;
        return paint;
    }


    //十个顶点：外侧尖角与位于尖角连线中点的内侧拐点交替
    private void drawStar(Canvas canvas, Paint mPaint, double size) {
        // Every vertex is r plus or minus a fixed fraction of r; the trace below uses size 100, so
        // r is 50.
        double r = size / 2;
        Path mPath = new Path();

        double bottomOffsetX = 0.58 * r;
        double bottomRight = r + bottomOffsetX;
        double bottomOffsetY = 0.8 * r;
        double sideOffsetX = 0.95 * r;
        double sideRight = r + sideOffsetX;
        double sideOffsetY = 0.31 * r;
        double lowerInnerY = r + sideOffsetY;
        double fullSize = r + r;
        double upperInnerY = r - bottomOffsetY;
        double bottomLeft = r - bottomOffsetX;
        double sideLeft = r - sideOffsetX;

        float centerX = (float) r;
        // Top tip (50, 0). The following vertices are inner (64.5, 30), right tip (97.5, 34.5),
        // inner (73.75, 57.75), lower-right tip (79, 90), inner (50, 75), lower-left tip (21, 90),
        // inner (26.25, 57.75), left tip (2.5, 34.5) and inner (35.5, 30).
        mPath.moveTo(centerX, (float) (r - r));
        // Halfway between upperInnerY and the centre: 0.2r - (0.2r - r) / 2 gives 0.6r, which is
        // 30 for r = 50.
        float upperInnerYf = (float) (upperInnerY - (upperInnerY - r) / 2);
        mPath.lineTo((float) (bottomRight - (bottomRight - r) / 2), upperInnerYf);
        float sideY = (float) (r - sideOffsetY);
        mPath.lineTo((float) sideRight, sideY);
        float lowerInnerYf = (float) (lowerInnerY - (lowerInnerY - r) / 2);
        mPath.lineTo((float) (sideRight - (sideRight - r) / 2), lowerInnerYf);
        float bottomY = (float) (r + bottomOffsetY);
        mPath.lineTo((float) bottomRight, bottomY);
        mPath.lineTo(centerX, (float) (fullSize - (fullSize - r) / 2));
        mPath.lineTo((float) bottomLeft, bottomY);
        mPath.lineTo((float) (sideLeft - (sideLeft - r) / 2), lowerInnerYf);
        mPath.lineTo((float) sideLeft, sideY);
        mPath.lineTo((float) (bottomLeft - (bottomLeft - r) / 2), upperInnerYf);

        // Joins the upper-left inner vertex back to the top tip, so the fill covers a closed
        // shape.
        mPath.close();//封闭

        canvas.drawPath(mPath, mPaint);
    }
}
