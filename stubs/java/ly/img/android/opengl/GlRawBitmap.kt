// Stand-in for the editor SDK's missing part (opengl.GlRawBitmap): ARGB pixels read back from a frame
// buffer (the render engine is missing: they stay as given).
package ly.img.android.opengl

class GlRawBitmap(val width: Int, val height: Int) {
  /** The pixels, ARGB, row by row. */
  val data = IntArray(width.coerceAtLeast(0) * height.coerceAtLeast(0))

  /** Copies the pixels into the buffer. */
  fun copyToBitmapBuffer(buffer: IntArray) {
    data.copyInto(buffer, endIndex = minOf(data.size, buffer.size))
  }
}
