// Stand-in for the editor SDK's missing part (opengl.GlRawTextureData): pixels read back from a texture.
package ly.img.android.opengl

import android.graphics.Bitmap
import java.nio.ByteBuffer

open class GlRawTextureData(val width: Int, val height: Int) {
  val buffer: ByteBuffer = ByteBuffer.allocateDirect(width * height * 4)

  /** The pixels as an ARGB bitmap. */
  fun loadIntoBitmap(): Bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888).also {
    buffer.rewind()
    it.copyPixelsFromBuffer(buffer)
  }
}
