/*
 * Holds a brush color and turns it into the option's thumbnail instead of a fixed drawable.
 * setColor changes the stored value, and each thumbnail request builds a bitmap from the current
 * color. The color is parcelled after the fields written by BrushOption.
 */
package ly.img.android.pesdk.ui.panels.item

import android.graphics.Bitmap
import android.os.Parcel
import android.os.Parcelable
import ly.img.android.pesdk.backend.decoder.ImageSource
import ly.img.android.pesdk.ui.R
import ly.img.android.pesdk.utils.ColorFillSource

/**
 * Implementation of [BrushOption] for the brush color option.
 */
class BrushColorOption : BrushOption {
  /**
   * Built from a background and a fill drawable; thumbnails ask it for a bitmap in the stored
   * color.
   */
  private val colorFillSource = ColorFillSource(
    ImageSource.create(R.drawable.imgly_icon_option_selected_brush_color_bg),
    ImageSource.create(R.drawable.imgly_icon_option_selected_brush_color_fill))
  private var color: Int = 0

  constructor(optionId: Int, color: Int) : super(
    optionId,
    ly.img.android.pesdk.ui.brush.R.string.pesdk_brush_button_color
  ) {
    this.color = color
  }

  constructor(parcel: Parcel) : super(parcel) {
    // Must be read after super's fields, in the same order writeToParcel writes them.
    color = parcel.readInt()
  }

  @Suppress("ProtectedInFinal")
  override fun writeToParcel(dest: Parcel, flags: Int) {
    super.writeToParcel(dest, flags)
    dest.writeInt(color)
  }

  fun setColor(color: Int) {
    this.color = color
  }

  override fun getThumbnailBitmap() = getThumbnailBitmap(1)

  /**
   * The size argument is ignored, so both overloads return the same bitmap for a given color.
   */
  override fun getThumbnailBitmap(size: Int): Bitmap = colorFillSource.getColoredBitmap(color)

  /**
   * Reported as non-static because the thumbnail follows the color set through setColor.
   */
  override fun hasStaticThumbnail() = false

  override fun isSelectable() = false

  companion object {
    /** parcelable creator */
    @JvmField
    val CREATOR = object : Parcelable.Creator<BrushColorOption> {
      override fun createFromParcel(source: Parcel): BrushColorOption {
        return BrushColorOption(source)
      }

      override fun newArray(size: Int): Array<BrushColorOption?> {
        return arrayOfNulls(size)
      }
    }
  }
}
