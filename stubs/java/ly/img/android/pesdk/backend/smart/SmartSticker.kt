// Stand-in for the editor SDK's missing part (backend.smart.SmartSticker): a sticker that draws itself
// (the date, the time, the weather) when it is shown, at the size it works out.
package ly.img.android.pesdk.backend.smart

import android.content.Context
import android.graphics.Canvas
import ly.img.android.pesdk.backend.model.ImageSize
import ly.img.android.pesdk.backend.model.config.FontAsset
import ly.img.android.pesdk.backend.model.state.manager.StateHandler
import ly.img.android.pesdk.backend.model.state.manager.StateObservable
import ly.img.android.pesdk.backend.text_design.type.DrawableFont

abstract class SmartSticker(val context: Context?) {
  /** The fonts smart stickers draw with: files in the app's assets. */
  enum class Font(val assetPath: String) {
    OpenSans("fonts/imgly_font_open_sans_bold.ttf"),
  }

  /** The size in pixels, worked out once. */
  val size: ImageSize by lazy { calculateSize() }

  abstract fun calculateSize(): ImageSize

  /** Draws the sticker at the canvas origin, [size] large. */
  abstract fun draw(canvas: Canvas)

  fun getDrawableFont(font: Font): DrawableFont = DrawableFont(FontAsset(font.name, font.assetPath))

  /** A state model of the editor whose views run in [context], looked up on first use. */
  protected inline fun <reified T : StateObservable<*>> stateHandlerResolve(): Lazy<T> =
    lazy { StateHandler.findInViewContext(context).getStateModel(T::class.java) }
}
