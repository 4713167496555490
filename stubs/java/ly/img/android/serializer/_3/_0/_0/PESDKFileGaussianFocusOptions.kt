// Stand-in for the editor SDK's missing part (serializer PESDK file format, PESDKFileGaussianFocusOptions): the options of the gaussian focus.
package ly.img.android.serializer._3._0._0

import ly.img.android.serializer._3.type.Required

data class PESDKFileGaussianFocusOptions(
  var blurRadius: Double = 0.0,
)
