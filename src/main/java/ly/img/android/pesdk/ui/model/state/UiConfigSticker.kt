/*
 * Holds the sticker tool's UI configuration: the sticker category lists, the option and
 * quick-option toolbars and the color palette. Each list is stored through a ValueImp delegate
 * from ImglySettings with RevertStrategy.PRIMITIVE and a prefilled default. onCreate trims the
 * defaults to match the running product. addToPersonalStickerList then grows one reserved category
 * inside stickerLists. Instances are parcelable through CREATOR and the parcel constructor.
 */
package ly.img.android.pesdk.ui.model.state

import android.os.Parcel
import android.os.Parcelable
import ly.img.android.IMGLYProduct
import ly.img.android.pesdk.annotations.StateEvents
import ly.img.android.pesdk.backend.decoder.ImageSource
import ly.img.android.pesdk.backend.model.config.ColorAsset
import ly.img.android.pesdk.backend.model.constant.RevertStrategy
import ly.img.android.pesdk.backend.model.state.manager.ImglySettings
import ly.img.android.pesdk.ui.panels.StickerOptionToolPanel
import ly.img.android.pesdk.ui.panels.item.AbstractIdItem
import ly.img.android.pesdk.ui.panels.item.ActivatableOption
import ly.img.android.pesdk.ui.panels.item.ColorItem
import ly.img.android.pesdk.ui.panels.item.ColorPipetteItem
import ly.img.android.pesdk.ui.panels.item.HistoryOption
import ly.img.android.pesdk.ui.panels.item.ImageStickerItem
import ly.img.android.pesdk.ui.panels.item.OptionItem
import ly.img.android.pesdk.ui.panels.item.PersonalStickerAddItem
import ly.img.android.pesdk.ui.panels.item.QuickOptionItem
import ly.img.android.pesdk.ui.panels.item.SpaceFillItem
import ly.img.android.pesdk.ui.panels.item.StickerCategoryItem
import ly.img.android.pesdk.ui.panels.item.StickerColorOption
import ly.img.android.pesdk.ui.panels.item.StickerOption
import ly.img.android.pesdk.ui.panels.item.ToggleOption
import ly.img.android.pesdk.ui.sticker.R
import ly.img.android.pesdk.ui.utils.DataSourceIdItemList
import ly.img.android.pesdk.utils.DataSourceArrayList

/**
 * All Sticker configuration
 */
open class UiConfigSticker : ImglySettings {

  /**
   * Private, so the list object can only be swapped inside this class; other code reads it through
   * stickerLists and changes its contents with set, add or index assignment.
   */
  @Suppress("UNCHECKED_CAST")
  private var stickerListsValue: DataSourceIdItemList<AbstractIdItem> by ValueImp(
      DataSourceIdItemList<AbstractIdItem>(),
      DataSourceIdItemList::class.java as Class<DataSourceIdItemList<AbstractIdItem>>,
      RevertStrategy.PRIMITIVE,
      true,
      arrayOf(),
      null, null, null, null, null
  )

  /**
   * All Sticker lists that added to the editor
   *
   * see [StickerCategoryItem]
   */
  val stickerLists: DataSourceIdItemList<AbstractIdItem>
    get() = stickerListsValue

  /**
   * Options that will be displayed.
   * see: [OptionItem]
   */
  @Suppress("UNCHECKED_CAST")
  var optionList: DataSourceArrayList<OptionItem> by ValueImp(
      DataSourceArrayList<OptionItem>().apply {
        // The duration entry added here is removed again in onCreate whenever the product is not
        // VESDK.
        add(StickerOption(StickerOptionToolPanel.OPTION_DURATION))
        add(StickerOption(StickerOptionToolPanel.OPTION_REPLACE))
        add(StickerOption(StickerOptionToolPanel.OPTION_OPACITY))
        add(ActivatableOption(StickerOptionToolPanel.OPTION_REMOVE_BG, R.string.pesdk_sticker_button_remove_bg, ly.img.android.pesdk.ui.R.drawable.imgly_icon_option_bgremoval))
        add(StickerColorOption(StickerOptionToolPanel.OPTION_COLOR_COLORIZED, 0))
        add(StickerColorOption(StickerOptionToolPanel.OPTION_COLOR_SOLID, 0))
        add(StickerOption(StickerOptionToolPanel.OPTION_BRIGHTNESS))
        add(StickerOption(StickerOptionToolPanel.OPTION_CONTRAST))
        add(StickerOption(StickerOptionToolPanel.OPTION_SATURATION))
      },
      DataSourceArrayList::class.java as Class<DataSourceArrayList<OptionItem>>,
      RevertStrategy.PRIMITIVE,
      true,
      arrayOf(),
      null, null, null, null, null
  )

