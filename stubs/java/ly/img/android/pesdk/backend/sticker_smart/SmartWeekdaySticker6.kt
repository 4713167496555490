// Stand-in for the editor SDK's missing part (backend.sticker_smart.SmartWeekdaySticker6): one look of the weekday sticker: amber.
package ly.img.android.pesdk.backend.sticker_smart

import android.content.Context

class SmartWeekdaySticker6(context: Context) : SmartWeekdaySticker(context, 0xFFFFC107.toInt())
