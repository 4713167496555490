// Stand-in for the editor SDK's missing part (backend.sticker_smart.SmartTimeSticker6): one look of the time sticker: amber.
package ly.img.android.pesdk.backend.sticker_smart

import android.content.Context

class SmartTimeSticker6(context: Context) : SmartTimeSticker(context, 0xFFFFC107.toInt(), 0xFFFFC107.toInt())
