package com.dorveria.transduck.common.view

import android.annotation.TargetApi
import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.RectF
import android.os.Build
import android.util.AttributeSet
import android.widget.ImageView
import com.dorveria.transduck.common.view.util.ScreenMetrics

/**
 * Disc:   带边框圆角矩形背景的 ImageView
 */

class RoundRectView : ImageView {

    @JvmOverloads
    constructor(context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0) : super(context, attrs, defStyleAttr)

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int, defStyleRes: Int) : super(context, attrs, defStyleAttr)

    /**
     * Stroke and fill share the same bounds, inset by half the stroke width so the stroke stays
     * inside the view.
     */
    private val strokePaint = Paint(Paint.ANTI_ALIAS_FLAG)
    private var fillPaint = Paint(Paint.ANTI_ALIAS_FLAG)
    private val bounds = RectF()

    /**
     * 边框颜色
     */
    private var strokeColor = "#979797"
        set(color) {
            field = color
            invalidate()
        }

    /**
     * 边框宽度
     */
    private var strokeWidth = ScreenMetrics.dpToPx(.5f)

    private var solidColor = "#FFFFFF"
        @JvmName("assignSolidColor") set(color) {
            field = color
            // Clearing the image lets the new solid color show without being hidden under a
            // drawable.
            setImageDrawable(null)
            invalidate()
        }
    /**
     * 边框圆角
     */
    private var radius: Float? = 10f
        set(value) {
            field = value
            invalidate()
        }

    /**
     * 是否绘制边框
     */
    var hasStroke: Boolean = false


    init {
        strokePaint.style = Paint.Style.STROKE
        fillPaint.style = Paint.Style.FILL
    }

    /**
     * @param colorString color string accepted by [Color.parseColor]
     */
    fun setStrokenColor(colorString: String) {
        strokeColor = colorString
    }

    /**
     * @param width border width in px
     */
    fun setStrokenWidth(width: Int) {
        strokeWidth = width
        invalidate()
    }

    /**
     * @param colorString color string accepted by [Color.parseColor]
     */
    fun setSolidColor(colorString: String) {
        solidColor = colorString
    }

    /**
     * @param radius corner radius with px
     */
    fun setRadius(radius: Int) {
        this.radius = radius.toFloat()
    }

    override fun onDraw(canvas: Canvas?) {
        // Example: a 1px stroke gives a 0.5px margin, so a 100px-wide view with no padding spans x
        // from 0.5 to 99.5.
        val margin = strokeWidth / 2f
        // Horizontal padding shrinks the rect, but vertical padding is ignored.
        bounds.set(paddingStart + margin, margin, width.toFloat() - margin - paddingEnd, height.toFloat() - margin)
        if (hasStroke) {
            strokePaint.strokeWidth = strokeWidth.toFloat()
            // Color.parseColor throws on a malformed string, so a bad value set earlier only fails
            // here, during drawing.
            strokePaint.color = Color.parseColor(strokeColor)
            // The fill is drawn after the stroke, so an opaque fill covers the inner half of the
            // border.
            canvas?.drawRoundRect(bounds, radius!!, radius!!, strokePaint)
        }

        fillPaint.color = Color.parseColor(solidColor)
        canvas?.drawRoundRect(bounds, radius!!, radius!!, fillPaint)
        // The image draws last, so the round rect fill stays its background.
        super.onDraw(canvas)
    }

    companion object


}
