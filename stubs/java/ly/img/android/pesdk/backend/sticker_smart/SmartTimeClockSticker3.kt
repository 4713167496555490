// Stand-in for the editor SDK's missing part (backend.sticker_smart.SmartTimeClockSticker3): one look of the clock sticker: white hands and ring, no face.
package ly.img.android.pesdk.backend.sticker_smart

import android.content.Context

class SmartTimeClockSticker3(context: Context) : SmartTimeClockSticker(context, 0xFFFFFFFF.toInt(), 0, 0xFFFFFFFF.toInt())
