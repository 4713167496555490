package ly.img.android.pesdk.backend.text_design.model.config

import android.graphics.Color
import android.graphics.Paint

import ly.img.android.pesdk.backend.model.config.FontAsset

/**
 * Model class that joins attributes of whole design.
 * Normal the attributes hold all font assets design that are general used for this design.
 *
 */
data class TextDesignAttributes(
    /**
     * The primary font to use for this design/row. Even if a row support more fonts, this is the
     * default asset
     */
    var font: FontAsset,
    /**
     * This color is used for design elements like background. Or to fill elements that called text
     * but are are no really.
     */
    var tintColor: Int = Color.WHITE,
    /**
     * Use this color for text. The [tintColor] is used for other shapes.
     */
    var textColor: Int = tintColor,
    var alignment: Paint.Align = Paint.Align.LEFT,
    /**
     * The line spacing factor.
     */
    var lineSpacing: Float = 1F
) {
    /**
     * DUMMY uses a font asset built from two empty strings, so it is only a placeholder and not
     * meant for rendering; textColor takes its default from tintColor, so both start as white.
     */
    companion object {
        @JvmField
        val DUMMY = TextDesignAttributes(
            FontAsset("", "")
        )
    }
}
