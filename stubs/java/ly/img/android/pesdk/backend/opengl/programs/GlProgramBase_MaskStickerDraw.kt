// Stand-in for the editor SDK's missing part (backend.opengl.programs.GlProgramBase_MaskStickerDraw): the
// program base the SDK generates from GlProgramMaskStickerDraw's @GlProgramCreate. The render engine is
// missing: the program keeps its uniforms and draws nothing.
package ly.img.android.pesdk.backend.opengl.programs

import ly.img.android.opengl.canvas.GlObject
import ly.img.android.opengl.textures.GlTexture

@Suppress("ClassName")
abstract class GlProgramBase_MaskStickerDraw : GlObject() {
  var useDynamicInput = false
  var isExternalInput = false
    private set
  val uniforms = HashMap<String, Any>()

  fun setProgramConfig(externalTexture: Boolean) {
    isExternalInput = externalTexture
  }

  fun setUniformImage(texture: GlTexture) {
    uniforms["u_image"] = texture
  }

  fun setUniformMaskTexture(texture: GlTexture) {
    uniforms["u_maskTexture"] = texture
  }

  fun setUniformApplyMask(value: Int) {
    uniforms["u_applyMask"] = value
  }

  fun setUniformColorMatrix(matrix: FloatArray) {
    uniforms["u_colorMatrix"] = matrix.copyOf()
  }

  fun setUniformColorOffset(r: Float, g: Float, b: Float, a: Float) {
    uniforms["u_colorOffset"] = floatArrayOf(r, g, b, a)
  }

  fun setUniformOutsideLineColor(rgba: FloatArray) {
    uniforms["u_outsideLineColor"] = rgba.copyOf()
  }

  fun setUniformOutsideLineAspect(aspect: Float) {
    uniforms["u_outsideLineAspect"] = aspect
  }

  fun setUniformOutsideRangeRect(x: Float, y: Float, width: Float, height: Float) {
    uniforms["u_outsideRangeRect"] = floatArrayOf(x, y, width, height)
  }
}
