// Stand-in for the editor SDK's missing part (backend.sticker_smart.SmartDateSticker4): one look of the date sticker: cut out of a white box.
package ly.img.android.pesdk.backend.sticker_smart

import android.content.Context

class SmartDateSticker4(context: Context) : SmartDateSticker(context, 0, backgroundColor = 0xFFFFFFFF.toInt())
