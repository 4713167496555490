// Stand-in for the editor SDK's missing part (pesdk.utils.StorageUtils): new gallery entries for
// exports, made through the MediaStore (pending until the export is written).
package ly.img.android.pesdk.utils

import android.content.ContentValues
import android.content.Context
import android.net.Uri
import android.os.Environment
import android.provider.MediaStore
import ly.img.android.pesdk.backend.model.constant.ExportFormat

object StorageUtils {
  /** A new pending gallery entry for an export of the format, in the folder, named [fileName]; null if none could be made. */
  @JvmStatic
  fun generateGalleryUri(context: Context, exportFormat: ExportFormat, folder: String, fileName: String): Uri? {
    val isVideo = exportFormat == ExportFormat.VIDEO_MP4
    val values = ContentValues().apply {
      put(MediaStore.MediaColumns.DISPLAY_NAME, fileName + exportFormat.fileExtension)
      put(MediaStore.MediaColumns.MIME_TYPE, exportFormat.mimeType)
      put(
        MediaStore.MediaColumns.RELATIVE_PATH,
        (if (isVideo) Environment.DIRECTORY_MOVIES else Environment.DIRECTORY_PICTURES) + "/" + folder
      )
      put(MediaStore.MediaColumns.IS_PENDING, 1)
    }
    val collection = if (isVideo) MediaStore.Video.Media.EXTERNAL_CONTENT_URI else MediaStore.Images.Media.EXTERNAL_CONTENT_URI
    return try {
      context.contentResolver.insert(collection, values)
    } catch (e: Exception) {
      e.printStackTrace()
      null
    }
  }

  /** The same, handing the entry (or null) to the callback. */
  @JvmStatic
  fun generateGalleryUri(context: Context, exportFormat: ExportFormat, folder: String, fileName: String, callback: (Uri?) -> Unit) {
    callback(generateGalleryUri(context, exportFormat, folder, fileName))
  }

  /** The export is written: the gallery entry stops being pending. */
  @JvmStatic
  fun setGalleryUriDone(uri: Uri) {
    val values = ContentValues().apply { put(MediaStore.MediaColumns.IS_PENDING, 0) }
    ly.img.android.IMGLY.getAppContext().contentResolver.update(uri, values, null, null)
  }
}
