/*
 * Keeps a cache of operations, one per operation class, and links them into two chains: one for
 * preview rendering and one for export rendering. The setOperations methods rebuild a chain from
 * an ordered list of classes. A class that appears in both lists uses the same cached instance in
 * both chains. render starts at the head of the chosen chain. A dirty flag from any operation is
 * passed on to the single Callback. Release and rebind remove and restore each cached instance's
 * settings listener, so they must be called in pairs.
 */
package ly.img.android.pesdk.backend.operator.rox

import ly.img.android.opengl.canvas.GlObject
import ly.img.android.opengl.egl.GLThread
import ly.img.android.pesdk.backend.model.state.manager.StateHandler
import ly.img.android.pesdk.utils.ThreadUtils

/**
 * Chains [RoxOperation]s for preview and export rendering and keeps one instance per operation class.
 */
class RoxOperator @JvmOverloads constructor(
  val stateHandler: StateHandler,
  val isHeadlessRenderer: Boolean = false
) : GlObject(), RoxOperation.Callback {

  /**
   * Receives onResultDirty whenever any operation in either chain flags itself dirty; it may stay
   * null.
   */
  var callback: RoxOperator.Callback? = null

  /**
   * Head of the preview chain; the rest of the chain is reached through each operation's next
   * link.
   */
  private var first: RoxOperation? = null
  /**
   * Head of the export chain, built separately from the preview chain.
   */
  private var firstAtExport: RoxOperation? = null

  /**
   * GL resources must be freed on the GL thread, so on any other thread the release is queued on
   * the render thread, and only if one exists.
   */
  override fun onRelease() {

    val currentThread = Thread.currentThread()
    if (currentThread is GLThread) {
      instances.values.forEach {
        try {
          it.releaseGlContext()
        } catch (ex: Exception) {
          ex.printStackTrace()
        }
      }
    } else {
      ThreadUtils.getGlRenderIfExists()?.queueEvent {
        instances.values.forEach {
          try {
            it.releaseGlContext()
          } catch (ex: Exception) {
            ex.printStackTrace()
          }
        }
      }
    }

    // These steps run at once on the calling thread, whichever branch freed the GL resources.
    instances.values.forEach {
      try {
        it.onOperatorReleased()
      } catch (ex: Exception) {
        ex.printStackTrace()
      }
      stateHandler.unregisterSettingsEventListener(it)
    }
  }

  /**
   * Registers each cached instance with the state handler again, undoing the unregistering done in
   * onRelease.
   */
  override fun onRebound() {
    super.onRebound()

    instances.forEach {
      stateHandler.registerSettingsEventListener(it.value)
    }
  }

  fun render(
    isPreview: Boolean
  ) {
    val gen = if (isPreview) first else firstAtExport
    // Throws if the chosen chain was never set, so both setOperations and setExportOperations must
    // run before preview and export rendering.
    gen?.render(isPreview) ?: throw RuntimeException("Operator can't render, because it has no Operations")
  }

  /**
   * Clears only the head of the chosen chain, then appends the instances in the given order. For
   * example, classes A, B, C give the chain A → B → C.
   */
  private fun setOperations(operations: Array<out Class<out RoxOperation>>, exportOperation: Boolean) {
    if (exportOperation) {
      firstAtExport = null
    } else {
      first = null
    }

    operations.forEach {
      val instance = getOrCreateOperationInstance(it)
      add(instance, exportOperation)
    }
  }

  /**
   * Each instance is created once per class and configured in getOrPut, so later setOperations
   * calls reuse it with its state and listener.
   */
  private val instances = mutableMapOf<Class<out RoxOperation>, RoxOperation>()
  private fun getOrCreateOperationInstance(operation: Class<out RoxOperation>): RoxOperation {
    return instances.getOrPut(operation, {
      operation.newInstance().also {
        it.bindStateHandler(stateHandler)
        it.setCallback(this@RoxOperator)
        it.setHeadlessRendered(isHeadlessRenderer)
        stateHandler.registerSettingsEventListener(it)
      }
    })
  }

  fun setOperations(vararg operations: Class<out RoxOperation>) = setOperations(operations, false)
  fun setExportOperations(vararg operations: Class<out RoxOperation>) = setOperations(operations, true)
  fun setExportOperationArray(operations: Array<out Class<out RoxOperation>>) = setOperations(operations, true)

  /**
   * Appends to the end of the chain by walking from the head with last() or lastAtExport(), so
   * each add takes time that grows with the chain's length.
   */
  private fun add(operation: RoxOperation, exportIt: Boolean) {
    if (exportIt) {
      when (val first = this@RoxOperator.firstAtExport) {
        null -> this@RoxOperator.firstAtExport = operation
        else -> {
          first.lastAtExport().setNextExportOperation(operation)
          this@RoxOperator.firstAtExport = first
        }
      }
    } else {
      when (val first = this@RoxOperator.first) {
        null -> this@RoxOperator.first = operation
        else -> {
          first.last().setNextOperation(operation)
          this@RoxOperator.first = first
        }
      }
    }
  }

  override fun onDirtyFlag(operation: RoxOperation) {
    callback?.onResultDirty()
  }

  /**
   * The result callback interface.
   */
  interface Callback {
    /**
     * Called when one of the operations flagged its result as dirty.
     */
    fun onResultDirty()
  }
}
