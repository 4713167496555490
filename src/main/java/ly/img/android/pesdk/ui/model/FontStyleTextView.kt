package ly.img.android.pesdk.ui.model

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Path
import android.text.TextPaint
import android.util.AttributeSet
import android.view.View

import androidx.appcompat.widget.AppCompatTextView

import java.util.regex.Pattern

import ly.img.android.pesdk.backend.model.chunk.MultiRect
import ly.img.android.pesdk.ui.text.R

/**
 * Draws a font preview of its text as a centered path, with unsupported characters removed.
 *
 * The stripped text is cached and the view uses a hardware layer (with `setLayerType`).
 */
open class FontStyleTextView @JvmOverloads constructor(context: Context, attributeSet: AttributeSet? = null,
                                                         defStyleAttr: Int = 0) : AppCompatTextView(context, attributeSet, defStyleAttr) {

  init {
    // Without font padding the measured height fits the glyphs more tightly.
    includeFontPadding = false

    setLayerType(View.LAYER_TYPE_HARDWARE, null)
  }

  val drawBounds: MultiRect = MultiRect.obtain()
  val defaultText = resources.getText(R.string.pesdk_text_button_fontPreview).toString()
  val textRegex = "[^\\p{L}\\p{N}\\p{P}\\p{Z}]" // Removes Emoji

  val drawPaint = TextPaint().also { it.style = Paint.Style.FILL }
  val drawPath = Path()
  var cachedText: CharSequence? = null
  var cachedResult = ""

  /**
   * Final so subclasses cannot replace the layer setup the constructor applies.
   */
  final override fun setLayerType(layerType: Int, paint: Paint?) {
    super.setLayerType(layerType, paint)
  }


  @SuppressLint("MissingSuperCall")
  override fun draw(canvas: Canvas) {
    val drawPaint = drawPaint
    drawPaint.color = textColors.getColorForState(drawableState, textColors.defaultColor)
    drawPaint.typeface = typeface

    // The path is built at 10x the text size and the canvas is scaled back down by 0.1.
    drawPaint.textSize = textSize * 10
    // Falls back to the localized preview string when stripping leaves nothing visible, e.g. text
    // made only of emoji.
    val previewText = stripText(text).takeIf { it.isNotBlank() } ?: defaultText
    drawPaint.getTextPath(
      previewText, 0, previewText.length,
      0f, 0f,
      drawPath
    )

    val drawBounds = drawBounds
    val drawPath = drawPath
    drawPath.computeBounds(drawBounds, false)

    // Scaling about the view center, then translating by the bounds, puts the path's bounding box
    // in the middle of the view whatever the glyph origin.
    canvas.scale(0.1f, 0.1f, width.toFloat() / 2, height.toFloat() / 2)
    canvas.translate(
      -drawBounds.left + (width - drawBounds.width) / 2f,
      -drawBounds.top + (height - drawBounds.height) / 2f
    )
    canvas.drawPath(drawPath, drawPaint)
  }

  fun stripText(text: CharSequence): String {
    if (text == cachedText) {
      return cachedResult
    }

    // The pattern is compiled on every cache miss; only the stripped result is reused, keyed by
    // equality with the last text.
    val result = Pattern.compile(textRegex).matcher(text).replaceAll("")
    cachedText = text
    cachedResult = result
    return result
  }
}
