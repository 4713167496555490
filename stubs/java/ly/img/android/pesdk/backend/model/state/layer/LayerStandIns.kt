// Stand-in for the editor SDK's missing part (backend.model.state.layer: the sprite settings API and the
// snapping of sprites). The snapping engine is missing: positions and angles are not snapped.
package ly.img.android.pesdk.backend.model.state.layer

import android.graphics.Canvas
import android.graphics.ColorMatrix
import android.graphics.RectF
import ly.img.android.pesdk.backend.model.chunk.MultiRect
import ly.img.android.pesdk.backend.model.state.manager.StateHandler
import ly.img.android.pesdk.utils.TransformedVector

/** The public API of sprite (sticker) settings. */
interface SpriteLayerSettingsApiCompat {
  val stickerX: Double
  val stickerY: Double
  val stickerRotation: Float
  val colorMatrix: ColorMatrix
  var inkColor: Int
  var tintColor: Int

  fun flipVertical(): SpriteLayerSettings
  fun flipHorizontal(): SpriteLayerSettings
  fun isHorizontalFlipped(): Boolean
  fun setStickerRotation(degree: Float): SpriteLayerSettings
  fun setStickerInk(color: Int)
  fun setStickerTint(color: Int)
  fun setColorMatrix(filter: ColorMatrix): SpriteLayerSettings
  fun setStickerColorizeColor(color: Int)
  fun setStickerSolidColor(color: Int)
  fun setPosition(normalizedX: Double, normalizedY: Double, rotation: Float, stickerSize: Double): SpriteLayerSettings
}

/** Snaps sprites to guides; without the snapping engine every mapping is the identity. */
open class SnappingHelper(
  val snapRangeInDp: Float,
  val paddingLeft: Float,
  val paddingTop: Float,
  val paddingRight: Float,
  val paddingBottom: Float,
  val snapToHorizontalCenter: Boolean,
  val snapToVerticalCenter: Boolean,
  val rotationSnapPoints: FloatArray,
  val stateHandler: StateHandler
) {
  val appliedOffsetX: Float = 0f
  val appliedOffsetY: Float = 0f

  fun hasOffset(): Boolean = false

  fun reset() {}

  fun mapXToSnapSystem(x: Float, region: RectF, bounds: RectF): Float = x

  fun mapYToSnapSystem(y: Float, region: RectF, bounds: RectF): Float = y

  fun mapXFromSnapSystem(x: Float, region: RectF, bounds: RectF): Float = x

  fun mapYFromSnapSystem(y: Float, region: RectF, bounds: RectF): Float = y

  fun mapRotationToSnapSystem(rotation: Float, distance: Float): Float = rotation

  fun mapRotationFromSnapSystem(rotation: Float, distance: Float, fixedCenter: Boolean): Float = rotation

  fun drawSnappingGuides(canvas: Canvas, vector: TransformedVector, bounds: MultiRect, rotatedBounds: MultiRect, region: MultiRect) {}
}
