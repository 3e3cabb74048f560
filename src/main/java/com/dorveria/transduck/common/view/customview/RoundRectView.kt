/*
 * An ImageView that paints a rounded rectangle behind its image, filled with solidColor and, when
 * hasStroke is true, outlined in strokenColor. Colors are kept as strings and parsed with
 * Color.parseColor on every draw, so a string that cannot be parsed throws in onDraw, not in the
 * setter. Each setter invalidates the view so the next draw uses the new value.
 */
package com.dorveria.transduck.common.view.customview

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.RectF
import android.util.AttributeSet
import android.widget.ImageView

import com.dorveria.transduck.common.view.util.ScreenMetrics

class RoundRectView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0) : ImageView(context, attrs, defStyleAttr) {

    private val strokePaket = Paint(Paint.ANTI_ALIAS_FLAG)
    private var strokenColor = "#979797"
    private var radius: Float? = 10f
    private val rect = RectF()
    private var strokenWidth = ScreenMetrics.dpToPx(0.5f)
    var hasStroke = false
    private val solidPaint = Paint(Paint.ANTI_ALIAS_FLAG)
    private var solidColor = "#FFFFFF"

    init {
        strokePaket.style = Paint.Style.STROKE
        solidPaint.style = Paint.Style.FILL
    }

    fun setStrokenColor(colorString: String) {
        strokenColor = colorString
        invalidate()
    }

    fun setStrokenWidth(width: Int) {
        strokenWidth = width
        invalidate()
    }

    fun setSolidColor(colorString: String) {
        this.solidColor = colorString
        // Clearing the image leaves only the fill visible.
        this.setImageDrawable(null)
        invalidate()
    }

    fun setRadius(radius: Int) {
        this.radius = radius.toFloat()
        invalidate()
    }

    override fun onDraw(canvas: Canvas?) {
        val padding = strokenWidth / 2f
        // The rect is inset by half the stroke width so the stroke, which is centered on the edge,
        // stays inside the view. Horizontal padding is applied, but vertical padding is not.
        rect.set(padding + paddingStart, padding, width - padding - paddingEnd, height - padding)

        if (hasStroke) {
            strokePaket.strokeWidth = strokenWidth.toFloat()
            strokePaket.color = Color.parseColor(strokenColor)
            // The stroke is drawn before the fill, so the fill covers the stroke's inner half.
            canvas?.drawRoundRect(rect, radius!!, radius!!, strokePaket)
        }

        solidPaint.color = Color.parseColor(solidColor)
        canvas?.drawRoundRect(rect, radius!!, radius!!, solidPaint)
        // The image draws over the fill, which is its background.
        super.onDraw(canvas)
    }

}
