/*
 * Draws a text from generateText as a sticker, optionally over a filled rounded box and with a
 * double outline. Its size is the font's text bounds plus padding on each side plus the insets.
 * Paints, text and bounds are built lazily from the constructor colors on first use. A transparent
 * text color punches the letters out of the box inside an offscreen layer.
 */
package ly.img.android.pesdk.backend.smart

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.PorterDuff
import android.graphics.PorterDuffXfermode
import android.text.TextPaint

import kotlin.math.roundToInt

import ly.img.android.pesdk.backend.model.ImageSize
import ly.img.android.pesdk.backend.model.chunk.MultiRect
import ly.img.android.pesdk.backend.text_design.type.DrawableFont

abstract class SmartTextBoxedSticker(
        context: Context,
        private val textColor: Int,
        font: SmartSticker.Font = SmartSticker.Font.OpenSans,
        outlineColor: Int = Color.TRANSPARENT,
        boxColor: Int = Color.TRANSPARENT
) : SmartSticker(context) {

    companion object {
        protected const val OUTLINE_WIDTH = 6f
        protected const val SECOND_OUTLINE_OFFSET_X = 3.5f
        /**
         * The shadow outline is shifted 3.5 units right and half the outline width, 3 units, down.
         */
        protected const val SECOND_OUTLINE_OFFSET_Y = OUTLINE_WIDTH * 0.5f
    }

    protected open val fontSize: Float = 200f
    protected open val padding: Float = 70f
    protected open val insetsTop: Float = 0f
    protected open val insetsLeft: Float = 0f
    protected open val insetsRight: Float = 0f
    protected open val insetsBottom: Float = 0f
    protected open val cornerRadius: Float = 50f
    protected val drawableFont: DrawableFont = getDrawableFont(font)

    /**
     * Null when the box color is transparent, which also skips the background and the cut-out
     * blend in textPaint.
     */
    protected val boxPaint: Paint? by lazy {
        if (boxColor == Color.TRANSPARENT) {
            null
        } else {
            Paint().apply {
                isAntiAlias = true
                style = Paint.Style.FILL
                color = boxColor
            }
        }
    }
    protected val sharedTextPaint: TextPaint by lazy {
        TextPaint().apply {
            isAntiAlias = true
            textAlign = Paint.Align.LEFT
            textSize = fontSize
            style = Paint.Style.FILL
            typeface = drawableFont.font
        }
    }
    /**
     * Transparent text is painted white with SRC_OUT over a box, so the glyphs clear the box
     * pixels; with no box it simply draws white.
     */
    protected val textPaint: TextPaint by lazy {
        TextPaint(sharedTextPaint).apply {
            if (textColor == Color.TRANSPARENT) {
                color = Color.WHITE
                if (boxPaint != null) {
                    xfermode = PorterDuffXfermode(PorterDuff.Mode.SRC_OUT)
                }
            } else {
                color = textColor
            }
        }
    }
    protected val textOutlinePaint: TextPaint? by lazy {
        if (outlineColor == Color.TRANSPARENT) {
            null
        } else {
            TextPaint(sharedTextPaint).apply {
                style = Paint.Style.STROKE
                strokeWidth = OUTLINE_WIDTH
                color = outlineColor
            }
        }
    }
    protected val text: String by lazy {
        generateText()
    }
    protected val textBounds: MultiRect by lazy {
        drawableFont.boundsOf(text, fontSize)
    }

    /**
     * Example: bounds of 400 by 150 with padding 70 and zero insets give 540 by 290.
     */
    override fun calculateSize(): ImageSize {
        return ImageSize(
                (textBounds.width() + 2 * padding + insetsLeft + insetsRight).roundToInt(),
                (textBounds.height() + 2 * padding + insetsTop + insetsBottom).roundToInt()
        )
    }

    protected open fun drawBackground(canvas: Canvas) {
        boxPaint?.let { boxPaint ->
            MultiRect.obtain(
                    insetsLeft,
                    insetsTop,
                    size.width - insetsRight,
                    size.height - insetsBottom
            ).also { modifiedRect ->
                canvas.drawRoundRect(modifiedRect, cornerRadius, cornerRadius, boxPaint)
                modifiedRect.recycle()
            }
        }
    }

    override fun draw(canvas: Canvas) {
        canvas.save()

        val textPaint = textPaint
        val textOutlinePaint = textOutlinePaint

        // The separate layer confines the SRC_OUT clearing to the box drawn inside it instead of
        // what lies beneath on the canvas.
        if (textColor == Color.TRANSPARENT) {
            canvas.saveLayer(0f, 0f, size.width.toFloat(), size.height.toFloat(), Paint(), Canvas.ALL_SAVE_FLAG)
        }

        drawBackground(canvas)
        // Offsets by the bounds' left and top so the text's box, not its drawing origin, starts at
        // the padded inset.
        canvas.translate(-textBounds.left, -textBounds.top)

        if (textOutlinePaint != null) {
            // The order matters: the offset outline first as a shadow, then the fill, then the
            // outline over the fill's edges.
            canvas.drawText(text, insetsLeft + padding + SECOND_OUTLINE_OFFSET_X, insetsTop + padding + SECOND_OUTLINE_OFFSET_Y, textOutlinePaint)
            canvas.drawText(text, insetsLeft + padding, insetsTop + padding, textPaint)
            canvas.drawText(text, insetsLeft + padding, insetsTop + padding, textOutlinePaint)
        } else {
            canvas.drawText(text, insetsLeft + padding, insetsTop + padding, textPaint)
        }

        // Pops the saveLayer, compositing the cut-out box onto the canvas; the final restore
        // undoes the translation.
        if (textColor == Color.TRANSPARENT) {
            canvas.restore()
        }

        canvas.restore()
    }

    /**
     * Called once, the first time text is read; the result is then cached.
     */
    abstract fun generateText(): String
}
