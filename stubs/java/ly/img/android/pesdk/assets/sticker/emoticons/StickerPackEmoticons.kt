// Stand-in for the editor SDK's missing part (asset pack module StickerPackEmoticons). The pack's assets (images, LUTs,
// fonts) are not in the tree and no registry serves them: the pack is empty.
package ly.img.android.pesdk.assets.sticker.emoticons

import ly.img.android.pesdk.ui.panels.item.StickerCategoryItem

object StickerPackEmoticons {
  /** The emoticons category, without stickers. */
  @JvmStatic
  fun getStickerCategory() = StickerCategoryItem("imgly_sticker_category_emoticons", 0, null, emptyList())
}
