/*
 * Time sticker variant that puts the hours on a leaf bitmap at the left edge and the minutes on a
 * second leaf at the right edge of a 1024-wide canvas. The canvas height is the leaf height plus
 * the inherited bottom inset, which leaves room for the am/pm marker drawn by drawMarker.
 */
package ly.img.android.pesdk.backend.sticker_smart

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint

import kotlin.math.roundToInt

import ly.img.android.IMGLY
import ly.img.android.pesdk.backend.model.ImageSize
import ly.img.android.pesdk.backend.model.chunk.MultiRect
import ly.img.android.pesdk.backend.smart.SmartSticker
import ly.img.android.pesdk.utils.BitmapFactoryUtils

open class SmartTimeLeafSticker(context: Context,
                                amPmMarkerColor: Int,
                                textColor: Int,
                                font: SmartSticker.Font = SmartSticker.Font.OpenSans
) : SmartTimeSticker(context, amPmMarkerColor, textColor, font) {

  /**
   * Lazy, so it is measured once, on first use, with the inherited drawable font and font size.
   */
  protected val hoursTextBounds: MultiRect by lazy {
    drawableFont.boundsOf(hours, fontSize)
  }

  protected val minutesTextBounds: MultiRect by lazy {
    drawableFont.boundsOf(minutes, fontSize)
  }

  override fun calculateSize(): ImageSize {
    // Without a marker the height is 478; with one it grows by 50 plus the marker's height.
    return (boxLeafWidth + insetsBottom).let {
      ImageSize(
        width = 1024,
        height = it.roundToInt()
      )
    }
  }

  override val cornerRadius: Float = 30F

  override fun draw(canvas: Canvas) {
    val resource = context?.resources ?: IMGLY.getAppResource()
    val image = BitmapFactoryUtils.drawResource(resource, R.drawable.imgly_smart_time_leafes)

    Paint().let { space ->
      space.isFilterBitmap = true

      MultiRect.obtain(0, 0, boxLeafWidth, boxLeafHeight).let { imageSpace ->
        canvas.drawBitmap(image, null, imageSpace, space)
        // Subtracting the bounds' center moves the center of the text onto the center of the leaf.
        canvas.drawText(hours, imageSpace.centerX() - hoursTextBounds.centerX(), imageSpace.centerY() - hoursTextBounds.centerY(), textPaint)

        // Moves the same rect so it ends at the right edge: with width 1024, x = 1024 - 478 = 546.
        imageSpace.offsetTo(size.width - imageSpace.width, 0F)
        canvas.drawBitmap(image, null, imageSpace, space)
        canvas.drawText(minutes, imageSpace.centerX() - minutesTextBounds.centerX(), imageSpace.centerY() - minutesTextBounds.centerY(), textPaint)

        imageSpace.recycle()
      }
    }

    // super.draw is not called, so the inherited boxed time text is skipped and only the marker is
    // added.
    super.drawMarker(canvas)
  }

  // The leaf images replace the boxed background.
  override fun drawBackground(canvas: Canvas) {
  }

  companion object {
    const val boxLeafWidth = 478
    const val boxLeafHeight = 478
  }
}
