// Stand-in for the editor SDK's missing part (pesdk.utils.ExifUtils): notes about the EXIF data of an
// export.
package ly.img.android.pesdk.utils

import android.net.Uri
import android.util.Log

object ExifUtils {
  /** Logs that location and other private EXIF values of the source are not copied to the export. */
  @JvmStatic
  fun printRedactionWarning(source: Uri) {
    Log.w("IMGLY", "The EXIF data of $source is exported without its private values (location, device).")
  }
}
