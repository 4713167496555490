package ly.img.android.pesdk.backend.decoder.vector

import android.content.Context
import android.graphics.Canvas

import ly.img.android.pesdk.backend.model.ImageSize
import ly.img.android.pesdk.backend.model.state.AssetConfig
import ly.img.android.pesdk.backend.model.state.manager.StateHandler
import ly.img.android.pesdk.backend.model.state.manager.StateHandlerBindable
import ly.img.android.pesdk.backend.model.state.manager.stateHandlerResolve

/**
 * Define here how sample a drawable should look like.
 * @param context The context which should be used to fetch assets, resources, and ect..
 */
abstract class CanvasDecoderDrawable(val context: Context? = null) : StateHandlerBindable {
  /**
   * Resolved lazily through stateHandler, so it must not be read before stateHandler is set.
   */
  protected val assets: AssetConfig by stateHandlerResolve()

  /**
   * Only assigned when a context is given and the lookup succeeds; reading it otherwise throws
   * UninitializedPropertyAccessException.
   */
  final override lateinit var stateHandler: StateHandler

  init {
    try {
      if (context != null) {
        stateHandler = StateHandler.findInViewContext(context)
      }
    } catch (e: Exception) {
      e.printStackTrace()
    }
  }

  /**
   * The size the draw method should draw on
   */
  val size: ImageSize by lazy { calculateSize() }

  /**
   * Call here the [draw][android.graphics.drawable.Drawable.draw] methods of the Canvas object
   * to get correct sampling and maximum performance.
   * @param canvas The Canvas you can draw
   */
  abstract fun draw(canvas: Canvas)
  /**
   * Called at most once per instance, on first read of size.
   */
  abstract fun calculateSize(): ImageSize
}
