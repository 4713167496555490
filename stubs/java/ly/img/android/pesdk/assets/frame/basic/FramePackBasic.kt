// Stand-in for the editor SDK's missing part (asset pack module FramePackBasic). The pack's assets (images, LUTs,
// fonts) are not in the tree and no registry serves them: the pack is empty.
package ly.img.android.pesdk.assets.frame.basic

import ly.img.android.pesdk.ui.panels.item.AbstractIdItem

object FramePackBasic {
  @JvmStatic
  fun getFramePack(): List<AbstractIdItem> = emptyList()
}
