// Stand-in for the editor SDK's missing part (backend.operator.headless: RenderJob, JobImp,
// HeadlessRenderer, HeadlessRendererQueueI): export jobs rendered without an editor screen. A job
// renders its document once with the export operations (the GL engine is missing: nothing is drawn)
// and is then done. A document travels to the render worker as its parcel.
package ly.img.android.pesdk.backend.operator.headless

import android.os.Parcel
import androidx.work.Data
import ly.img.android.IMGLY
import ly.img.android.pesdk.backend.model.state.EditorSaveState
import ly.img.android.pesdk.backend.model.state.manager.IDocumentSettings
import ly.img.android.pesdk.backend.model.state.manager.SettingsList
import ly.img.android.pesdk.backend.model.state.manager.StateHandler
import ly.img.android.pesdk.backend.operator.rox.RoxOperator
import ly.img.android.pesdk.utils.LockableList

/** An export job. */
interface RenderJob {
  val id: Int

  /** How far the job is (0..1). */
  val progress: Float
}

/** An export job of a document. */
class JobImp(override val id: Int, val document: IDocumentSettings) : RenderJob {
  override var progress = 0f
    private set

  private var paused = false
  private var cancelled = false

  val stateHandler: StateHandler by lazy { StateHandler(IMGLY.appContext, document as SettingsList) }

  private val operator by lazy {
    RoxOperator(stateHandler, true).also { it.setExportOperationArray(stateHandler[EditorSaveState::class].exportOperatorClasses) }
  }

  /** Does the next part of the job; false once it is done (or paused or cancelled). */
  fun doAChunkOfWork(): Boolean {
    if (paused || cancelled || progress >= 1f) return false
    operator.render(false)
    progress = 1f
    return false
  }

  fun pause() {
    paused = true
  }

  fun resume() {
    paused = false
  }

  fun cancel() {
    cancelled = true
    operator.release()
  }
}

/** Told about the jobs of the headless renderer. */
interface HeadlessRenderer {
  fun onDone()
  fun onJobDone(job: RenderJob)
  fun onJobError(job: RenderJob, error: Throwable)
  fun onJobProgressChanged(job: RenderJob)
  fun onJobListChanged(jobs: LockableList<RenderJob>)
}

/** The queue of export jobs. */
interface HeadlessRendererQueueI {
  var onDone: () -> Unit
  var onJobDone: (RenderJob) -> Unit
  var onJobError: (RenderJob, Throwable) -> Unit
  var onJobProgressChanged: (RenderJob) -> Unit
  var onJobListChanged: (LockableList<RenderJob>) -> Unit
  val isPaused: Boolean

  fun release()
  fun addNewJob(document: IDocumentSettings): RenderJob
  fun getJobs(): LockableList<RenderJob>
  fun pauseJob(job: RenderJob)
  fun resumeJob(job: RenderJob)
  fun cancelJob(job: RenderJob)
  fun cancelAll()
  fun pauseRendering()
  fun resumeRendering()
}

/** The document as bytes (its parcel), to hand to a worker. */
fun IDocumentSettings.toByteArray(): ByteArray {
  val parcel = Parcel.obtain()
  try {
    parcel.writeParcelable(this, 0)
    return parcel.marshall()
  } finally {
    parcel.recycle()
  }
}

/** The document stored under the key by [toByteArray]. */
fun Data.readDocumentSettings(key: String): IDocumentSettings? {
  val bytes = getByteArray(key) ?: return null
  val parcel = Parcel.obtain()
  try {
    parcel.unmarshall(bytes, 0, bytes.size)
    parcel.setDataPosition(0)
    return parcel.readParcelable(IDocumentSettings::class.java.classLoader)
  } finally {
    parcel.recycle()
  }
}
