// Stand-in for the editor SDK's missing part (backend.sticker_smart.SmartDateSticker6): one look of the date sticker: amber.
package ly.img.android.pesdk.backend.sticker_smart

import android.content.Context

class SmartDateSticker6(context: Context) : SmartDateSticker(context, 0xFFFFC107.toInt())
