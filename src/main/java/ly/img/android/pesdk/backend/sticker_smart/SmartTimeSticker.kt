/*
 * Boxed text sticker showing the time captured at construction as hours:minutes. When the context
 * is not set to 24-hour format, it uses 12-hour digits and adds a lowercase am/pm marker. The
 * marker's font, paint and bounds size the bottom inset, and draw paints the boxed text first and
 * the marker last.
 */
package ly.img.android.pesdk.backend.sticker_smart

import android.content.Context
import android.graphics.Canvas
import android.text.TextPaint
import android.text.format.DateFormat

import java.text.SimpleDateFormat
import java.util.Locale

import ly.img.android.pesdk.backend.model.chunk.MultiRect
import ly.img.android.pesdk.backend.smart.SmartSticker
import ly.img.android.pesdk.backend.smart.SmartTextBoxedSticker
import ly.img.android.pesdk.backend.text_design.type.DrawableFont

/**
 * This sticker shows the current time, with an am/pm marker in 12-hour format.
 */
open class SmartTimeSticker(context: Context,
                            amPmMarkerColor: Int,
                            textColor: Int,
                            font: SmartSticker.Font = SmartSticker.Font.OpenSans,
                            backgroundColor: Int = 0,
                            outlineColor: Int = 0
) : SmartTextBoxedSticker(context, textColor, font, backgroundColor, outlineColor) {

  protected val date = java.util.Date()
  private val local = Locale.getDefault()

  override val fontSize = 330F
  protected val hasAmPmMarker = !DateFormat.is24HourFormat(context)

  /**
   * hh gives 01 to 12 and HH gives 00 to 23, so at 15:05 the hours read 03 or 15.
   */
  protected val hours: String = SimpleDateFormat(if (hasAmPmMarker) "hh" else "HH", local).format(date)
  protected val minutes: String = SimpleDateFormat("mm", local).format(date)

  protected val amPmMarkerFont: DrawableFont? = if (hasAmPmMarker) getDrawableFont(SmartSticker.Font.OpenSans) else null
  protected val amPmMarker: String = if (hasAmPmMarker) SimpleDateFormat("a", local).format(date).lowercase(local) else ""
  protected val amPmMarkerFontSize = 100F

  protected val amPmMarkerPaint: TextPaint? by lazy {
    // Copies the shared text paint and then overrides size, typeface and color. The !! relies on
    // the font being non-null whenever a marker exists.
    return@lazy if (hasAmPmMarker) TextPaint(sharedTextPaint).also { paint ->
      paint.textSize = amPmMarkerFontSize
      paint.typeface = amPmMarkerFont!!.font
      paint.color = amPmMarkerColor
    } else null
  }

  protected val amPmMarkerBounds: MultiRect by lazy {
    amPmMarkerFont?.boundsOf(amPmMarker, amPmMarkerFontSize) ?: MultiRect.obtainEmpty()
  }

  /**
   * Declared after the marker font and text because it reads them through amPmMarkerBounds during
   * initialization. Placed above them, it would read values that are not yet set.
   */
  override val insetsBottom: Float = if (hasAmPmMarker) (50F + amPmMarkerBounds.height) else 0F

  override fun generateText(): String = "$hours:$minutes"

  fun drawMarker(canvas: Canvas) {
    if (hasAmPmMarker) {
      val markersBounds = amPmMarkerBounds
      val marker = amPmMarker
      // Places the marker so its bounds' right and bottom edges touch the canvas's right and
      // bottom edges.
      val markerX = size.width - markersBounds.right
      val markerY = size.height - markersBounds.bottom
      canvas.drawText(marker, markerX, markerY, amPmMarkerPaint!!)
    }
  }

  override fun draw(canvas: Canvas) {
    super.draw(canvas)
    drawMarker(canvas)
  }
}
