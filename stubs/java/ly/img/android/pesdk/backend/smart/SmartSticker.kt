// Stand-in for the editor SDK's missing part (backend.smart.SmartSticker): a drawing class (drawn by
// CanvasDecoder through ImageSource) that shows the date, the time or the weather when it is drawn.
package ly.img.android.pesdk.backend.smart

import android.content.Context
import ly.img.android.pesdk.backend.decoder.vector.CanvasDecoderDrawable
import ly.img.android.pesdk.backend.model.config.FontAsset
import ly.img.android.pesdk.backend.model.state.manager.StateObservable
import ly.img.android.pesdk.backend.text_design.type.DrawableFont

abstract class SmartSticker(context: Context) : CanvasDecoderDrawable(context) {
  /** The fonts smart stickers draw with: files in the app's assets. */
  enum class Font(val assetPath: String) {
    OpenSans("fonts/imgly_font_open_sans_bold.ttf"),
  }

  fun getDrawableFont(font: Font): DrawableFont = DrawableFont(FontAsset(font.name, font.assetPath))

  /** A state model of the editor session the sticker is drawn in, looked up on first use. */
  protected inline fun <reified T : StateObservable<*>> stateHandlerResolve(): Lazy<T> =
    lazy { stateHandler.getStateModel(T::class.java) }
}
