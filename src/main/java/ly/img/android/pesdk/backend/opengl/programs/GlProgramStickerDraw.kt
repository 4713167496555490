/*
 * Draws a sticker texture recolored by a color matrix and marks any part lying outside the image
 * area with diagonal stripes. The annotation supplies the shader source for
 * GlProgramBase_StickerDraw, and GlProgramStickerDraw extends that base only to turn an Android
 * ColorMatrix into the u_colorMatrix and u_colorOffset uniforms.
 */
package ly.img.android.pesdk.backend.opengl.programs

import android.graphics.ColorMatrix

import ly.img.android.pesdk.annotations.gl.GlProgramCreate

/**
 * u_outsideRangeRect maps v_backgroundTexCoord back to stage coordinates, so the stripe spacing
 * follows the stage rather than the sticker, and u_outsideLineAspect weights x against y to set
 * the stripe slope. A fragment counts as outside when either background coordinate is below 0 or
 * above 1, for example x = -0.1. It then becomes either the stripe color times the sticker alpha
 * or transparent.
 */
@GlProgramCreate(
  create = "GlProgramBase_StickerDraw",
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
        uniform mat4 u_colorMatrix;
        uniform vec4 u_colorOffset;
        
        uniform vec4 u_outsideLineColor;
        uniform vec4 u_outsideRangeRect; //(left, top, width, height)
        uniform float u_outsideLineAspect;
        
        varying vec2 v_texCoord;
        varying vec2 v_backgroundTexCoord;
        
        const float lineCount   = 50.0;
        const float lineWeight  = 1.5;
        const vec3  grayWeights = vec3(0.0125, 0.025, 0.00625);
        
        void main() {
            vec4 color = texture2D(u_image, v_texCoord);
        
            color.rgb /= color.a; // Undo premultiply alpha
        
            // Apply Color Matrix
            color = clamp(color * u_colorMatrix + u_colorOffset, 0.0, 1.0);
        
            color.rgb *= color.a; // Do premultiply alpha
        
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
internal class GlProgramStickerDraw : GlProgramBase_StickerDraw() {

  // Scratch buffer reused by every call for the 4x4 part of the matrix.
  private val colorValues = FloatArray(16)
  fun setAndroidColorMatrix(matrix: ColorMatrix) {
    // Packs the first four floats of each row of the 4x5 row-major ColorMatrix array and sends the
    // fifth-column offsets separately. Each offset is divided by 255 to fit the shader's 0..1
    // range, so 255 adds 1.0.
    val values = matrix.array
    System.arraycopy(values, 0, colorValues, 0, 4)
    System.arraycopy(values, 5, colorValues, 4, 4)
    System.arraycopy(values, 10, colorValues, 8, 4)
    System.arraycopy(values, 15, colorValues, 12, 4)

    setUniformColorMatrix(colorValues)
    setUniformColorOffset(values[4] / 255f, values[9] / 255f, values[14] / 255f, values[19] / 255f)
  }
}
