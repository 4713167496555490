// Stand-in for the editor SDK's missing part (asset pack module StickerPackShapes). The pack's assets (images, LUTs,
// fonts) are not in the tree and no registry serves them: the pack is empty.
package ly.img.android.pesdk.assets.sticker.shapes

import ly.img.android.pesdk.ui.panels.item.StickerCategoryItem

object StickerPackShapes {
  /** The shapes category, without stickers. */
  @JvmStatic
  fun getStickerCategory() = StickerCategoryItem("imgly_sticker_category_shapes", 0, null, emptyList())
}
