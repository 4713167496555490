// Stand-in for the editor SDK's missing part (backend.text_design.model.row.masked.TextDesignRowMultiline):
// a row that sets its text in several lines (split at line breaks) at one size, over an optional
// image; a masked row cuts the text out of the image.
package ly.img.android.pesdk.backend.text_design.model.row.masked

import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.PorterDuff
import android.graphics.PorterDuffColorFilter
import android.graphics.PorterDuffXfermode
import android.graphics.Rect
import android.text.TextPaint
import ly.img.android.pesdk.backend.decoder.ImageSource
import ly.img.android.pesdk.backend.model.chunk.MultiRect
import ly.img.android.pesdk.backend.text_design.kotlin_extension.drawTextAccurateInFrame
import ly.img.android.pesdk.backend.text_design.model.TextDesignElement
import ly.img.android.pesdk.backend.text_design.model.config.TextDesignAttributes
import ly.img.android.pesdk.backend.text_design.model.row.defaults.TextDesignRow
import ly.img.android.pesdk.backend.text_design.type.DrawableFont
import ly.img.android.pesdk.backend.text_design.type.Words

/**
 * [relativeInsets] are in the row's units, [tintColor] -1 tints the image with the attributes' tint,
 * [rotation] turns the image (degrees), [lineLimit] -1 keeps every line, and the text takes at most
 * [maxWidthAsFactor] of the row's width.
 */
open class TextDesignRowMultiline(
  words: Words,
  resolutionScale: Float,
  textDesignParams: TextDesignAttributes,
  protected val image: ImageSource?,
  protected val relativeInsets: MultiRect,
  protected val capInsets: Rect = Rect(),
  protected val tintColor: Int = -1,
  protected val rotation: Float = 0f,
  protected val relativeLineHeight: Float = 1f,
  protected val minimumHeight: Float = 0f,
  protected val lineLimit: Int = -1,
  protected val sizeToFitContent: Boolean = true,
  protected val maxWidthAsFactor: Float = 1f,
  protected val setBottomPaddingToFit: Boolean = false,
) : TextDesignRow(words, resolutionScale, textDesignParams) {

  /**
   * The older form: the text inside [textClip], no image. The brush, decoration images, mask padding
   * and bottom anchoring of that form are not drawn by this stand-in.
   */
  constructor(
    words: Words,
    width: Float,
    attributes: TextDesignAttributes,
    decorationImages: Array<ImageSource>?,
    textClip: MultiRect,
    brushResId: Int,
    maskPadding: Float,
    anchorBottom: Boolean,
  ) : this(words, width, attributes, null, textClip)

  /** Cut the text out of the image instead of drawing it over it. */
  var masked = false

  /** Draw unmasked text over an image in black or white, whichever stands out from the tint. */
  var autoAdjustTextColor = true

  init {
    layout()
  }

  override fun calculateLayoutElements(): MutableList<TextDesignElement> {
    val lines = words.joinToString(" ").split("\n").map { it.trim() }.filter { it.isNotEmpty() }
      .let { if (lineLimit > 0) it.take(lineLimit) else it }
    val drawableFont = DrawableFont(attributes.font)
    val bounds = lines.map { drawableFont.boundsOf(it, RENDER_FONT_SIZE) }
    val textWidth = size.width * maxWidthAsFactor - relativeInsets.left - relativeInsets.right
    val widest = bounds.maxOfOrNull { it.width() } ?: 0f
    val scale = if (widest > 0f) textWidth / widest else 0f
    val lineHeight = RENDER_FONT_SIZE * scale * relativeLineHeight * attributes.lineSpacing
    val contentHeight = relativeInsets.top + relativeInsets.bottom + lineHeight * lines.size
    size.height = maxOf(if (sizeToFitContent) contentHeight else size.height, minimumHeight, size.height)
    val top = relativeInsets.top + (size.height - contentHeight) / if (setBottomPaddingToFit) 1f else 2f
    val left = (size.width - size.width * maxWidthAsFactor) / 2 + relativeInsets.left
    return lines.mapIndexedTo(ArrayList()) { index, line ->
      val lineWidth = bounds[index].width() * scale
      val x = when (attributes.alignment) {
        Paint.Align.LEFT -> left
        Paint.Align.CENTER -> left + (textWidth - lineWidth) / 2
        Paint.Align.RIGHT -> left + textWidth - lineWidth
      }
      val y = top + index * lineHeight + (lineHeight - bounds[index].height() * scale) / 2
      TextDesignElement(line, MultiRect.obtain(x, y, x + lineWidth, y + bounds[index].height() * scale), attributes.font, fixOffset = true)
    }
  }

  override fun render(canvas: Canvas) {
    val area = MultiRect.obtain(0f, 0f, size.width, size.height)
    val imageColor = if (tintColor != -1) tintColor else attributes.tintColor
    canvas.saveLayer(area, null)
    image?.bitmap?.let { bitmap ->
      canvas.save()
      canvas.rotate(rotation, area.centerX(), area.centerY())
      canvas.drawBitmap(bitmap, null, area, Paint(Paint.FILTER_BITMAP_FLAG).also {
        it.colorFilter = PorterDuffColorFilter(imageColor, PorterDuff.Mode.SRC_IN)
      })
      canvas.restore()
    }
    val paint = TextPaint(Paint.ANTI_ALIAS_FLAG).also {
      it.textSize = RENDER_FONT_SIZE
      it.typeface = DrawableFont(attributes.font).font
      when {
        image != null && masked -> it.xfermode = PorterDuffXfermode(PorterDuff.Mode.DST_OUT)
        image != null && autoAdjustTextColor ->
          it.color = if (Color.luminance(imageColor) > 0.5f) Color.BLACK else Color.WHITE
        else -> it.color = attributes.textColor
      }
    }
    elements.forEach {
      drawTextAccurateInFrame(canvas, it.text, paint, it.frame, it.fixOffset)
    }
    canvas.restore()
  }
}
