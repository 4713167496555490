// Stand-in for the editor SDK's missing part (opengl.programs): the engine's shader programs. The
// render engine is missing: the programs keep their uniform values and draw nothing.
package ly.img.android.opengl.programs

import ly.img.android.opengl.canvas.GlProgram
import ly.img.android.opengl.textures.GlTexture
import ly.img.android.pesdk.backend.model.constant.BlendMode

/** Draws a texture onto a shape. */
open class GlProgramShapeDraw : GlProgram()

/** Draws a layer texture blended over a background texture. */
open class GlProgramLayerDraw : GlProgram() {
  var uniformAlpha: Float = 1f
  var uniformBlendmode: BlendMode? = null
  var uniformBackgroundImage: GlTexture? = null
}

/** Turns premultiplied RGBA into the byte order a PNG bitmap takes. */
open class GlProgramPreparePNGData : GlProgram()

/** Reorders the pixels and converts them to YUV for the JPEG encoder. */
open class GlProgramShiftOrderAndConvertToYUV : GlProgram()