  /**
   * Quick options default to add and delete, a spacer, flip and bring-to-front, a second spacer,
   * then undo and redo.
   */
  @Suppress("UNCHECKED_CAST")
  var quickOptionList: DataSourceArrayList<OptionItem> by ValueImp(
      DataSourceArrayList<OptionItem>().apply {
        // ~ Sticker
        add(QuickOptionItem(StickerOptionToolPanel.OPTION_ADD, R.string.pesdk_sticker_button_add, ImageSource.create(ly.img.android.pesdk.ui.R.drawable.imgly_icon_add)))
        add(QuickOptionItem(StickerOptionToolPanel.OPTION_DELETE, R.string.pesdk_sticker_button_delete, ImageSource.create(ly.img.android.pesdk.ui.R.drawable.imgly_icon_delete)))
        // This here is a SpaceFillItem. It will add some space between the other Items.
        add(SpaceFillItem(1))
        add(QuickOptionItem(StickerOptionToolPanel.OPTION_FLIP_H, R.string.pesdk_sticker_button_flipH, ImageSource.create(ly.img.android.pesdk.ui.R.drawable.imgly_icon_horizontal_flip)))
        add(ToggleOption(StickerOptionToolPanel.OPTION_TO_FRONT, R.string.pesdk_sticker_button_bringToFront, ImageSource.create(ly.img.android.pesdk.ui.R.drawable.imgly_icon_to_front)))
        // This second spacer separates the sticker actions from the history buttons that follow.
        add(SpaceFillItem(1))
        // ~ Default
        add(HistoryOption(StickerOptionToolPanel.OPTION_UNDO, ly.img.android.pesdk.ui.R.drawable.imgly_icon_undo, false))
        add(HistoryOption(StickerOptionToolPanel.OPTION_REDO, ly.img.android.pesdk.ui.R.drawable.imgly_icon_redo, false))
      },
      DataSourceArrayList::class.java as Class<DataSourceArrayList<OptionItem>>,
      RevertStrategy.PRIMITIVE,
      true,
      arrayOf(),
      null, null, null, null, null
  )

  /**
   * Its setter is private, so callers replace the palette's contents through the
   * setStickerColorList overloads instead of assigning a new list.
   */
  @Suppress("UNCHECKED_CAST")
  var stickerColorList: DataSourceArrayList<ColorItem> by ValueImp(
      DataSourceArrayList<ColorItem>().apply {
        // The pipette entry comes first and carries only a title, not a fixed ColorAsset like the
        // entries below it.
        add(ColorPipetteItem(ly.img.android.pesdk.ui.R.string.pesdk_common_title_pipettableColor))
        // The alpha byte is zero, so this entry is fully transparent.
        add(ColorItem(ly.img.android.pesdk.ui.R.string.pesdk_common_title_transparentColor, ColorAsset(0x00000000)))
        // 0xFFFFFFFF exceeds Int.MAX_VALUE, so Kotlin types the literal as Long. toInt() keeps the
        // low 32 bits and gives the negative Int with the same ARGB bits.
        add(ColorItem(ly.img.android.pesdk.ui.R.string.pesdk_common_title_whiteColor, ColorAsset(0xFFFFFFFF.toInt())))
        add(ColorItem(ly.img.android.pesdk.ui.R.string.pesdk_common_title_grayColor, ColorAsset(0xFF7D7D7D.toInt())))
        add(ColorItem(ly.img.android.pesdk.ui.R.string.pesdk_common_title_blackColor, ColorAsset(0xFF000000.toInt())))
        add(ColorItem(ly.img.android.pesdk.ui.R.string.pesdk_common_title_lightBlueColor, ColorAsset(0xFF66CCFF.toInt())))
        add(ColorItem(ly.img.android.pesdk.ui.R.string.pesdk_common_title_blueColor, ColorAsset(0xFF6686FF.toInt())))
        add(ColorItem(ly.img.android.pesdk.ui.R.string.pesdk_common_title_purpleColor, ColorAsset(0xFF8666FF.toInt())))
        add(ColorItem(ly.img.android.pesdk.ui.R.string.pesdk_common_title_orchidColor, ColorAsset(0xFFBD67E3.toInt())))
        add(ColorItem(ly.img.android.pesdk.ui.R.string.pesdk_common_title_pinkColor, ColorAsset(0xFFFF65CB.toInt())))
        add(ColorItem(ly.img.android.pesdk.ui.R.string.pesdk_common_title_redColor, ColorAsset(0xFFE75050.toInt())))
        add(ColorItem(ly.img.android.pesdk.ui.R.string.pesdk_common_title_orangeColor, ColorAsset(0xFFF28855.toInt())))
        add(ColorItem(ly.img.android.pesdk.ui.R.string.pesdk_common_title_goldColor, ColorAsset(0xFFFECC66.toInt())))
        add(ColorItem(ly.img.android.pesdk.ui.R.string.pesdk_common_title_yellowColor, ColorAsset(0xFFFFF763.toInt())))
        add(ColorItem(ly.img.android.pesdk.ui.R.string.pesdk_common_title_oliveColor, ColorAsset(0xFFCBFF65.toInt())))
        add(ColorItem(ly.img.android.pesdk.ui.R.string.pesdk_common_title_greenColor, ColorAsset(0xFF9CEF96.toInt())))
        add(ColorItem(ly.img.android.pesdk.ui.R.string.pesdk_common_title_aquamarinColor, ColorAsset(0xFF54FFEA.toInt())))
      },
      DataSourceArrayList::class.java as Class<DataSourceArrayList<ColorItem>>,
      RevertStrategy.PRIMITIVE,
      true,
      arrayOf(),
      null, null, null, null, null
  )
    private set

