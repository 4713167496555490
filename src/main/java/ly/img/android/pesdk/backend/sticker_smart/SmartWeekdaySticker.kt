/*
 * Shows the full name of today's weekday, such as "Monday", in the device's default locale. The
 * boxed-text superclass takes color, font, box and padding, and this subclass only supplies the
 * text.
 */
package ly.img.android.pesdk.backend.sticker_smart

import android.content.Context
import android.graphics.Color
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import ly.img.android.pesdk.backend.smart.SmartSticker
import ly.img.android.pesdk.backend.smart.SmartTextBoxedSticker

/**
 * Sticker that shows the current day of the week.
 */
open class SmartWeekdaySticker(
  context: Context,
  textColor: Int,
  font: SmartSticker.Font = SmartSticker.Font.OpenSans,
  boxColor: Int = Color.TRANSPARENT,
  padding: Int = 0
) : SmartTextBoxedSticker(context, textColor, font, boxColor, padding) {

  /**
   * Builds a new formatter on each call and formats the current moment, so the name follows the
   * clock and locale at call time.
   */
  override fun generateText(): String {
    val dateFormat = SimpleDateFormat("EEEE", Locale.getDefault())
    return dateFormat.format(Date())
  }
}
