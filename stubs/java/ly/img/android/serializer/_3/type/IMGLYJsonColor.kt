// Stand-in for the editor SDK's missing part (serializer._3.type.IMGLYJsonColor): a color, serialized
// as its red, green, blue and alpha parts from 0 to 1.
package ly.img.android.serializer._3.type

import android.graphics.Color

data class IMGLYJsonColor(var red: Float = 0f, var green: Float = 0f, var blue: Float = 0f, var alpha: Float = 0f) {
  /** From an ARGB color int. */
  constructor(color: Int) : this(
    Color.red(color) / 255f, Color.green(color) / 255f, Color.blue(color) / 255f, Color.alpha(color) / 255f
  )

  fun writeRaw(): List<Float> = listOf(red, green, blue, alpha)

  /** Reads the four parts from a list; alpha may be left out (opaque). */
  fun parseRaw(value: Any?) {
    val parts = (value as? List<*>)?.map { (it as Number).toFloat() } ?: return
    red = parts[0]
    green = parts[1]
    blue = parts[2]
    alpha = parts.getOrElse(3) { 1f }
  }
}
