// Stand-in for the editor SDK's missing part (backend.model.state.SaveSettings): how and where the editor
// saves its result. The product's own save settings (PhotoEditorSaveSettings, VideoEditorSaveSettings)
// are the model that a session hands out for this class.
package ly.img.android.pesdk.backend.model.state

import android.net.Uri
import android.os.Parcel
import ly.img.android.pesdk.backend.model.constant.ExportFormat
import ly.img.android.pesdk.backend.model.constant.OutputMode
import ly.img.android.pesdk.backend.model.constant.OutputType
import ly.img.android.pesdk.backend.model.state.manager.ImglySettings

abstract class SaveSettings(parcel: Parcel? = null) : ImglySettings(parcel) {

  /** When the editor writes an output file. */
  var outputMode: OutputMode by value(OutputMode.EXPORT_ALWAYS)

  /** Where the output is written. */
  var outputType: OutputType by value(OutputType.TEMP)

  /** The output uri, for [OutputType.USER_URI]. */
  var outputUri: Uri? by value(null, callOnChange = "AbstractSaveSettings.OUTPUT_URI")

  /** The gallery folder, for [OutputType.GALLERY_URI]. */
  var outputFolder: String? by value(null)

  /** The gallery file name (without extension), for [OutputType.GALLERY_URI]. */
  var outputName: String? by value(null)

  private var exportFormatValue: ExportFormat by value(ExportFormat.AUTO)

  /** The file format of the output. */
  val exportFormat: ExportFormat
    get() = exportFormatValue

  fun setExportFormat(exportFormat: ExportFormat) {
    exportFormatValue = exportFormat
  }

  companion object {
    /** The name as a file name: characters that a file name can't hold become '_'. */
    @JvmStatic
    fun convertFileName(name: String): String = name.replace(Regex("[\\\\/:*?\"<>|\\u0000-\\u001f]"), "_")
  }
}
