/*
 * Defines an upper-cased text design in which every text row is a single row sheared by the shared
 * shearingAngle, with a pseudo-randomly shaped form row above and below. layoutRows takes the rows
 * the base class builds through randomLayoutRow and adds one form row at the top and one at the
 * bottom, both sheared by the same angle. Line spacing is tight, with a small top inset and no
 * inset on the other sides.
 */
package ly.img.android.pesdk.backend.text_design.layout

import android.os.Parcel
import android.os.Parcelable
import ly.img.android.pesdk.backend.random.PseudoArrayRandom
import ly.img.android.pesdk.backend.random.alsoAddTo
import ly.img.android.pesdk.backend.text_design.model.config.TextDesignAttributes
import ly.img.android.pesdk.backend.text_design.model.row.defaults.TextDesignRow
import ly.img.android.pesdk.backend.text_design.model.row.defaults.TextDesignRowSingle
import ly.img.android.pesdk.backend.text_design.model.row.shearing.TextDesignRowForm
import ly.img.android.pesdk.backend.text_design.type.Words
import java.util.ArrayList
import java.util.Locale

open class TextDesignRotated : ly.img.android.pesdk.backend.text_design.layout.TextDesign {
    companion object {
        /**
         * Every text row and both form rows use this value, so their slants match.
         */
        const val shearingAngle = -0.1f

        const val ID = "imgly_text_design_rotated"

        private val DEFAULT_FONT_IDENTIFIERS = listOf("imgly_font_outfit_bold")

        @JvmField
        val CREATOR: Parcelable.Creator<TextDesignRotated> = object : Parcelable.Creator<TextDesignRotated> {
            override fun createFromParcel(source: Parcel): TextDesignRotated = TextDesignRotated(source)
            override fun newArray(size: Int): Array<TextDesignRotated?> = arrayOfNulls(size)
        }
    }

    constructor() : this(ID, DEFAULT_FONT_IDENTIFIERS)

    constructor(parcel: Parcel) : super(parcel)

    constructor(identifier: String, fonts: List<String>) : super(identifier, fonts)

    init {
        relativeLineSpacing = 1f / 120f

        relativeInsets.setTop(1f / 10f)
        relativeInsets.setLeft(0f)
        relativeInsets.setBottom(0f)
        relativeInsets.setRight(0f)
    }


    override fun modifiedText(inputText: String): String {
        return super.modifiedText(inputText).uppercase(Locale.ROOT)
    }

    override fun randomLayoutRow(
            words: Words,
            groupIndex: Int,
            relQuickAspect: Float,
            attributes: TextDesignAttributes
    ): TextDesignRow {
        return TextDesignRowSingle(
                words,
                relQuickAspect,
                attributes
        ).also {
            // groupIndex is not used here, so every text row gets the same angle whatever group it
            // belongs to.
            it.shearingAngle = shearingAngle
        }
    }


    /**
     * With three text lines, the base call returns three rows and this method returns five: a form
     * row, the three text rows, then a form row.
     */
    protected open override fun layoutRows(
            lines: ArrayList<Words>,
            relQuickAspect: Float
    ): MutableList<TextDesignRow> {
        val rows = super.layoutRows(lines, relQuickAspect)

        // The two types are drawn in this order, so the first draw always shapes the top row and
        // the second always shapes the bottom row.
        val shapeType1 = pseudoRandomRowType.get()
        val shapeType2 = pseudoRandomRowType.get()
        val row1 = TextDesignRowForm(relQuickAspect, 30f, shearingAngle, shapeType1)
        row1.layout()
        val row2 = TextDesignRowForm(relQuickAspect, 30f, shearingAngle, shapeType2)
        row2.layout()
        rows.add(0, row1)
        rows.add(row2)

        return rows
    }

    private var pseudoRandomRowType =
            PseudoArrayRandom { TextDesignRowForm.FormType.values() }.alsoAddTo(seedPool)
}
