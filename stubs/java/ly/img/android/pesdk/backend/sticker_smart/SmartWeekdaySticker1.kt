// Stand-in for the editor SDK's missing part (backend.sticker_smart.SmartWeekdaySticker1): one look of the weekday sticker: black.
package ly.img.android.pesdk.backend.sticker_smart

import android.content.Context

class SmartWeekdaySticker1(context: Context) : SmartWeekdaySticker(context, 0xFF000000.toInt())
