// Stand-in for the editor SDK's missing part (backend.sticker_smart.SmartDateSticker3): one look of the date sticker: black on a white box.
package ly.img.android.pesdk.backend.sticker_smart

import android.content.Context

class SmartDateSticker3(context: Context) : SmartDateSticker(context, 0xFF000000.toInt(), backgroundColor = 0xFFFFFFFF.toInt())
