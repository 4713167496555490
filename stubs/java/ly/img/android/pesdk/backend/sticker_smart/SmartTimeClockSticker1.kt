// Stand-in for the editor SDK's missing part (backend.sticker_smart.SmartTimeClockSticker1): one look of the clock sticker: white hands on a black face.
package ly.img.android.pesdk.backend.sticker_smart

import android.content.Context

class SmartTimeClockSticker1(context: Context) : SmartTimeClockSticker(context, 0xFFFFFFFF.toInt(), 0xFF000000.toInt(), 0xFFFFFFFF.toInt())
