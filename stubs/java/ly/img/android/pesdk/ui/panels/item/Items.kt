// Stand-in for the editor SDK's missing part (ui.panels.item): list items of the editor's menus, with
// a name (string or resource) and an optional icon, and the option items the tool configs list.
// The editor UI that shows them is missing; only the members the SDK code calls.
package ly.img.android.pesdk.ui.panels.item

import android.graphics.Paint
import android.os.Parcel
import android.os.Parcelable
import android.view.View
import androidx.annotation.StringRes
import ly.img.android.PESDK
import ly.img.android.pesdk.backend.decoder.ImageSource
import ly.img.android.pesdk.backend.model.config.ColorAsset
import ly.img.android.pesdk.backend.model.config.ImageStickerAsset
import ly.img.android.pesdk.ui.adapter.DataSourceInterface
import ly.img.android.pesdk.ui.adapter.DataSourceListAdapter

private fun <T> creator(create: (Parcel) -> T, array: (Int) -> Array<T?>) = object : Parcelable.Creator<T> {
  override fun createFromParcel(source: Parcel) = create(source)
  override fun newArray(size: Int) = array(size)
}

/** An item of an editor list: name and icon. */
abstract class AbstractItem : DataSourceInterface, Parcelable {
  @StringRes
  protected var nameRes: Int = 0
  private var nameValue: String? = null
  open var thumbnailSource: ImageSource? = null

  constructor()

  constructor(@StringRes name: Int, source: ImageSource? = null) {
    nameRes = name
    thumbnailSource = source
  }

  constructor(name: String?, source: ImageSource? = null) {
    nameValue = name
    thumbnailSource = source
  }

  protected constructor(parcel: Parcel) {
    nameRes = parcel.readInt()
    nameValue = parcel.readString()
    thumbnailSource = parcel.readParcelable(ImageSource::class.java.classLoader)
  }

  open val name: String?
    get() = nameValue ?: if (nameRes != 0) PESDK.getAppResource().getString(nameRes) else null

  abstract fun getLayout(): Int

  open fun isSelectable(): Boolean = false

  open fun onBind(item: View) {}

  open fun getViewHolderClass(): Class<out DataSourceListAdapter.DataSourceViewHolder<*, *>>? = null

  override fun describeContents(): Int = 0

  override fun writeToParcel(dest: Parcel, flags: Int) {
    dest.writeInt(nameRes)
    dest.writeString(nameValue)
    dest.writeParcelable(thumbnailSource, flags)
  }
}

/** An item named by a string id (tools, filters, overlays, sticker categories...). */
abstract class AbstractIdItem : AbstractItem {
  val id: String

  constructor(id: String) : super() {
    this.id = id
  }

  constructor(id: String, @StringRes name: Int, source: ImageSource?) : super(name, source) {
    this.id = id
  }

  constructor(id: String, name: String?, source: ImageSource?) : super(name, source) {
    this.id = id
  }

  protected constructor(parcel: Parcel) : super(parcel) {
    id = parcel.readString()!!
  }

  override fun writeToParcel(dest: Parcel, flags: Int) {
    super.writeToParcel(dest, flags)
    dest.writeString(id)
  }
}

/** An option of a tool panel, named by an int id. */
abstract class OptionItem : AbstractItem {
  val id: Int

  constructor(id: Int) : super() {
    this.id = id
  }

  constructor(id: Int, @StringRes name: Int, source: ImageSource?) : super(name, source) {
    this.id = id
  }

  constructor(id: Int, name: String?, source: ImageSource?) : super(name, source) {
    this.id = id
  }

  protected constructor(parcel: Parcel) : super(parcel) {
    id = parcel.readInt()
  }

  override fun writeToParcel(dest: Parcel, flags: Int) {
    super.writeToParcel(dest, flags)
    dest.writeInt(id)
  }
}

/** A tool of the main menu. */
open class ToolItem : AbstractIdItem {
  constructor(id: String, @StringRes name: Int, icon: ImageSource?) : super(id, name, icon)

  protected constructor(parcel: Parcel) : super(parcel)

  override fun getLayout(): Int = 0

