/*
 * Works as the final operation of a render chain. In export mode it drives an incremental saver
 * and returns no texture. Otherwise it passes through the source texture at stage size. In export
 * mode, each doOperation call runs one chunk of the saver's work and flags itself dirty until the
 * saver reports it is finished. The static counters are shared across all instances and decide
 * whether the saver runs at low priority. After a GL context loss, the saver is told about the new
 * context on the next call.
 */
package ly.img.android.pesdk.backend.operator.rox

import androidx.annotation.Keep
import java.util.concurrent.atomic.AtomicInteger
import ly.img.android.opengl.canvas.GlRect
import ly.img.android.opengl.programs.GlProgramShapeDraw
import ly.img.android.opengl.textures.GlTexture
import ly.img.android.pesdk.backend.model.chunk.MultiRect
import ly.img.android.pesdk.backend.model.chunk.RecyclerMark
import ly.img.android.pesdk.backend.model.constant.ExportFormat
import ly.img.android.pesdk.backend.model.state.EditorSaveState
import ly.img.android.pesdk.backend.model.state.EditorShowState
import ly.img.android.pesdk.backend.model.state.LoadState
import ly.img.android.pesdk.backend.model.state.SaveSettings
import ly.img.android.pesdk.backend.operator.rox.models.Request
import ly.img.android.pesdk.backend.operator.rox.models.Requested
import ly.img.android.pesdk.backend.operator.rox.saver.RoxSaverJPEG
import ly.img.android.pesdk.backend.operator.rox.saver.RoxSaverPNG
import ly.img.android.pesdk.backend.operator.rox.saver.RoxSaverVideo
import ly.img.android.pesdk.utils.ThreadUtils

@Keep
open class RoxSaveOperation : RoxGlOperation() {
  companion object {
    /**
     * Counts outstanding acquire calls minus release calls for low-priority encoding. The acquire
     * and release methods must be called in pairs, or the count drifts.
     */
    private val instancedForceLowPriority = AtomicInteger(0)
    /**
     * Counts running background encodings. backgroundEncodingIsRunning is true while the count is
     * above zero.
     */
    private val backgroundTaskCount = AtomicInteger(0)

    @JvmStatic
    fun acquireLowPriorityBackgroundEncoding() {
      instancedForceLowPriority.incrementAndGet()
    }
    @JvmStatic
    fun releaseLowPriorityBackgroundEncoding() {
      instancedForceLowPriority.decrementAndGet()
    }

    @JvmStatic
    fun acquireBackgroundEncoding() {
      backgroundTaskCount.incrementAndGet()
    }
    @JvmStatic
    fun releaseBackgroundEncoding() {
      backgroundTaskCount.decrementAndGet()
    }

    @JvmStatic
    fun backgroundEncodingIsRunning(): Boolean {
      return backgroundTaskCount.get() > 0
    }
  }

  /**
   * A factor of zero, since this operation allocates no intermediate texture of its own.
   */
  override val estimatedMemoryConsumptionFactor: Float = 0.0F

  /**
   * Set in onRelease and checked in doOperation, so the saver learns about a new GL context before
   * its next chunk.
   */
  private var contextLost = false

  private val loadState by stateHandlerResolve<LoadState>()
  private val showState by stateHandlerResolve<EditorShowState>()
  private val saveState by stateHandlerResolve<EditorSaveState>()
  private val saveSettings by stateHandlerResolve<SaveSettings>()
  private val editorSaveState by stateHandlerResolve<EditorSaveState>()

  /**
   * Draws only when a preview display exists. When rect is null, it fits the visible image region,
   * centered inside the stage, and flips it to match GL's bottom-up vertical axis.
   */
  protected fun showTextureInPreview(texture: GlTexture, rect: MultiRect? = null) {
    if (showState.currentPreviewDisplay != null) {
      if (rect == null) {
        // Each rect obtained is chained onto the mark, so mark.recycle() returns the visible
        // region and the centered rect together.
        val mark = RecyclerMark.obtain()
        val visibleRegion = showState.obtainVisibleImageRegion()
        mark.last.setAlsoRecyclable(visibleRegion)
        mark.last = visibleRegion
        val centeredRect = MultiRect.generateCenteredRect(
          visibleRegion.width,
          visibleRegion.height,
          showState.stageWidth,
          showState.stageHeight
        )
        mark.last.setAlsoRecyclable(centeredRect)
        mark.last = centeredRect
        centeredRect.flipVertical()
        screenShape.setShapeInViewport(centeredRect)
        mark.recycle()
      }

      screenShape.enable(drawToScreenProgram)

      drawToScreenProgram.setUniformImage(texture)
      screenShape.draw()
      screenShape.disable()
    }
  }

