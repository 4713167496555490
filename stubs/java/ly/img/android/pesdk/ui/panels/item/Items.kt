// Stand-in for the editor SDK's missing part (ui.panels.item): the list items of the editor's menus and
// tool configs (tools, overlays, filters, fonts, stickers, colours, crop aspects, folders, options), on
// the bases AbstractItem, AbstractIdItem and OptionItem, each shown in a layout of stubs/res by the
// view holder that binds it; only the members the SDK code calls.
package ly.img.android.pesdk.ui.panels.item

import android.graphics.Paint
import android.os.Parcel
import android.os.Parcelable
import androidx.annotation.StringRes
import ly.img.android.pesdk.backend.decoder.ImageSource
import ly.img.android.pesdk.backend.model.config.CropAspectAsset
import ly.img.android.pesdk.backend.model.config.ColorAsset
import ly.img.android.pesdk.backend.model.config.ImageStickerAsset
import ly.img.android.pesdk.linker.ConfigMap
import ly.img.android.pesdk.ui.R
import ly.img.android.pesdk.ui.adapter.DataSourceListAdapter
import ly.img.android.pesdk.ui.viewholder.ColorViewHolder
import ly.img.android.pesdk.ui.viewholder.CropMaskViewHolder
import ly.img.android.pesdk.ui.viewholder.CropViewHolder
import ly.img.android.pesdk.ui.viewholder.FolderViewHolder
import ly.img.android.pesdk.ui.viewholder.FontPreviewViewHolder
import ly.img.android.pesdk.ui.viewholder.ImageFilterViewHolder
import ly.img.android.pesdk.ui.viewholder.OverlayViewHolder

private fun <T> creator(create: (Parcel) -> T, array: (Int) -> Array<T?>) = object : Parcelable.Creator<T> {
  override fun createFromParcel(source: Parcel) = create(source)
  override fun newArray(size: Int) = array(size)
}

/** A tool of the main menu. */
open class ToolItem : AbstractIdItem {
  constructor(id: String, @StringRes name: Int, icon: ImageSource?) : super(id, name, icon)

  constructor(id: String, name: String?, icon: ImageSource?) : super(id, name, icon)

  protected constructor(parcel: Parcel) : super(parcel)

  override fun getLayout(): Int = R.layout.imgly_list_item_option

  companion object {
    @JvmField
    val CREATOR = creator(::ToolItem) { arrayOfNulls<ToolItem>(it) }
  }
}

/** An overlay of the overlay tool. */
open class OverlayItem : AbstractIdItem {
  constructor(id: String, @StringRes name: Int, icon: ImageSource?) : super(id, name, icon)

  constructor(id: String, name: String?, icon: ImageSource?) : super(id, name, icon)

  protected constructor(parcel: Parcel) : super(parcel)

  override fun getLayout(): Int = R.layout.imgly_list_item_option

  override fun getViewHolderClass(): Class<out DataSourceListAdapter.DataSourceViewHolder<*, *>> = OverlayViewHolder::class.java

  companion object {
    @JvmField
    val CREATOR = creator(::OverlayItem) { arrayOfNulls<OverlayItem>(it) }
  }
}

/** A filter of the filter tool. */
open class FilterItem : AbstractIdItem {
  constructor(id: String, @StringRes name: Int, icon: ImageSource?) : super(id, name, icon)

  constructor(id: String, name: String?, icon: ImageSource?) : super(id, name, icon)

  protected constructor(parcel: Parcel) : super(parcel)

  override fun getLayout(): Int = R.layout.imgly_list_item_filter

  override fun getViewHolderClass(): Class<out DataSourceListAdapter.DataSourceViewHolder<*, *>> = ImageFilterViewHolder::class.java

  companion object {
    @JvmField
    val CREATOR = creator(::FilterItem) { arrayOfNulls<FilterItem>(it) }
  }
}

/** A folder of a list (its entries are shown while it is open). */
open class FolderItem : AbstractIdItem {
  private var open = false

  constructor(id: String, @StringRes name: Int, icon: ImageSource?) : super(id, name, icon)

  protected constructor(parcel: Parcel) : super(parcel) {
    open = parcel.readInt() == 1
  }

  fun isOpen(): Boolean = open