  /**
   * The parcel defaults to null for a fresh instance, while CREATOR passes a real parcel to
   * rebuild a saved one.
   */
  constructor(parcel: Parcel? = null) : super(parcel)

  /**
   * super.onCreate runs first, so product is read after the base class has finished its own setup.
   */
  override fun onCreate() {
    super.onCreate()
    // Options that are only available in the video editor are dropped for other products.
    if (product != IMGLYProduct.VESDK) {
      // removeAll drops every entry with that id and does nothing if a caller has already replaced
      // the list without it.
      optionList.removeAll { it.id == StickerOptionToolPanel.OPTION_DURATION }
    }
  }

  /**
   * Both overloads replace the whole content of the existing stickerLists object rather than
   * assigning a new one.
   */
  fun setStickerLists(stickerLists: List<AbstractIdItem>) {
    this.stickerLists.set(stickerLists)
  }

  fun setStickerLists(vararg stickerLists: AbstractIdItem) {
    this.stickerLists.set(listOf(*stickerLists))
  }

  /**
   * Returns null when no entry has the id, and this includes a null id.
   */
  @Suppress("FunctionName")
  fun getStickerList(id: String?): AbstractIdItem? {
    return stickerLists.findById(id)
  }

  /**
   * The vararg array is spread into a new List before being handed to set.
   */
  fun setStickerColorList(vararg stickerColorList: ColorItem) {
    this.stickerColorList.set(listOf(*stickerColorList))
  }

  fun setStickerColorList(stickerColorList: List<ColorItem>) {
    this.stickerColorList.set(stickerColorList)
  }

  /**
   * Add Item to the predefined CategoryItem with the ID [PERSONAL_STICKER_CATEGORY_ID].
   * When the id does not exist yet, then it will be added to the list by the Name
   * [ly.img.android.pesdk.ui.sticker.R.string.pesdk_sticker_category_name_custom].
   */
  fun addToPersonalStickerList(imageStickerItem: ImageStickerItem) {
    val id = PERSONAL_STICKER_CATEGORY_ID

    // as? gives null both when the id is absent and when the entry with that id is not a
    // StickerCategoryItem. Both cases take the insert path below.
    val stickerCategoryItem = getStickerList(id) as? StickerCategoryItem
    // A copy is built instead of adding to the existing category's list. The old item keeps its
    // stickers, and the category is swapped as a whole.
    val stickerList = if (stickerCategoryItem == null) {
      // If the StickerList does not exist yet, then only use a list with 1 init size.
      ArrayList(1)
    } else {
      // But when the list exists, copy its stickers into a new array list.
      ArrayList(stickerCategoryItem.stickerList)
    }
    stickerList.add(imageStickerItem)

    // If the category exists, this finds its own index. If not, it finds the first entry that is
    // not a PersonalStickerAddItem. For example, with [AddItem, CatA] and no personal category,
    // target is 1 and the new category lands between AddItem and CatA. With an empty list, or one
    // holding only add items, target is -1.
    val target = stickerLists.run {
      indexOfFirst { it !is PersonalStickerAddItem && (it.id == id || stickerCategoryItem == null) }
    }

    // The category thumbnail is taken from the sticker just added, so each call moves it to the
    // newest sticker.
    val newStickerCategoryItem = StickerCategoryItem(
        id,
        R.string.pesdk_sticker_category_name_custom,
        imageStickerItem.thumbnailSource,
        stickerList
    )
    // With target -1 the category is appended, and the branch order matters here. A -1 index must
    // never reach add(target, …) or the index set.
    when {
      // Add the 'Personal' item at the end of the sticker list
      target <= -1 -> stickerLists.add(newStickerCategoryItem)
      // Insert a new list item after the PersonalStickerAddItem
      stickerCategoryItem == null -> stickerLists.add(target, newStickerCategoryItem)
      // Replace the old list with a new one
      else -> stickerLists[target] = newStickerCategoryItem
    }
  }

  /**
   * Always reports false, whatever the lists currently hold.
   */
  override fun hasChanges(): Boolean {
    return false
  }

  override fun clone(): Any {
    return super.clone()
  }

  /**
   * Declares no constants, so this settings class names no state events of its own.
   */
  @StateEvents
  enum class Event

  companion object {
    /**
     * Reserved id that addToPersonalStickerList looks up and creates in stickerLists.
     */
    const val PERSONAL_STICKER_CATEGORY_ID = "imgly_sticker_category_personal"

    @JvmField
    val CREATOR: Parcelable.Creator<UiConfigSticker> = object : Parcelable.Creator<UiConfigSticker> {

      // Entries start as null and are filled in by the caller.
      override fun newArray(size: Int): Array<UiConfigSticker?> {
        return arrayOfNulls(size)
      }

      // Delegates to the parcel constructor, so restored instances go through the same
      // super(parcel) path.
      override fun createFromParcel(source: Parcel): UiConfigSticker {
        return UiConfigSticker(source)
      }

    }
  }
}
