/*
 * Builds the image adjustment pass: the GlProgramCreate annotation carries the vertex and fragment
 * shader source for GlProgramBase_Adjust, and GlProgramAdjust extends that base to feed an Android
 * ColorMatrix into the shader. The fragment shader clamps and un-premultiplies each texel. It then
 * applies temperature, gamma, shadows and highlights, the color matrix with offset, and whites and
 * blacks in that order, and premultiplies again. setAndroidColorMatrix is the only member the
 * subclass adds; it fills a reused 16-float buffer and sends it through the inherited uniform
 * setters.
 */
package ly.img.android.pesdk.backend.opengl.programs

import android.graphics.ColorMatrix

import ly.img.android.pesdk.annotations.gl.GlProgramCreate

/**
 * A neutral uniform value skips its step: temperature 0, gamma 1, shadows and highlights 0, and
 * whites and blacks 0. The color matrix step always runs, so an identity matrix with zero offset
 * is needed to leave colors unchanged. Gamma raises each channel to 1/gamma, so gamma 2 turns 0.25
 * into 0.5. Whites and blacks remap 0..1 linearly to blacks/2..1+whites/2, so blacks 0.2 and
 * whites -0.2 map 0 to 0.1 and 1 to 0.9. EPSILON keeps alpha 0 and gamma 0 from dividing by zero.
 * Temperature clamps the third YIQ component to ±0.5226, overlays the warm filter in RGB and
 * blends that in by u_temperature.
 */
