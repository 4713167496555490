package ly.img.android.pesdk.backend.layer.base

import android.content.res.Resources
import kotlin.reflect.KProperty
import ly.img.android.PESDK
import ly.img.android.pesdk.annotations.OnEvent
import ly.img.android.pesdk.backend.model.chunk.Transformation
import ly.img.android.pesdk.backend.model.state.EditorShowState
import ly.img.android.pesdk.backend.model.state.manager.StateHandler
import ly.img.android.pesdk.utils.ThreadUtils
import ly.img.android.pesdk.utils.TransformedMotionEvent

/**
 * The [GlLayerBase] is a [Layer] that use glSetup to initialise all its gl elements.
 * Constraints and rules for such layer:
 *
 * * GlLayer will automatic detect a context change and re initialise its elements during
 * the next render call.
 *
 * * Because of the automatic detection every gl element that can be linked to a gl context,
 * should be generated in a getter from the [SetupInit] class. These values will be
 * automatic updated if the context change.
 *
 *
 * @param stateHandler the [ly.img.android.pesdk.backend.model.state.manager.StateHandler] of
 * the editor
 */
abstract class GlLayerBase(stateHandler: StateHandler) : LayerBase(stateHandler) {

    /**
     * Set when render is called while a redraw is still in flight; read on the main thread to run
     * one more render.
     */
    @Volatile
    private var hasBusyRedrawRequest = false

    /**
     * This contains the transformation from (unscaled) image size relative position
     * to the current screen space.
     * It is updated when the world transformation changes.
     */
    protected var imageToScreenUITransformation: Transformation = showState.obtainWorldTransformation()

    /**
     * Is a check if the Editor is headless, which is the case if there is no preview display.
     */
    protected val isHeadlessRenderer: Boolean by lazy {
        // Evaluated once, on first access; a preview display attached later does not change the
        // result.
        showState.currentPreviewDisplay == null
    }

    @Volatile
    private var renderIdle = true
    /**
     * Posted after each render request. Once the main thread reaches it, rendering is idle again,
     * and a request that arrived meanwhile is run then.
     */
    private val postIdle = object : ThreadUtils.MainThreadRunnable() {
        override fun run() {
            renderIdle = true
            if (hasBusyRedrawRequest) {
                hasBusyRedrawRequest = false
                render()
            }
        }
    }

    /**
     * internal setup blocks
     */
    protected val setupBlocks: MutableList<SetupInit<*>> = ArrayList()

    /**
     * The resources that will be used by this layer.
     */
    val resources: Resources
        get() = PESDK.getAppResource()

    /**
     * Trie everything to draw the [Layer]
     */
    open fun render() {
        // Minimum one rendering is necessary
        // Implement a redraw overflow detection for a busy rendering
        if (renderIdle) {
            // Requests that arrive before postIdle runs are merged into one extra render, not
            // queued one by one.
            renderIdle = false
            if (willDrawUi) {
                postInvalidateUi()
            }
            showState.callPreviewDirty()

            ThreadUtils.postToMainThread(postIdle)
        } else
            hasBusyRedrawRequest = true
    }

    /**
     * This method covers the GL setup of this layer.
     *
     * Is this method return false it will called again before the next call of onDrawLayer.
     *
     * @return true if the setup is complete
     * @see SetupInit
     */
    abstract fun glSetup(): Boolean

    /**
     * Called if this layer is selectable
     *
     * @return if this is true this layer would call its [onMotionEvent] if it was selected
     */
    override fun isSelectable() = true

    /**
     * Called if the world [.transformation] was changed. Keep this method fast to keep
     * the interaction with the view port fluid.
     *
     * @param showState the changed editor [EditorShowState]
     */
    @OnEvent("EditorShowState.TRANSFORMATION")
    open fun onWorldTransformationChanged(showState: EditorShowState) {
        // The world transformation is pooled; its values are copied and the instance is recycled.
        val t = showState.obtainWorldTransformation()
        imageToScreenUITransformation.set(t)
        t.recycle()
    }

    override fun doRespondOnClick(event: TransformedMotionEvent): Boolean {
        return false
    }

    /**
     * Is called when a [MotionEvent] point toward this [GlLayerBase]
     */
    override fun onMotionEvent(event: TransformedMotionEvent) {}

    /**
     * A [SetupInit] is a special class that helper us to define variable that needs to be
     * initialised after an gl context reinitialisation. These variables are automatic initialised
     * at the start of the next draw call.
     *
     * After the context re initialisation every init block will be rerun
     *
     * @param initializer the closure that will generate the new value after a gl content
     * reinitialisation
     * @param <T>         the value instance
     */
    inner class SetupInit<T : Any>(internal var initializer: () -> T) {

        /**
         * A sentinel marks a value that was never initialized; reading value before init() fails
         * the cast.
         */
        private var _value: Any? = UNINITIALIZED_VALUE

        @Suppress("UNCHECKED_CAST")
        val value: T
            get() = _value as T

        init {
            // Each block registers itself with the enclosing layer so it is rerun after every
            // context re-init.
            setupBlocks.add(this)
        }

        override fun toString(): String {
            return value.toString()
        }

        fun init() {
            // Runs the initializer again on every call, creating a new value for the current
            // context.
            _value = initializer()
        }

        operator fun getValue(o: Any?, property: KProperty<*>): T {
            return value
        }

    }

    object UNINITIALIZED_VALUE

}
