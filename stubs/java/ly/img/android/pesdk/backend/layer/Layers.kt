// Stand-in for the editor SDK's missing part (backend.layer: AbstractSpriteLayer, AnimatedStickerGlLayer,
// FocusUILayer, PaintGlLayer, TextGlLayer, TransformUILayer): layers the settings create for the editor
// engine. The engine (render loop, GL context, touch dispatch) is missing: the layers take the events
// their event accessors call and draw nothing.
package ly.img.android.pesdk.backend.layer

import android.graphics.Color
import ly.img.android.pesdk.backend.layer.base.GlLayer
import ly.img.android.pesdk.backend.layer.base.LayerBase
import ly.img.android.pesdk.backend.model.state.BrushSettings
import ly.img.android.pesdk.backend.model.state.EditorShowState
import ly.img.android.pesdk.backend.model.state.TransformSettings
import ly.img.android.pesdk.backend.model.state.layer.ImageStickerLayerSettings
import ly.img.android.pesdk.backend.model.state.layer.SpriteLayerSettings
import ly.img.android.pesdk.backend.model.state.layer.TextLayerSettings
import ly.img.android.pesdk.backend.model.state.manager.StateHandler
import ly.img.android.pesdk.backend.operator.rox.models.Requested

/** The base of the sprite layers (stickers, texts). */
abstract class AbstractSpriteLayer(stateHandler: StateHandler, private val spriteSettings: SpriteLayerSettings) : GlLayer(stateHandler) {
  /** Whether the sprite can be moved now. */
  protected open fun isMovable(): Boolean = spriteSettings.isInEditMode
}

/** Animated (GIF) stickers need the missing engine's decoder: they are drawn like still stickers. */
open class AnimatedStickerGlLayer(stateHandler: StateHandler, settings: ImageStickerLayerSettings) :
  StickerGlLayer(stateHandler, settings)

/** The focus tool's handles. */
open class FocusUILayer(stateHandler: StateHandler) : LayerBase(stateHandler) {
  fun onFocusAdjust() {}
  fun onFocusIntensityChanged() {}
  fun onFocusModeChanged() {}
  fun onTransformationUpdated(showState: EditorShowState) {}
}

/** The brush strokes. */
open class PaintGlLayer(stateHandler: StateHandler, val settings: BrushSettings) : GlLayer(stateHandler) {
  override fun glSetup(): Boolean = true
  override fun onDrawLayer(requested: Requested) {}
  fun onSourceInfoEvent() {}
  fun onTouchEnd() {}
}

/** A plain text sprite. */
open class TextGlLayer(stateHandler: StateHandler, val settings: TextLayerSettings) : AbstractSpriteLayer(stateHandler, settings) {
  override fun glSetup(): Boolean = true
  override fun onDrawLayer(requested: Requested) {}
  fun onFlipImage(transformSettings: TransformSettings) {}

  companion object {
    /** Whether texts draw emoji with the system font. */
    @JvmField
    var ALLOW_SYSTEM_EMOJI = true
  }
}

/** The crop overlay of the transform tool. */
open class TransformUILayer(stateHandler: StateHandler?) : LayerBase(stateHandler!!) {
  fun onTransformationUpdated(showState: EditorShowState) {}
  fun onFitRectInvalidAfterAspectChange() {}
  fun onFitRectInvalidAfterRotation() {}

  companion object {
    /** Line thickness of the crop handles, in dp. */
    @JvmField
    var EDGE_THICKNESS = 2f

    /** Color of the crop lines. */
    @JvmField
    var LINE_COLOR = Color.WHITE
  }
}
