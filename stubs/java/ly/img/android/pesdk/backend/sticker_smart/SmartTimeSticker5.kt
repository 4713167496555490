// Stand-in for the editor SDK's missing part (backend.sticker_smart.SmartTimeSticker5): one look of the time sticker: white outlined in black.
package ly.img.android.pesdk.backend.sticker_smart

import android.content.Context

class SmartTimeSticker5(context: Context) : SmartTimeSticker(context, 0xFFFFFFFF.toInt(), 0xFFFFFFFF.toInt(), outlineColor = 0xFF000000.toInt())
