// Stand-in for the editor SDK's missing part (backend.text_design.model.row.masked.TextDesignRowMasked):
// a one-line row whose text is cut out of an image (a banderole) drawn behind it.
package ly.img.android.pesdk.backend.text_design.model.row.masked

import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.PorterDuff
import android.graphics.PorterDuffXfermode
import android.graphics.Rect
import android.text.TextPaint
import ly.img.android.pesdk.backend.decoder.ImageSource
import ly.img.android.pesdk.backend.model.chunk.MultiRect
import ly.img.android.pesdk.backend.text_design.kotlin_extension.drawTextAccurateInFrame
import ly.img.android.pesdk.backend.text_design.model.config.TextDesignAttributes
import ly.img.android.pesdk.backend.text_design.model.row.defaults.TextDesignRow
import ly.img.android.pesdk.backend.text_design.model.row.defaults.TextDesignRowSingle
import ly.img.android.pesdk.backend.text_design.type.Words

/** [insets] are in the row's units; [tintColor] -1 tints the image with the attributes' tint. */
open class TextDesignRowMasked(
  words: Words,
  width: Float,
  attributes: TextDesignAttributes,
  protected val image: ImageSource,
  insets: MultiRect,
  protected val capInsets: Rect?,
  protected val tintColor: Int,
) : TextDesignRowSingle(words, width, attributes) {

  init {
    imageInsets = MultiRect.obtain(insets)
  }

  override val textFrame: MultiRect
    get() = MultiRect.obtain(frame).also {
      it.left += imageInsets.left
      it.right -= imageInsets.right
    }

  override fun render(canvas: Canvas) {
    val area = MultiRect.obtain(0f, 0f, size.width, size.height)
    canvas.saveLayer(area, null)
    image.bitmap?.let { bitmap ->
      canvas.drawBitmap(bitmap, null, area, Paint(Paint.FILTER_BITMAP_FLAG).also {
        it.colorFilter = android.graphics.PorterDuffColorFilter(
          if (tintColor != -1) tintColor else attributes.tintColor, PorterDuff.Mode.SRC_IN
        )
      })
    }
    val cutPaint = TextPaint(Paint.ANTI_ALIAS_FLAG).also {
      it.textSize = TextDesignRow.RENDER_FONT_SIZE
      it.xfermode = PorterDuffXfermode(PorterDuff.Mode.DST_OUT)
    }
    elements.forEach {
      cutPaint.typeface = it.font.typeface
      drawTextAccurateInFrame(canvas, it.text, cutPaint, textFrame(it, TextDesignRow.RENDER_FONT_SIZE), it.fixOffset)
    }
    canvas.restore()
  }
}
