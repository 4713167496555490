/*
 * Draws a sticker texture with a color matrix, an optional mask and a striped marker for the parts
 * that lie outside the image area. The annotation holds the shader source for
 * GlProgramBase_MaskStickerDraw, and the class only adds the conversion of an Android ColorMatrix
 * into the u_colorMatrix and u_colorOffset uniforms. Per fragment, the shader recolors the
 * un-premultiplied sample and premultiplies it again. It scales the whole color by the mask alpha
 * when u_applyMask is 1, then swaps in the stripe pattern wherever v_backgroundTexCoord leaves
 * 0..1.
 */
package ly.img.android.pesdk.backend.opengl.programs

import android.graphics.ColorMatrix

import ly.img.android.pesdk.annotations.gl.GlProgramCreate

/**
 * A stripe shows where lineCount times the weighted stage coordinate, taken modulo 2, stays below
 * lineWeight. That is 1.5 of every 2 units, three quarters, which show u_outsideLineColor scaled
 * by the sticker alpha, while the rest stay transparent. The mask is sampled at the sticker's own
 * v_texCoord, and only its alpha is used.
 */
@GlProgramCreate(
  create = "GlProgramBase_MaskStickerDraw",
  vertexShaderCode = """
        attribute vec4 a_position;
        attribute vec4 a_texCoord;
        attribute vec4 a_backgroundTexCoord;
        
        varying vec2 v_texCoord;
        varying vec2 v_backgroundTexCoord;
        
        void main() {
            gl_Position = a_position;
            v_texCoord = a_texCoord.xy;
            v_backgroundTexCoord = a_backgroundTexCoord.xy;
        }
    """,
  fragmentShaderCode = """
        precision mediump float;

        uniform mediump #INPUT_TYPE u_image;
        uniform sampler2D u_maskTexture;
        uniform int u_applyMask;
        
        uniform mat4 u_colorMatrix;
        uniform vec4 u_colorOffset;
        
        uniform vec4 u_outsideLineColor;
        uniform vec4 u_outsideRangeRect; //(left, top, width, height)
        uniform float u_outsideLineAspect;
        
        varying vec2 v_texCoord;
        varying vec2 v_backgroundTexCoord;
        
        const float lineCount   = 50.0;
        const float lineWeight  = 1.5;
        
        void main() {
            vec4 color = texture2D(u_image, v_texCoord);
        
            color.rgb /= color.a; // Undo premultiply alpha
        
            // Apply Color Matrix
            color = clamp(color * u_colorMatrix + u_colorOffset, 0.0, 1.0);
        
            color.rgb *= color.a; // Do premultiply alpha
        
            // Apply mask
            if (u_applyMask == 1) {
                vec4 maskColor = clamp(texture2D(u_maskTexture, v_texCoord), 0.0, 1.0);
                color = color.rgba * maskColor.a;
            }
        
            // Calculate outside stripes
            vec2 fullStageCoords = (v_backgroundTexCoord.xy * u_outsideRangeRect.zw) + u_outsideRangeRect.xy;
            bool vis = lineWeight > mod(lineCount * (fullStageCoords.x * u_outsideLineAspect + fullStageCoords.y), 2.0);
        
            // Check if outside
            gl_FragColor = mix(
                color,
                mix(
                  vec4(0.,0.,0., 0.),
                  clamp(u_outsideLineColor.xyzw * color.a, 0.0, 1.0),
                  float(vis)
                ),
                float(
                    v_backgroundTexCoord.x < 0.0 || // Left
                    v_backgroundTexCoord.y < 0.0 || // Top
                    v_backgroundTexCoord.x > 1.0 || // Right
                    v_backgroundTexCoord.y > 1.0    // Bottom
                )
            );
        
        }
    """
)
class GlProgramMaskStickerDraw : GlProgramBase_MaskStickerDraw() {

  private val colorValues = FloatArray(16)
  fun setAndroidColorMatrix(matrix: ColorMatrix) {
    // Drops the offsets at indices 4, 9, 14 and 19 of the 4x5 row-major array to pack a 4x4
    // matrix; those offsets are divided by 255 because the shader works in 0..1.
    val values = matrix.array
    System.arraycopy(values, 0, colorValues, 0, 4)
    System.arraycopy(values, 5, colorValues, 4, 4)
    System.arraycopy(values, 10, colorValues, 8, 4)
    System.arraycopy(values, 15, colorValues, 12, 4)

    setUniformColorMatrix(colorValues)
    setUniformColorOffset(values[4] / 255f, values[9] / 255f, values[14] / 255f, values[19] / 255f)
  }
}
