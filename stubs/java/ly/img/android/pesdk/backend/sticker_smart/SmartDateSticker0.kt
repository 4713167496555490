// Stand-in for the editor SDK's missing part (backend.sticker_smart.SmartDateSticker0): one look of the date sticker: white.
package ly.img.android.pesdk.backend.sticker_smart

import android.content.Context

class SmartDateSticker0(context: Context) : SmartDateSticker(context, 0xFFFFFFFF.toInt())