  private var isStarted = false

  private val screenShape by SetupInit { GlRect() }
  private val drawToScreenProgram by SetupInit {
    GlProgramShapeDraw()
  }

  /**
   * Creates a saver only when none exists, so a saver already in progress is kept.
   */
  private fun initSaver() {
    if (saveState.currentSaver == null) {
      // Video sources get the video saver, built through its constructor that takes this
      // operation. Any exception falls back to the PNG saver. Images get a saver that matches the
      // export format, and any other format throws.
      saveState.currentSaver = if (loadState.sourceType == LoadState.SourceType.VIDEO) {
        val saverClass = RoxSaverVideo::class.java
        try {
          // The video saver is looked up reflectively and falls back to PNG when unavailable.
          val constructor = saverClass.getConstructor(RoxSaveOperation::class.java)
          constructor.newInstance(this@RoxSaveOperation)
        } catch (np: Exception) {
          RoxSaverPNG(this@RoxSaveOperation)
        }
      } else {
        when (editorSaveState.determineExportFormat()) {
          ExportFormat.IMAGE_JPEG -> RoxSaverJPEG(this@RoxSaveOperation)
          ExportFormat.IMAGE_PNG -> RoxSaverPNG(this@RoxSaveOperation)
          else -> throw RuntimeException("Can not save unknown format")
        }
      }
    }
  }

  override fun onRebound() {
    super.onRebound()
  }

  override fun onRelease() {
    super.onRelease()
    contextLost = true
    saveState.currentSaver?.onGlContextDestroyed()
  }

  override fun glSetup(): Boolean {
    return true
  }


  override fun doOperation(requested: Requested): GlTexture? {
    if (contextLost) {
      contextLost = false
      saveState.currentSaver?.onGlContextCreated()
    }

    if (editorSaveState.isInExportMode) {

      // Runs once per export, on its first chunk. It holds the GL render for the whole export
      // unless rendering is headless.
      if (!isStarted) {
        isStarted = true

        if (!isHeadlessRendered) {
          ThreadUtils.acquireGlRender()
        }

        initSaver()
      }


      // The saver is cleared only when it finishes, so a missing saver here means it was lost
      // mid-export.
      val currentSaver = saveState.currentSaver ?: throw RuntimeException("Export Saver lost")

      // Evaluates as not foreground AND low-priority count > 0 AND background count > 0. For
      // example, in the background with counts 1 and 2, the saver runs at low priority; in the
      // foreground it never does.
      currentSaver.lowPriority = (
        !(showState.isForeground || instancedForceLowPriority.get() <= 0 || backgroundTaskCount.get() <= 0)
      )

      val texture: GlTexture? = currentSaver.doAChunkOfWork()

      texture?.also { showTextureInPreview(texture) }

      // On completion, the edit is saved, export is reported done, the GL render hold is released
      // and the saver is cleared, so the next export starts fresh.
      if (currentSaver.isFinished) {
        saveSettings.product?.saveEdit()

        editorSaveState.notifyExportDone()

        if (isStarted) {
          isStarted = false
          if (!isHeadlessRendered) {
            ThreadUtils.saveReleaseGlRender()
          }
        }


        saveState.currentSaver = null
      } else {
        // Marks this operation dirty, which through the operator's callback asks for another
        // render pass to process the next chunk.
        this.flagAsDirty()
      }
      // Export passes produce no texture for later operations.
      return null
    } else {
      val request = Request.generateSourceRequest(requested)
      request.setIsPreviewMode(false)
      // Outside export mode, the source is requested at full stage size with preview mode off.
      request.region = MultiRect.obtain(0, 0, showState.stageWidth, showState.stageHeight)
      val texture = requestSourceAsTexture(request)
      request.recycle()
      return texture
    }
  }
}
