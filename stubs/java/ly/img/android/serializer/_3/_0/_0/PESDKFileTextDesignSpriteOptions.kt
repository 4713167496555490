// Stand-in for the editor SDK's missing part (serializer PESDK file format, PESDKFileTextDesignSpriteOptions): the options of a text design.
package ly.img.android.serializer._3._0._0

import ly.img.android.serializer._3.type.Required

data class PESDKFileTextDesignSpriteOptions(
  @Required var identifier: String = "",
  @Required var text: String = "",
  @Required var seed: Long = 0L,
  @Required var position: PESDKFileVector = PESDKFileVector(),
  @Required var width: Double = 0.0,
  var color: PESDKFileSuperColor = PESDKFileSuperColor(),
  var padding: Double = 0.0,
  var rotation: Double = 0.0,
  var inverted: Boolean = false,
  var flipHorizontally: Boolean = false,
  var startTime: Double? = null,
  var endTime: Double? = null,
)