  fun setOpen(open: Boolean) {
    this.open = open
  }

  override fun writeToParcel(dest: Parcel, flags: Int) {
    super.writeToParcel(dest, flags)
    dest.writeInt(if (open) 1 else 0)
  }

  override fun getLayout(): Int = R.layout.imgly_list_item_option

  override fun getViewHolderClass(): Class<out DataSourceListAdapter.DataSourceViewHolder<*, *>> = FolderViewHolder::class.java

  companion object {
    @JvmField
    val CREATOR = creator(::FolderItem) { arrayOfNulls<FolderItem>(it) }
  }
}

/** A font of the text tool. */
open class FontItem : AbstractIdItem {
  constructor(id: String, name: String?) : super(id, name, null)

  protected constructor(parcel: Parcel) : super(parcel)

  override fun getLayout(): Int = R.layout.imgly_list_item_option

  companion object {
    @JvmField
    val CREATOR = creator(::FontItem) { arrayOfNulls<FontItem>(it) }
  }
}

/** The preview of a font in the font list. */
open class FontPreviewItem : AbstractIdItem {
  constructor(id: String, name: String?) : super(id, name, null)

  protected constructor(parcel: Parcel) : super(parcel)

  override fun getLayout(): Int = R.layout.imgly_list_item_font

  override fun getViewHolderClass(): Class<out DataSourceListAdapter.DataSourceViewHolder<*, *>> = FontPreviewViewHolder::class.java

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

  override fun getLayout(): Int = R.layout.imgly_list_item_option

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

  constructor(id: String, name: String?, icon: ImageSource?, stickerList: List<ImageStickerItem>) : super(id, name, icon) {
    this.stickerList = ArrayList(stickerList)
  }

  protected constructor(parcel: Parcel) : super(parcel) {
    stickerList = ArrayList<ImageStickerItem>().also { parcel.readTypedList(it, ImageStickerItem.CREATOR) }
  }

  override fun writeToParcel(dest: Parcel, flags: Int) {
    super.writeToParcel(dest, flags)
    dest.writeTypedList(stickerList)
  }

  override fun getLayout(): Int = ly.img.android.pesdk.ui.sticker.R.layout.imgly_list_item_sticker_category

  companion object {
    @JvmField
    val CREATOR = creator(::StickerCategoryItem) { arrayOfNulls<StickerCategoryItem>(it) }
  }
}

/** The entry that adds a personal sticker from the gallery. */
open class PersonalStickerAddItem : AbstractIdItem {
  constructor(id: String, @StringRes name: Int, icon: ImageSource?) : super(id, name, icon)

  protected constructor(parcel: Parcel) : super(parcel)

  override fun getLayout(): Int = ly.img.android.pesdk.ui.sticker.R.layout.imgly_list_item_sticker_category

  override fun isSelectable(): Boolean = false

  companion object {
    @JvmField
    val CREATOR = creator(::PersonalStickerAddItem) { arrayOfNulls<PersonalStickerAddItem>(it) }
  }
}

/** A crop aspect of the transform tool; its name is the aspect's, or its width : height. */
open class CropAspectItem : AbstractIdItem {
  constructor(id: String) : super(id)

  constructor(id: String, @StringRes name: Int, icon: ImageSource?) : super(id, name, icon)

  constructor(id: String, name: String?, icon: ImageSource?) : super(id, name, icon)

  protected constructor(parcel: Parcel) : super(parcel)

  /** The name, or the aspect's width : height from the asset map. */
  open fun getName(cropAspectMap: ConfigMap<CropAspectAsset>): String? =
    getName() ?: getData(cropAspectMap)?.let { "${it.cropWidth} : ${it.cropHeight}" }

  override fun getLayout(): Int = ly.img.android.pesdk.ui.transform.R.layout.imgly_list_item_crop_toggle

  override fun getViewHolderClass(): Class<out DataSourceListAdapter.DataSourceViewHolder<*, *>> = CropViewHolder::class.java

  companion object {
    @JvmField
    val CREATOR = creator(::CropAspectItem) { arrayOfNulls<CropAspectItem>(it) }
  }
}

