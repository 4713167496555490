// Stand-in for the editor SDK's missing part (asset pack module FontPackBasic). The pack's assets (images, LUTs,
// fonts) are not in the tree and no registry serves them: the pack is empty.
package ly.img.android.pesdk.assets.font.basic

import ly.img.android.pesdk.ui.panels.item.FontItem

object FontPackBasic {
  @JvmStatic
  fun getFontPack(): List<FontItem> = emptyList()
}
