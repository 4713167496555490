// Stand-in for the editor SDK's missing part (backend.text_design.model.TextDesignBanderole): the band
// that a masked text design row cuts its text out of: its image, font and insets.
package ly.img.android.pesdk.backend.text_design.model

import android.os.Parcel
import android.os.Parcelable
import ly.img.android.pesdk.backend.decoder.ImageSource
import ly.img.android.pesdk.backend.model.chunk.MultiRect
import ly.img.android.pesdk.backend.text_design.R

class TextDesignBanderole(
  val fontId: String,
  val image: ImageSource,
  private val relativeInsets: FloatArray,
) : Parcelable {

  /** The insets (left, top, right, bottom) for a row [width] wide. */
  fun insets(width: Float): MultiRect = MultiRect.obtain(
    relativeInsets[0] * width, relativeInsets[1] * width, relativeInsets[2] * width, relativeInsets[3] * width
  )

  override fun describeContents(): Int = 0

  override fun writeToParcel(dest: Parcel, flags: Int) {
    dest.writeString(fontId)
    dest.writeParcelable(image, flags)
    dest.writeFloatArray(relativeInsets)
  }

  companion object {
    private val background = ImageSource.create(R.drawable.imgly_text_design_asset_black_background)

    @JvmField
    val rectangle = TextDesignBanderole("imgly_font_roboto_black", background, floatArrayOf(0.04f, 0.02f, 0.04f, 0.02f))

    @JvmField
    val small = TextDesignBanderole("imgly_font_roboto_light", background, floatArrayOf(0.02f, 0.01f, 0.02f, 0.01f))

    @JvmField
    val celebrate1 = TextDesignBanderole("imgly_font_rasa_500", background, floatArrayOf(0.06f, 0.03f, 0.06f, 0.03f))

    @JvmField
    val celebrate2 = TextDesignBanderole("imgly_font_amberlight", background, floatArrayOf(0.08f, 0.02f, 0.08f, 0.02f))

    @JvmField
    val CREATOR = object : Parcelable.Creator<TextDesignBanderole> {
      override fun createFromParcel(source: Parcel) = TextDesignBanderole(
        source.readString()!!,
        source.readParcelable(ImageSource::class.java.classLoader)!!,
        source.createFloatArray()!!,
      )

      override fun newArray(size: Int): Array<TextDesignBanderole?> = arrayOfNulls(size)
    }
  }
}
