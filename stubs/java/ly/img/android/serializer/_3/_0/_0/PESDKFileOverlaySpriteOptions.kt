// Stand-in for the editor SDK's missing part (serializer PESDK file format, PESDKFileOverlaySpriteOptions): which overlay, its blend mode and intensity.
package ly.img.android.serializer._3._0._0

import java.util.Locale
import ly.img.android.serializer._3.type.Required
import ly.img.android.serializer._3.type.WriteAsString

data class PESDKFileOverlaySpriteOptions(
  @Required var identifier: String = "",
  var blendMode: BlendMode = BlendMode.NORMAL,
  var intensity: Float = 1f,
) {
  @WriteAsString
  enum class BlendMode(private val value: String) {
    NORMAL("normal"), OVERLAY("overlay"), HARD_LIGHT("hardlight"), SOFT_LIGHT("softlight"), MULTIPLY("multiply"),
    DARKEN("darken"), LIGHTEN("lighten"), SCREEN("screen"), COLOR_BURN("colorburn");

    override fun toString() = value

    companion object {
      /** The blend mode whose name ends a blend mode id ("hardlight" or "..._hard_light"); null for none. */
      @JvmStatic
      fun forValue(value: String): BlendMode? {
        val name = value.lowercase(Locale.ROOT).replace("_", "")
        return values().firstOrNull { name.endsWith(it.value) }
      }
    }
  }
}
