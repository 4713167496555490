// Stand-in for the editor SDK's missing part (ui.viewholder.OverlayViewHolder): the view holder of the
// overlay tool's items; it shows an overlay's name and thumbnail and follows the overlay settings.
package ly.img.android.pesdk.ui.viewholder

import android.view.View
import ly.img.android.pesdk.backend.model.state.OverlaySettings

open class OverlayViewHolder(view: View) : DefaultViewHolder(view) {
  /** The overlay settings changed (the selected overlay is shown again). */
  open fun onValueChanged(overlaySettings: OverlaySettings) {
    itemView.invalidate()
  }
}
