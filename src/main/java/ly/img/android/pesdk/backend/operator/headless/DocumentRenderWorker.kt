/*
 * Runs a document export in the background as a WorkManager coroutine worker, and lets only one
 * such render hold the shared render thread at a time. createWorker writes the document settings
 * as bytes into the input data of an expedited one-time request. The worker reads them back when
 * it is constructed and wraps them in a job. doWork checks saveUriPermissions, moves the worker to
 * the foreground with a notification whose builder is kept in currentNotification, then advances
 * the job chunk by chunk on the GL context. After each chunk it publishes progress, and at the end
 * it returns the output URI or the error text merged with the original input data.
 */
package ly.img.android.pesdk.backend.operator.headless

import android.annotation.SuppressLint
import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Context
import android.util.Log
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import androidx.work.CoroutineWorker
import androidx.work.Data
import androidx.work.ForegroundInfo
import androidx.work.OneTimeWorkRequest
import androidx.work.OutOfQuotaPolicy
import androidx.work.WorkManager
import androidx.work.WorkRequest
import androidx.work.WorkerParameters
import java.util.concurrent.locks.ReentrantLock
import kotlin.concurrent.withLock
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import ly.img.android.headless.R
import ly.img.android.pesdk.backend.model.state.EditorSaveState
import ly.img.android.pesdk.backend.model.state.manager.IDocumentSettings
import ly.img.android.pesdk.kotlin_extension.setField

/**
 * The [DocumentRenderWorker] is a worker that renders a document in the background
 * and reports its progress in a foreground notification.
 * The document settings need `saveUriPermissions = true`, otherwise the work fails.
 */
