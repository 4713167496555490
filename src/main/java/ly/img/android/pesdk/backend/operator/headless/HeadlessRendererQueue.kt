package ly.img.android.pesdk.backend.operator.headless

import android.content.Context
import android.os.PowerManager
import android.util.SparseArray
import ly.img.android.IMGLY
import ly.img.android.opengl.egl.GLThread
import ly.img.android.pesdk.backend.model.state.manager.IDocumentSettings
import ly.img.android.pesdk.utils.CallSet
import ly.img.android.pesdk.utils.LockableList
import ly.img.android.pesdk.utils.LockableMutableList
import ly.img.android.pesdk.utils.SingletonReference
import java.util.LinkedList
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.locks.ReentrantLock
import kotlin.concurrent.withLock

/**
 * Implementation of the [HeadlessRendererQueueI]
 */
class HeadlessRendererQueue private constructor() : HeadlessRendererQueueI {
    private var latestJobId = 0

    private var stopped = false
    /**
     * A fair lock, so the GL worker and the callers are served in arrival order.
     */
    private val queueLock = ReentrantLock(true)

    // Internal job List
    private val jobs = SparseArray<JobImp>()

    private val jobQueue = LinkedList<Int>()
    private val pausedJobs = LinkedList<Int>()

    // The Job list also as RenderList
    private val renderJobs = LockableMutableList<RenderJob>()
    private val listeners = CallSet<HeadlessRenderer>()