  override fun isSelectable(): Boolean = true

  companion object {
    @JvmField
    val CREATOR = creator(::ToolItem) { arrayOfNulls<ToolItem>(it) }
  }
}

/** An overlay of the overlay tool. */
open class OverlayItem : AbstractIdItem {
  constructor(id: String, @StringRes name: Int, icon: ImageSource?) : super(id, name, icon)

  protected constructor(parcel: Parcel) : super(parcel)

  override fun getLayout(): Int = 0

  override fun isSelectable(): Boolean = true

  companion object {
    @JvmField
    val CREATOR = creator(::OverlayItem) { arrayOfNulls<OverlayItem>(it) }
  }
}

/** A font of the text tool. */
open class FontItem : AbstractIdItem {
  constructor(id: String, name: String?) : super(id, name, null)

  protected constructor(parcel: Parcel) : super(parcel)

  override fun getLayout(): Int = 0

  override fun isSelectable(): Boolean = true

  companion object {
    @JvmField
    val CREATOR = creator(::FontItem) { arrayOfNulls<FontItem>(it) }
  }
}

/** The preview of a font in the font list. */
open class FontPreviewItem : AbstractIdItem {
  constructor(id: String, name: String?) : super(id, name, null)

  protected constructor(parcel: Parcel) : super(parcel)

  override fun getLayout(): Int = 0

  override fun isSelectable(): Boolean = true

  companion object {
    @JvmField
    val CREATOR = creator(::FontPreviewItem) { arrayOfNulls<FontPreviewItem>(it) }
  }
}

/** A sticker of a sticker category. */
open class ImageStickerItem : AbstractIdItem {
  constructor(id: String, @StringRes name: Int, source: ImageSource?) : super(id, name, source)

  constructor(id: String, name: String?, source: ImageSource?) : super(id, name, source)

  protected constructor(parcel: Parcel) : super(parcel)

  /** The sticker asset of this item, from the asset map. */
  fun getData(assets: ly.img.android.pesdk.linker.ConfigMap<ImageStickerAsset>): ImageStickerAsset? = assets[id]

  override fun getLayout(): Int = 0

  override fun isSelectable(): Boolean = true

  companion object {
    @JvmField
    val CREATOR = creator(::ImageStickerItem) { arrayOfNulls<ImageStickerItem>(it) }

    /** The item showing a sticker asset. */
    @JvmStatic
    fun createFromAsset(asset: ImageStickerAsset) = ImageStickerItem(asset.id, null as String?, asset.stickerSource)
  }
}

/** A category of the sticker tool, holding its stickers. */
open class StickerCategoryItem : AbstractIdItem {
  val stickerList: List<ImageStickerItem>

  constructor(id: String, @StringRes name: Int, icon: ImageSource?, stickerList: List<ImageStickerItem>) : super(id, name, icon) {
    this.stickerList = ArrayList(stickerList)
  }

  protected constructor(parcel: Parcel) : super(parcel) {
    stickerList = ArrayList<ImageStickerItem>().also { parcel.readTypedList(it, ImageStickerItem.CREATOR) }
  }

  override fun writeToParcel(dest: Parcel, flags: Int) {
    super.writeToParcel(dest, flags)
    dest.writeTypedList(stickerList)
  }

  override fun getLayout(): Int = 0

  override fun isSelectable(): Boolean = true

  companion object {
    @JvmField
    val CREATOR = creator(::StickerCategoryItem) { arrayOfNulls<StickerCategoryItem>(it) }
  }
}

/** The entry that adds a personal sticker from the gallery. */
open class PersonalStickerAddItem : AbstractIdItem {
  constructor(id: String, @StringRes name: Int, icon: ImageSource?) : super(id, name, icon)

  protected constructor(parcel: Parcel) : super(parcel)

  override fun getLayout(): Int = 0

  override fun isSelectable(): Boolean = false

  companion object {
    @JvmField
    val CREATOR = creator(::PersonalStickerAddItem) { arrayOfNulls<PersonalStickerAddItem>(it) }
  }
}

/** A color of a color list. */
open class ColorItem : AbstractItem {
  val data: ColorAsset

