// Stand-in for the editor SDK's missing part (backend.model.config.TextStickerConfig): the text, font,
// colors and alignment of a text sticker.
package ly.img.android.pesdk.backend.model.config

import android.graphics.Color
import android.graphics.Paint
import android.os.Parcel
import android.os.Parcelable

open class TextStickerConfig(
  var text: String,
  var align: Paint.Align,
  var font: FontAsset,
  var color: Int,
  var backgroundColor: Int,
) : Parcelable, Cloneable {

  protected constructor(parcel: Parcel) : this(
    parcel.readString()!!,
    Paint.Align.values()[parcel.readInt()],
    parcel.readParcelable(FontAsset::class.java.classLoader)!!,
    parcel.readInt(),
    parcel.readInt(),
  )

  public override fun clone(): TextStickerConfig = TextStickerConfig(text, align, font, color, backgroundColor)

  override fun equals(other: Any?) = other is TextStickerConfig && other.text == text && other.align == align &&
    other.font == font && other.color == color && other.backgroundColor == backgroundColor

  override fun hashCode() = text.hashCode() * 31 + color

  override fun describeContents(): Int = 0

  override fun writeToParcel(dest: Parcel, flags: Int) {
    dest.writeString(text)
    dest.writeInt(align.ordinal)
    dest.writeParcelable(font, flags)
    dest.writeInt(color)
    dest.writeInt(backgroundColor)
  }

  companion object {
    /** The config of a text layer that was given none: no text, the system font, white on nothing. */
    @JvmField
    val NO_CONFIG = TextStickerConfig("", Paint.Align.LEFT, FontAsset.SYSTEM_FONT, Color.WHITE, Color.TRANSPARENT)

    @JvmField
    val CREATOR = object : Parcelable.Creator<TextStickerConfig> {
      override fun createFromParcel(source: Parcel) = TextStickerConfig(source)
      override fun newArray(size: Int): Array<TextStickerConfig?> = arrayOfNulls(size)
    }
  }
}
