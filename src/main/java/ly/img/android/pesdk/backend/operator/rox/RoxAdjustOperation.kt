/*
 * Applies the color adjustment settings to the source image on the GPU. It fetches the source
 * texture for the request, and if any adjustment differs from its default it draws that texture
 * through an adjust shader into its own frame buffer texture. Blacks, whites, temperature, gamma,
 * shadows and highlights go to the shader as uniforms, while exposure, saturation, contrast and
 * brightness are folded into one Android ColorMatrix. The same matrix builder is also exposed for
 * canvas drawing through a Paint color filter. A preview-dirty event from the settings marks the
 * operation dirty so that it renders again.
 */
package ly.img.android.pesdk.backend.operator.rox

import android.graphics.ColorMatrix
import android.graphics.ColorMatrixColorFilter
import android.graphics.Paint
import android.opengl.GLES20
import ly.img.android.opengl.textures.GlFrameBufferTexture
import ly.img.android.opengl.textures.GlTexture
import ly.img.android.pesdk.annotations.OnEvent
import ly.img.android.pesdk.backend.model.state.ColorAdjustmentSettings
import ly.img.android.pesdk.backend.opengl.programs.GlProgramAdjust
import ly.img.android.pesdk.backend.operator.rox.models.Request
import ly.img.android.pesdk.backend.operator.rox.models.Requested
import ly.img.android.pesdk.utils.ColorMatrixUtils

class RoxAdjustOperation : RoxGlOperation() {
    override val estimatedMemoryConsumptionFactor = 1f

    private val adjustProgram: GlProgramAdjust by RoxOperation.SetupInit { GlProgramAdjust() }

    /**
     * Linear filtering is set once at creation; the same texture is reused and resized for every
     * render.
     */
    private val frameBufferTexture: GlFrameBufferTexture by RoxOperation.SetupInit {
        GlFrameBufferTexture().also { it.setBehave(GLES20.GL_LINEAR) }
    }

    /**
     * Resolved on first use; the !! makes a missing settings instance throw at that point.
     */
    private val adjustmentSettings by lazy { stateHandler.get(ColorAdjustmentSettings::class.java)!! }

    @OnEvent("ColorAdjustmentSettings.PREVIEW_DIRTY")
    override fun flagAsDirty() {
        super.flagAsDirty()
    }

    /**
     * Shared across renders; setColorMatrixValues resets it to identity each time.
     */
    private val colorMatrix = ColorMatrix()

    override fun doOperation(requested: Requested): GlTexture? {
        val sourceRequest = Request.generateSourceRequest(requested)
        val sourceTexture = requestSourceAsTexture(sourceRequest)
        sourceRequest.recycle()

        // When every value is at its default, the source is returned as it is and no draw happens.
        if (!adjustmentSettings.hasNonDefaults()) {
            return sourceTexture
        }

        val workTexture = frameBufferTexture
        workTexture.changeSize(sourceTexture)

        // stopRecord in finally ends the recording even if drawing throws; the exception is only
        // printed, and the frame buffer is still returned.
        try {
            workTexture.startRecord(true, 0)


            val program = adjustProgram
            program.use()

            program.setUniformImage(sourceTexture)
            program.setUniformBlacks(adjustmentSettings.blacks)
            program.setUniformWhites(adjustmentSettings.whites)
            program.setUniformTemperature(adjustmentSettings.temperature)
            program.setUniformGamma(adjustmentSettings.gamma)
            program.setUniformShadows(adjustmentSettings.shadow)
            program.setUniformHighlights(adjustmentSettings.highlight)

            program.setAndroidColorMatrix(setColorMatrixValues(adjustmentSettings, colorMatrix))

            program.blitToViewPort()

        } catch (e: Exception) {
            e.printStackTrace()
        } finally {
            workTexture.stopRecord()
        }

        return frameBufferTexture
    }

    /**
     * Fills the given [ColorMatrix] with the adjustment values of the [settings]
     */
    fun setColorMatrixValues(settings: ColorAdjustmentSettings, colorMatrix: ColorMatrix): ColorMatrix {
        colorMatrix.reset()

        val exposureValues = settings.exposure
        val contrastValues = settings.contrast
        val saturationValues = settings.saturation
        val brightnessValues = settings.brightness

        // postConcat applies each new matrix after the earlier ones, so colors pass through
        // exposure, saturation, contrast and brightness in that order, and reordering these lines
        // changes the result.
        colorMatrix.postConcat(exposureValues.let { ColorMatrixUtils.generateExposureMatrix(it) })
        colorMatrix.postConcat(saturationValues.let { ColorMatrixUtils.generateSaturationMatrix(it) })
        colorMatrix.postConcat(contrastValues.let { ColorMatrixUtils.generateContrastMatrix(it) })
        colorMatrix.postConcat(brightnessValues.let { ColorMatrixUtils.generateBrightnessMatrix(it) })

        return colorMatrix
    }


    /**
     * Create a new filled [ColorMatrix]
     */
    fun createColorMatrix(settings: ColorAdjustmentSettings): ColorMatrix {
        // Allocates a new matrix instead of reusing the shared one, so the caller can keep it.
        return setColorMatrixValues(settings, ColorMatrix())
    }

    /**
     * Creates a new [ColorMatrixColorFilter] set in the [paint]
     */
    fun changePaintColorMatrix(paint: Paint, settings: ColorAdjustmentSettings) {
        paint.colorFilter = ColorMatrixColorFilter(createColorMatrix(settings))
    }
}
