// Stand-in for the editor SDK's missing part (backend.sticker_smart.SmartWeekdaySticker2): one look of the weekday sticker: white on a black box.
package ly.img.android.pesdk.backend.sticker_smart

import android.content.Context

class SmartWeekdaySticker2(context: Context) : SmartWeekdaySticker(context, 0xFFFFFFFF.toInt(), boxColor = 0xFF000000.toInt())
