// Stand-in for the editor SDK's missing part (backend.sticker_smart.SmartDateSticker1): one look of the date sticker: black.
package ly.img.android.pesdk.backend.sticker_smart

import android.content.Context

class SmartDateSticker1(context: Context) : SmartDateSticker(context, 0xFF000000.toInt())
