// Stand-in for the editor SDK's missing part (backend.sticker_smart.SmartWeekdaySticker0): one look of the weekday sticker: white.
package ly.img.android.pesdk.backend.sticker_smart

import android.content.Context

class SmartWeekdaySticker0(context: Context) : SmartWeekdaySticker(context, 0xFFFFFFFF.toInt())