class DocumentRenderWorker(appContext: Context, workerParams: WorkerParameters) :
    CoroutineWorker(appContext, workerParams) {

    companion object {
        const val DEFAULT_WORK_INFO_TAG = "DocumentRenderWorker"
        const val RESULT_URI_KEY = "ResultUri"
        const val DOCUMENT_SETTINGS_KEY = "DocumentSettings"
        const val FLOAT_PROGRESS_KEY = "Progress"
        const val ERROR_INFO_KEY = "ErrorLog"
        /**
         * Both the foreground notification and every progress update use this ID, so each update
         * replaces the same notification.
         */
        @JvmField
        var EXPORT_WORKER_NOTIFICATION_ID = 82413123
        @JvmField
        var EXPORT_WORKER_NOTIFICATION_CHANNEL_ID = "RenderWorker Channel"
        /**
         * Runs last in the builder chain of getForegroundInfo, before the builder is stored.
         * Changes made here therefore carry over into every progress update.
         */
        @JvmField
        var createNotification: NotificationCompat.Builder.() -> NotificationCompat.Builder =
            { this }
        /**
         * Turns the fractional job progress into a percentage of 100, truncating toward zero. For
         * example, 0.375 becomes 37.
         */
        @JvmField
        var updateNotification: NotificationCompat.Builder.(Float) -> NotificationCompat.Builder =
            { progress ->
                setProgress(100, (progress * 100f).toInt(), false)
            }

        /**
         * With DROP_WORK_REQUEST the request is dropped if the app has no expedited quota left,
         * instead of running as ordinary work. The tag lets callers observe the work by
         * DEFAULT_WORK_INFO_TAG.
         */
        fun createWorker(document: IDocumentSettings): WorkRequest {
            val builder: OneTimeWorkRequest.Builder =
                OneTimeWorkRequest.Builder(DocumentRenderWorker::class.java)
                    .setExpedited(OutOfQuotaPolicy.DROP_WORK_REQUEST)
                    .addTag(DEFAULT_WORK_INFO_TAG)

            return builder
                .setInputData(
                    Data.Builder()
                        .put(DOCUMENT_SETTINGS_KEY, document.toByteArray())
                        .build()
                ).build()
        }

        /**
         * The lock is fair, so workers waiting in this process get it in the order they asked for
         * it.
         */
        private val documentRenderWorkerSingleWorkLock = ReentrantLock(true)
    }

    private val renderInstance = HeadlessRendererQueue.getInstance()
    /**
     * Because of the !!, a null result here throws while the worker is being constructed, before
     * doWork is called.
     */
    private val settingsList: IDocumentSettings = inputData.readDocumentSettings(DOCUMENT_SETTINGS_KEY)!!
    private val job = JobImp(-1, settingsList)

    private val notificationManager = NotificationManagerCompat.from(appContext)
    /**
     * Progress updates are launched on the main dispatcher and are not awaited by the render loop.
     */
    private val progressUpdate = CoroutineScope(Dispatchers.Main)
    private var currentNotification: NotificationCompat.Builder? = null

    /**
     * Reports progress to WorkManager observers. The notification is only re-posted after
     * getForegroundInfo has stored a builder in currentNotification.
     */
    private suspend fun updateProgress() {
        val value = job.progress
        val data = Data
            .Builder()
            .put(FLOAT_PROGRESS_KEY, job.progress)
            .build()

        setProgress(data)
        currentNotification?.let {
            @SuppressLint("MissingPermission")
            notificationManager.notify(
                EXPORT_WORKER_NOTIFICATION_ID,
                updateNotification(it, value).build()
            )
        }
    }

    @SuppressLint("RestrictedApi")
    override suspend fun doWork(): Result {

        // The failure output repeats the input data, so observers can tell which document failed.
        if (settingsList.saveUriPermissions == false) {
            val errorMsg = "To use this feature, you need to set " +
                    "SettingsList.saveUriPermissions = true, before passing the SettingsList to the Editor."

            Log.e("DocumentRenderWorker", errorMsg)
            return Result.failure(
                Data.Builder().putAll(inputData).put(ERROR_INFO_KEY, errorMsg).build()
            )
        }

        // This runs before the lock is taken, so the notification is already shown while the
        // worker waits behind another render.
        setForeground(getForegroundInfo())

        return documentRenderWorkerSingleWorkLock.withLock {
            // Acquired while the lock is held and destroyed in the finally block below, so each
            // render gets the thread on its own.
            renderInstance.getRenderThread().acquire()

            var processingError: Throwable? = null
            return@withLock try {
                // The loop goes on only while the block returns exactly true. It ends when the job
                // reports no more work, when the worker is stopped, for example through the cancel
                // action, or when a chunk throws.
                while (renderInstance.getRenderThread().value.syncWithGlContext {
                        return@syncWithGlContext if (isStopped) {
                            false
                        } else try {
                            job.doAChunkOfWork()
                        } catch (e: Throwable) {
                            // The exception is kept in a local rather than thrown, so the loop
                            // ends cleanly and the error is reported afterwards.
                            processingError = e
                            false
                        }
                    } == true
                ) {
                    Thread.sleep(1L)
                    // Fire-and-forget, so rendering never waits for a notification update.
                    progressUpdate.async { updateProgress() }
                }

                val encounteredError = processingError
                if (encounteredError == null) {
                    Result.success(
                        Data.Builder()
                            .putAll(inputData)
                            .put(
                                RESULT_URI_KEY,
                                job.stateHandler[EditorSaveState::class].outputUri.toString()
                            )
                            .build()
                    )
                } else {
                    encounteredError.printStackTrace()
                    // This failure still carries the output URI alongside the error message.
                    Result.failure(
                        Data.Builder()
                            .putAll(inputData)
                            .put(ERROR_INFO_KEY, encounteredError.localizedMessage)
                            .put(
                                RESULT_URI_KEY,
                                job.stateHandler[EditorSaveState::class].outputUri.toString()
                            )
                            .build()
                    )
                }
            } catch (throwable: Throwable) {
                // Catches errors raised outside a chunk, such as while acquiring the thread or
                // reading the save state.
                throwable.printStackTrace()
                Result.failure(
                    Data.Builder()
                        .putAll(inputData)
                        .put(ERROR_INFO_KEY, throwable.localizedMessage)
                        .build()
                )
            } finally {
                // Runs on every path, whether success, failure or stop, so the render thread and
                // the settings are always released.
                renderInstance.getRenderThread().destroy()
                settingsList.release()
            }
        }
    }

    private fun createChannel() {
        // Low importance keeps the progress notification silent. The channel ID is also used as
        // its visible name.
        val channel = NotificationChannel(
            EXPORT_WORKER_NOTIFICATION_CHANNEL_ID,
            EXPORT_WORKER_NOTIFICATION_CHANNEL_ID,
            NotificationManager.IMPORTANCE_LOW
        )
        val notificationManager = applicationContext.getSystemService(NotificationManager::class.java)
        notificationManager?.createNotificationChannel(channel)
    }

    override suspend fun getForegroundInfo(): ForegroundInfo {
        val title = applicationContext.getString(R.string.imgly_worker_notification_title)
        val cancel = applicationContext.getString(R.string.imgly_worker_notification_cancel)
        // This pending intent cancels this work by its id, and it backs the cancel action on the
        // notification.
        val intent = WorkManager.getInstance(applicationContext)
            .createCancelPendingIntent(id)

        createChannel()

        // setField stores the finished builder in currentNotification, which updateProgress then
        // reuses for later updates.
        @SuppressLint("WrongConstant")
        val notification =
            NotificationCompat.Builder(applicationContext, EXPORT_WORKER_NOTIFICATION_CHANNEL_ID)
                .setContentTitle(title)
                .setSmallIcon(R.drawable.imgly_headless_processing_icon)
                .setTicker(title)
                .setSound(null)
                .setOngoing(true)
                .setProgress(0, 0, true)
                // Add the cancel action to the notification which can
                // be used to cancel the worker
                .addAction(android.R.drawable.ic_delete, cancel, intent)
                .createNotification()
                .setField(::currentNotification)
                .build()

        return ForegroundInfo(
            EXPORT_WORKER_NOTIFICATION_ID,
            notification,
            2
        )
    }
}