  constructor(@StringRes name: Int, color: ColorAsset) : super(name) {
    data = color
  }

  protected constructor(parcel: Parcel) : super(parcel) {
    data = parcel.readParcelable(ColorAsset::class.java.classLoader)!!
  }

  override fun writeToParcel(dest: Parcel, flags: Int) {
    super.writeToParcel(dest, flags)
    dest.writeParcelable(data, flags)
  }

  override fun getLayout(): Int = 0

  override fun isSelectable(): Boolean = true

  companion object {
    @JvmField
    val CREATOR = creator(::ColorItem) { arrayOfNulls<ColorItem>(it) }
  }
}

/** The pipette entry of a color list (picks a color from the image); its color is transparent. */
open class ColorPipetteItem : ColorItem {
  constructor(@StringRes name: Int) : super(name, ColorAsset(0))

  protected constructor(parcel: Parcel) : super(parcel)

  companion object {
    @JvmField
    val CREATOR = creator(::ColorPipetteItem) { arrayOfNulls<ColorPipetteItem>(it) }
  }
}

/** An option of the sticker tool. */
open class StickerOption : OptionItem {
  constructor(id: Int) : super(id)

  protected constructor(parcel: Parcel) : super(parcel)

  override fun getLayout(): Int = 0

  companion object {
    @JvmField
    val CREATOR = creator(::StickerOption) { arrayOfNulls<StickerOption>(it) }
  }
}

/** A color option of the sticker tool, showing [color]. */
open class StickerColorOption : StickerOption {
  var color: Int

  constructor(id: Int, color: Int) : super(id) {
    this.color = color
  }

  protected constructor(parcel: Parcel) : super(parcel) {
    color = parcel.readInt()
  }

  override fun writeToParcel(dest: Parcel, flags: Int) {
    super.writeToParcel(dest, flags)
    dest.writeInt(color)
  }

  companion object {
    @JvmField
    val CREATOR = creator(::StickerColorOption) { arrayOfNulls<StickerColorOption>(it) }
  }
}

/** An option of the text tool. */
open class TextStickerOption : OptionItem {
  constructor(id: Int) : super(id)

  protected constructor(parcel: Parcel) : super(parcel)

  override fun getLayout(): Int = 0

  companion object {
    @JvmField
    val CREATOR = creator(::TextStickerOption) { arrayOfNulls<TextStickerOption>(it) }
  }
}

/** A color option of the text tool, showing [color]. */
open class TextStickerColorOption : TextStickerOption {
  var color: Int

  constructor(id: Int, color: Int) : super(id) {
    this.color = color
  }

  protected constructor(parcel: Parcel) : super(parcel) {
    color = parcel.readInt()
  }

  override fun writeToParcel(dest: Parcel, flags: Int) {
    super.writeToParcel(dest, flags)
    dest.writeInt(color)
  }

  companion object {
    @JvmField
    val CREATOR = creator(::TextStickerColorOption) { arrayOfNulls<TextStickerColorOption>(it) }
  }
}

/** The alignment option of the text tool, showing [align]. */
open class TextStickerAlignOption : TextStickerOption {
  var align: Paint.Align

  constructor(id: Int, align: Paint.Align) : super(id) {
    this.align = align
  }

  protected constructor(parcel: Parcel) : super(parcel) {
    align = Paint.Align.valueOf(parcel.readString()!!)
  }

  override fun writeToParcel(dest: Parcel, flags: Int) {
    super.writeToParcel(dest, flags)
    dest.writeString(align.name)
  }

  companion object {
    @JvmField
    val CREATOR = creator(::TextStickerAlignOption) { arrayOfNulls<TextStickerAlignOption>(it) }
  }
}

/** A quick option (undo, redo, ...) of the text tool. */
open class TextStickerQuickOption : OptionItem {
  constructor(id: Int) : super(id)

  protected constructor(parcel: Parcel) : super(parcel)

  override fun getLayout(): Int = 0

  companion object {
    @JvmField
    val CREATOR = creator(::TextStickerQuickOption) { arrayOfNulls<TextStickerQuickOption>(it) }
  }
}
