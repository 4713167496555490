// Stand-in for the editor SDK's missing part (opengl.EGLLogWrapper): logs GL errors. No GL context
// exists here, so there is never an error to read.
package ly.img.android.opengl

import android.opengl.GLES20

object EGLLogWrapper {
  /** Reads and logs the last GL error; 0 (GL_NO_ERROR) without a GL context. */
  @JvmStatic
  fun readGlError(): Int = GLES20.GL_NO_ERROR
}
