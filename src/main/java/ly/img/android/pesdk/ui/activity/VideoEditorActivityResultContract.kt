package ly.img.android.pesdk.ui.activity

import android.content.Context
import android.content.Intent
import androidx.activity.result.contract.ActivityResultContract
import ly.img.android.IMGLYProduct
import ly.img.android.pesdk.VideoEditorSettingsList
import ly.img.android.pesdk.backend.model.EditorSDKResult
import ly.img.android.pesdk.backend.model.state.manager.SettingsList

/**
 * This [ActivityResultContract] is used when starting the [VideoEditorActivity] via [ActivityResultLauncher]s.
 * It creates an [Intent] for the [VideoEditorActivity] by the passed [SettingsList] for the [VideoEditorActivity]
 * and parses the result to a [EditorSDKResult].
 *```
 * private val videoEditorResultLauncher = registerForActivityResult(
 *     VideoEditorActivityResultContract()
 * ) { result: EditorSDKResult? ->
 *
 * }
 *
 * ...
 *      videoEditorResultLauncher.launch(settingsList)
 *```
 * @param activityClass If the VideoEditor is overriden in the manifest
 *                      this parameter needs to be used to set the Class
 * @constructor Creates a VideoEditorActivityResultContract
 */
class VideoEditorActivityResultContract
@JvmOverloads constructor(
    val activityClass: Class<out EditorActivity>? = null
) : ActivityResultContract<SettingsList, EditorSDKResult>() {

  override fun createIntent(context: Context, input: SettingsList): Intent {
    // A null activityClass falls back to the default video editor class.
    val intent = Intent(context, activityClass ?: VideoEditorBuilder.activityClass)
    // Writes the settings into this same Intent; the builder object itself is discarded.
    VideoEditorBuilder(intent).setSettingsList(input)
    return intent
  }

  override fun parseResult(resultCode: Int, intent: Intent?): EditorSDKResult {
    // A null Intent is reported as CANCELED_BY_SYSTEM so callers always receive a result.
    return if (intent == null) {
      val result = EditorSDKResult.Builder(EditorSDKResult.Status.CANCELED_BY_SYSTEM)
      result.setProduct(IMGLYProduct.VESDK)
      // An empty, non-persisted video settings list stands in for the missing settings.
      result.setSettingsList(VideoEditorSettingsList(false))
      result.result
    } else {
      EditorSDKResult(intent)
    }
  }
}
