// Stand-in for the editor SDK's missing part (backend.bgremoval.StickerBackgroundRemovalSupport).
package ly.img.android.pesdk.backend.bgremoval

/** Whether the background of a sticker can be removed. */
enum class StickerBackgroundRemovalSupport { UNKNOWN, YES, NO }
