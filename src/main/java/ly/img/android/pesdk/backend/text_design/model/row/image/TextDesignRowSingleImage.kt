/*
 * Draws one tinted image as a row without words, at the height given to the constructor.
 * calculateLayoutElements exposes that image area as a single element with empty text, and render
 * paints the image source into the same textFrame. The companion holds preset bundled drawable
 * sources and a static factory for Java callers.
 */
package ly.img.android.pesdk.backend.text_design.model.row.image

import android.graphics.Canvas
import android.graphics.Paint

import ly.img.android.pesdk.backend.decoder.ImageSource
import ly.img.android.pesdk.backend.model.chunk.MultiRect
import ly.img.android.pesdk.backend.text_design.R
import ly.img.android.pesdk.backend.text_design.model.TextDesignElement
import ly.img.android.pesdk.backend.text_design.model.config.TextDesignAttributes
import ly.img.android.pesdk.backend.text_design.model.row.defaults.TextDesignRow
import ly.img.android.pesdk.backend.text_design.type.Words
import ly.img.android.pesdk.kotlin_extension.ImageDrawMode
import ly.img.android.pesdk.kotlin_extension.drawImage
import ly.img.android.pesdk.kotlin_extension.setTintColorFilter

open class TextDesignRowSingleImage(
    width: Float,
    height: Float,
    protected var image: ImageSource = decorative1,
    protected var drawingModeAspectFit: Boolean = false
) : TextDesignRow(Words(), width, TextDesignAttributes.DUMMY) {

    init {
        // Sets the row height to the constructor value.
        size.height = height
    }

    companion object {
        /**
         * Each preset wraps a bundled drawable resource and is created once, when the companion is
         * initialised.
         */
        @JvmField
        val decorative1: ImageSource = ImageSource.create(R.drawable.imgly_text_design_asset_decorative_01)

        @JvmField
        val decorative2: ImageSource = ImageSource.create(R.drawable.imgly_text_design_asset_decorative_02)

        @JvmField
        val decorative3: ImageSource = ImageSource.create(R.drawable.imgly_text_design_asset_decorative_05)

        @JvmField
        val decorative4: ImageSource = ImageSource.create(R.drawable.imgly_text_design_asset_decorative_06)

        @JvmField
        val celebrate1: ImageSource = ImageSource.create(R.drawable.imgly_text_design_asset_celebrate_03)

        @JvmField
        val celebrate2: ImageSource = ImageSource.create(R.drawable.imgly_text_design_asset_celebrate_04)

        @JvmField
        val celebrate3: ImageSource = ImageSource.create(R.drawable.imgly_text_design_asset_celebrate_05)

        /**
         * Instances from this factory always use FIT, because drawingModeAspectFit keeps its
         * default of false.
         */
        @JvmStatic
        fun create(width: Float, height: Float, image: ImageSource) = TextDesignRowSingleImage(width, height, image)
    }

    /**
     * The single element is a pooled copy of textFrame, so it is independent of later reads of
     * textFrame.
     */
    override fun calculateLayoutElements(): MutableList<TextDesignElement> {
        return arrayListOf(
            TextDesignElement(
                "", MultiRect.obtain(textFrame), attributes.font
            )
        )
    }

    override fun render(canvas: Canvas) {
        val imageSource = image
        val multiRect = textFrame

        val colorPaint = Paint().also {
            it.isAntiAlias = true
            it.isFilterBitmap = true
            // The tint uses the text color of the attributes, which start out as
            // TextDesignAttributes.DUMMY passed to the parent.
            it.setTintColorFilter(attributes.textColor)
        }

        // When drawingModeAspectFit is true, the image is drawn with CENTER; otherwise it is drawn
        // with FIT.
        canvas.drawImage(
            imageSource,
            multiRect,
            colorPaint,
            if (drawingModeAspectFit) ImageDrawMode.CENTER else ImageDrawMode.FIT
        )
    }
}
