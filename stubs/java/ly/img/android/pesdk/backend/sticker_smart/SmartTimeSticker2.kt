// Stand-in for the editor SDK's missing part (backend.sticker_smart.SmartTimeSticker2): one look of the time sticker: white on a black box.
package ly.img.android.pesdk.backend.sticker_smart

import android.content.Context

class SmartTimeSticker2(context: Context) : SmartTimeSticker(context, 0xFFFFFFFF.toInt(), 0xFFFFFFFF.toInt(), backgroundColor = 0xFF000000.toInt())
