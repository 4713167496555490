/*
 * Shows a text design color option whose thumbnail is a bitmap built from a background drawable, a
 * fill drawable and the current color. The color comes from the constructor or setColor, goes into
 * the Parcel after the superclass fields and is read again on each thumbnail request. The item
 * itself is not selectable.
 */
package ly.img.android.pesdk.ui.panels.item

import android.graphics.Bitmap
import android.os.Parcel
import android.os.Parcelable
import androidx.annotation.IdRes
import ly.img.android.pesdk.backend.decoder.ImageSource
import ly.img.android.pesdk.ui.text_design.R
import ly.img.android.pesdk.utils.ColorFillSource

/**
 *  @suppress
 */
class TextDesignColorOptionItem : OptionItem {
    private var color: Int = 0
    private val colorFillSource: ColorFillSource = ColorFillSource(ImageSource.create(R.drawable.imgly_icon_option_selected_text_design_color_bg),
            ImageSource.create(R.drawable.imgly_icon_option_selected_text_design_color_fill))

    constructor(@IdRes id: Int, color: Int) : super(id, R.string.pesdk_textDesign_button_color) {
        this.color = color
    }

    fun setColor(color: Int) {
        this.color = color
    }

    override fun hasStaticThumbnail(): Boolean = false

    /**
     * The color is written after the superclass fields, so the Parcel constructor must read it
     * last, in the same order, or the fields would be misread.
     */
    override fun writeToParcel(dest: Parcel, flags: Int) {
        super.writeToParcel(dest, flags)
        dest.writeInt(color)
    }

    override fun getThumbnailBitmap(): Bitmap = getThumbnailBitmap(1)

    @Suppress("UNUSED_PARAMETER")
    override fun getThumbnailBitmap(requestedSize: Int): Bitmap {
        return colorFillSource.getColoredBitmap(color)
    }

    override fun isSelectable(): Boolean = false

    constructor(parcel: Parcel) : super(parcel) {
        color = parcel.readInt()
    }

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<TextDesignColorOptionItem> = object : Parcelable.Creator<TextDesignColorOptionItem> {
            override fun createFromParcel(source: Parcel): TextDesignColorOptionItem {
                return TextDesignColorOptionItem(source)
            }

            override fun newArray(size: Int): Array<TextDesignColorOptionItem?> {
                return arrayOfNulls(size)
            }
        }
    }
}
