package ly.img.android.pesdk.backend.model.state

import android.os.Parcel
import android.os.Parcelable
import ly.img.android.pesdk.annotations.ImglyEvents
import ly.img.android.pesdk.backend.exif.modes.ExifMode
import ly.img.android.pesdk.backend.exif.modes.ExifModeCopyAll
import ly.img.android.pesdk.backend.model.constant.ImageExportFormat
import ly.img.android.pesdk.backend.model.constant.RevertStrategy

/**
 * Class with the settings used by the PhotoEditor to serialize the image
 */
open class PhotoEditorSaveSettings constructor(
  parcel: Parcel? = null
) : SaveSettings(parcel) {

  companion object {
    @JvmField
    val CREATOR = object : Parcelable.Creator<PhotoEditorSaveSettings> {
      override fun createFromParcel(source: Parcel) = PhotoEditorSaveSettings(source)
      override fun newArray(size: Int) = arrayOfNulls<PhotoEditorSaveSettings>(size)
    }
  }

  /**
   * Here you can control how the exif data will be handled when exporting a image
   */
  var exifMode by NonLiveEvent(null, ExifModeCopyAll(), ExifMode::class.java, RevertStrategy.NONE)

  /**
   * Quality value used when exporting a jpeg image.
   */
  var jpegQuality by NonLiveEvent(Event.JPEG_QUALITY, 80, Int::class.javaObjectType, RevertStrategy.NONE)

  @ImglyEvents
  object Event {
    // These names reuse the EditorSaveState and AbstractSaveSettings prefixes instead of this
    // class name, so listeners subscribed to those strings still receive them.
    const val EXPORT_START = "EditorSaveState.EXPORT_START"
    const val EXPORT_DONE = "EditorSaveState.EXPORT_DONE"
    const val OUTPUT_URI = "AbstractSaveSettings.OUTPUT_URI"
    const val JPEG_QUALITY = "AbstractSaveSettings.JPEG_QUALITY"
  }


  /**
   * Converts the enum to its export format and forwards it to the inherited overload.
   */
  fun setExportFormat(imageExportFormat: ImageExportFormat) {
    setExportFormat(imageExportFormat.getExportFormat())
  }
}
