// Stand-in for the editor SDK's missing part (serializer PESDK file format, PESDKFileGaussianFocus): the gaussian focus: all of the image blurred.
package ly.img.android.serializer._3._0._0

import ly.img.android.serializer._3.type.Required

data class PESDKFileGaussianFocus(
  @Required override var type: String = "gaussian",
  @Required var options: PESDKFileGaussianFocusOptions = PESDKFileGaussianFocusOptions(),
) : PESDKFileFocusOptions()
