// Stand-in for the editor SDK's missing part (backend.sticker_smart.SmartWeekdaySticker5): one look of the weekday sticker: cut out of a black box.
package ly.img.android.pesdk.backend.sticker_smart

import android.content.Context

class SmartWeekdaySticker5(context: Context) : SmartWeekdaySticker(context, 0, boxColor = 0xFF000000.toInt())
