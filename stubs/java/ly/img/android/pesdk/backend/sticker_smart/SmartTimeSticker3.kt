// Stand-in for the editor SDK's missing part (backend.sticker_smart.SmartTimeSticker3): one look of the time sticker: black on a white box.
package ly.img.android.pesdk.backend.sticker_smart

import android.content.Context

class SmartTimeSticker3(context: Context) : SmartTimeSticker(context, 0xFF000000.toInt(), 0xFF000000.toInt(), backgroundColor = 0xFFFFFFFF.toInt())
