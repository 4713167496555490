// Stand-in for the editor SDK's missing part (pesdk.utils.DownloadUtils): a picked media uri made local:
// content that is not a local file or content uri is copied into the app's cache first.
package ly.img.android.pesdk.utils

import android.content.ContentResolver
import android.net.Uri
import java.io.File
import java.net.URL
import ly.img.android.IMGLY
import ly.img.android.pesdk.backend.model.state.manager.StateHandler

object DownloadUtils {
  /** The uri itself when it is local; else the uri of a local copy (null if it can't be fetched). */
  @JvmStatic
  fun downloadIfNeeded(stateHandler: StateHandler?, uri: Uri): Uri? {
    if (uri.scheme == null || uri.scheme == ContentResolver.SCHEME_FILE || uri.scheme == ContentResolver.SCHEME_CONTENT ||
      uri.scheme == ContentResolver.SCHEME_ANDROID_RESOURCE) {
      return uri
    }
    val context = stateHandler?.context ?: IMGLY.getAppContext()
    return try {
      val file = File.createTempFile("imgly_download_", null, context.cacheDir)
      URL(uri.toString()).openStream().use { input -> file.outputStream().use { input.copyTo(it) } }
      Uri.fromFile(file)
    } catch (e: Exception) {
      e.printStackTrace()
      null
    }
  }
}
