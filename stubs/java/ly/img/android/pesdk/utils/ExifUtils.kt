// Stand-in for the editor SDK's missing part (pesdk.utils.ExifUtils): notes on the EXIF data the export
// writes.
package ly.img.android.pesdk.utils

import android.net.Uri
import android.util.Log

object ExifUtils {
  /** Warns that the export copies the EXIF data (such as the location) of the source. */
  @JvmStatic
  fun printRedactionWarning(source: Uri) {
    Log.w("IMGLY", "The export copies the EXIF data of $source, which may hold the location: remove it where it must not be shared")
  }
}
