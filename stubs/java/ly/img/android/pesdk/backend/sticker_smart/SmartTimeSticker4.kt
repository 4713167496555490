// Stand-in for the editor SDK's missing part (backend.sticker_smart.SmartTimeSticker4): one look of the time sticker: cut out of a white box.
package ly.img.android.pesdk.backend.sticker_smart

import android.content.Context

class SmartTimeSticker4(context: Context) : SmartTimeSticker(context, 0xFFFFFFFF.toInt(), 0, backgroundColor = 0xFFFFFFFF.toInt())
