// Stand-in for the editor SDK's missing part (backend.operator.rox.RoxOperation and RoxGlOperation): the
// render operations that RoxOperator chains. A render request goes to the last operation of a chain;
// each operation asks the one before it for its source (requestSourceAsTexture) and returns its
// result texture. The GL engine is missing: textures carry sizes only and nothing is drawn.
package ly.img.android.pesdk.backend.operator.rox

import kotlin.reflect.KProperty
import ly.img.android.PESDK
import ly.img.android.opengl.canvas.GlObject
import ly.img.android.opengl.textures.GlFrameBufferTexture
import ly.img.android.opengl.textures.GlTexture
import ly.img.android.pesdk.backend.model.chunk.MultiRect
import ly.img.android.pesdk.backend.model.state.EditorShowState
import ly.img.android.pesdk.backend.model.state.manager.StateHandler
import ly.img.android.pesdk.backend.model.state.manager.StateObservable
import ly.img.android.pesdk.backend.operator.rox.models.Request
import ly.img.android.pesdk.backend.operator.rox.models.Requested

abstract class RoxOperation : GlObject() {

  /** Told when the result of an operation is out of date. */
  interface Callback {
    fun onDirtyFlag(operation: RoxOperation)
  }

  lateinit var stateHandler: StateHandler
    private set

  private var callback: Callback? = null
  private var next: RoxOperation? = null
  private var previous: RoxOperation? = null
  private var nextAtExport: RoxOperation? = null
  private var previousAtExport: RoxOperation? = null
  private var renderingPreview = true
  private var canCache = true
  private var cachedResult: GlTexture? = null
  private var isDirty = true
  private val setupBlocks = ArrayList<SetupInit<*>>()

  /** Whether the operation renders without a screen (the export service). */
  var isHeadlessRendered = false
    private set

  /** Whether the last render could not draw everything (it is repeated). */
  var isIncomplete = false
    private set

  /** True until [glSetup] succeeded in the current GL context. */
  protected var needSetup = true

  protected val uiDensity: Float
    get() = PESDK.getAppResource().displayMetrics.density

  fun bindStateHandler(stateHandler: StateHandler) {
    this.stateHandler = stateHandler
    setup()
  }

  fun setCallback(callback: Callback?) {
    this.callback = callback
  }

  fun setHeadlessRendered(headlessRendered: Boolean) {
    isHeadlessRendered = headlessRendered
  }

  fun setCanCache(canCache: Boolean) {
    this.canCache = canCache
  }

  /** A state model of the editor, looked up on first use. */
  protected inline fun <reified T : StateObservable<*>> stateHandlerResolve(): Lazy<T> =
    lazy { stateHandler.getStateModel(T::class.java) }

  /** Called once the state handler is bound. */
  protected open fun setup() {}

  /** Sets up the GL objects; false if the operation can't render yet. */
  open fun glSetup(): Boolean = true

  /** Called when the operator is released, before the GL objects are. */
  open fun onOperatorReleased() {}

  override fun onRelease() {
    setupBlocks.forEach { it.reset() }
    cachedResult = null
    needSetup = true
  }

  override fun onRebound() {
    onRelease()
  }

  /** The result is out of date: the next render does the operation again. */
  open fun flagAsDirty() {
    isDirty = true
    callback?.onDirtyFlag(this)
  }

  fun flagAsIncomplete() {
    isIncomplete = true
  }

  fun setNextOperation(operation: RoxOperation) {
    next = operation
    operation.previous = this
  }

  fun setNextExportOperation(operation: RoxOperation) {
    nextAtExport = operation
    operation.previousAtExport = this
  }

  fun last(): RoxOperation = next?.last() ?: this

  fun lastAtExport(): RoxOperation = nextAtExport?.lastAtExport() ?: this

  /** Renders the whole stage through the chain that starts here. */
  fun render(isPreview: Boolean) {
    val last = if (isPreview) last() else lastAtExport()
    val showState = stateHandler.getStateModel(EditorShowState::class.java)
    val request = Request.obtain().setIsPreviewMode(isPreview)
      .setRegion(MultiRect.obtain(0, 0, showState.stageWidth, showState.stageHeight))
    last.renderingPreview = isPreview
    last.getResultTexture(request)
    request.recycle()
  }

  private fun getResultTexture(requested: Requested): GlTexture? {
    if (needSetup && glSetup()) needSetup = false
    if (needSetup) return null
    val cached = cachedResult
    if (canCache && !isDirty && cached != null) return cached
    isIncomplete = false
    val result = doOperation(requested)
    isDirty = isIncomplete
    cachedResult = result
    return result
  }

  private fun source(): RoxOperation? = if (renderingPreview) previous else previousAtExport ?: previous

  /** The result of the operation before this one (an empty texture of the size if there is none). */
  fun requestSourceAsTexture(request: Requested): GlTexture =
    requestSourceAsTextureOrNull(request) ?: GlFrameBufferTexture(request.width, request.height)

  fun requestSourceAsTextureOrNull(request: Requested): GlTexture? {
    val source = source() ?: return null
    source.renderingPreview = renderingPreview
    val result = source.getResultTexture(request)
    if (source.isIncomplete) isIncomplete = true
    return result
  }

  /** The result of the operation before this one, or null while it is incomplete. */
  fun requestSourceAsTextureIfDone(request: Requested): GlTexture? =
    requestSourceAsTextureOrNull(request).takeIf { !isIncomplete }

  /** Does the operation for the requested region; the result texture, or null to pass nothing on. */
  protected abstract fun doOperation(requested: Requested): GlTexture?

  /**
   * A GL object made (again) for the current GL context, on first use: the operation forgets it when
   * its GL context is released.
   */
  class SetupInit<T : Any>(private val initializer: () -> T) {
    private var value: T? = null

    operator fun provideDelegate(thisRef: RoxOperation, property: KProperty<*>): SetupInit<T> {
      thisRef.setupBlocks.add(this)
      return this
    }

    operator fun getValue(thisRef: Any?, property: KProperty<*>): T = value ?: initializer().also { value = it }

    internal fun reset() {
      value = null
    }
  }
}

/** An operation that renders with GL. */
abstract class RoxGlOperation : RoxOperation() {
  /** Working memory the operation needs, as a factor of the size of its source. */
  abstract val estimatedMemoryConsumptionFactor: Float
}
