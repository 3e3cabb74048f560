/*
 * Animates a list of timed sentences onto a Canvas over a background bitmap or color, one frame at
 * a time. Each frame first updates the layout for the canvas size and picks the sentence whose
 * time has come. It then draws the background and the current sentence with up to ten earlier
 * ones, scaled and rotated as a group. A new sentence grows from size 0 to its fitted size; at
 * each sentence whose index is a non-zero multiple of five, all earlier lines turn by 90 degrees,
 * and the other sentences may zoom the group by 0.2. Callers move time on through drawFrame or
 * setElapsed, and reset restarts from the first sentence.
 */
package com.dorveria.transduck.feature.preview.image

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Path
import android.graphics.Rect
import android.graphics.Typeface
import com.dorveria.transduck.common.view.util.ScreenMetrics
import com.dorveria.transduck.feature.preview.edit.BitmapLoader
import com.dorveria.transduck.feature.preview.sentence.Metrics
import com.dorveria.transduck.feature.preview.sentence.Sentence
import com.dorveria.transduck.feature.preview.view.adapter.BackgroundChooseAdapter
import com.dorveria.transduck.feature.preview.view.fragment.PreviewFragment

class SentenceRenderer(
        sentenceList: ArrayList<Sentence>,
        private val backgroundColor: String?,
        private val backgroundBitmap: Bitmap?,
        typeface: Typeface?,
        private val sentenceGap: Int,
        private val defaultColor: Int,
        val fps: Int = PreviewFragment.FRAME_RATE_PREVIEW
) {

    private val sentences: ArrayList<Sentence>
    /**
     * One Metrics per sentence at the same index, holding its fitted text size, width, descent,
     * line height and orientation.
     */
    private var layouts: List<Metrics>
    private val textPaint: Paint
    private val textPath: Path
    /**
     * Current group scale and the value it moves toward; fitTextSize divides by targetScale so the
     * text still fits once the zoom ends.
     */
    private var scale: Float
    private var targetScale: Float
    /**
     * Set whenever a sentence becomes current; selectPaint clears it and draws that sentence at
     * size 0 on its first frame.
     */
    private var firstFrame: Boolean
    private val bitmapPaint: Paint
    private val viewRect: Rect
    /**
     * Center-crop source rectangle of the background bitmap, recomputed whenever the canvas size
     * changes.
     */
    private var bitmapSrc: Rect?
    val frameDurationMs: Int
    /**
     * Longest time an entry animation may take: eight frames, e.g. 320 ms at 40 ms per frame.
     */
    private val sentenceDurationMs: Long
    private var snapshotMode: Boolean
    private var sentenceIndex: Int
    private var elapsedMillis: Long
    private var canvasWidth: Int
    private var canvasHeight: Int
    private var centerY: Int
    private var textAreaWidth: Int
    private var startX: Int
    /**
     * Path ends shared across buildPath calls: each earlier sentence's path is derived from the
     * one just built for the sentence after it.
     */
    private var pathStartX: Int
    private var pathStartY: Int
    private var pathEndX: Int
    private var pathEndY: Int
    /**
     * Text-size growth per frame of the current sentence, and the size it has reached so far.
     */
    private var revealStep: Int
    private var revealSize: Int
    /**
     * Degrees turned back per frame and the turn still left, which goes from ±90 to 0.
     */
    private var rotationStep: Int
    private var rotation: Int
    private var pivotX: Int
    /**
     * 0 before the first turn, then alternates between -1 and 1 at each turn; it picks the pivot
     * side and the way rotation steps.
     */
    private var rotationDirection: Int
    private var scaleStep: Float
    private val measurePaint: Paint

    companion object {
        private val SENTENCE_SPAN_FACTOR = 8
        private val ROTATION_SIZE = 90
    }

    init {
        this.sentences = sentenceList
        this.layouts = List(sentences.size) { Metrics() }
        this.textPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            textSize = 0f
            style = Paint.Style.FILL
            this.typeface = typeface
        }
        this.textPath = Path()
        this.scale = 1f
        this.targetScale = 1f
        this.firstFrame = true
        this.bitmapPaint = Paint(Paint.ANTI_ALIAS_FLAG)
        this.viewRect = Rect(0, 0, ScreenMetrics.getScreenWidth(), ScreenMetrics.getScreenHeight())
        this.bitmapSrc = null
        // fps must be between 1 and 1000, since the integer frameDurationMs is later a divisor; at
        // 25 fps a frame is 40 ms.
        this.frameDurationMs = 1000 / fps
        this.sentenceDurationMs = SENTENCE_SPAN_FACTOR * frameDurationMs.toLong()
        this.snapshotMode = false
        this.sentenceIndex = 0
        this.elapsedMillis = 0
        this.canvasWidth = 0
        this.canvasHeight = 0
        this.centerY = 0
        this.textAreaWidth = 0
        this.startX = 0
        this.pathStartX = 0
        this.pathStartY = 0
        this.pathEndX = 0
        this.pathEndY = 0
        this.revealStep = 0
        this.revealSize = 0
        this.rotationStep = 0
        this.rotation = 0
        this.pivotX = 0
        this.rotationDirection = 0
        this.scaleStep = 0f

        // Copied after the typeface is set so measurements use the same font, while measuring at
        // other sizes leaves textPaint alone.
        this.measurePaint = Paint(textPaint)
    }

    fun draw(canvas: Canvas) {
        updateFrame(canvas)
        drawText(canvas)
    }

    /**
     * Draws at the current time and then moves the clock on by one frame, so the next call shows
     * the following frame.
     */
    fun drawFrame(canvas: Canvas) {
        draw(canvas)
        elapsedMillis += frameDurationMs.toLong()
    }

    /**
     * In snapshot mode the reveal size, rotation and scale do not step, so repeated snapshots stay
     * identical.
     */
    fun drawSnapshot(canvas: Canvas) {
        snapshotMode = true
        updateFrame(canvas)
        drawText(canvas)
        snapshotMode = false
    }

    private fun updateFrame(canvas: Canvas) {
        updateLayout(canvas)
        // A work with no sentences has nothing to advance or lay out; it shows only its
        // background.
        if (sentences.isNotEmpty()) advanceSentence()
    }

    private fun updateLayout(canvas: Canvas) {
        val width = canvas.width
        val height = canvas.height
        // Layout is redone only on a size change; e.g. width 1080 gives startX 216 and a text area
        // 648 wide, starting 1/5 in and spanning 3/5.
        if (height != canvasHeight || width != canvasWidth) {
            canvasWidth = width
            canvasHeight = height
            centerY = canvasHeight / 2
            startX = canvasWidth / 5
            textAreaWidth = startX * 3
            viewRect.set(0, 0, canvasWidth, canvasHeight)
            bitmapSrc = BitmapLoader.centerCropRect(viewRect, backgroundBitmap)
        }
    }

    private fun advanceSentence() {
        // Time 0 restarts at the first sentence with no turn or zoom; this also follows reset or
        // setElapsed(0).
        if (elapsedMillis == 0L) {
            setCurrentSentence(0)
            revealStep = layoutSentence(computeFrameCount())
        } else {
            // At most one sentence is advanced per frame, and the last sentence stays current once
            // reached.
            if (elapsedMillis > getNextSentenceStart() && sentenceIndex < sentences.lastIndex) {
                setCurrentSentence(sentenceIndex + 1)
                val frameCount = computeFrameCount()

                // The turn or zoom is chosen before layoutSentence because fitTextSize reads the
                // targetScale that computeScaleStep sets.
                if (isAnchorFrame()) {
                    rotateSentences()
                    // split the rotation into 'frameCount' frames
                    rotationStep = getRotationStep(frameCount)
                } else {
                    // scale to the target value in 'frameCount' frames
                    scaleStep = computeScaleStep(frameCount)
                }
                revealStep = layoutSentence(frameCount)
            }

            // A snapshot does not step the rotation or scale either.
            if (!snapshotMode) {
                // These run on every frame, not only the counted ones, so a remainder left by
                // integer steps still finishes: 90 over 7 frames steps by 12, reaching 6 and then
                // 0 on the eighth frame.
                updateRotation()
                updateScale()
            }
        }
    }

    private fun setCurrentSentence(i: Int) {
        firstFrame = true
        revealStep = 0
        scaleStep = 0f
        rotationStep = 0
        rotation = 0
        // Clamps to the last index, so stepping past the end keeps the last sentence.
        sentenceIndex = Math.min(i, sentences.lastIndex)
    }

    /**
     * A later time advances one sentence per drawn frame until caught up; an earlier non-zero time
     * does not go back, and only 0 restarts.
     */
    fun setElapsed(millis: Long) {
        elapsedMillis = millis
    }

    /**
     * New Metrics clear every stored orientation, so all earlier turns are undone.
     */
    fun reset() {
        this.elapsedMillis = 0L
        setCurrentSentence(0)
        rotationDirection = 0
        rotation = 0
        pivotX = 0
        revealSize = 0
        scale = 1f
        targetScale = 1f
        layouts = List(sentences.size) { Metrics() }
    }

    /**
     * Frames for the entry animation are the time left before the next sentence, capped at
     * sentenceDurationMs, in frames minus one, and at least 1. With 40 ms frames and 160 ms left
     * that is 160/40 - 1 = 3; with 2 s left the cap gives 320/40 - 1 = 7.
     */
    private fun computeFrameCount(): Int {
        return Math.max(1,
                ((Math.min(getNextSentenceStart() - elapsedMillis, sentenceDurationMs) / frameDurationMs) - 1).toInt()
        )
    }

    private fun layoutSentence(frameCount: Int): Int {
        val fitTextSize = fitTextSize()
        val sentenceLayout = layouts[sentenceIndex]
        sentenceLayout.textSize = fitTextSize
        sentenceLayout.lineHeight = measureSentence(fitTextSize, true)
        // Per-frame growth of the reveal, truncated; e.g. size 96 over 7 frames gives 13.
        return fitTextSize / frameCount
    }

    private fun fitTextSize(): Int {
        // Fits the text in the area at the target scale, capped at 448: 648 px wide, scale 1 and 6
        // characters give 108, and an empty or null text gets 0.
        val length = sentences[sentenceIndex].text?.length ?: 0
        return if (length == 0) {
            0
        } else Math.min(DEFAULT_TEXT_SIZE, (textAreaWidth.toFloat() / targetScale / length).toInt())
    }

    /**
     * Returns the line height, descent minus ascent. When laying out, it also stores the text
     * width and the descent.
     */
    private fun measureSentence(textSize: Int, layout: Boolean = false): Int {
        measurePaint.textSize = textSize.toFloat()
        val descent = measurePaint.descent()
        if (layout) {
            val sentenceLayout = layouts[sentenceIndex]
            sentenceLayout.textWidth = measurePaint.measureText(sentences[sentenceIndex].text).toInt()
            sentenceLayout.descent = descent.toInt()
        }
        // ascent is negative, so this is the full height from the top of the font to its bottom.
        return Math.floor(descent.toDouble() - measurePaint.ascent()).toInt()
    }

    private fun getNextSentenceStart(): Long {
        val i = sentenceIndex + 1
        // The last sentence ends at its own end time instead.
        return if (i <= sentences.lastIndex) sentences[i].start else sentences[sentenceIndex].end
    }

    private fun isAnchorFrame(): Boolean {
        // Index 0 takes the time-0 path, so the first turn comes at sentence 5.
        return sentenceIndex % 5 == 0
    }

    /**
     * Turns every earlier sentence's orientation by ±90, and alternates
     * direction. The new rotation starts at ±90 and updateRotation steps it back to 0.
     */
    private fun rotateSentences() {
        // E.g. at sentence 5, sentences 0-4 become -90; at 10 they return to 0 and 5-9 become 90;
        // at 15, 0-4 go to -90 again, 5-9 to 0 and 10-14 to -90.
        when (rotationDirection) {
            -1 -> {
                (0 until sentenceIndex).forEach {
                    layouts[it].orientation += ROTATION_SIZE
                }
                rotationDirection = 1
                rotation = -ROTATION_SIZE
            }
            0, 1 -> {
                (0 until sentenceIndex).forEach {
                    layouts[it].orientation -= ROTATION_SIZE
                }
                rotationDirection = -1
                rotation = ROTATION_SIZE
            }
        }
    }

    private fun getRotationStep(frameCount: Int): Int {
        return ROTATION_SIZE / frameCount
    }

    private fun computeScaleStep(frameCount: Int): Float {
        // One frame leaves no room to animate, so the scale and its target stay put.
        if (frameCount == 1) return 0f
        var scaleStep = 0f
        val lastLength = sentences[Math.max(0, sentenceIndex - 1)].text?.length ?: 0
        val currentLength = sentences[sentenceIndex].text?.length ?: 0

        // Shrinks by 0.2 when the text got shorter, or when it is the same length and scale is at
        // least 2, provided scale is above 0.5. The same length below 2 keeps the scale, while
        // longer text or a scale at or below 0.5 grows it by 0.2. E.g. scale 1, 10 then 6
        // characters and 4 frames give target 0.8 and step -0.05.
        if (currentLength <= lastLength && scale > MIN_TARGET_SCALE) {
            if (currentLength < lastLength || scale >= MAX_TARGET_SCALE) {
                targetScale = scale - SCALE_STEP_SIZE
                scaleStep = -SCALE_STEP_SIZE / frameCount
            }
        } else {
            targetScale = scale + SCALE_STEP_SIZE
            scaleStep = SCALE_STEP_SIZE / frameCount
        }
        return scaleStep
    }

    private fun updateRotation() {
        // Clamping at 0 ends the turn; a -1 turn pivots at the text's left start, and a 1 turn at
        // the mirrored point on the right.
        if (rotationDirection == -1) {
            rotation = Math.max(0, rotation - rotationStep)
            pivotX = startX
        } else if (rotationDirection == 1) {
            rotation = Math.min(0, rotation + rotationStep)
            pivotX = canvasWidth - startX
        }
    }

    private fun updateScale() {
        if (scaleStep > 0) {
            // Clamped to the target, so overshoot from float steps never passes it.
            scale = Math.min(scale + scaleStep, targetScale)
        } else if (scaleStep < 0) {
            scale = Math.max(scale + scaleStep, targetScale)
        }
    }

    private fun drawText(canvas: Canvas) {
        drawBackground(canvas)
        if (sentences.isNotEmpty()) applyTransform(canvas)
    }

    private fun applyTransform(canvas: Canvas) {
        // Scaling about the text start keeps the current line's left end in place; the rotation
        // then turns the group about the side pivot.
        canvas.scale(scale, scale, startX.toFloat(), centerY.toFloat())
        canvas.rotate(rotation.toFloat(), pivotX.toFloat(), centerY.toFloat())
        drawSentencesOnPath(canvas)
    }

    private fun drawSentencesOnPath(canvas: Canvas) {
        // Drawn newest first and at most ten sentences back, because each earlier path is built
        // from the one drawn just before it.
        var max = Math.max(0, sentenceIndex - 10)
        for (i in sentenceIndex downTo max) {
            val text = sentences[i].text ?: ""
            // A negative offset of the descent lifts the text so that its descent line rests on
            // the path.
            canvas.drawTextOnPath(text, buildPath(i), 0f, -layouts[i].descent.toFloat(), selectPaint(i))
        }
    }

    private fun buildPath(i: Int): Path {
        val sentenceLayout = layouts[i]
        // The current sentence always runs left to right from (startX, centerY), at its full
        // measured width even while it is still growing.
        if (i == sentenceIndex) {
            pathStartX = startX
            pathStartY = centerY
            pathEndX = pathStartX + sentenceLayout.textWidth
            pathEndY = pathStartY
        } else {
            val next = Math.min(sentences.lastIndex, i + 1)
            val nextLayout = layouts[next]
            // An earlier sentence's orientation is -90, 90 or 0. Each case moves the
            // shared path coordinates on from the sentence after it.
            when (sentenceLayout.orientation) {
                -ROTATION_SIZE -> offsetPathUp(sentenceLayout, nextLayout)
                ROTATION_SIZE -> offsetPathDown(sentenceLayout, nextLayout)
                0 -> offsetPathTurn(sentenceLayout, nextLayout, next)
            }
        }
        textPath.reset()
        textPath.moveTo(pathStartX.toFloat(), pathStartY.toFloat())
        textPath.lineTo(pathEndX.toFloat(), pathEndY.toFloat())
        return textPath
    }

    private fun offsetPathUp(layout: Metrics, nextLayout: Metrics) {
        // A -90 sentence runs upward from its start point. Beside one of the same orientation it
        // moves left by a line plus the gap; after a turn it moves left by its descent.
        pathStartX -= if (layout.orientation == nextLayout.orientation) {
            nextLayout.lineHeight + sentenceGap
        } else {
            layout.descent
        }
        pathEndX = pathStartX
        pathEndY = pathStartY - layout.textWidth
    }

    private fun offsetPathDown(layout: Metrics, nextLayout: Metrics) {
        // A 90 sentence runs downward. With the same orientation it moves right by a line plus the
        // gap; after a turn it ends level with the previous path's end, moved right by its
        // descent.
        if (layout.orientation == nextLayout.orientation) {
            pathStartX += nextLayout.lineHeight + sentenceGap
            pathEndX = pathStartX
            pathEndY = pathStartY + layout.textWidth
        } else {
            pathStartY = pathEndY - layout.textWidth
            pathEndX += layout.descent
            pathStartX = pathEndX
        }
    }

    private fun offsetPathTurn(layout: Metrics, nextLayout: Metrics, next: Int) {
        if (layout.orientation == nextLayout.orientation) {
            // The current sentence is still growing, so its height is measured at the reveal size
            // to keep the line above close to it.
            val offset = if (next == sentenceIndex) measureSentence(revealSize) else nextLayout.lineHeight
            pathStartY -= offset + sentenceGap
            pathEndY = pathStartY
            pathEndX = pathStartX + layout.textWidth
        } else {
            // After a turn, direction 1 keeps the previous start and runs right, while -1 keeps
            // the previous end and starts its width to the left.
            when (rotationDirection) {
                1 -> {
                    pathEndX = pathStartX + layout.textWidth
                    pathEndY = pathStartY
                }
                -1 -> {
                    pathStartX = pathEndX - layout.textWidth
                    pathStartY = pathEndY
                }
            }
        }
    }

    private fun selectPaint(drawingSentenceIndex: Int): Paint {
        // A newly current sentence other than the first is drawn at size 0 on its first frame,
        // then grows by revealStep each frame up to its fitted size; snapshots hold the size.
        if (drawingSentenceIndex == sentenceIndex) {
            if (drawingSentenceIndex == 0) {
                // no reveal animation
                textPaint.textSize = layouts[drawingSentenceIndex].textSize.toFloat()
            } else if (firstFrame) {
                firstFrame = false
                revealSize = 0
                textPaint.textSize = revealSize.toFloat()
            } else {
                if (!snapshotMode) {
                    revealSize = Math.min(revealSize + revealStep, layouts[drawingSentenceIndex].textSize)
                }
                textPaint.textSize = revealSize.toFloat()
            }
        } else {
            textPaint.textSize = layouts[drawingSentenceIndex].textSize.toFloat()
        }
        val sentence = sentences[drawingSentenceIndex]
        // Color.parseColor throws IllegalArgumentException for a majorTextColor it cannot parse.
        textPaint.color = if (sentence.isMajor) Color.parseColor(sentence.majorTextColor) else defaultColor
        return textPaint
    }

    private fun drawBackground(canvas: Canvas) {
        if (backgroundBitmap != null) {
            canvas.drawBitmap(backgroundBitmap, bitmapSrc, viewRect, bitmapPaint)
        } else {
            // Without a bitmap or color string, the first color of the background chooser is used.
            canvas.drawColor(Color.parseColor(backgroundColor ?: BackgroundChooseAdapter.colorHexes[0]))
        }
    }

}

/** Upper bound for a sentence's text size.  */
private val DEFAULT_TEXT_SIZE = 448

/** Scale limits checked before the scale is changed.  */
private val MIN_TARGET_SCALE = .5f
private val MAX_TARGET_SCALE = 2f

/** Scale difference between sentences.  */
private val SCALE_STEP_SIZE = .2f