@GlProgramCreate(
  create = "GlProgramBase_Adjust",
  vertexShaderCode = """
        attribute vec4 a_position;
        attribute vec4 a_texCoord;
        
        varying highp vec2 v_texCoord;
        
        void main() {
            gl_Position = a_position;
            v_texCoord = a_texCoord.xy;
        }
    """,
  fragmentShaderCode = """
        precision mediump float;
        
        varying vec2 v_texCoord;
        uniform #INPUT_TYPE u_image;
        
        uniform float u_blacks;
        uniform float u_whites;
        uniform float u_temperature;
        
        uniform float u_gamma;
        uniform float u_shadows;
        uniform float u_highlights;
        
        uniform mat4 u_colorMatrix;
        uniform vec4 u_colorOffset;
        
        const float EPSILON = 0.0000001;
        
        const mediump vec3 warmFilter = vec3(0.93, 0.54, 0.0);
        const mediump mat3 RGBtoYIQ = mat3(0.299, 0.587, 0.114, 0.596, -0.274, -0.322, 0.212, -0.523, 0.311);
        const mediump mat3 YIQtoRGB = mat3(1.0, 0.956, 0.621, 1.0, -0.272, -0.647, 1.0, -1.105, 1.702);
        
        vec3 map(vec3 x, float in_min, float in_max, float out_min, float out_max) {
          return (x - in_min) * (out_max - out_min) / (in_max - in_min) + out_min;
        }
        
        const float tint = 0.0;
        vec4 temprature(vec4 color) {
        
          vec3 yiq = RGBtoYIQ * color.rgb;
          yiq.b = clamp(yiq.b + tint * 0.5226 * 0.1, -0.5226, 0.5226);
        
          vec3 rgb = YIQtoRGB * yiq;
          vec3 processed = mix(
            (1.0 - 2.0 * (1.0 - rgb) * (1.0 - warmFilter)),
            (2.0 * rgb * warmFilter),
            vec3(rgb.r < 0.5, rgb.g < 0.5, rgb.b < 0.5)
          );
        
          return vec4(mix(rgb, processed, u_temperature), color.a);
        }
        
        
        float calculateLuminance(vec3 rgb) {
            // This is the luminance calculation part of the RGB to HSL formular.
            vec4 p = mix(
                vec4(rgb.gb, 0.0, -1.0 / 3.0),
                vec4(rgb.bg, -1.0, 2.0 / 3.0),
                vec4(rgb.g < rgb.b)
            );
        
            vec4 q = mix(
                vec4(rgb.r, p.yzx),
                vec4(p.xyw, rgb.r),
                vec4(rgb.r < p.x)
            );
        
            float croma = q.x - min(q.w, q.y);
            float luminance = q.x - croma * 0.5;
            return luminance;
        }
        
        vec4 shadowAndHighlight(vec4 color) {
          // Apply shadows and highlights
          float luminance = calculateLuminance(color.rgb);
          float shadow = u_shadows >= 0.0
            ? clamp(
                    pow(luminance, 1.0 / (u_shadows + 1.0))
                  + pow(luminance, 2.0 / (u_shadows + 1.0))  * -0.76
                  - luminance
            , 0.0, max(u_shadows, 1.0))
            : -clamp(
                    pow(luminance, 1.0 / (-u_shadows + 1.0))
                  + pow(luminance, 2.0 / (-u_shadows + 1.0)) * -0.76
                  - luminance
            , 0.0, max(-u_shadows, 1.0));
        
          float highlight = u_highlights < 0.0
            ? clamp(
                  1.0
                  - pow(1.0 - luminance, 1.0 / (1.0 - u_highlights))
                  - pow(1.0 - luminance, 2.0 / (1.0 - u_highlights)) * -0.8
                  - luminance
             , -1.0, 0.0)
            : -clamp(
                  1.0
                  - pow(1.0 - luminance, 1.0 / (1.0 + u_highlights))
                  - pow(1.0 - luminance, 2.0 / (1.0 + u_highlights)) * -0.8
                  - luminance
             , -1.0, 0.0);
        
          // Bright color need more contrast and dark color need more brightness.
          // This is to keep saturatation because the color information of a dark colors is lost.
          float shadowContrast   = shadow * luminance * luminance;
          float shadowBrightness = shadow - shadowContrast;
          color.rgb = clamp((luminance + highlight + shadowContrast) * ((color.rgb + shadowBrightness) / max(luminance, EPSILON)), 0.0, 1.0);
          return color;
        }
        
        void main() {
        
          vec4 color = clamp(texture2D(u_image, v_texCoord), 0.0, 1.0);
          color.rgb /= max(color.a, EPSILON); // Revert premultiplied alpha
        
          // Apply Temperature
          if (u_temperature != 0.0) {
            color = temprature(color);
          }
        
          // Apply gamma
          if (u_gamma != 1.0) {
            color.rgb = pow(color.rgb, vec3(1.0 / max(u_gamma, EPSILON)));
          }
        
          // Apply shadows and highlights
          if (u_shadows != 0.0 || u_highlights != 0.0) {
            color = shadowAndHighlight(color);
          }
        
          // Apply Color Matrix
          color = clamp(color * u_colorMatrix + u_colorOffset, 0.0, 1.0);
        
          // Apply whites and blacks
          if (u_whites != 0.0 || u_blacks != 0.0) {
            color.rgb = clamp(map(color.rgb, 0.0, 1.0, u_blacks / 2.0, 1.0 + u_whites / 2.0), 0.0, 1.0);
          }
        
          color.rgb *= color.a; // Do premultiplie alpha
        
          gl_FragColor = color;
        }
    """
)
internal class GlProgramAdjust : GlProgramBase_Adjust() {

  // Reused scratch buffer for the 4x4 part of the matrix, so a call allocates nothing; its
  // contents are overwritten on every call.
  private val colorValues = FloatArray(16)
  fun setAndroidColorMatrix(matrix: ColorMatrix) {
    // ColorMatrix.array is a 4x5 row-major array of 20 floats in which each row ends in an
    // additive offset at index 4, 9, 14 or 19. The four copies below take the first four entries
    // of each row and skip those offsets, packing a 4x4 matrix row after row.
    val values = matrix.array
    System.arraycopy(values, 0, colorValues, 0, 4)
    System.arraycopy(values, 5, colorValues, 4, 4)
    System.arraycopy(values, 10, colorValues, 8, 4)
    System.arraycopy(values, 15, colorValues, 12, 4)

    // The shader computes color * u_colorMatrix with the vector on the left, so each output
    // channel is the dot product of the color with a matrix column. If the values are uploaded in
    // GL's default column-major order, the rows packed here become those columns, which keeps
    // ColorMatrix's one-row-per-channel meaning.
    setUniformColorMatrix(colorValues)
    // ColorMatrix offsets are in 0..255 color units while the shader works in 0..1, so each offset
    // is divided by 255: an offset of 51 adds 0.2 to that channel.
    setUniformColorOffset(values[4] / 255f, values[9] / 255f, values[14] / 255f, values[19] / 255f)
  }
}
