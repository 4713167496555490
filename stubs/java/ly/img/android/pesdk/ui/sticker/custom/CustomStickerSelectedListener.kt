// Stand-in for the editor SDK's missing part (ui.sticker.custom.CustomStickerSelectedListener).
package ly.img.android.pesdk.ui.sticker.custom

import ly.img.android.pesdk.backend.decoder.ImageSource

/** Told when a custom sticker fragment picked a sticker. */
interface CustomStickerSelectedListener {
  fun onStickerSelected(sticker: ImageSource) {}
}
