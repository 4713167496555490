// Stand-in for the editor SDK's missing part (ly.img.android core: product, features, app context).
// No registry serves the SDK. There is no licence file and no licence loader: no feature is licensed,
// so every hasFeature(...) check answers false (see StateHandler/SettingsList stand-ins).
package ly.img.android

import android.content.Context
import android.content.res.Resources
import android.net.Uri
import android.webkit.MimeTypeMap

/** The licensed features the SDK code asks for. */
enum class Feature {
  TRANSFORM, FILTER, ADJUSTMENTS, FOCUS, STICKER, TEXT, TEXT_DESIGN, OVERLAY, FRAME, BRUSH, TRIM, AUDIO, COMPOSITION,
  VIDEO_LIBRARY
}

/** The SDK flavour: photo editor or video editor. */
enum class IMGLYProduct { PESDK, VESDK }

/** The application context, taken from the running application (the SDK's own initializer is missing). */
object IMGLY {
  @JvmStatic
  val appContext: Context
    get() = Class.forName("android.app.ActivityThread").getMethod("currentApplication").invoke(null) as Context

  @JvmStatic
  fun getAppResource(): Resources = appContext.resources
}

object PESDK {
  @JvmStatic
  fun getAppContext(): Context = IMGLY.appContext

  @JvmStatic
  fun getAppResource(): Resources = IMGLY.appContext.resources
}

/** Kind of a source uri, from its mime type. */
enum class SourceType {
  UNKNOWN, BROKEN, IMAGE, VIDEO;

  companion object {
    @JvmStatic
    fun detectTypeSafe(uri: Uri?): SourceType {
      if (uri == null) return UNKNOWN
      val mime = try {
        IMGLY.appContext.contentResolver.getType(uri)
      } catch (e: Exception) {
        null
      } ?: MimeTypeMap.getSingleton().getMimeTypeFromExtension(MimeTypeMap.getFileExtensionFromUrl(uri.toString()))
      return when {
        mime == null -> UNKNOWN
        mime.startsWith("image/") -> IMAGE
        mime.startsWith("video/") -> VIDEO
        else -> UNKNOWN
      }
    }
  }
}
