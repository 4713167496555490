// Stand-in for the editor SDK's missing part (backend.model.config asset base classes): assets are
// configuration entries with an id, kept in the AssetConfig by their config type.
package ly.img.android.pesdk.backend.model.config

import android.os.Parcel
import android.os.Parcelable
import java.math.BigDecimal
import java.math.MathContext
import ly.img.android.pesdk.backend.decoder.AudioSource
import ly.img.android.pesdk.backend.model.AssetResolver

/** An asset: an id, and the class under which AssetConfig keeps it. */
abstract class AbstractAsset : Parcelable {
  val id: String
  var isTemporary: Boolean = false
    private set

  /** Id of the multi-variant asset this one is a variant of, if any. */
  var parentId: String? = null

  /** The resolver that recreates a temporary asset from its data when a saved file is read. */
  var resolver: AssetResolver<*>? = null

  constructor(id: String) {
    this.id = id
  }

  protected constructor(parcel: Parcel) {
    id = parcel.readString()!!
    isTemporary = parcel.readByte().toInt() != 0
    parentId = parcel.readString()
  }

  abstract fun getConfigType(): Class<out AbstractAsset>

  /** The same as getConfigType(), in the property form that AssetConfig reads. */
  val configType: Class<out AbstractAsset>
    @JvmName("configTypeOf") get() = getConfigType()

  /** Marks an asset added at run time (for example a sticker from the gallery). */
  fun flagAsTemporary() {
    isTemporary = true
  }

  override fun describeContents(): Int = 0

  override fun writeToParcel(dest: Parcel, flags: Int) {
    dest.writeString(id)
    dest.writeByte(if (isTemporary) 1 else 0)
    dest.writeString(parentId)
  }

  /** An asset made of several variants. */
  interface MultiAsset {
    val variantCount: Int
    fun getVariantAsset(index: Int): AbstractAsset
  }
}

/** A crop aspect ratio; FREE_CROP has none. A fixed-size crop also sets the export size in pixels. */
open class CropAspectAsset : AbstractAsset {
  val cropWidth: Int
  val cropHeight: Int
  val isFreeCrop: Boolean
  val isHasFixedSize: Boolean
  val isMaskedCrop: Boolean

  @JvmOverloads
  constructor(id: String, width: Int, height: Int, isHasFixedSize: Boolean = false, isMaskedCrop: Boolean = false) : super(id) {
    cropWidth = width
    cropHeight = height
    isFreeCrop = false
    this.isHasFixedSize = isHasFixedSize
    this.isMaskedCrop = isMaskedCrop
  }

  private constructor(id: String) : super(id) {
    cropWidth = -1
    cropHeight = -1
    isFreeCrop = true
    isHasFixedSize = false
    isMaskedCrop = false
  }

  protected constructor(parcel: Parcel) : super(parcel) {
    cropWidth = parcel.readInt()
    cropHeight = parcel.readInt()
    isFreeCrop = parcel.readByte().toInt() != 0
    isHasFixedSize = parcel.readByte().toInt() != 0
    isMaskedCrop = parcel.readByte().toInt() != 0
  }

  /** Color outside a masked crop. */
  var cropMaskColor: Int = android.graphics.Color.TRANSPARENT

  /** Corner radius of a masked crop, relative to its short side. */
  var cropMaskCornerRadius: Float = 0.5f

  /** Whether the export keeps the mask (a masked crop does). */
  fun shouldExportCropMask(): Boolean = isMaskedCrop

  /** Width divided by height (to 7 significant digits); -1 for free crop. */
  val aspect: BigDecimal
    get() = if (isFreeCrop) BigDecimal.ONE.negate() else BigDecimal(cropWidth).divide(BigDecimal(cropHeight), MathContext.DECIMAL32)

  override fun getConfigType(): Class<out AbstractAsset> = CropAspectAsset::class.java

  override fun writeToParcel(dest: Parcel, flags: Int) {
    super.writeToParcel(dest, flags)
    dest.writeInt(cropWidth)
    dest.writeInt(cropHeight)
    dest.writeByte(if (isFreeCrop) 1 else 0)
    dest.writeByte(if (isHasFixedSize) 1 else 0)
    dest.writeByte(if (isMaskedCrop) 1 else 0)
  }

  companion object {
    @JvmField
    val FREE_CROP = CropAspectAsset("imgly_crop_free")

    @JvmField
    val CREATOR = object : Parcelable.Creator<CropAspectAsset> {
      override fun createFromParcel(source: Parcel) = CropAspectAsset(source)
      override fun newArray(size: Int): Array<CropAspectAsset?> = arrayOfNulls(size)
    }
  }
}

/** A color (ARGB int). */
open class ColorAsset : Parcelable {
  val color: Int

  constructor(color: Int) {
    this.color = color
  }

  protected constructor(parcel: Parcel) {
    color = parcel.readInt()
  }

  override fun equals(other: Any?) = other is ColorAsset && other.color == color

  override fun hashCode() = color

  override fun describeContents(): Int = 0

  override fun writeToParcel(dest: Parcel, flags: Int) {
    dest.writeInt(color)
  }

  companion object {
    @JvmField
    val CREATOR = object : Parcelable.Creator<ColorAsset> {
      override fun createFromParcel(source: Parcel) = ColorAsset(source)
      override fun newArray(size: Int): Array<ColorAsset?> = arrayOfNulls(size)
    }
  }
}

/** An audio track that can be laid under a video; its title and artist are given, or read from the track. */
open class AudioTrackAsset : AbstractAsset {
  val audioSource: AudioSource
  val title: String?
  val artist: String?

  @JvmOverloads
  constructor(id: String, audioSource: AudioSource, title: String? = null, artist: String? = null) : super(id) {
    this.audioSource = audioSource
    this.title = title
    this.artist = artist
  }

  fun fetchTitle(): String = title ?: audioSource.fetchMetadata().title ?: ""

  fun fetchArtist(): String = artist ?: audioSource.fetchMetadata().artist ?: ""

  /** The track's length in whole seconds. */
  fun fetchDuration(): Int = ((audioSource.fetchFormatInfo()?.durationInNanoseconds ?: 0L) / 1_000_000_000L).toInt()

  /** The cover picture the track holds, if any. */
  fun fetchCover(): android.graphics.Bitmap? = audioSource.fetchMetadata().cover

  override fun getConfigType(): Class<out AbstractAsset> = AudioTrackAsset::class.java
}
