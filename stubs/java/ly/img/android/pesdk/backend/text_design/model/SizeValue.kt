// Stand-in for the editor SDK's missing part (backend.text_design.model.SizeValue): a width and height.
package ly.img.android.pesdk.backend.text_design.model

import ly.img.android.pesdk.backend.model.ImageSize

data class SizeValue(var width: Float, var height: Float) {
  constructor(size: ImageSize) : this(size.width.toFloat(), size.height.toFloat())
}
