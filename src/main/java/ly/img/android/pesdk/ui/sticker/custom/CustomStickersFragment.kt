package ly.img.android.pesdk.ui.sticker.custom

import androidx.fragment.app.Fragment

/**
 * Base Fragment for a custom sticker page.
 * The implementation holds a listener for selected stickers.
 */
abstract class CustomStickersFragment : Fragment() {

  /**
   * The default is a listener object that overrides nothing, so callers can use it without a null
   * check before a real listener is set.
   */
  var stickerSelectedListener: CustomStickerSelectedListener =
    object : CustomStickerSelectedListener {}

  /**
   * Called when the sticker panel is closed. Use this for cleanup actions.
   */
  open fun onStickerPanelClosed() {

  }
}
