package ly.img.android.pesdk.backend.layer.base

import ly.img.android.opengl.canvas.GlObject
import ly.img.android.pesdk.backend.model.state.manager.StateHandler
import ly.img.android.pesdk.backend.operator.rox.models.Requested

/**
 * [GlLayer] is a [GlLayerBase]. It can called its draw methods and will automatically called
 * [GlLayerBase.render] while be (de)activated.
 */
abstract class GlLayer constructor(stateHandler: StateHandler) : GlLayerBase(stateHandler) {

    /**
     * This GlObject reports context release or rebind so the layer can redo its GL setup on the
     * next draw.
     */
    private var glContextDestroyDetectionDummy: GlObject? = null

    /**
     * Is true if there was a problem to draw this layer completely.
     * This will be reset before [onDrawLayer] is called.
     */
    var isIncomplete: Boolean = false
        private set

    private var needBlocksInit = true

    /**
     * If true the [glSetup] method will called before [onDrawLayer].
     */
    protected var needSetup = true

    /**
     * Is true if the [glSetup] was completed.
     */
    val isSetupDone: Boolean
        get() = !needSetup

    /**
     * Will be called after [glSetup] returned true.
     *
     * @see .glSetup
     */
    protected open fun afterGlSetupDone() {

    }

    @Suppress("ProtectedInFinal")
    protected fun finalize() {
        // Dropping the reference lets the detection object be released together with the layer.
        glContextDestroyDetectionDummy = null
    }

    /**
     * Called when this layer activated in the ViewPort
     */
    override fun onActivated() {
        super.onActivated()
        // A redraw is requested on activation and deactivation so the preview shows the change at
        // once.
        render()
    }

    /**
     * Called when this layer deactivated in the ViewPort
     */
    override fun onDeactivated() {
        super.onDeactivated()
        render()
    }

    /**
     * Is used to flag this layer as incomplete during drawing.
     */
    fun flagAsIncomplete() {
        isIncomplete = true
    }

    /**
     * Draw the content of this [Layer]
     *
     * @param requested The requested object that can be align in the [Layer]
     */
    @Throws(InterruptedException::class)
    fun glDrawLayer(requested: Requested): Boolean {
        isIncomplete = false
        if (needBlocksInit) {
            needBlocksInit = false
            // Fresh setup blocks require glSetup to run again.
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
                    // Subclasses get the rebind notice to rebuild GL objects they keep in fields.
                    this@GlLayer.onRebound()
                }
            }

            // Setup blocks run before glSetup so glSetup sees current values.
            for (init in setupBlocks) {
                init.init()
            }
        }
        if (needSetup) {
            if (glSetup()) {
                needSetup = false
                // afterGlSetupDone runs once per successful setup, never after a failed attempt.
                afterGlSetupDone()
            }
        }
        if (!needSetup) {
            if (shouldDrawLayer()) {
                onDrawLayer(requested)
            }
            // When shouldDrawLayer is false, nothing is drawn and the result still counts as
            // complete.
            return !isIncomplete
        }
        // False means setup is not yet done and the layer was not drawn.
        return false
    }

    /**
     * This method lets you determine whether the layer will be drawn.
     *
     * @return If `true` this [GlLayer] will be drawn otherwise not
     */
    protected open fun shouldDrawLayer() = true

    /**
     * Will called from [glDrawLayer].
     * Call [.flagAsIncomplete] to signal that drawing was not successful.
     */
    @Throws(InterruptedException::class)
    protected abstract fun onDrawLayer(requested: Requested)

    /**
     * If the GLContext was rebound this method will called to let this layer reinitialize
     * GL objects that were saved as class variables.
     */
    open fun onRebound() {}

}
