// Stand-in for the editor SDK's missing part (serializer PESDK file format, PESDKFileTextSpriteOptions): the options of a text.
package ly.img.android.serializer._3._0._0

import android.graphics.Paint
import java.util.Locale
import ly.img.android.serializer._3.type.Required
import ly.img.android.serializer._3.type.WriteAsString

data class PESDKFileTextSpriteOptions(
  @Required var text: String = "",
  @Required var fontIdentifier: String = "",
  @Required var fontSize: Double = 0.0,
  @Required var position: PESDKFileVector = PESDKFileVector(),
  var color: PESDKFileSuperColor = PESDKFileSuperColor(),
  var backgroundColor: PESDKFileSuperColor = PESDKFileSuperColor(),
  var alignment: Alignment = Alignment.CENTER,
  var rotation: Double = 0.0,
  var maxWidth: Double = 0.0,
  var flipHorizontally: Boolean = false,
  var startTime: Double? = null,
  var endTime: Double? = null,
) {
  @WriteAsString
  enum class Alignment {
    LEFT, CENTER, RIGHT;

    override fun toString() = name.lowercase(Locale.ROOT)

    companion object {
      @JvmStatic
      fun fromValue(align: Paint.Align) = when (align) {
        Paint.Align.LEFT -> LEFT
        Paint.Align.CENTER -> CENTER
        Paint.Align.RIGHT -> RIGHT
      }
    }
  }
}
