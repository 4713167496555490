// Stand-in for the editor SDK's missing part (backend.programs.GlProgramBase_*): the program bases the
// SDK generates from the @GlProgramCreate shaders of the classes that extend them, one setter a uniform.
// The render engine is missing: the programs keep their uniform values and draw nothing.
package ly.img.android.pesdk.backend.programs

import ly.img.android.opengl.canvas.GlProgram

/** The base of GlProgramFrameOpacity. */
@Suppress("ClassName")
abstract class GlProgramBase_FrameOpacity : GlProgram() {
  fun setUniformColorMatrix(matrix: FloatArray) = setUniform("u_colorMatrix", matrix.copyOf())
  fun setUniformColorOffset(x: Float, y: Float, z: Float, w: Float) = setUniform("u_colorOffset", floatArrayOf(x, y, z, w))
}
