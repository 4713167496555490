// Stand-in for the editor SDK's missing part (backend.exif.Exify): the EXIF tag ids the savers set.
package ly.img.android.pesdk.backend.exif

object Exify {
  object TAG {
    /** The orientation tag (0x0112). */
    const val ORIENTATION = 0x0112
  }
}
