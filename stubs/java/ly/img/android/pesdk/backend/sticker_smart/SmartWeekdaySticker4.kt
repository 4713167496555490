// Stand-in for the editor SDK's missing part (backend.sticker_smart.SmartWeekdaySticker4): one look of the weekday sticker: cut out of a white box.
package ly.img.android.pesdk.backend.sticker_smart

import android.content.Context

class SmartWeekdaySticker4(context: Context) : SmartWeekdaySticker(context, 0, boxColor = 0xFFFFFFFF.toInt())
