/*
 * Runs an export in time-sliced chunks so that one thread can interleave it with preview frames. A
 * caller invokes doAChunkOfWork repeatedly. The first call initializes every registered SetupInit,
 * then calls onGlContextCreated and startExport. Each call then runs processChunk steps for about
 * one preview frame and calls finishingExport once a step reports DONE. SetupInit delegates
 * register themselves in setupBlocks when they are constructed, so their values exist only after
 * that first call.
 */
package ly.img.android.pesdk.backend.operator.rox.saver

import android.os.SystemClock
import kotlin.reflect.KProperty
import ly.img.android.opengl.egl.GLThread
import ly.img.android.opengl.textures.GlTexture
import ly.img.android.pesdk.backend.model.chunk.MultiRect
import ly.img.android.pesdk.backend.model.chunk.RecyclerMark
import ly.img.android.pesdk.backend.model.state.manager.StateHandler
import ly.img.android.pesdk.backend.model.state.manager.StateHandlerBindable
import ly.img.android.pesdk.backend.operator.rox.RoxSaveOperation
import ly.img.android.pesdk.backend.operator.rox.models.Request

/**
 * Abstract class for a saver for a rox
 *
 */
abstract class AbstractRoxSaver(
  private var saveOperation: RoxSaveOperation
) : StateHandlerBindable {

  private var iterationStep = 0
  private var previewTexture: GlTexture? = null
  /**
   * Filled by each SetupInit's init block, so a subclass's delegated properties are registered as
   * soon as the subclass is constructed.
   */
  private val setupBlocks = arrayListOf<SetupInit<*>>()

  override var stateHandler = saveOperation.stateHandler

  var lowPriority = false
  private var glContextInitialized = false
  @Volatile
  var isFinished = false
    private set
  var isStarted = false
    private set

  companion object {
    private const val TARGET_PREVIEW_FPS = 10
  }

  fun updatePreviewTexture(glTexture: GlTexture) {
    previewTexture = glTexture
  }

  open fun onGlContextCreated() {}
  open fun onGlContextDestroyed() {}
  abstract fun startChunkBench()
  abstract fun startExport()
  fun requestTile(area: MultiRect, sourceSampling: Float = 1f): GlTexture? {
    // The mark gathers the pooled Request, which is released only after the texture has been
    // returned.
    val mark = RecyclerMark.obtain()
    val texture = with(saveOperation) {
      Request.obtainIn(mark).run {
        region = area
        setIsPreviewMode(false)
        this.sourceSampling = sourceSampling
        requestSourceAsTextureIfDone(this)
      }
    }
    mark.recycle()
    return texture
  }

  protected abstract fun processChunk(step: Int): ProcessResult
  abstract fun finishingExport()
  abstract fun interruptChunkBench()

  /**
   * Runs the export. The export is build to be in one thread non blockable.
   */
  fun doAChunkOfWork(): GlTexture? {
    if (!isStarted) {
      // Takes the priority of the running GLThread; on any other thread it stays false.
      lowPriority = (Thread.currentThread() as? GLThread)?.lowPriority ?: false
      iterationStep = 0
      isStarted = true
      glContextInitialized = true
      setupBlocks.forEach { it.init() }
      onGlContextCreated()
      startExport()
    } else if (!glContextInitialized) {
      glContextInitialized = true
      // Only GL-bound blocks are rebuilt here; plain values keep their earlier result.
      setupBlocks.forEach { if (it.glContextBound) it.init() }
      onGlContextCreated()
    }

    startChunkBench()

    // process as many chunks as fit into the time of one preview frame
    val msDelay = (1000F / TARGET_PREVIEW_FPS).toInt()
    val endTimeLimit = SystemClock.uptimeMillis() + msDelay

    // A do-while runs at least one step even if the budget is already spent. INIT_PHASE leaves
    // iterationStep unchanged, so that step is retried.
    do {
      when (processChunk(iterationStep)) {
        ProcessResult.INIT_PHASE -> isFinished = false
        ProcessResult.PROCESSING -> iterationStep++
        ProcessResult.DONE -> isFinished = true
      }

    } while (!isFinished && endTimeLimit >= SystemClock.uptimeMillis())

    interruptChunkBench()

    if (isFinished) {
      finishingExport()
    }

    // Hands out the preview set during this call and then clears it, so the result is null when no
    // step updated it.
    return previewTexture.also {
      previewTexture = null
    }
  }


  protected enum class ProcessResult {
    INIT_PHASE, PROCESSING, DONE
  }

  object UNINITIALIZED_VALUE

  protected inner class SetupInit<T : Any>(
    var glContextBound: Boolean,
    internal var initializer: () -> T
  ) {

    init {
      setupBlocks.add(this)
    }

    /**
     * Holds the sentinel until init runs.
     */
    private var _value: Any? = UNINITIALIZED_VALUE

    @Suppress("UNCHECKED_CAST")
    val value: T
      get() = _value as T

    operator fun getValue(thisRef: Any?, property: KProperty<*>): T {
      return value
    }

    override fun toString(): String {
      return value.toString()
    }

    /**
     * Calling this again replaces the earlier value with a fresh initializer result.
     */
    fun init() {
      _value = initializer.invoke()
    }
  }
}
