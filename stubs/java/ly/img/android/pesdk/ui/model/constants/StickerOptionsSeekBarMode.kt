// Stand-in for the editor SDK's missing part (ui.model.constants.StickerOptionsSeekBarMode): what the
// sticker option panel's slider sets, with the slider's range for it.
package ly.img.android.pesdk.ui.model.constants

enum class StickerOptionsSeekBarMode(val min: Float, val max: Float) {
  NONE(0f, 1f),
  CONTRAST(-1f, 1f),
  BRIGHTNESS(-1f, 1f),
  SATURATION(-1f, 1f),
  OPACITY(0f, 1f)
}
