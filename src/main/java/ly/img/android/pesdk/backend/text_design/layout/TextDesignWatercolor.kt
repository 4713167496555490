/*
 * Configures a masked speech-bubble text design with centered alignment, letting every line use
 * any of three watercolor row types. All layout work is done by the parent class; this class only
 * sets these options and supports Parcelable.
 */
package ly.img.android.pesdk.backend.text_design.layout

import android.graphics.Paint
import android.os.Parcel
import android.os.Parcelable

import ly.img.android.pesdk.backend.text_design.type.Words

open class TextDesignWatercolor : TextDesignMaskedSpeechBubble {
    constructor() : this(
        ID, DEFAULT_FONT_IDENTIFIERS
    )

    constructor(
        id: String,
        defaultFonts: List<String>
    ) : super(id, defaultFonts)

    /**
     * Restores the state read by the parent; CREATOR calls this.
     */
    constructor(parcel: Parcel) : super(parcel)

    override fun isMasked() = true

    override fun alignment() = Paint.Align.CENTER

    /**
     * Every line gets the same three candidates, whatever its words.
     */
    override fun rowTypes(line: Words) = possibleRowTypes

    companion object {
        const val ID = "imgly_text_design_watercolor"
        private val DEFAULT_FONT_IDENTIFIERS = listOf(
            "imgly_font_permanent_marker",
            "imgly_font_cookie_regular",
            "imgly_font_cookie_regular"
        )

        @JvmField
        val CREATOR: Parcelable.Creator<TextDesignWatercolor> = object : Parcelable.Creator<TextDesignWatercolor> {
            override fun createFromParcel(source: Parcel): TextDesignWatercolor {
                return TextDesignWatercolor(source)
            }

            override fun newArray(size: Int): Array<TextDesignWatercolor?> {
                return arrayOfNulls(size)
            }
        }

        private val possibleRowTypes = listOf(
            RowType.watercolor1,
            RowType.watercolor2,
            RowType.watercolor3
        )
    }
}
