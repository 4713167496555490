// Stand-in for the editor SDK's missing part (ui.model.data): the registered tool panels and titles.
package ly.img.android.pesdk.ui.model.data

import android.os.Parcel
import ly.img.android.pesdk.backend.model.config.AbstractAsset
import ly.img.android.pesdk.backend.model.state.manager.StateHandler
import ly.img.android.pesdk.ui.panels.AbstractToolPanel

/** A tool panel under its tool id. */
open class PanelData(id: String, val panelClass: Class<out AbstractToolPanel>) : AbstractAsset(id) {
  override fun getConfigType(): Class<out AbstractAsset> = PanelData::class.java

  /** A new panel for the session, or null if its class can't be built. */
  fun createPanel(stateHandler: StateHandler): AbstractToolPanel? = try {
    panelClass.getConstructor(StateHandler::class.java).newInstance(stateHandler)
  } catch (e: ReflectiveOperationException) {
    null
  }

  override fun writeToParcel(dest: Parcel, flags: Int) = throw UnsupportedOperationException("PanelData is not parcelled")
}

/** The title shown for a tool id (a string resource). */
open class TitleData(id: String, @androidx.annotation.StringRes val titleRes: Int) : AbstractAsset(id) {
  override fun getConfigType(): Class<out AbstractAsset> = TitleData::class.java

  override fun writeToParcel(dest: Parcel, flags: Int) = throw UnsupportedOperationException("TitleData is not parcelled")
}
