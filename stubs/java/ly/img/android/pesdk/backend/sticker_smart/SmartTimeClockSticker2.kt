// Stand-in for the editor SDK's missing part (backend.sticker_smart.SmartTimeClockSticker2): one look of the clock sticker: black hands and ring, no face.
package ly.img.android.pesdk.backend.sticker_smart

import android.content.Context

class SmartTimeClockSticker2(context: Context) : SmartTimeClockSticker(context, 0xFF000000.toInt(), 0, 0xFF000000.toInt())
