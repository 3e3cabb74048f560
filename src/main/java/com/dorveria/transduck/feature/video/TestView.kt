/*
 * Draws one fixed sample sentence, with hashtags and an emoji, through TextDrawer on every redraw;
 * it has no other state or input.
 */
package com.dorveria.transduck.feature.video

import android.content.Context
import android.graphics.Canvas
import android.util.AttributeSet
import android.view.View

import com.dorveria.transduck.feature.preview.render.text.TextDrawer

class TestView @JvmOverloads constructor(
        context: Context,
        attrs: AttributeSet? = null,
        defStyleAttr: Int = 0
) : View(context, attrs, defStyleAttr) {

    private val textDrawer = TextDrawer("今年圣诞你最想收到什么礼物？#圣诞老人简笔画，#圣诞惊喜 ❤️", null, null)

    override fun onDraw(canvas: Canvas?) {
        super.onDraw(canvas)
        // Nothing is drawn when canvas is null.
        canvas?.let {
            textDrawer.draw(it)
        }
    }
}
