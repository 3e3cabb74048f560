/*
 * A horizontal picker that shows a list of integer durations in equal-width cells inside a rounded
 * background, with a rounded selection window that slides over one cell. onMeasure divides the
 * width, minus horizontal padding on both sides, into count cells and places the window on the
 * selected cell. Touches drag the window or tap a cell, which animates there through the Scroller;
 * computeScroll copies the animation back into scrollOffset. On release the window snaps to a cell
 * chosen from the remainder or the fling speed, and the listener hears of it only when the index
 * changes. scrollOffset, the window's left x in view pixels, is the state that touch, animation
 * and drawing all read and write.
 */
package com.dorveria.transduck.common.view.customview

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.PorterDuff
import android.graphics.PorterDuffXfermode
import android.graphics.RectF
import android.graphics.Typeface
import android.os.Build
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.VelocityTracker
import android.view.View
import android.view.ViewConfiguration
import android.widget.Scroller

import com.dorveria.transduck.R
import com.dorveria.transduck.common.view.util.ScreenMetrics

class DurationSelectView @JvmOverloads constructor(context: Context,
                                                   attrs: AttributeSet? = null,
                                                   defStyleAttr: Int = 0)
    : View(context, attrs, defStyleAttr) {

    /**
     * Colors and sizes below are read from XML attributes once in initAttributes and copied into
     * the paints there.
     */
    private var backgroundColor: Int = 0
    private var horizontalPadding: Int = 0
    private var verticalPadding: Int = 0
    private var selectionColor: Int = 0
    private var textSize: Float = 0.toFloat()
    private var textColor: Int = 0
    private var selectedTextColor: Int = 0
    private var indicatorColor: Int = 0
    private var selectedIndex: Int = 0

    // MARK - 滑动变量
    private var scrollOffset: Int = 0
    /**
     * Left x of the last cell, which is the right limit for scrollOffset while dragging.
     */
    private var maxScrollOffset: Int = 0
    private var viewHeight: Int = 0
    /**
     * Width of one cell in pixels. It stays zero until onMeasure runs with at least one duration.
     */
    private var itemWidth: Int = 0
    private var maxFlingVelocity: Int = 0

    private var rect: RectF? = null
    private var backgroundPaint: Paint? = null
    private var textPaint: Paint? = null
    private var indicatorPaint: Paint? = null
    private var selectedTextPaint: Paint? = null

    private var scroller: Scroller? = null
    private var velocityTracker: VelocityTracker? = null

    private val durations: MutableList<Int> = mutableListOf()

    private var itemClickListener: OnDurationSelectedItemClickListener? = null

    private var lastTouchX: Float = 0.toFloat()

    /**
     * Cell tapped on ACTION_DOWN, or -1 when the touch was not on another cell.
     */
    private var pressedIndex = -1

    val count: Int
        get() = durations.size

    init {
        initAttributes(context, attrs)
    }

    @SuppressLint("Recycle", "ObsoleteSdkInt")
    private fun initAttributes(context: Context, attrs: AttributeSet?) {
        // In the layout editor nothing is set up, so the paints and the scroller stay null.
        if (isInEditMode) return
        val typedArray = context.obtainStyledAttributes(attrs, R.styleable.DurationSelectView)
        if (typedArray != null) {
            backgroundColor = typedArray.getColor(R.styleable.DurationSelectView_dsv_backgroundColor,
                    DEFAULT_BACKGROUND_COLOR)
            selectionColor = typedArray.getColor(R.styleable.DurationSelectView_dsv_selectionColor, -1)
            textColor = typedArray.getColor(R.styleable.DurationSelectView_dsv_textColor,
                    DEFAULT_TEXT_COLOR)
            selectedTextColor = typedArray.getColor(R.styleable.DurationSelectView_dsv_selectedTextColor,
                    DEFAULT_SELECTED_TEXT_COLOR)
            indicatorColor = typedArray.getColor(R.styleable.DurationSelectView_dsv_indicatorColor,
                    DEFAULT_INDICATOR_COLOR)
            horizontalPadding = typedArray.getDimensionPixelSize(R.styleable.DurationSelectView_dsv_horizontalPadding,
                    0)
            verticalPadding = typedArray.getDimensionPixelSize(R.styleable.DurationSelectView_dsv_verticalPadding, 0)
            selectedIndex = typedArray.getInteger(R.styleable.DurationSelectView_dsv_selectedIndex, 0)
            textSize = typedArray.getDimensionPixelSize(R.styleable.DurationSelectView_dsv_textSize,
                    resources.getDimension(R.dimen.font_39px).toInt()).toFloat()
            typedArray.recycle()

            // The view's own background is cleared, so onDraw paints everything it shows.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                background = null
            } else {
                @Suppress("DEPRECATION")
                setBackgroundDrawable(null)
            }

            // Scroller needs a non-null interpolator; startScroll animations ease through this one.
            scroller = Scroller(context, android.support.v4.view.animation.FastOutSlowInInterpolator())
            val vc = ViewConfiguration.get(context)
            maxFlingVelocity = vc.scaledMaximumFlingVelocity

            rect = RectF()

            backgroundPaint = Paint(Paint.ANTI_ALIAS_FLAG or Paint.DITHER_FLAG)
            backgroundPaint!!.isAntiAlias = true
            backgroundPaint!!.color = backgroundColor
            backgroundPaint!!.style = Paint.Style.FILL
            backgroundPaint!!.xfermode = PorterDuffXfermode(PorterDuff.Mode.SRC_OVER)

            textPaint = Paint(Paint.ANTI_ALIAS_FLAG or Paint.DITHER_FLAG)
            textPaint!!.isAntiAlias = true
            textPaint!!.color = textColor
            textPaint!!.textSize = textSize

            selectedTextPaint = Paint(Paint.ANTI_ALIAS_FLAG or Paint.DITHER_FLAG)
            selectedTextPaint!!.isAntiAlias = true
            selectedTextPaint!!.color = selectedTextColor
            selectedTextPaint!!.typeface = Typeface.DEFAULT_BOLD
            selectedTextPaint!!.textSize = resources.getDimension(R.dimen.font_45px)

            indicatorPaint = Paint(Paint.ANTI_ALIAS_FLAG or Paint.DITHER_FLAG)
            indicatorPaint!!.color = indicatorColor
        }
    }

    /**
     * Appends to the existing list rather than replacing it. requestLayout makes onMeasure
     * recompute the cell width for the new count.
     */
    fun setDurations(integers: Array<Int>?) {
        if (integers == null) {
            throw IllegalArgumentException("list is null")
        }
        durations.addAll(integers)
        requestLayout()
        invalidate()
    }

    fun setSelectedItem(index: Int) {
        var index = index
        selectedIndex = index
        // An index past the end is clamped to the last item once there are items; negative values
        // are left as given and the getters then report none.
        if (durations.isNotEmpty() && index >= durations.size) index = durations.size - 1
        selectedIndex = index
        // The window moves over the item; before layout onMeasure places it the same way.
        scrollOffset = offsetForIndex(index)
        invalidate()
    }

    val selectItemDuration: Int?
        get() = if (selectedIndex !in 0..count - 1) {
            null
        } else durations[selectedIndex] * 1000

    val selectItemDurationString: String
        get() = if (selectedIndex !in 0..count - 1) {
            ""
        } else durations[selectedIndex].toString() + "s"

    fun setOnDurationSelectedItemClickListener(listener: OnDurationSelectedItemClickListener) {
        this.itemClickListener = listener
    }

    private fun dispatchItemClick(child: String, index: Int) {
        if (itemClickListener != null) {
            itemClickListener!!.onItemClicked(child, index)
        }
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        // The order matters: labels go over the background, the window goes over the labels, and
        // the highlighted labels go over the window.
        if (isEmpty) return
        drawBackground(canvas)
        drawItems(canvas)
        drawSelectionWindow(canvas)
        drawHighlightedText(canvas)
    }

    private fun drawHighlightedText(canvas: Canvas) {
        // An offscreen layer bounded by the window limits the highlighted text to the window's
        // area.
        canvas.saveLayer(scrollOffset.toFloat(),
                0f,
                (scrollOffset + itemWidth).toFloat(),
                height.toFloat(),
                null
        )

        selectedTextPaint!!.xfermode = PorterDuffXfermode(PorterDuff.Mode.SRC_OUT)

        // A window one cell wide overlaps at most two cells, so only those two are redrawn. For
        // example, itemWidth 90 and scrollOffset 150 give cells 1 and 2, and the end is clamped to
        // count.
        var i = scrollOffset / itemWidth
        var len = i + 2
        if (len >= count) len = count

        while (i < len) {
            val textX = (horizontalPadding + i * itemWidth + itemWidth / 2).toFloat()
            val x = textX - textPaint!!.measureText(formatDuration(i)) / 2
            val y = height / 2 - (textPaint!!.ascent() + textPaint!!.descent()) / 2
            canvas.drawText(formatDuration(i), x, y, selectedTextPaint!!)
            i++
        }
        canvas.restore()
    }

    @SuppressLint("ClickableViewAccessibility")
    override fun onTouchEvent(event: MotionEvent): Boolean {
        // Returning false here means no later events of this gesture reach the view.
        if (!isEnabled || !isInTouchMode ||
                count == 0) return false

        if (velocityTracker == null) {
            velocityTracker = VelocityTracker.obtain()
        }
        velocityTracker!!.addMovement(event)
        return when (event.actionMasked) {
            MotionEvent.ACTION_DOWN -> onActionDown(event)
            MotionEvent.ACTION_MOVE -> onActionMove(event)
            MotionEvent.ACTION_UP -> onActionUp()
            else -> super.onTouchEvent(event)
        }
    }

    private fun onActionDown(event: MotionEvent): Boolean {
        // Stopping an animation leaves scrollOffset wherever computeScroll last put it.
        if (!scroller!!.isFinished) {
            scroller!!.abortAnimation()
        }
        lastTouchX = event.x
        pressedIndex = -1
        val touchX = lastTouchX
        val touchY = event.y
        // A touch inside the window is consumed so the following moves can drag it.
        if (isTouchInSelection(touchX, touchY)) {
            return true
        } else if (isTouchOnItemArea(touchX, touchY)) {
            // Example: with padding 20 and cell width 90, a tap at x 250 gives cell 2, and
            // snapOffset gives 200, which is that cell's left edge.
            pressedIndex = ((lastTouchX - horizontalPadding) / itemWidth).toInt()
            smoothScrollTo(snapOffset(lastTouchX))
            return true
        }
        return false
    }

    private fun onActionMove(event: MotionEvent): Boolean {
        // Moves are ignored while a tap animation is still running.
        if (!scroller!!.isFinished) return true

        val dx = event.x - lastTouchX
        // lastTouchX is updated only after a move of more than 5 px, so smaller moves add up until
        // they pass that threshold.
        if (Math.abs(dx) > 5f) {
            scrollOffset = (scrollOffset + dx).toInt()
            scrollOffset = Math.min(Math.max(scrollOffset, horizontalPadding),
                    maxScrollOffset)
            postInvalidate()
            lastTouchX = event.x
        }
        return true
    }

    private fun onActionUp(): Boolean {
        // Example: with scrollOffset 170, padding 20 and width 90, the cell is 1 and the remainder
        // is 60. A slow release rounds 60/90 up to cell 2 and animates to 200.
        val remainder = ((scrollOffset - horizontalPadding) % itemWidth).toFloat()
        var selectIndex = (scrollOffset - horizontalPadding) / itemWidth

        // If a tap animation is still running, the tapped cell wins and the animation is left to
        // finish.
        if (!scroller!!.isFinished && pressedIndex != -1) {
            selectIndex = pressedIndex
        } else if (remainder != 0f) {
            selectIndex = computeTargetIndex(remainder, selectIndex)
            smoothScrollTo(offsetForIndex(selectIndex))
        }
        updateSelectedIndex(selectIndex)
        // A new tracker is obtained on the next touch.
        velocityTracker = null
        pressedIndex = -1
        return true
    }

    private fun computeTargetIndex(remainder: Float, selectIndex: Int): Int {
        var selectIndex = selectIndex
        // Velocity is in pixels per second, capped at the system's maximum fling velocity.
        velocityTracker!!.computeCurrentVelocity(1000, maxFlingVelocity.toFloat())
        val xVelocity = velocityTracker!!.xVelocity.toInt()
        // Past 1500 px/s the fling goes to the nearest item in its direction; otherwise the
        // remainder rounds to the nearest item, e.g. 50 of 90 adds one.
        selectIndex = if (Math.abs(xVelocity) > 1500) {
            // A rightward fling goes to the next cell and a leftward fling goes to the cell under
            // the window's start. The result is clamped to the list.
            if (xVelocity > 0) selectIndex + 1 else selectIndex
        } else {
            selectIndex + Math.round(remainder / itemWidth.toFloat())
        }
        return Math.max(Math.min(selectIndex, count - 1), 0)
    }

    private fun offsetForIndex(index: Int): Int {
        return index * itemWidth + horizontalPadding
    }

    private fun updateSelectedIndex(index: Int) {
        if (index != selectedIndex) {
            selectedIndex = index
            // The listener gets the formatted label and fires only when the index changes.
            dispatchItemClick(formatDuration(selectedIndex), selectedIndex)
        }
    }

    private fun smoothScrollTo(offset: Int) {
        // The animation runs for 300 ms, and computeScroll feeds each step back into scrollOffset.
        scroller!!.startScroll(scrollOffset, 0, offset - scrollOffset, 0, 300)
        postInvalidate()
    }

    private fun snapOffset(x: Float): Int {
        val diff = ((x - horizontalPadding) / itemWidth.toFloat()).toInt()
        return horizontalPadding + diff * itemWidth
    }

    private fun isTouchInSelection(touchX: Float, touchY: Float): Boolean {
        // The touch must fall inside the window and inside the vertical band between the paddings.
        return touchX >= scrollOffset && touchX <= scrollOffset + itemWidth
                && touchY > verticalPadding && touchY < viewHeight - verticalPadding
    }

    private fun isTouchOnItemArea(touchX: Float, touchY: Float): Boolean {
        // Any touch in the band, outside the window and left of the last cell's right edge counts
        // as a tap on a cell.
        return (!isTouchInSelection(touchX, touchY)
                && touchY > verticalPadding && touchY < viewHeight - verticalPadding
                && touchX < maxScrollOffset + itemWidth)
    }

    private fun drawSelectionWindow(canvas: Canvas) {
        // A radius of half the inner height gives the window fully rounded ends.
        val radius = (viewHeight / 2 - verticalPadding).toFloat()
        // backgroundPaint is shared with drawBackground, which resets its color and xfermode on
        // every frame.
        backgroundPaint!!.color = selectionColor
        rect!!.set((scrollOffset).toFloat(),
                verticalPadding.toFloat(),
                (scrollOffset + itemWidth).toFloat(),
                (height - verticalPadding).toFloat())
        canvas.drawRoundRect(rect!!, radius, radius, backgroundPaint!!)
        val cx = (scrollOffset + itemWidth / 2).toFloat()
        // The indicator dot has a radius of 2.4 dp, and its center sits 4.8 dp above the window's
        // bottom edge.
        val cy = (height - verticalPadding).toFloat() - ScreenMetrics.dpToPx(4.8f).toFloat()
        val dotRadius = ScreenMetrics.dpToPx(2.4f).toFloat()
        canvas.drawCircle(cx, cy, dotRadius, indicatorPaint!!)
    }

    private fun drawBackground(canvas: Canvas) {
        val radius = (viewHeight / 2).toFloat()
        backgroundPaint!!.xfermode = null
        backgroundPaint!!.color = backgroundColor
        rect!!.set(0f, 0f, width.toFloat(), height.toFloat())
        canvas.drawRoundRect(rect!!, radius, radius, backgroundPaint!!)
    }

    private fun drawItems(canvas: Canvas) {
        textPaint!!.color = textColor
        textPaint!!.xfermode = null

        for (i in 0 until this.count) {
            val textX = (horizontalPadding + i * itemWidth + itemWidth / 2).toFloat()
            val x = textX - textPaint!!.measureText(formatDuration(i)) / 2
            // The baseline is shifted by half of ascent plus descent so the glyphs are centered
            // vertically on the middle of the view.
            val y = height / 2 - (textPaint!!.ascent() + textPaint!!.descent()) / 2
            canvas.drawText(formatDuration(i), x, y, textPaint!!)
        }
    }

    override fun computeScroll() {
        super.computeScroll()
        // This keeps requesting frames until the Scroller reports that it has finished.
        if (scroller!!.computeScrollOffset()) {
            scrollOffset = scroller!!.currX
            postInvalidate()
        }
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec)
        // With no items, or no width yet, the earlier geometry is kept, which also avoids dividing
        // by a count of zero.
        if (isEmpty || measuredWidth == 0) return

        viewHeight = measuredHeight
        val measuredWidth = measuredWidth
        // Example: width 400, padding 20 and 4 items give itemWidth 90. Selected index 2 then
        // gives scrollOffset 200, and maxScrollOffset is 290.
        itemWidth = (measuredWidth - horizontalPadding * 2) / count
        scrollOffset = horizontalPadding + itemWidth * selectedIndex
        maxScrollOffset = measuredWidth - horizontalPadding - itemWidth
    }

    private val isEmpty: Boolean
        get() = count == 0

    fun formatDuration(p: Int): String {
        // Labels use the 秒 suffix, while selectItemDurationString uses "s".
        return durations[p].toString() + "秒"
    }

    companion object {
        private val DEFAULT_BACKGROUND_COLOR = Color.parseColor("#FFF7E3")
        private val DEFAULT_TEXT_COLOR = Color.parseColor("#222222")
        private val DEFAULT_SELECTED_TEXT_COLOR = Color.parseColor("#222222")
        private val DEFAULT_INDICATOR_COLOR = Color.parseColor("#FFC01E")
    }

    interface OnDurationSelectedItemClickListener {
        fun onItemClicked(str: String, position: Int)
    }
}
