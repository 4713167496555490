package ly.img.android.pesdk.backend.programs

import android.graphics.ColorMatrix

import ly.img.android.pesdk.annotations.gl.GlProgramCreate

/**
 * This is a GLProgram that takes a [ColorMatrix] and apply it on the given Texture
 */
@GlProgramCreate(
        create = "GlProgramBase_FrameOpacity",
        fragmentShaderCode = """
        precision mediump float;

        uniform mediump #INPUT_TYPE u_image;
        uniform mat4 u_colorMatrix;
        uniform vec4 u_colorOffset;
        
        varying vec2 v_texCoord;
        
        void main() {
            vec4 color = texture2D(u_image, v_texCoord);
        
            color.rgb /= color.a; // Undo premultiply alpha
        
            // Apply Color Matrix
            color = clamp(color * u_colorMatrix + u_colorOffset, 0.0, 1.0);
        
            color.rgb *= color.a; // Do premultiply alpha
        
            gl_FragColor = color;
        }
    """,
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
    """
)
class GlProgramFrameOpacity : GlProgramBase_FrameOpacity() {


    /**
     * Reused buffer, so each update of the matrix allocates no new array.
     */
    private val colorValues: FloatArray = FloatArray(16)
    /**
     * base class [ColorMatrix] are different than glsl color matrix
     * we have to convert it.
     *
     * ColorMatrix works like:
     * | R |    | R + O |
     * | G |  * | G + O |
     * | B |    | B + O |
     * | A |    | A + O |
     *
     * Where as glsl uses a 4x4 matrix that uses a transposed ColorMatrix extract the offset of:
     *
     * (| R | G | B | A |) ==  | R |
     * (| R | G | B | A |) ==  | G |
     * (| R | G | B | A |) ==  | B |
     *                          | A |
     *
     */
    fun setAndroidColorMatrix(matrix: ColorMatrix) {
        // Android's ColorMatrix is a row-major 4x5 array of 20 floats; each row holds four
        // multipliers followed by one offset at indices 4, 9, 14 and 19. The copies below skip
        // those offsets and pack the rows into the 16-float matrix.
        val array = matrix.array
        //R
        System.arraycopy(array, 0, colorValues, 0, 4)
        //G
        System.arraycopy(array, 5, colorValues, 4, 4)
        //B
        System.arraycopy(array, 10, colorValues, 8, 4)
        //A
        System.arraycopy(array, 15, colorValues, 12, 4)

        // Update Color Matrix
        setUniformColorMatrix(colorValues)
        // Update Color Offset
        setUniformColorOffset(array[4] / 255f, array[9] / 255f, array[14] / 255f, array[19] / 255f)
    }
}
