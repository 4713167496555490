/*
 * Creates a variant of the equal-width design that offers only the ultra font, removes all insets
 * and returns the stored background instead of a pseudo-random one.
 */
package ly.img.android.pesdk.backend.text_design.layout

import android.os.Parcel
import android.os.Parcelable
import kotlin.jvm.JvmField
import ly.img.android.pesdk.backend.text_design.model.background.TextDesignBackground

/**
 * This layout is based on TextDesignEqualWidth.
 *
 * This layout is similar to TextDesignEqualWidth, but has no background.
 */
open class TextDesignEqualWidthFat : TextDesignEqualWidth {
    companion object {
        const val ID = "imgly_text_design_equal_width_fat"

        private val DEFAULT_FONT_IDENTIFIERS = listOf(
                "imgly_font_ultra",
        )

        @JvmField
        val CREATOR = object : Parcelable.Creator<TextDesignEqualWidthFat> {
            override fun createFromParcel(source: Parcel) = TextDesignEqualWidthFat(source)
            override fun newArray(size: Int) = arrayOfNulls<TextDesignEqualWidthFat>(size)
        }
    }

    /**
     * Overriding with a plain property replaces the parent's random getter, so this returns
     * whatever was stored, which is null unless it is set.
     */
    override var background: TextDesignBackground? = null
    /**
     * Runs after the parent constructor has set each inset to 0.1, and sets all four to zero.
     */
    constructor(parcel: Parcel) : super(parcel){
        relativeInsets.set(0.0f, 0.0f, 0.0f, 0.0f)
    }

    constructor(
        identifier: String,
        fonts: List<String>,
    ) : super(identifier = identifier, fonts = fonts) {
        relativeInsets.set(0.0f, 0.0f, 0.0f, 0.0f)
    }

    constructor() : this(ID, DEFAULT_FONT_IDENTIFIERS)
}
