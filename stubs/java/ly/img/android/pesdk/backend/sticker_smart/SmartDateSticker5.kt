// Stand-in for the editor SDK's missing part (backend.sticker_smart.SmartDateSticker5): one look of the date sticker: white outlined in black.
package ly.img.android.pesdk.backend.sticker_smart

import android.content.Context

class SmartDateSticker5(context: Context) : SmartDateSticker(context, 0xFFFFFFFF.toInt(), outlineColor = 0xFF000000.toInt())
