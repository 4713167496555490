// Stand-in for the editor SDK's missing part (asset pack module OverlayPackBasic). The pack's assets (images, LUTs,
// fonts) are not in the tree and no registry serves them: the pack is empty.
package ly.img.android.pesdk.assets.overlay.basic

import ly.img.android.pesdk.ui.panels.item.OverlayItem

object OverlayPackBasic {
  @JvmStatic
  fun getOverlayPack(): List<OverlayItem> = emptyList()
}
