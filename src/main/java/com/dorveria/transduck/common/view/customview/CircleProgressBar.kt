/*
 * Draws a circular progress ring: a background track, a progress arc starting at the top, and in
 * the middle either a microphone bitmap or two rounded pause bars. Default sizes and colors come
 * from the fields, and styled attributes may override them in init. initPaints then derives
 * bounds, center and paints from those values, so sizes must be settled before it runs. Callers
 * set the maximum before the current value, because setCurrentValues clamps against maxValue and
 * converts with scale, then animates sweepAngle. onDraw reads sweepAngle, and its colors depend on
 * currentValue.
 */
package com.dorveria.transduck.common.view.customview

import android.animation.ValueAnimator
import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.PaintFlagsDrawFilter
import android.graphics.RectF
import android.util.AttributeSet
import android.view.View

import com.dorveria.transduck.R

class CircleProgressBar @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : View(context, attrs, defStyleAttr) {

    companion object

    //region Configuration
    private val startAngle = 270f
    private var maxAngle = 360f
    private var maxValue = 60f
    /**
     * Side of the arc's square in px; no attribute changes it, so the measured size depends only
     * on this, the progress stroke and padding.
     */
    private var size = dpToPx(96f)
    private var trackStrokeWidth = dpToPx(2f).toFloat()
    private var progressStrokeWidth = dpToPx(10f).toFloat()
    /**
     * Length in ms of each animation started by setCurrentValues.
     */
    private val animationDuration = 33
    private val padding = dpToPx(8f)
    private var progressColor = Color.parseColor("#FCCA48")
    //endregion

    //region Fields
    private var sweepAngle = 0f
    /**
     * Degrees of arc per unit of value: by default 360 / 60 = 6, so a value of 15 sweeps 90
     * degrees.
     */
    private var scale = maxAngle / maxValue
    private var previousSweep = 0f
    private var currentValue = 0f
    private var showMicrophone = false
    private var iconX = 0f
    private var iconY = 0f
    private var centerX = 0f
    private var centerY = 0f
    //endregion

    //region Graphic Objects
    private lateinit var trackPaint: Paint
    private lateinit var progressPaint: Paint
    private lateinit var barPaint: Paint
    private lateinit var iconPaint: Paint
    private lateinit var arcBounds: RectF
    private lateinit var leftBarBounds: RectF
    private lateinit var rightBarBounds: RectF
    private var microphoneIcon: Bitmap? = null
    private lateinit var animator: ValueAnimator
    private lateinit var drawFilter: PaintFlagsDrawFilter
    //endregion

    //region Initialization
    private val trackColor = Color.parseColor("#FFF4D7")

    /**
     * Placed after all field initializers, so the defaults exist before attributes override them
     * and before initPaints reads them.
     */
    init {
        // Styled attributes are only read when the view is inflated with attributes
        if (attrs != null) initAttributes(context, attrs)
        initPaints()
    }

    private fun initAttributes(context: Context, set: AttributeSet?) {
        context.obtainStyledAttributes(set, R.styleable.CircleProgressBar).apply {
            progressColor = getColor(R.styleable.CircleProgressBar_cpb_progressColor, Color.YELLOW)
            maxAngle = getInteger(R.styleable.CircleProgressBar_cpb_maxAngle, 360).toFloat()
            trackStrokeWidth = getDimension(R.styleable.CircleProgressBar_cpb_trackStrokeWidth, dpToPx(2f).toFloat())
            progressStrokeWidth = getDimension(R.styleable.CircleProgressBar_cpb_progressStrokeWidth, dpToPx(10f).toFloat())
            currentValue = getFloat(R.styleable.CircleProgressBar_cpb_currentValue, 0f)
            maxValue = getFloat(R.styleable.CircleProgressBar_cpb_maxValue, 60f)
            // setMaxValues runs first, so the sweep is computed with the scale of these attributes.
            setMaxValues(maxValue)
            setCurrentValues(currentValue)
            recycle()
        }
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        // Ignores the measure specs and reports a square: with defaults, 96dp + 10dp stroke + 2 ×
        // 8dp padding = 122dp per side.
        val measuredWidth = (size + progressStrokeWidth + padding * 2).toInt()
        val measuredHeight = (size + progressStrokeWidth + padding * 2).toInt()
        setMeasuredDimension(measuredWidth, measuredHeight)
    }

