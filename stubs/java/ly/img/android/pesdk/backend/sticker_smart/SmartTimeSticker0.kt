// Stand-in for the editor SDK's missing part (backend.sticker_smart.SmartTimeSticker0): one look of the time sticker: white.
package ly.img.android.pesdk.backend.sticker_smart

import android.content.Context

class SmartTimeSticker0(context: Context) : SmartTimeSticker(context, 0xFFFFFFFF.toInt(), 0xFFFFFFFF.toInt())
