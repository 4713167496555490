/*
 * Boxed text sticker whose text is the current date in the default locale's long date style, drawn
 * by the SmartTextBoxedSticker base at font size 152 with 38 padding.
 */
package ly.img.android.pesdk.backend.sticker_smart

import android.content.Context

import java.text.DateFormat
import java.util.Date

import ly.img.android.pesdk.backend.smart.SmartSticker
import ly.img.android.pesdk.backend.smart.SmartTextBoxedSticker

/**
 * This sticker shows the current date.
 */
open class SmartDateSticker(context: Context,
                            textColor: Int,
                            font: SmartSticker.Font = SmartSticker.Font.OpenSans,
                            backgroundColor: Int = 0,
                            outlineColor: Int = 0)
  : SmartTextBoxedSticker(context, textColor, font, backgroundColor, outlineColor) {

  override val fontSize: Float = 152F
  override val padding: Float = 38F

  /**
   * A new Date is formatted on each call, so the text shows the moment it is generated.
   */
  override fun generateText(): String = DateFormat.getDateInstance(DateFormat.LONG).format(Date())
}
