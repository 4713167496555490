// Stand-in for the editor SDK's missing part (backend.model.config.FontAsset): a font, loaded from a
// file in the app's assets. The font files of the SDK's font packs are not in the tree: a font whose
// file is missing draws with the platform's default typeface.
package ly.img.android.pesdk.backend.model.config

import android.graphics.Typeface
import android.os.Parcel
import android.os.Parcelable
import ly.img.android.IMGLY
import ly.img.android.pesdk.backend.model.state.AssetConfig

open class FontAsset : AbstractAsset {
  private val assetPath: String?
  private var loadedTypeface: Typeface?

  /** A font read from the file at [assetPath] in the app's assets. */
  constructor(id: String, assetPath: String) : super(id) {
    this.assetPath = assetPath
    loadedTypeface = null
  }

  /** A font of the platform. */
  constructor(id: String, typeface: Typeface) : super(id) {
    assetPath = null
    loadedTypeface = typeface
  }

  protected constructor(parcel: Parcel) : super(parcel) {
    assetPath = parcel.readString()
    loadedTypeface = null
  }

  /** Fonts come from the app itself, so they can be read on the main thread. */
  fun isLocalAsset(): Boolean = true

  val typeface: Typeface
    @Synchronized get() = loadedTypeface ?: (
      try {
        Typeface.createFromAsset(IMGLY.getAppContext().assets, assetPath)
      } catch (e: RuntimeException) {
        Typeface.DEFAULT
      }).also { loadedTypeface = it }

  override fun getConfigType(): Class<out AbstractAsset> = FontAsset::class.java

  override fun writeToParcel(dest: Parcel, flags: Int) {
    super.writeToParcel(dest, flags)
    dest.writeString(assetPath)
  }

  override fun equals(other: Any?) = other is FontAsset && other.id == id && other.assetPath == assetPath

  override fun hashCode() = id.hashCode()

  companion object {
    /** The text the font previews show. */
    @JvmField
    var currentPreviewText: String = "Abc"

    @JvmField
    val SYSTEM_FONT = FontAsset("imgly_font_system", Typeface.DEFAULT)

    /** The registered fonts of the given ids, in their order; ids without a font are left out. */
    @JvmStatic
    fun fontsFromIdentifier(assetConfig: AssetConfig, identifiers: List<String>): Array<FontAsset> =
      identifiers.mapNotNull { assetConfig.getAssetById(FontAsset::class.java, it) }
        .ifEmpty { listOf(SYSTEM_FONT) }.toTypedArray()

    @JvmField
    val CREATOR = object : Parcelable.Creator<FontAsset> {
      override fun createFromParcel(source: Parcel) = FontAsset(source)
      override fun newArray(size: Int): Array<FontAsset?> = arrayOfNulls(size)
    }
  }
}
