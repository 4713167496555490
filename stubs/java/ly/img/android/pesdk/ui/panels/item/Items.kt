// Stand-in for the editor SDK's missing part (ui.panels.item base classes): list items of the editor's
// menus, with a name (string or resource) and an optional icon. Only the members the SDK code calls.
package ly.img.android.pesdk.ui.panels.item

import android.os.Parcel
import android.os.Parcelable
import android.view.View
import androidx.annotation.StringRes
import ly.img.android.PESDK
import ly.img.android.pesdk.backend.decoder.ImageSource
import ly.img.android.pesdk.ui.adapter.DataSourceListAdapter

/** An item of an editor list: name and icon. */
abstract class AbstractItem : Parcelable {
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

  open fun getName(): String? = nameValue ?: if (nameRes != 0) PESDK.getAppResource().getString(nameRes) else null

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
  private val idValue: String

  constructor(id: String) : super() {
    idValue = id
  }

  constructor(id: String, @StringRes name: Int, source: ImageSource?) : super(name, source) {
    idValue = id
  }

  constructor(id: String, name: String?, source: ImageSource?) : super(name, source) {
    idValue = id
  }

  protected constructor(parcel: Parcel) : super(parcel) {
    idValue = parcel.readString()!!
  }

  open fun getId(): String = idValue

  override fun writeToParcel(dest: Parcel, flags: Int) {
    super.writeToParcel(dest, flags)
    dest.writeString(idValue)
  }
}

/** An option of a tool panel, named by an int id. */
abstract class OptionItem : AbstractItem {
  private val idValue: Int

  constructor(id: Int) : super() {
    idValue = id
  }

  constructor(id: Int, @StringRes name: Int, source: ImageSource?) : super(name, source) {
    idValue = id
  }

  constructor(id: Int, name: String?, source: ImageSource?) : super(name, source) {
    idValue = id
  }

  protected constructor(parcel: Parcel) : super(parcel) {
    idValue = parcel.readInt()
  }

  open fun getId(): Int = idValue

  val id: Int
    get() = getId()

  override fun writeToParcel(dest: Parcel, flags: Int) {
    super.writeToParcel(dest, flags)
    dest.writeInt(idValue)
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
    val CREATOR = object : Parcelable.Creator<ToolItem> {
      override fun createFromParcel(source: Parcel) = ToolItem(source)
      override fun newArray(size: Int): Array<ToolItem?> = arrayOfNulls(size)
    }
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
    val CREATOR = object : Parcelable.Creator<OverlayItem> {
      override fun createFromParcel(source: Parcel) = OverlayItem(source)
      override fun newArray(size: Int): Array<OverlayItem?> = arrayOfNulls(size)
    }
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
    val CREATOR = object : Parcelable.Creator<FontItem> {
      override fun createFromParcel(source: Parcel) = FontItem(source)
      override fun newArray(size: Int): Array<FontItem?> = arrayOfNulls(size)
    }
  }
}

/** A category of the sticker tool, holding its stickers. */
open class StickerCategoryItem : AbstractIdItem {
  val items: ArrayList<AbstractIdItem>

  constructor(id: String, @StringRes name: Int, icon: ImageSource?, items: List<AbstractIdItem>) : super(id, name, icon) {
    this.items = ArrayList(items)
  }

  protected constructor(parcel: Parcel) : super(parcel) {
    items = ArrayList()
  }

  override fun getLayout(): Int = 0

  override fun isSelectable(): Boolean = true

  companion object {
    @JvmField
    val CREATOR = object : Parcelable.Creator<StickerCategoryItem> {
      override fun createFromParcel(source: Parcel) = StickerCategoryItem(source)
      override fun newArray(size: Int): Array<StickerCategoryItem?> = arrayOfNulls(size)
    }
  }
}