    private val wakeLock: PowerManager.WakeLock by lazy {
        val powerManager = IMGLY.getAppSystemService(Context.POWER_SERVICE) as PowerManager
        val lock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "RenderService_" + System.currentTimeMillis())
        lock.setReferenceCounted(true)
        lock
    }

    private var resumeInfo: GLThread.ResumeInfo = GLThread.ResumeInfo()

    /**
     * The thread is seen as valid while alive. Destroying it keeps its resume info, and the next
     * thread starts from that info.
     */
    private val renderThread: SingletonReference<GLThread> = SingletonReference(
        { it.isAlive },
        { resumeInfo = it.shutdownForResume() },
        { GLThread(resumeInfo, true).apply { start() } }
    )

    // region Listener/DONE/Error/[progress]
    override var onDone = {
        for (listener in listeners) {
            listener.onDone()
        }
    }

    override var onJobDone = { job: RenderJob ->
        for (listener in listeners)
            listener.onJobDone(job)
    }
    override var onJobError = { job: RenderJob, error: Throwable ->
        for (listener in listeners)
            listener.onJobError(job, error)
    }
    override var onJobProgressChanged = { job: RenderJob ->
        for (listener in listeners)
            listener.onJobProgressChanged(job)
    }

    override var onJobListChanged = { jobList: LockableList<RenderJob> ->
        updateRenderJobs()

        for (listener in listeners)
            listener.onJobListChanged(jobList)
    }

    /**
     * The job list is rebuilt from the SparseArray, in ascending job id order.
     */
    private fun updateRenderJobs() = renderJobs.lockedWrite {
        it.clear()

        for (i in 0 until jobs.size()) {
            val value = jobs.valueAt(i)
            it.add(value)
        }
    }

    // endregion

    // region render stuff
    private val nextSend = AtomicBoolean(false)
    private val workerLoopIsRunning = AtomicBoolean(false)
    private val workerLoop = Runnable {
        // Start a loop until it's done
        loopUntilItsDone()
    }

    private fun checkWorkerLoop() {
        // check if loop is not running
        if (workerLoopIsRunning.compareAndSet(false, true)) {
            renderThread.acquire()
            renderThread.value.queueEvent(workerLoop)
        }
    }

    private fun loopUntilItsDone() {
        // Cleared before the chunk runs so the requeue below, or setStopped, can queue exactly one
        // follow-up event.
        nextSend.set(false)
        keepDeviceAwake()
        // doWork is false if all work is done
        if (doWork()) {
            queueLock.withLock {
                // be sure that only one loop is running
                // execute the next loop if is not stopped and if there is no other loop in the queue
                if (!stopped && nextSend.compareAndSet(false, true))
                    // If the render thread was destroyed in the meantime, no follow-up is queued.
                    renderThread.getIfExistsAndValid()?.queueEvent(workerLoop)
            }
        } else {
            // The flag reset and thread destruction share queueLock with addNewJob. A job added
            // afterwards then sees the flag false and starts a new loop on a fresh thread.
            queueLock.withLock {
                workerLoopIsRunning.set(false)
                renderThread.destroy()
            }
        }
    }

    private fun setStopped(value: Boolean) {
        stopped = value
        if (value == false) {
            // compareAndSet keeps a second loop event from being queued while one is already
            // pending.
            if (nextSend.compareAndSet(false, true))
                renderThread.value.queueEvent(workerLoop)
        }
    }


    // endregion

    // region live cicle
    /**
     * Releasing the shared queue is not supported.
     */
    override fun release(): Nothing {
        throw UnsupportedOperationException()
    }
    // endregion

    // region renderer register
    internal fun getRenderThread() = renderThread

    internal fun registerRenderer(listener: HeadlessRenderer) {
        listeners.add(listener)
    }

    internal fun releaseRenderer(listener: HeadlessRenderer) {
        listeners.remove(listener)
    }
    // endregion


    /**
     * Queues a new render job for the [document]
     *
     * @return [RenderJob]
     */
    override fun addNewJob(document: IDocumentSettings): RenderJob {
        queueLock.withLock {

            // Ids only increase and are never reused, so append on the SparseArray always adds at
            // the end.
            val jobId = latestJobId++
            val newJob = JobImp(jobId, document)

            jobs.append(jobId, newJob)

            jobQueue.add(jobId)

            // this start the worker if is stopped
            renderThread.create()
            checkWorkerLoop()

            // update render list
            onJobListChanged(renderJobs)
            return newJob

        }
    }

    /**
     * Returns a list of all jobs
     */
    override fun getJobs(): LockableList<RenderJob> = renderJobs

    /**
     * Pause a specific job.
     */
    override fun pauseJob(job: RenderJob) {
        queueLock.withLock {
            if (jobQueue.remove(job.id)) {
                pausedJobs.add(job.id)
                // The pause runs later on the GL thread. If no valid render thread exists, it is
                // skipped.
                runWithGlContext { jobs[job.id].pause() }
            }
        }
    }

    /**
     * Pause
     */
    override fun pauseRendering() {
        setStopped(true)
    }

    /**
     * Resume the rendering. Does start the rendering if it isnt started
     */
    override fun resumeRendering() {
        setStopped(false)
    }

    /**
     * Resume [job] from pause
     */
    override fun resumeJob(job: RenderJob) {
        queueLock.withLock {
            if (pausedJobs.remove(job.id)) {
                jobQueue.add(job.id)
                // Same as pause: the resume only runs when a valid render thread exists.
                runWithGlContext { jobs[job.id].resume() }
            }
        }

    }

    /**
     * Cancel [job]
     */
    override fun cancelJob(job: RenderJob) {
        // The job is taken out of every list under the lock. Its cancel runs outside the lock on
        // the GL thread.
        val internalJob = queueLock.withLock {
            val internalJob: JobImp = jobs[job.id]
            jobs.remove(job.id)
            jobQueue.remove(job.id)
            pausedJobs.remove(job.id)
            return@withLock internalJob
        }
        runWithGlContext { internalJob.cancel() }
        // update render list
        onJobListChanged(renderJobs)
    }

    /**
     * Cancel all queued jobs / render requests
     */
    override fun cancelAll() {
        queueLock.withLock {
            // take the jobs before the list is cleared, the cancel runs later on the GL thread
            val jobsToCancel = (0 until jobs.size()).map { jobs.valueAt(it) }
            runWithGlContext {
                for (job in jobsToCancel) {
                    job.cancel()
                }
            }
            jobs.clear()
            jobQueue.clear()
            pausedJobs.clear()
            // update render list
            onJobListChanged(renderJobs)
        }
    }

    /**
     * [isPaused] is true if a loop is stopped
     */
    override val isPaused: Boolean
        get() = stopped

    /**
     * Returns true only if the function was queued on an existing, valid render thread. It never
     * runs the function directly.
     */
    private fun runWithGlContext(function: () -> Unit): Boolean {
        return renderThread.getIfExistsAndValid()?.let {
            it.queueEvent {
                return@queueEvent function()
            }
        } != null
    }

    private fun keepDeviceAwake() {
        val wasHeld = wakeLock.isHeld
        // Acquire with a 10 second timeout so if this crashes, the CPU doesn't stay awake forever.
        wakeLock.acquire(10000)
        // If it was already held, release once so the reference count doesn't keep growing.
        if (wasHeld)
            wakeLock.release()
    }

    private fun doWork(): Boolean {
        val job = queueLock.withLock {
            // Both early returns leave doWork inside the inline withLock, so the lock is released
            // and the worker loop ends when the queue is empty or the head id has no job.
            val currentJobId = jobQueue.firstOrNull() ?: return false
            return@withLock jobs[currentJobId] ?: return false
        }


        try {
            if (job.doAChunkOfWork()) {
                onJobProgressChanged(job)
                return true
            } else {
                queueLock.withLock {
                    jobs.remove(job.id)
                    jobQueue.remove(job.id)
                    pausedJobs.remove(job.id)

                    // Listeners are called while queueLock is held.
                    onJobDone(job)
                    onJobListChanged(renderJobs)

                    // Only jobs in jobQueue count here, so paused jobs alone let the loop stop and
                    // the render thread be destroyed.
                    return jobQueue.firstOrNull() != null
                }
            }
        } catch (e: Throwable) {
            // A failing job is reported first and then removed through cancelJob, which also
            // refreshes the job list.
            onJobError(job, e)

            // cancel job if an error occurred
            cancelJob(job)

            // The loop goes on while other jobs are queued; otherwise it stops and destroys the render thread.
            return queueLock.withLock { jobQueue.firstOrNull() != null }
        }
    }

    companion object {
        /**
         * One shared queue per process. release() is unsupported for that reason.
         */
        private val instance = SingletonReference { HeadlessRendererQueue() }

        internal fun getInstance(): HeadlessRendererQueue = instance.value
    }
}
