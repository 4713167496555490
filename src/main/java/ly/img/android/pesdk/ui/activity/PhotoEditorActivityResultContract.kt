package ly.img.android.pesdk.ui.activity

import android.content.Context
import android.content.Intent
import androidx.activity.result.contract.ActivityResultContract
import ly.img.android.IMGLYProduct
import ly.img.android.pesdk.PhotoEditorSettingsList
import ly.img.android.pesdk.backend.model.EditorSDKResult
import ly.img.android.pesdk.backend.model.state.manager.SettingsList

/**
 * This [ActivityResultContract] is used when starting the [PhotoEditorActivity] via [ActivityResultLauncher]s.
 * It creates an [Intent] for the [PhotoEditorActivity] by the passed [SettingsList] for the [PhotoEditorActivity]
 * and parses the result to a [EditorSDKResult].
 *```
 * private val photoEditorResultLauncher = registerForActivityResult(
 *     PhotoEditorActivityResultContract()
 * ) { result: EditorSDKResult? ->
 *
 * }
 *
 * ...
 *      photoEditorResultLauncher.launch(settingsList)
 *```
 * @param activityClass If the PhotoEditor is overriden in the manifest
 *                      this parameter needs to be used to set the Class
 * @constructor Creates a PhotoEditorActivityResultContract
 */
class PhotoEditorActivityResultContract
@JvmOverloads constructor(
    val activityClass: Class<out EditorActivity>? = null
) : ActivityResultContract<SettingsList, EditorSDKResult>() {

  override fun createIntent(context: Context, input: SettingsList): Intent {
    // A null activityClass falls back to the default editor activity class.
    val intent = Intent(context, activityClass ?: PhotoEditorBuilder.activityClass)
    // Writes the settings into this same Intent; the builder object itself is discarded.
    PhotoEditorBuilder(intent).setSettingsList(input)
    return intent
  }

  override fun parseResult(resultCode: Int, intent: Intent?): EditorSDKResult {
    // A null Intent, for example when the system finishes the activity, is reported as
    // CANCELED_BY_SYSTEM instead of returning null.
    return if (intent == null) {
      val result = EditorSDKResult.Builder(EditorSDKResult.Status.CANCELED_BY_SYSTEM)
      result.setProduct(IMGLYProduct.PESDK)
      // An empty, non-persisted settings list stands in so the result always carries a settings
      // list.
      result.setSettingsList(PhotoEditorSettingsList(false))
      result.result
    } else {
      EditorSDKResult(intent)
    }
  }
}
