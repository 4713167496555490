// Stand-in for the editor SDK's missing part (backend.opengl.programs): the program bases the
// SDK generates from the @GlProgramCreate shaders of the classes that extend them, one setter a uniform.
// The render engine is missing: the programs keep their uniform values and draw nothing.
// The other programs of the package (mask, sharpness, colour cut, the focus blurs) are written from
// their callers.
package ly.img.android.pesdk.backend.opengl.programs

import ly.img.android.opengl.canvas.GlProgram
import ly.img.android.opengl.textures.GlTexture
import ly.img.android.opengl.textures.GlVirtualMipMapTexture
import ly.img.android.pesdk.backend.model.chunk.MultiRect

/** The base of GlProgramAdjust. */
@Suppress("ClassName")
abstract class GlProgramBase_Adjust : GlProgram() {
  fun setUniformBlacks(value: Float) = setUniform("u_blacks", value)
  fun setUniformWhites(value: Float) = setUniform("u_whites", value)
  fun setUniformTemperature(value: Float) = setUniform("u_temperature", value)
  fun setUniformGamma(value: Float) = setUniform("u_gamma", value)
  fun setUniformShadows(value: Float) = setUniform("u_shadows", value)
  fun setUniformHighlights(value: Float) = setUniform("u_highlights", value)
  fun setUniformColorMatrix(matrix: FloatArray) = setUniform("u_colorMatrix", matrix.copyOf())
  fun setUniformColorOffset(x: Float, y: Float, z: Float, w: Float) = setUniform("u_colorOffset", floatArrayOf(x, y, z, w))
}

/** The base of GlProgramClarity. */
@Suppress("ClassName")
abstract class GlProgramBase_Clarity : GlProgram() {
  fun setUniformPixelDimension(x: Float, y: Float) = setUniform("u_pixelDimension", floatArrayOf(x, y))
  fun setUniformClarity(value: Float) = setUniform("u_clarity", value)
  fun setUniformColorMatrix(matrix: FloatArray) = setUniform("u_colorMatrix", matrix.copyOf())
  fun setUniformColorOffset(x: Float, y: Float, z: Float, w: Float) = setUniform("u_colorOffset", floatArrayOf(x, y, z, w))
}

/** The base of GlProgramStickerDraw. */
@Suppress("ClassName")
abstract class GlProgramBase_StickerDraw : GlProgram() {
  fun setUniformColorMatrix(matrix: FloatArray) = setUniform("u_colorMatrix", matrix.copyOf())
  fun setUniformColorOffset(x: Float, y: Float, z: Float, w: Float) = setUniform("u_colorOffset", floatArrayOf(x, y, z, w))
  fun setUniformOutsideLineColor(x: Float, y: Float, z: Float, w: Float) = setUniform("u_outsideLineColor", floatArrayOf(x, y, z, w))
  fun setUniformOutsideLineColor(values: FloatArray) = setUniform("u_outsideLineColor", values.copyOf())
  fun setUniformOutsideRangeRect(x: Float, y: Float, z: Float, w: Float) = setUniform("u_outsideRangeRect", floatArrayOf(x, y, z, w))
  fun setUniformOutsideLineAspect(value: Float) = setUniform("u_outsideLineAspect", value)
}

/** The base of GlProgramMaskStickerDraw. */
@Suppress("ClassName")
abstract class GlProgramBase_MaskStickerDraw : GlProgram() {
  fun setUniformMaskTexture(texture: GlTexture) = setUniform("u_maskTexture", texture)
  fun setUniformApplyMask(value: Int) = setUniform("u_applyMask", value)
  fun setUniformColorMatrix(matrix: FloatArray) = setUniform("u_colorMatrix", matrix.copyOf())
  fun setUniformColorOffset(x: Float, y: Float, z: Float, w: Float) = setUniform("u_colorOffset", floatArrayOf(x, y, z, w))
  fun setUniformOutsideLineColor(x: Float, y: Float, z: Float, w: Float) = setUniform("u_outsideLineColor", floatArrayOf(x, y, z, w))
  fun setUniformOutsideLineColor(values: FloatArray) = setUniform("u_outsideLineColor", values.copyOf())
  fun setUniformOutsideRangeRect(x: Float, y: Float, z: Float, w: Float) = setUniform("u_outsideRangeRect", floatArrayOf(x, y, z, w))
  fun setUniformOutsideLineAspect(value: Float) = setUniform("u_outsideLineAspect", value)
}

