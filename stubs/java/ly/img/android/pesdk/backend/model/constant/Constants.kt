// Stand-in for the editor SDK's missing part (backend.model.constant): only the called values.
package ly.img.android.pesdk.backend.model.constant

/** How a settings value is saved for undo/redo and restored. */
enum class RevertStrategy { NONE, PRIMITIVE, CLONE_REVERT, SETTINGS_LIST_REVERT, REVERTIBLE_INTERFACE }

/** When the editor writes an output file. */
enum class OutputMode { EXPORT_ALWAYS, EXPORT_IF_NECESSARY }

/** The file format of an export; AUTO takes the source's. */
enum class ExportFormat(val fileExtension: String, val mimeType: String) {
  AUTO("", ""),
  IMAGE_JPEG(".jpg", "image/jpeg"),
  IMAGE_PNG(".png", "image/png"),
  VIDEO_MP4(".mp4", "video/mp4")
}

/** Where an export is written: a temporary file, the uri the app gave, or a new gallery entry. */
enum class OutputType { TEMP, USER_URI, GALLERY_URI }

/** How a layer is blended onto the image below it. */
enum class BlendMode(val id: String) {
  NORMAL("normal"),
  DARKEN("darken"),
  MULTIPLY("multiply"),
  COLOR_BURN("color_burn"),
  LIGHTEN("lighten"),
  SCREEN("screen"),
  OVERLAY("overlay"),
  SOFT_LIGHT("soft_light"),
  HARD_LIGHT("hard_light")
}
