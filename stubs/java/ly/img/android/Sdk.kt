// Stand-in for the editor SDK's missing part (ly.img.android core: product, features, app context).
// No registry serves the SDK. There is no licence file and no licence loader: no feature is licensed,
// so every hasFeature(...) check answers false (see StateHandler/SettingsList stand-ins).
package ly.img.android

import android.content.Context
import android.content.res.Resources
import android.graphics.Bitmap
import android.graphics.RectF
import android.net.Uri
import android.webkit.MimeTypeMap

/** The licensed features the SDK code asks for. */
enum class Feature {
  TRANSFORM, FILTER, ADJUSTMENTS, FOCUS, STICKER, TEXT, TEXT_DESIGN, OVERLAY, FRAME, BRUSH, TRIM, AUDIO, COMPOSITION,
  VIDEO_LIBRARY
}

/** The SDK flavour: photo editor or video editor. */
enum class IMGLYProduct {
  PESDK, VESDK;

  /** Whether the product shows its branding: without a licence it always does. */
  fun hasBranding(): Boolean = true

  /** An export of the product was saved (counted by a licence, and there is none). */
  fun saveEdit() {}

  companion object {
    /** The product of the editor session that the context belongs to (the photo editor outside one). */
    @JvmStatic
    fun getProductOfContext(context: Context): IMGLYProduct = try {
      ly.img.android.pesdk.backend.model.state.manager.StateHandler.findInViewContext(context).product
    } catch (e: ly.img.android.pesdk.backend.model.state.manager.StateHandler.StateHandlerNotFoundException) {
      PESDK
    }
  }
}

/** Build facts of the SDK. */
object PESDKInit {
  const val VERSION_NAME: String = ly.img.android.sdk._IMGLYInternalConfig_.versionName
}

/** The application context, taken from the running application (the SDK's own initializer is missing). */
object IMGLY {
  @get:JvmName("appContextOfApplication")
  val appContext: Context
    get() = Class.forName("android.app.ActivityThread").getMethod("currentApplication").invoke(null) as Context

  @JvmStatic
  fun getAppContext(): Context = appContext

  @JvmStatic
  fun getAppResource(): Resources = appContext.resources

  @JvmStatic
  fun getAppSystemService(name: String): Any? = appContext.getSystemService(name)
}

object PESDK {
  /**
   * Fits the SDK's branding mark into the bounds of the bitmap. The mark's art is not part of this
   * build: the bitmap is returned as it is.
   */
  @JvmStatic
  fun checkFitting(bitmap: Bitmap, bounds: RectF, x: Float, y: Float): Bitmap = bitmap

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
