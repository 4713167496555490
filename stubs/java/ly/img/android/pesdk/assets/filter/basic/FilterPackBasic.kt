// Stand-in for the editor SDK's missing part (asset pack module FilterPackBasic). The pack's assets (images, LUTs,
// fonts) are not in the tree and no registry serves them: the pack is empty.
package ly.img.android.pesdk.assets.filter.basic

import ly.img.android.pesdk.ui.panels.item.AbstractIdItem

object FilterPackBasic {
  @JvmStatic
  fun getFilterPack(): List<AbstractIdItem> = emptyList()
}