/** A crop mask (a shape the image is cut to) of the transform tool. */
open class CropMaskItem : CropAspectItem {
  constructor(id: String, @StringRes name: Int, icon: ImageSource?) : super(id, name, icon)

  protected constructor(parcel: Parcel) : super(parcel)

  override fun getViewHolderClass(): Class<out DataSourceListAdapter.DataSourceViewHolder<*, *>> = CropMaskViewHolder::class.java

  companion object {
    @JvmField
    val CREATOR = creator(::CropMaskItem) { arrayOfNulls<CropMaskItem>(it) }
  }
}

/** An item that stands for several, shown one at a time (next() goes on to the next). */
interface ToggleableItem<T> {
  fun getIds(): Set<String>
  fun setById(id: String)
  fun includesId(id: String?): Boolean
  fun next()
  fun getCurrentItem(): T
}

/** A colour of a colour list. */
open class ColorItem : AbstractItem {
  var data: ColorAsset
    protected set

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

  override fun getLayout(): Int = R.layout.imgly_list_item_color

  override fun getViewHolderClass(): Class<out DataSourceListAdapter.DataSourceViewHolder<*, *>> = ColorViewHolder::class.java

  companion object {
    @JvmField
    val CREATOR = creator(::ColorItem) { arrayOfNulls<ColorItem>(it) }
  }
}

/** The pipette entry of a colour list: its colour is picked from the image at the pipette's position. */
open class ColorPipetteItem : ColorItem {
  var pipettePositionX: Float = 0f
  var pipettePositionY: Float = 0f

  constructor(@StringRes name: Int) : super(name, ColorAsset(0))

  protected constructor(parcel: Parcel) : super(parcel)

  fun setColor(color: Int) {
    data = ColorAsset(color)
  }

  companion object {
    @JvmField
    val CREATOR = creator(::ColorPipetteItem) { arrayOfNulls<ColorPipetteItem>(it) }
  }
}

/** An option of the sticker tool. */
open class StickerOption : OptionItem {
  constructor(id: Int) : super(id)

  constructor(id: Int, @StringRes name: Int, icon: ImageSource?) : super(id, name, icon)

  protected constructor(parcel: Parcel) : super(parcel)

  companion object {
    @JvmField
    val CREATOR = creator(::StickerOption) { arrayOfNulls<StickerOption>(it) }
  }
}

/** A colour option of the sticker tool, showing [color]; [dirtyFlag] marks it for a new thumbnail. */
open class StickerColorOption : StickerOption {
  private var color: Int
  private var dirtyFlag = false

  constructor(id: Int, color: Int) : super(id) {
    this.color = color
  }

  protected constructor(parcel: Parcel) : super(parcel) {
    color = parcel.readInt()
  }

  fun getColor(): Int = color

  fun setColor(color: Int) {
    this.color = color
  }

  fun setDirtyFlag(dirty: Boolean) {
    dirtyFlag = dirty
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

  companion object {
    @JvmField
    val CREATOR = creator(::TextStickerOption) { arrayOfNulls<TextStickerOption>(it) }
  }
}

/** A colour option of the text tool, showing [color]. */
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

  override fun getLayout(): Int = R.layout.imgly_list_item_quick_option

  companion object {
    @JvmField
    val CREATOR = creator(::TextStickerQuickOption) { arrayOfNulls<TextStickerQuickOption>(it) }
  }
}

/** The option of the text design tool that inverts the design; it shows whether it is inverted. */
open class TextDesignInvertOption : ToggleOption {
  private var inverted = false

  constructor(id: Int, @StringRes name: Int, icon: ImageSource) : super(id, name, icon)

  protected constructor(parcel: Parcel) : super(parcel) {
    inverted = parcel.readInt() == 1
  }

  fun setInvertedState(inverted: Boolean) {
    this.inverted = inverted
  }

  override fun onBind(item: android.view.View) {
    super.onBind(item)
    item.isActivated = inverted
  }

  override fun writeToParcel(dest: Parcel, flags: Int) {
    super.writeToParcel(dest, flags)
    dest.writeInt(if (inverted) 1 else 0)
  }

  companion object {
    @JvmField
    val CREATOR = creator(::TextDesignInvertOption) { arrayOfNulls<TextDesignInvertOption>(it) }
  }
}
