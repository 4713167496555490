// Stand-in for the editor SDK's missing part (ui.activity: EditorActivity and the photo and video editor
// activities). The editor engine (its preview, drawn with GL) is missing, but the editor side of the first
// commit runs: from the settings list the activity is given it creates the editor session (StateHandler)
// and the panels' registrations, and shows the source, the title and the main menu panel, which offers
// the tools UiConfigMainMenu lists (with no licence, none). Accepting (the accept button: UiStateMenu's
// SAVE_CLICKED) returns RESULT_OK with the result SaveSettings' output mode asks for: with
// EXPORT_IF_NECESSARY and nothing changed the source itself is the result; else EditorSaveState exports.
// Back (UiStateMenu's CLOSE_CLICKED on the main menu) returns RESULT_CANCELED.
package ly.img.android.pesdk.ui.activity

import android.app.Activity
import android.net.Uri
import android.os.Bundle
import ly.img.android.IMGLYProduct
import ly.img.android.pesdk.backend.decoder.ImageSource
import ly.img.android.pesdk.backend.model.EditorSDKResult
import ly.img.android.pesdk.backend.model.constant.OutputMode
import ly.img.android.pesdk.backend.model.state.EditorSaveState
import ly.img.android.pesdk.backend.model.state.LoadSettings
import ly.img.android.pesdk.backend.model.state.SaveSettings
import ly.img.android.pesdk.backend.model.state.manager.SettingsList
import ly.img.android.pesdk.backend.model.state.manager.StateHandler
import ly.img.android.pesdk.ui.R
import ly.img.android.pesdk.ui.model.state.UiConfigTheme
import ly.img.android.pesdk.ui.model.state.UiStateMenu
import ly.img.android.pesdk.ui.widgets.ImageSourceView
import ly.img.internal.sdk_init.SDK_INIT_UI_STATE

abstract class EditorActivity(private val product: IMGLYProduct) : ImgLyActivity() {

  override lateinit var stateHandler: StateHandler
  private lateinit var settingsList: SettingsList

  override fun onCreate(savedInstanceState: Bundle?) {
    settingsList = ImgLyIntent.create(intent).internal_getSettingsList()
    stateHandler = StateHandler(this, settingsList)
    SDK_INIT_UI_STATE.init()
    stateHandler[UiConfigTheme::class].theme.let { if (it != 0) setTheme(it) }
    super.onCreate(savedInstanceState)
    setContentView(R.layout.imgly_activity_editor)
    findViewById<ImageSourceView>(R.id.image).setImageSource(stateHandler[LoadSettings::class].source?.let { ImageSource.create(it) })
    stateHandler.registerSettingsEventListener(this)
  }

  override fun onDestroy() {
    stateHandler.unregisterSettingsEventListener(this)
    super.onDestroy()
  }

  @Deprecated("Deprecated in Java")
  override fun onBackPressed() {
    val menuState = stateHandler[UiStateMenu::class]
    if (menuState.isRootTool) menuState.notifyCloseClicked() else menuState.goBackwards(true)
  }

  /** Accept: the source itself when nothing needs exporting, else the export. */
  open fun onSaveClicked() {
    val source = stateHandler[LoadSettings::class].source
    val saveState = stateHandler[EditorSaveState::class]
    val exportNeeded = stateHandler[SaveSettings::class].outputMode != OutputMode.EXPORT_IF_NECESSARY || saveState.hasOperations(false)
    if (!exportNeeded) {
      finishWith(Activity.RESULT_OK, EditorSDKResult.Status.DONE_WITHOUT_EXPORT, source, source)
    } else {
      saveState.saveResult(this) { _, inputUri, outputUri ->
        finishWith(Activity.RESULT_OK, EditorSDKResult.Status.EXPORT_DONE, inputUri, outputUri)
      }
    }
  }

  /** Back on the main menu: the editor closes without a result. */
  open fun onCloseClicked() {
    val source = stateHandler[LoadSettings::class].source
    finishWith(Activity.RESULT_CANCELED, EditorSDKResult.Status.CANCELED, source, null)
  }

  /** A tool's accept: the tool is left with its changes. */
  open fun onAcceptClicked() = stateHandler[UiStateMenu::class].goBackwards(false)

  /** A tool's cancel: the tool is left and its changes are reverted. */
  open fun onCancelClicked() = stateHandler[UiStateMenu::class].goBackwards(true)

  private fun finishWith(resultCode: Int, status: EditorSDKResult.Status, source: Uri?, result: Uri?) {
    val builder = EditorSDKResult.Builder(status)
    builder.setProduct(product)
    builder.setSourceUri(source)
    builder.setResultUri(result)
    builder.setSettingsList(settingsList)
    setResult(resultCode, builder.intent)
    finish()
  }
}

class PhotoEditorActivity : EditorActivity(IMGLYProduct.PESDK)

class VideoEditorActivity : EditorActivity(IMGLYProduct.VESDK)
