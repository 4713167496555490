/*
 * Lays out and draws a text row flanked by images tinted with the text color. There is one image
 * on the left or right side, or one on each side when rightImage is set. calculateLayoutElements
 * appends image elements after the parent's text elements, and render relies on that order: the
 * text is at index 0, the first image at index 1 and a second image at index 2. getImageSize fits
 * the image against the row's first character so that both share the row width. textFrame narrows
 * the text area by that width on the side or sides that hold an image.
 */
package ly.img.android.pesdk.backend.text_design.model.row.image

import android.graphics.Canvas
import android.graphics.Paint
import android.text.TextPaint

import ly.img.android.pesdk.backend.decoder.ImageSource
import ly.img.android.pesdk.backend.model.ImageSize
import ly.img.android.pesdk.backend.model.chunk.MultiRect
import ly.img.android.pesdk.backend.text_design.kotlin_extension.drawTextAccurateInFrame
import ly.img.android.pesdk.backend.text_design.model.SizeValue
import ly.img.android.pesdk.backend.text_design.model.TextDesignElement
import ly.img.android.pesdk.backend.text_design.model.TextDesignUtils
import ly.img.android.pesdk.backend.text_design.model.config.TextDesignAttributes
import ly.img.android.pesdk.backend.text_design.model.row.defaults.TextDesignRowSingle
import ly.img.android.pesdk.backend.text_design.type.DrawableFont
import ly.img.android.pesdk.backend.text_design.type.Words
import ly.img.android.pesdk.kotlin_extension.ImageDrawMode
import ly.img.android.pesdk.kotlin_extension.drawImage
import ly.img.android.pesdk.kotlin_extension.setTintColorFilter

/**
 * imagePosition only matters when rightImage is null; with a right image, space is reserved on
 * both sides.
 */
open class TextDesignRowImage(
    words: Words,
    width: Float,
    attributes: TextDesignAttributes,
    var leftImage: ImageSource? = null,
    var rightImage: ImageSource? = null,
    var imagePosition: ImagePosition = ImagePosition.left
) : TextDesignRowSingle(words, width, attributes) {
    enum class ImagePosition {
        left, right
    }

    override fun render(canvas: Canvas) {
        // The parent layout puts the text at index 0 and calculateLayoutElements appends the first
        // image at index 1, so at least two elements must exist.
        val textElement = elements[0]
        val imageElement = elements[1]

        // The save/restore pair brackets only the text drawing; the images are drawn afterwards on
        // the restored canvas.
        canvas.save()

        val text = textElement.text
        val drawableFont = DrawableFont(textElement.font)

        val paint = TextPaint().also {
            it.typeface = drawableFont.font
            it.isAntiAlias = true
            it.isFilterBitmap = true
            it.textAlign = Paint.Align.LEFT
            // The alignment from attributes replaces the LEFT set on the line above, so it is the
            // one that applies.
            it.textAlign = attributes.alignment
            it.textSize = RENDER_FONT_SIZE
            it.color = attributes.textColor
        }

        // The text is drawn at the fixed RENDER_FONT_SIZE into a frame derived from the text
        // element for that size.
        canvas.drawTextAccurateInFrame(text, paint, textFrame(textElement, RENDER_FONT_SIZE), true)
        canvas.restore()

        val colorPaint = Paint().also {
            it.isAntiAlias = true
            it.isFilterBitmap = true
            it.setTintColorFilter(attributes.textColor)
        }

        // The element at index 1 is drawn only when leftImage is set. With a single right-side
        // image, that element's frame was already shifted past the text in
        // calculateLayoutElements.
        leftImage?.let {
            MultiRect.obtain(imageElement.frame).runAndRecycle {
                canvas.drawImage(
                    it,
                    this,
                    colorPaint,
                    ImageDrawMode.FIT
                )
            }
        }


        if (elements.size > 2) {

            val rightImageElement = elements[2]

            // Moves the stored second-image frame in place so it starts at the text element's
            // right edge, replacing the position computed in calculateLayoutElements; the frame
            // stays moved after render returns.
            rightImageElement.frame.also {
                it.offsetTo(elements[0].frame.right, it.top)
            }

            rightImage?.let {
                MultiRect.obtain(rightImageElement.frame).runAndRecycle {
                    canvas.drawImage(
                        it,
                        this,
                        colorPaint,
                        ImageDrawMode.FIT
                    )
                }
            }
        }
    }

    /**
     * Reserves image width out of the base text frame: both sides with a right image, otherwise
     * only the side the single image is placed on.
     */
    override val textFrame: MultiRect
        get() = MultiRect.obtain(super.textFrame).apply {
            // Example: with a base frame of 0..300 and an image width of 40, a right image gives
            // 40..260, while a single left image gives 40..300.
            getImageSize().also { space ->

                if (rightImage != null) {
                    left += space.width
                    right -= space.width
                } else {
                    if (imagePosition == ImagePosition.left) {
                        left += space.width
                    } else {
                        right -= space.width
                    }
                }
            }
        }

    override fun calculateLayoutElements(): MutableList<TextDesignElement> {
        val elements = super.calculateLayoutElements()

        MultiRect.obtain().apply {

            top = frame.top
            left = frame.left

            val size = getImageSize()
            right = left + size.width
            bottom = top + size.height

            // With a single image on the right, the rect is shifted by the text frame width so it
            // sits after the text.
            if (rightImage == null && imagePosition == ImagePosition.right) {
                offset(textFrame.width, 0f)
            }

            elements.add(TextDesignElement("stickerClock", this, attributes.font))

            // The second image is right-aligned within the first element's frame. For example, a
            // frame width of 300 and an image width of 40 place it 260 to the right of the first
            // image.
            if (rightImage != null) {
                elements.firstOrNull()?.let {
                    val rightClockFrame = MultiRect.obtain(this)
                    rightClockFrame.offset(it.frame.width - rightClockFrame.width, 0f)
                    elements.add(TextDesignElement("stickerClock", rightClockFrame, attributes.font))
                }
            }
        }

        return elements
    }

    /**
     * Size of a single image, fitted together with the first text part into the row width.
     */
    fun getImageSize(): SizeValue {
        // The size of leftImage is the reference for both images; without a leftImage it is zero.
        val defaultSizeDummy = leftImage?.size ?: ImageSize.ZERO

        // When the words are empty, the unfitted reference size is returned.
        val character = words.joined(useSpace = true).firstOrNull() ?: return SizeValue(defaultSizeDummy)

        val bound = DrawableFont(attributes.font).boundsOf(character, RENDER_FONT_SIZE)
        // With two images, their combined width is fitted against the character and then split
        // evenly. For example, a 100×50 image is passed as 200×50, and a fitted width of 120 gives
        // 60 per image.
        val dummyCharCountFactor = if (rightImage != null) 2 else 1
        return TextDesignUtils.fitTwoInWidth(
            frame.width,
            defaultSizeDummy.width.toFloat() * dummyCharCountFactor,
            defaultSizeDummy.height.toFloat(),
            bound.width,
            bound.height
        ).let {
            SizeValue(it[0] / dummyCharCountFactor, it[1])
        }
    }
}
