package ly.img.android.pesdk.backend.layer.base

import android.opengl.GLES20
import ly.img.android.opengl.canvas.GlObject
import ly.img.android.opengl.canvas.GlShape
import ly.img.android.opengl.programs.GlProgramShapeDraw
import ly.img.android.opengl.textures.GlTexture
import ly.img.android.pesdk.backend.model.state.manager.StateHandler
import ly.img.android.pesdk.backend.operator.rox.models.Requested

/**
 * [GlBackdropLayer] is a [GlLayerBase] with an optional backdrop.
 *
 * A backdrop is the [GlTexture] from the layer beneath this layer. If it is specified and the
 * matching canvas mode is active, it will be drawn over the full stage before [onDrawLayer]
 * is called.
 *
 * @see needBackdrop
 *
 * @param stateHandler the [ly.img.android.pesdk.backend.model.state.manager.StateHandler] of
 * the editor
 */
abstract class GlBackdropLayer constructor(stateHandler: StateHandler) : GlLayerBase(stateHandler) {

    /**
     * Holding a GlObject lets this layer hear when the GL context is released or rebound, and then
     * flag a full re-init before the next draw.
     */
    private var glContextDestroyDetectionDummy: GlObject? = null

    /**
     * Is true if there was a problem to draw this layer completely.
     * This will be reset before [onDrawLayer] is called.
     */
    var isIncomplete: Boolean = false
        private set

    /**
     * needBlocksInit reruns every SetupInit block; needSetup reruns glSetup. A context loss sets
     * both.
     */
    private var needBlocksInit = true
    private var needSetup = true

    private var fullStage: GlShape? = null
    private var shapeDraw: GlProgramShapeDraw? = null

    /**
     * This method covers the GL setup of this layer.
     *
     * If [needSetup] is true this method will be called before onDrawLayer.
     * Is this method return false it will called again before the next call of onDrawLayer.
     *
     * @return true if the setup is complete
     * @see SetupInit
     */
    override fun glSetup(): Boolean {
        // The full-stage shape and program are used only to draw the backdrop texture.
        fullStage = GlShape(GlShape.FILL_VIEWPORT_VERTICES_DATA, true)

        shapeDraw = GlProgramShapeDraw()

        return true
    }

    /**
     * Is used to flag this layer as incomplete during drawing.
     */
    fun flagAsIncomplete() {
        isIncomplete = true
    }

    /**
     * Draw the [Layer] into the current FBO binding.
     *
     * @param requested The requested object that can be align in the [Layer]
     * @param texture If this is not null and the matching canvas mode is active, it will be drawn
     * over the full stage before [onDrawLayer] will called.
     *
     * @see needBackdrop
     */
    fun glDrawLayer(requested: Requested, texture: GlTexture?): Boolean {
        // Reset before each draw so only failures from this pass are reported.
        isIncomplete = false
        if (needBlocksInit) {
            needBlocksInit = false
            // New setup blocks mean new GL objects, so glSetup must run again too.
            needSetup = true

            glContextDestroyDetectionDummy = object : GlObject() {
                override fun onRelease() {
                    needBlocksInit = true
                    needSetup = true
                }

                override fun onRebound() {
                    super.onRebound()
                    needBlocksInit = true
                    needSetup = true
                }
            }

            // Setup blocks run before glSetup so that glSetup can use their fresh values.
            for (init in setupBlocks) {
                init.init()
            }
        }
        if (needSetup) {
            // A failed setup leaves needSetup true, so it is retried on the next draw and nothing
            // is drawn this time.
            needSetup = !glSetup()
        }
        if (!needSetup) {
            // The backdrop is drawn over the full stage only when canvas mode 16 is active and a
            // texture was given.
            if (showState.hasCanvasMode(16)) {
                texture?.also {
                    fullStage!!.enable(shapeDraw!!)
                    shapeDraw!!.setUniformImage(it)
                    GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4)
                    fullStage!!.disable()
                }
            }

            onDrawLayer(requested, texture)
            return !isIncomplete
        }
        // False here means setup is still pending, not that drawing failed.
        return false
    }

    /**
     * @return if true this layer needs a backdrop
     */
    abstract fun needBackdrop(): Boolean

    /**
     * Will be called from [glDrawLayer].
     * Call [flagAsIncomplete] to signal that drawing was not successful.
     *
     * @param texture the backdrop texture or null
     *
     * @see needBackdrop
     */
    protected abstract fun onDrawLayer(requested: Requested, texture: GlTexture?)

}
