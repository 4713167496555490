// Stand-in for the editor SDK's missing part (backend.sticker_smart.SmartTimeSticker7): one look of the time sticker: on leaves.
package ly.img.android.pesdk.backend.sticker_smart

import android.content.Context

class SmartTimeSticker7(context: Context) : SmartTimeLeafSticker(context, 0xFFFFFFFF.toInt(), 0xFFFFFFFF.toInt())
