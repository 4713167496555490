// Stand-in for the editor SDK's missing part (backend.sticker_smart.SmartTimeClockSticker0): one look of the clock sticker: black hands on a white face.
package ly.img.android.pesdk.backend.sticker_smart

import android.content.Context

class SmartTimeClockSticker0(context: Context) : SmartTimeClockSticker(context, 0xFF000000.toInt(), 0xFFFFFFFF.toInt(), 0xFF000000.toInt())