/** Draws the source texture where a mask texture is set (background removal). */
open class GlProgramMask : GlProgram() {
  fun setUniformMaskTexture(texture: GlTexture) = setUniform("u_maskTexture", texture)
}

/** Sharpens the source texture. */
open class GlProgramSharpness : GlProgram() {
  fun setUniformPixelDimension(x: Float, y: Float) = setUniform("u_pixelDimension", floatArrayOf(x, y))
  fun setUniformSharpness(value: Float) = setUniform("u_sharpness", value)
}

/** Cuts the text out of a coloured background (inverted text designs). */
open class GlProgramTextDesignColorCut : GlProgram() {
  fun setUniformBackground_color(red: Float, green: Float, blue: Float, alpha: Float) =
    setUniform("u_background_color", floatArrayOf(red, green, blue, alpha))
}

/** The base of the focus blurs: a blur over the levels of a virtual mip map texture. */
abstract class GlProgramVirtualMipMapBlur : GlProgram() {
  var virtualTextureType: GlVirtualMipMapTexture.VirtualTextureType? = null
    private set
  var textureCount = 1
    private set

  fun setProgramConfig(virtualTextureType: GlVirtualMipMapTexture.VirtualTextureType, textureCount: Int) {
    this.virtualTextureType = virtualTextureType
    this.textureCount = textureCount
  }

  /** The region drawn and the image it is part of, in a texture of the given size. */
  fun setChunkWorldCords(region: MultiRect, imageRect: MultiRect, textureWidth: Int, textureHeight: Int) {
    setUniform("u_chunkWorldCords", floatArrayOf(region.left, region.top, region.width, region.height, imageRect.width, imageRect.height, textureWidth.toFloat(), textureHeight.toFloat()))
  }

  fun setOffset(left: Float, top: Float, right: Float, bottom: Float) = setUniform("u_offset", floatArrayOf(left, top, right, bottom))
  fun setUniformTexSize(width: Int, height: Int) = setUniform("u_texSize", floatArrayOf(width.toFloat(), height.toFloat()))
  fun setUniformBlurRadius(value: Float) = setUniform("u_blurRadius", value)
  fun setUniformDelta(x: Float, y: Float) = setUniform("u_delta", floatArrayOf(x, y))
}

open class GlProgramGaussianBlur : GlProgramVirtualMipMapBlur()

open class GlProgramLinearBlur : GlProgramVirtualMipMapBlur() {
  fun setUniformStartPosition(x: Float, y: Float) = setUniform("u_startPosition", floatArrayOf(x, y))
  fun setUniformEndPosition(x: Float, y: Float) = setUniform("u_endPosition", floatArrayOf(x, y))
}

open class GlProgramMirroredBlur : GlProgramVirtualMipMapBlur() {
  fun setUniformSize(value: Number) = setUniform("u_size", value.toFloat())
  fun setUniformGradientSize(value: Number) = setUniform("u_gradientSize", value.toFloat())
  fun setUniformStartPosition(x: Float, y: Float) = setUniform("u_startPosition", floatArrayOf(x, y))
  fun setUniformEndPosition(x: Float, y: Float) = setUniform("u_endPosition", floatArrayOf(x, y))
}

open class GlProgramRadialBlur : GlProgramVirtualMipMapBlur() {
  fun setUniformSize(value: Number) = setUniform("u_size", value.toFloat())
  fun setUniformGradientSize(value: Number) = setUniform("u_gradientSize", value.toFloat())
  fun setUniformStartPosition(x: Float, y: Float) = setUniform("u_startPosition", floatArrayOf(x, y))
}
