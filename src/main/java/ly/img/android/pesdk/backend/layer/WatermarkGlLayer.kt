/*
 * Draws a 512x512 texture layer that is square, centered in the current fit rect and clipped to
 * it, and it never draws UI. glSetup creates the scissor, shape, texture and shader program, then
 * fills the texture from a blank ARGB bitmap passed through PESDK.checkFitting. Each onDrawLayer
 * computes the destination rect, turns its corners into vertex and texture coordinates of the
 * requested region, and draws one triangle strip. The lateinit GL fields exist only after glSetup,
 * which the GlLayer base runs before onDrawLayer.
 */
package ly.img.android.pesdk.backend.layer

import android.annotation.SuppressLint
import android.graphics.Bitmap
import android.graphics.Rect
import android.graphics.RectF
import android.opengl.GLES20
import ly.img.android.PESDK
import ly.img.android.opengl.canvas.GlClearScissor
import ly.img.android.opengl.canvas.GlLayerShape
import ly.img.android.opengl.canvas.GlShape
import ly.img.android.opengl.programs.GlProgramShapeDraw
import ly.img.android.opengl.textures.GlImageTexture
import ly.img.android.pesdk.backend.layer.base.GlLayer
import ly.img.android.pesdk.backend.model.chunk.MultiRect
import ly.img.android.pesdk.backend.model.chunk.Transformation
import ly.img.android.pesdk.backend.model.state.TransformSettings
import ly.img.android.pesdk.backend.model.state.manager.StateHandler
import ly.img.android.pesdk.backend.operator.rox.models.Requested
import ly.img.android.pesdk.utils.TransformedMotionEvent

/**
 * Is a [GlLayer] to render the customized watermark
 *
 * @param stateHandler the [StateHandler] of the editor
 */
@SuppressLint("ViewConstructor")
class WatermarkGlLayer(stateHandler: StateHandler) : GlLayer(stateHandler) {

    /**
     * Supplies the fit rect for each requested transformation in onDrawLayer.
     */
    private val transformSettings: TransformSettings = stateHandler.getStateModel(TransformSettings::class.java)

    private lateinit var texture: GlImageTexture
    private lateinit var scissor: GlClearScissor
    private lateinit var layerShape: GlLayerShape
    private lateinit var programLayerDraw: GlProgramShapeDraw

    /**
     * Unit-square corners in triangle-strip order, passed together with the layer positions to
     * updateVerticesData.
     */
    private val texturePosData = floatArrayOf(
        0f, 0f,
        0f, 1f,
        1f, 0f,
        1f, 1f
    )

    private val layerPosData = FloatArray(8)
    /**
     * First holds the destination edges in region space, then is normalized to texture
     * coordinates; layerPosData gets a copy normalized to vertex coordinates.
     */
    private val backgroundTexturePosData = FloatArray(8)

    private val imageRect = Rect()
    private val imageRectF = RectF()

    init {
        // With this false, GlLayerBase.render skips postInvalidateUi and only marks the preview
        // dirty.
        willDrawUi = false
    }

    /**
     * Calculates the position of the watermark in the final scaled image
     *
     * @param contextRect  is the output image [RectF] with its current scale
     * @return a 512x512 based rect fitted and centered inside [contextRect]
     */
    fun getTextureDestinationRect(contextRect: RectF): MultiRect {

        // setCenter moves the rect onto the center of contextRect, whatever placement
        // generateCenteredRect gave it; the caller owns the pooled result and must recycle it.
        return MultiRect.generateCenteredRect(
            MultiRect.obtain(),
            512.0,
            512.0,
            contextRect.width().toDouble(),
            contextRect.height().toDouble(),
            false
        )
            .setCenter(contextRect.centerX().toDouble(), contextRect.centerY().toDouble())
    }

    override fun glSetup(): Boolean {
        scissor = GlClearScissor()
        layerShape = GlLayerShape(GlShape.FILL_VIEWPORT_VERTICES_DATA, false)

        texture = GlImageTexture().apply {
            setBehave(
                GLES20.GL_LINEAR,
                GLES20.GL_CLAMP_TO_EDGE
            )
        }
        // This has to follow the texture creation above, because loadTexture writes into texture.
        loadTexture()

        programLayerDraw = GlProgramShapeDraw()
        return true
    }

    override fun onDrawLayer(requested: Requested) {
        val fitRectF: MultiRect = transformSettings.obtainFitRect(requested.transformation)
        val region = requested.region

        // Clipping stays on for the draw below and is turned off at the end of this method.
        scissor.set(fitRectF, region)
            .enable()

        var texturePositions =  getTextureDestinationRect(fitRectF)
        texturePositions.getEdges(backgroundTexturePosData)
        // Both pooled rects are returned to the pool once their edges have been copied out.
        texturePositions.recycle()
        fitRectF.recycle()

        val renderTransformation = Transformation.obtain()
        renderTransformation.mapPoints(backgroundTexturePosData)

        renderTransformation.recycle()
        // The copy must come after mapping and before normalizing, because the two arrays are then
        // normalized into different coordinate systems.
        System.arraycopy(backgroundTexturePosData, 0, layerPosData, 0, 8)

        GlShape.normalizeToTextureCords(backgroundTexturePosData, requested.region)
        GlShape.normalizeToVertexCords(layerPosData, requested.region)

        layerShape.updateVerticesData(layerPosData, texturePosData, backgroundTexturePosData)

        layerShape.enable(programLayerDraw)

        programLayerDraw.setUniformImage(texture)
        // Four vertices, one for each corner written into the two position arrays.
        GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4)
        layerShape.disable()

        scissor.disable()
    }

    override fun render() {
        super.render()
    }

    private fun loadTexture() {
        val bounds = MultiRect.obtain(0, 0, 512, 512)
        val bm = Bitmap.createBitmap(
            512,
            512,
            Bitmap.Config.ARGB_8888
        )

        // The uploaded texture uses the checked bitmap, not bm directly.
        var fittingBitmap = PESDK.checkFitting(
            bm,
            bounds,
            0.0f,
            0.0f
        )

        bounds.recycle()

        texture.setBitmap(fittingBitmap)
    }

    override fun onMotionEvent(event: TransformedMotionEvent) {
    }

    override fun setImageRect(rect: Rect) {
        imageRect.set(rect)
        imageRectF.set(rect)
    }

    /**
     * Returns false, so this layer does not report itself as relative to the crop.
     */
    override fun isRelativeToCrop(): Boolean {
        return false
    }

    /**
     * Clicks are never consumed by this layer.
     */
    override fun doRespondOnClick(event: TransformedMotionEvent): Boolean {
        return false
    }

}
