// Stand-in for the editor SDK's missing part (backend.sticker_smart.SmartWeekdaySticker3): one look of the weekday sticker: black on a white box.
package ly.img.android.pesdk.backend.sticker_smart

import android.content.Context

class SmartWeekdaySticker3(context: Context) : SmartWeekdaySticker(context, 0xFF000000.toInt(), boxColor = 0xFFFFFFFF.toInt())
