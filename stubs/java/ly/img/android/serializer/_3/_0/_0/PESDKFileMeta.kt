// Stand-in for the editor SDK's missing part (serializer PESDK file format, PESDKFileMeta): where and when the file was made.
package ly.img.android.serializer._3._0._0

import java.util.Locale
import ly.img.android.serializer._3.type.IMGLYJsonDate
import ly.img.android.serializer._3.type.WriteAsString

data class PESDKFileMeta(
  var platform: Platform = Platform.ANDROID,
  var version: String = "",
  var createdAt: IMGLYJsonDate? = null,
) {
  @WriteAsString
  enum class Platform {
    ANDROID, IOS, HTML5;

    override fun toString() = name.lowercase(Locale.ROOT)
  }
}
