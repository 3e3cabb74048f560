package com.dorveria.stubs

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Path
import android.graphics.Rect
import android.graphics.Typeface

/**
 * The picture of a drawing surface (a TextureView's, an encoder's input Surface) for the stand-ins
 * [StandInTextureView] and [StandInMediaCodec]: Robolectric's canvas keeps no pixels, so this one
 * keeps what a frame was made of: its background, the texts drawn with their size, colour and
 * typeface, and the turn and zoom applied before them.
 */
class FrameCanvas(width: Int, height: Int) : Canvas(Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)) {

    data class Text(val text: String, val size: Float, val color: Int, val typeface: Typeface?)

    data class Frame(val width: Int, val height: Int, val background: String, val rotation: Float,
                     val scale: Float, val texts: List<Text>) {
        /** One line, as the encoder stand-in stores the frame in the video. */
        override fun toString(): String = "frame ${width}x$height background $background rotation $rotation scale $scale" +
                texts.joinToString("") { " | ${it.text} ${it.size} #${Integer.toHexString(it.color)}" }
    }

    private val w = width
    private val h = height
    private var background: String? = null
    private var rotation = 0f
    private var scale = 1f
    private val texts = ArrayList<Text>()

    /** The frame drawn since the last call, or null when nothing was drawn; starts the next one. */
    @Synchronized
    fun takeFrame(): Frame? {
        val bg = background ?: return null
        val frame = Frame(w, h, bg, rotation, scale, ArrayList(texts))
        background = null
        rotation = 0f
        scale = 1f
        texts.clear()
        return frame
    }

    @Synchronized
    override fun drawColor(color: Int) {
        background = "#" + Integer.toHexString(color)
    }

    @Synchronized
    override fun drawBitmap(bitmap: Bitmap, src: Rect?, dst: Rect, paint: Paint?) {
        background = "picture ${bitmap.width}x${bitmap.height}"
    }

    @Synchronized
    override fun rotate(degrees: Float) {
        rotation += degrees
    }

    @Synchronized
    override fun scale(sx: Float, sy: Float) {
        // Only sx is kept and sy is ignored, unlike Android's Canvas, which scales x by sx and y
        // by sy.
        scale *= sx
    }

    @Synchronized
    override fun drawTextOnPath(text: String, path: Path, hOffset: Float, vOffset: Float, paint: Paint) {
        texts.add(Text(text, paint.textSize, paint.color, paint.typeface))
    }
}
