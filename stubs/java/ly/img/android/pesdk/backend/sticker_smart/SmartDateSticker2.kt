// Stand-in for the editor SDK's missing part (backend.sticker_smart.SmartDateSticker2): one look of the date sticker: white on a black box.
package ly.img.android.pesdk.backend.sticker_smart

import android.content.Context

class SmartDateSticker2(context: Context) : SmartDateSticker(context, 0xFFFFFFFF.toInt(), backgroundColor = 0xFF000000.toInt())
