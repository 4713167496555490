// Stand-in for the editor SDK's missing part (opengl.EGLLogWrapper): logs GL errors. No GL context
// exists here, so there is never an error to read.
package ly.img.android.opengl

object EGLLogWrapper {
  /** Reads and logs the last GL error; 0 (GL_NO_ERROR) without a GL context. */
  @JvmStatic
  fun readGlError(): Int = 0
}