    private fun initPaints() {
        // Inset by padding plus half the stroke, so the thick stroke, which is centered on the
        // arc, stays inside the view: defaults give 13dp at left and top and 109dp at right and
        // bottom, out of 122dp.
        arcBounds = RectF().apply {
            top = padding + progressStrokeWidth / 2f
            left = padding + progressStrokeWidth / 2f
            right = size + (padding + progressStrokeWidth / 2f)
            bottom = size + (padding + progressStrokeWidth / 2f)
        }
        leftBarBounds = RectF()
        rightBarBounds = RectF()

        // Half the measured side, 61dp with defaults, so the icon and bars sit in the middle of
        // the ring.
        centerX = (size + progressStrokeWidth + padding * 2) / 2f
        centerY = (size + progressStrokeWidth + padding * 2) / 2f

        trackPaint = Paint().apply {
            isAntiAlias = true
            style = Paint.Style.STROKE
            strokeWidth = trackStrokeWidth
            color = trackColor
            strokeCap = Paint.Cap.ROUND
        }

        progressPaint = Paint().apply {
            isAntiAlias = true
            style = Paint.Style.STROKE
            strokeCap = Paint.Cap.ROUND
            strokeWidth = progressStrokeWidth
            color = progressColor
        }

        barPaint = Paint().apply { color = Color.BLACK }
        iconPaint = Paint()

        microphoneIcon = BitmapFactory.decodeResource(context.resources, R.drawable.icon_microphone)
        // Offsets by half the bitmap's size so the icon is centered; the !! throws if the resource
        // could not be decoded.
        iconX = centerX - microphoneIcon!!.width / 2
        iconY = centerY - microphoneIcon!!.height / 2

        // Adds anti-aliasing and bitmap filtering to everything drawn on the canvas.
        drawFilter = PaintFlagsDrawFilter(0, Paint.ANTI_ALIAS_FLAG or Paint.FILTER_BITMAP_FLAG)
    }
    //endregion

    //region Drawing
    override fun onDraw(canvas: Canvas) {
        canvas.setDrawFilter(drawFilter)
        // An angle of 270 is twelve o'clock in Android's clockwise angles, so both arcs start at
        // the top; the track always spans maxAngle.
        canvas.drawArc(arcBounds, startAngle, maxAngle, false, trackPaint)
        // Runs on every draw, so the paint colors follow the current, possibly animating, value.
        updateColors(currentValue)
        canvas.drawArc(arcBounds, startAngle, sweepAngle, false, progressPaint)

        if (showMicrophone) drawMicrophone(canvas) else drawPauseBars(canvas)
        invalidate()
    }

    private fun drawPauseBars(canvas: Canvas) {
        // dpToPx rounds, so at a density of 2 this gives 2.885 × 2 + 0.5 = 6.27, which becomes 6
        // px.
        val radius = dpToPx(2.885f).toFloat()

        leftBarBounds.apply {
            left = centerX - dpToPx(8.88f)
            right = centerX - dpToPx(3.11f)
            top = centerY - dpToPx(12.35f)
            bottom = centerY + dpToPx(12.35f)
        }
        canvas.drawRoundRect(leftBarBounds, radius, radius, barPaint)

        rightBarBounds.apply {
            left = centerX + dpToPx(3.11f)
            right = centerX + dpToPx(8.88f)
            top = centerY - dpToPx(12.35f)
            bottom = centerY + dpToPx(12.35f)
        }
        canvas.drawRoundRect(rightBarBounds, radius, radius, barPaint)
    }

    private fun drawMicrophone(canvas: Canvas) {
        canvas.drawBitmap(microphoneIcon!!, iconX, iconY, iconPaint)
    }
    //endregion

    //region Public Methods
    fun setMaxValues(value: Float) {
        maxValue = value
        // A value of zero makes scale infinite.
        scale = maxAngle / value
    }

    fun setShowMicrophone(show: Boolean) {
        showMicrophone = show
    }

    fun setCurrentValues(value: Float) {
        var clampedValue = value
        // Clamps into 0..maxValue: with a maximum of 60, 75 becomes 60 and sweeps 360 degrees, and
        // -5 becomes 0.
        if (clampedValue > maxValue) clampedValue = maxValue
        if (clampedValue < 0) clampedValue = 0f
        currentValue = clampedValue
        // Starting from the arc's present sweep lets a new value continue from wherever a running
        // animation has reached, instead of jumping.
        previousSweep = sweepAngle
        animateSweep(previousSweep, clampedValue * scale, animationDuration)
    }
    //endregion

    //region Animation
    private fun updateColors(progress: Float) {
        // Uses the alternate track and progress colors when progress is at or above maxValue −
        // 3000; otherwise it restores the configured colors.
        if (progress >= maxValue - 3000f) {
            trackPaint.color = Color.parseColor("#FAE3DF")
            progressPaint.color = Color.parseColor("#ED886F")
        } else {
            trackPaint.color = trackColor
            progressPaint.color = progressColor
        }
    }

    private fun animateSweep(from: Float, to: Float, duration: Int) {
        animator = ValueAnimator.ofFloat(from, to).apply {
            setDuration(duration.toLong())
            setTarget(sweepAngle)
            addUpdateListener { anim ->
                sweepAngle = anim.animatedValue as Float
                // Converts back through scale so currentValue matches the arc shown, not the
                // target value.
                currentValue = sweepAngle / scale
            }
            start()
        }
    }
    //endregion

    //region Utils

    private fun dpToPx(dp: Float): Int {
        val density = context.resources.displayMetrics.density
        // Adds or subtracts 0.5 before truncating, so positive and negative values both round to
        // the nearest pixel.
        return (dp * density + if (dp >= 0) 0.5f else -0.5f).toInt()
    }
    //endregion
}
