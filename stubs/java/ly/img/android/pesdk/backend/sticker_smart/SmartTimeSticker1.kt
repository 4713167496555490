// Stand-in for the editor SDK's missing part (backend.sticker_smart.SmartTimeSticker1): one look of the time sticker: black.
package ly.img.android.pesdk.backend.sticker_smart

import android.content.Context

class SmartTimeSticker1(context: Context) : SmartTimeSticker(context, 0xFF000000.toInt(), 0xFF000000.toInt())
