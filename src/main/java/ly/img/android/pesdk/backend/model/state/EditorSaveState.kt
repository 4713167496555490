package ly.img.android.pesdk.backend.model.state

import android.app.Activity
import android.content.Context
import android.net.Uri
import java.io.File
import java.io.IOException
import ly.img.android.IMGLY
import ly.img.android.IMGLYProduct
import ly.img.android.R
import ly.img.android.opengl.canvas.GlObject
import ly.img.android.pesdk.annotations.ImglyEvents
import ly.img.android.pesdk.backend.decoder.ImageFileFormat
import ly.img.android.pesdk.backend.model.constant.ExportFormat
import ly.img.android.pesdk.backend.model.constant.OutputType
import ly.img.android.pesdk.backend.model.state.manager.ImglyState
import ly.img.android.pesdk.backend.model.state.manager.SettingsList
import ly.img.android.pesdk.backend.model.state.manager.StateHandler
import ly.img.android.pesdk.backend.operator.rox.RoxOperation
import ly.img.android.pesdk.backend.operator.rox.RoxOperator
import ly.img.android.pesdk.backend.operator.rox.saver.AbstractRoxSaver
import ly.img.android.pesdk.utils.ResourceUtils
import ly.img.android.pesdk.utils.StorageUtils
import ly.img.android.pesdk.utils.ThreadUtils
import ly.img.android.pesdk.utils.Trace

/**
 * The [EditorSaveState] is the main class to render and to save the result of the current editing session.
 *
 * With [.saveResult]
 * you can render the result and write it to the storage.
 *
 */
class EditorSaveState : ImglyState() {
    var currentSaver: AbstractRoxSaver? = null


    /**
     * The current output URI to save the resulting image/video to
     */
    var outputUri: Uri? = null

    /**
     * true if the current image/video export is going
     */
    @Volatile
    var isInExportMode: Boolean = false
    private var onResultSaved: OnResultSaved? = null
    /**
     * Starts as AUTO; reset sets it to null, after which the SaveSettings format is read again.
     */
    private var determinedExportFormat: ExportFormat? = ExportFormat.AUTO

    fun reset() {
        outputUri = null
        determinedExportFormat = null
    }

    /**
     * returns the export format, determined by the
     * input image, user preferences and the showstate
     * @return ExportFormat
     */
    fun determineExportFormat(): ExportFormat {
        // A format already determined is reused, so the extension chosen for the output file
        // matches the later export.
        var exportFor = determinedExportFormat ?: getStateModel(SaveSettings::class).exportFormat

        if (exportFor == ExportFormat.AUTO) {
            val state = getStateModel(LoadState::class.java)
            exportFor = when (state.sourceType) {
                LoadState.SourceType.IMAGE -> {
                    when (state.imageSource?.imageFormat ?: ImageFileFormat.UNSUPPORTED) {
                        ImageFileFormat.JPEG -> ExportFormat.IMAGE_JPEG
                        ImageFileFormat.PNG -> ExportFormat.IMAGE_PNG
                        // GIF sources are exported as PNG; unknown or unsupported image formats
                        // fall back to JPEG, and any non-image source becomes MP4.
                        ImageFileFormat.GIF -> ExportFormat.IMAGE_PNG
                        else -> ExportFormat.IMAGE_JPEG
                    }
                }
                else -> ExportFormat.VIDEO_MP4
            }

            // Overwrites format choice if export should be transparent
            if (getStateModel(EditorShowState::class).outputWithTransparency()) {
                // Transparency overrides only a format chosen automatically; an explicit format
                // from SaveSettings is kept.
                exportFor = ExportFormat.IMAGE_PNG
            }
        }

        determinedExportFormat = exportFor
        return exportFor
    }

    /**
     * Prepare for save to a new output uri. This may create a new file on the device system.
     *
     * @param activity used a context for api level dependent implementation.
     * @param onError  only used if the system can't create a new File on the device
     * @param onSuccess on success
     */
    fun prepareOutputUri(
        activity: Activity,
        onError: () -> Unit = {},
        onSuccess: () -> Unit
    ) {
        // Clears the previous uri and format so both are worked out again for this export.
        reset()

        val saveSettings = getStateModel(SaveSettings::class)
        when (saveSettings.outputType) {
            // The temp file is created with the extension of the determined format; on IOException
            // the uri stays null and only onError runs.
            OutputType.TEMP -> try {
                outputUri = Uri.fromFile(
                    File.createTempFile(
                        "imgly_",
                        determineExportFormat().fileExtension
                    )
                )
                onSuccess()
            } catch (e: IOException) {
                e.printStackTrace()
                onError()
            }

            OutputType.USER_URI -> {
                outputUri = saveSettings.outputUri
                onSuccess()
            }

            OutputType.GALLERY_URI -> StorageUtils.generateGalleryUri(
                activity,
                determineExportFormat(),
                saveSettings.outputFolder ?: "",
                SaveSettings.convertFileName(
                    saveSettings.outputName ?: System.currentTimeMillis().toString()
                )
            ) { uri ->
                outputUri = uri
                // The gallery uri arrives asynchronously, and a null uri reports an error.
                if (outputUri == null) onError() else onSuccess()
            }

            else -> {}
        }
    }

    /**
     * Prepare for save to a new output uri. This may create a new file on the device system.
     *
     * @throws IOException not throw in [.OutputType.GALLERY_URI]
     */
    @Throws(IOException::class)
    fun prepareOutputHeadless() {
        reset()

        val saveSettings = getStateModel(SaveSettings::class)
        when (saveSettings.outputType) {
            OutputType.TEMP -> outputUri = Uri.fromFile(
                File.createTempFile(
                    "imgly_",
                    determineExportFormat().fileExtension
                )
            )

            OutputType.USER_URI -> {
                outputUri = saveSettings.outputUri
            }

            // Unlike prepareOutputUri, this uses the app context and takes the gallery uri as a
            // direct return value, without a callback.
            OutputType.GALLERY_URI -> outputUri = StorageUtils.generateGalleryUri(
                IMGLY.getAppContext(),
                determineExportFormat(),
                saveSettings.outputFolder ?: "",
                SaveSettings.convertFileName(
                    saveSettings.outputName ?: System.currentTimeMillis().toString()
                )
            )

            else -> {}
        }
    }

    /**
     * This does render the current editing result.
     * The result will be saved on the storage system. The location can be configured by the
     * [SaveSettings] model.
     *
     * @param callback which will be called after the image is written to the storage.
     */
    fun saveResult(
        callback: OnResultSaved
    ) {
        saveResult(IMGLY.getAppContext(), callback, null)
    }

    /**
     * This does render the current editing result.
     * The result will be saved on the storage system. The location can be configured by the
     * [SaveSettings] model.
     *
     * @param context  to context
     * @param callback which will be called after the image is written to the storage.
     */
    fun saveResult(
        context: Context? = IMGLY.getAppContext(),
        callback: (StateHandler, Uri?, Uri?) -> Unit
    ) {
        saveResult(context, object : OnResultSaved {
            override fun resultSaved(
                stateHandler: StateHandler,
                inputUri: Uri?,
                outputUri: Uri?
            ) {
                callback(stateHandler, inputUri, outputUri)
            }
        }, null)

    }

    /**
     * This does render the current editing result.
     * The result will be saved on the storage system. The location can be configured by the
     * [SaveSettings] model.
     *
     * @param context                to context
     * @param callback               which will be called after the image is written to the storage.
     * @param onResultSaveProgress   optional callback for the export progress
     */
    fun saveResult(
        context: Context?,
        callback: OnResultSaved,
        onResultSaveProgress: ProgressState.OnResultSaveProgress?
    ) {
        isInExportMode = true

        dispatchEvent(Event.EXPORT_START)

        val editorShowState = getStateModel(EditorShowState::class.java)
        val currentPreviewDisplay = editorShowState.currentPreviewDisplay
        // With a live preview the export runs through that display, and the callback is kept until
        // notifyExportDone delivers it; otherwise the render runs here and the callback is invoked
        // directly.
        if (null != currentPreviewDisplay) {
            this.onResultSaved = callback
            if (null != onResultSaveProgress) {
                getStateModel(ProgressState::class.java).setOnResultSaveProgressCallback(
                    onResultSaveProgress
                )
            }
            currentPreviewDisplay.startExport()
            return
        }

        // Cleared so that notifyExportDone, called from the headless render, does not deliver the
        // result a second time.
        this.onResultSaved = null

        // The GL render is acquired before entering the GL context that the headless render below
        // runs in.
        ThreadUtils.acquireGlRender()

        try {
        GlObject.runWithGlContext {
            // Falls back to a fresh StateHandler built from the settings list when this state is
            // not attached to one, so export can run without an open editor.
            val stateHandler = settingsHandler ?: StateHandler(context, settingsHolder as SettingsList)
            stateHandler[LoadState::class].loadSourceInfo()

            val showState = stateHandler[EditorShowState::class]
            // A fixed 1000x1000 preview area gives the headless render a non-zero size to work
            // with.
            showState.setPreviewSize(0, 0, 1000, 1000)

            val rox = RoxOperator(stateHandler, true)
            rox.setExportOperations(*exportOperatorClasses)

            if (null != onResultSaveProgress) {
                stateHandler[ProgressState::class].setOnResultSaveProgressCallback(
                    onResultSaveProgress
                )
            }

            stateHandler[ProgressState::class].notifyExportStart()

            Trace.out("Renderer", "start rendering")
            // Keeps rendering until notifyExportDone clears isInExportMode; the flag is volatile
            // so that change on another thread ends this loop, and if it is never cleared the loop
            // never ends.
            do {
                Trace.out("Renderer", "render frame")
                rox.render(false)
                Trace.out("Renderer", "after render frame")
            } while (isInExportMode)
            Trace.out("Renderer", "render done")

            val finalInputUri = stateHandler[LoadSettings::class].source
            val finalOutputUri = outputUri
            val finalStateHandler = stateHandler

            // The result is delivered on the main thread with values captured here, after the
            // render loop has finished.
            ThreadUtils.runOnMainThread(object : ThreadUtils.MainThreadRunnable() {
                override fun run() {
                    callback.resultSaved(finalStateHandler, finalInputUri, finalOutputUri)
                }
            })
        }
        } finally {
            ThreadUtils.saveReleaseGlRender()
        }
    }

    /**
     * Call this if a export from [.saveResult] or this methode
     * get finished.
     */
    fun notifyExportDone() {
        // Only an export started through a live preview leaves a stored callback; it is cleared
        // after one delivery so a repeated call does not fire it twice.
        if (null != onResultSaved) {
            val inputUri = getStateModel(LoadSettings::class.java).source
            val outputUri = outputUri
            val finalStateHandler = settingsHandler

            ThreadUtils.runOnMainThread(object : ThreadUtils.MainThreadRunnable() {
                override fun run() {
                    onResultSaved?.resultSaved(finalStateHandler, inputUri, outputUri)
                    onResultSaved = null
                }
            })
        }
        // Clearing the flag ends the render loop in saveResult.
        isInExportMode = false

        val outputUri = outputUri
        // Gallery entries are only marked finished once a uri exists for them.
        if (getStateModel(SaveSettings::class.java).outputType === OutputType.GALLERY_URI && outputUri != null) {
            StorageUtils.setGalleryUriDone(outputUri)
        }

        dispatchEvent(Event.EXPORT_DONE)
    }

    /**
     * The ROX operations used in export mode
     *
     * @return The list of export operations
     */
    val exportOperatorClasses: Array<Class<out RoxOperation>>
        get() = ResourceUtils.recursiveClassArrayLoad(
            R.array.imgly_operator_export_stack,
            RoxOperation::class.java
        )

    /**
     * Marks an export that runs in the background as started.
     */
    fun notifyExportStartedInBackground() {
        // Sets the export flag and sends both the general and the background start events, so
        // listeners for either are notified.
        isInExportMode = true
        dispatchEvent(Event.EXPORT_START)
        dispatchEvent(Event.EXPORT_START_IN_BACKGROUND)
    }

    /**
     * Returns `true` if there are operations on the image
     *
     * @param ignoreTrim ignore a size trim operation for export
     * @return if there are operations
     */
    fun hasOperations(ignoreTrim: Boolean): Boolean {
        // Each settings model is checked by class name and the results are OR-ed, so any single
        // non-default model makes the result true.
        var hasOperations = hasModelNonDefaultValue("ly.img.android.pesdk.backend.model.state.TransformSettings")

        hasOperations = hasOperations or hasModelNonDefaultValue(
            "ly.img.android.pesdk.backend.model.state.FilterSettings"
        )

        hasOperations = hasOperations or hasModelNonDefaultValue(
            "ly.img.android.pesdk.backend.model.state.FocusSettings"
        )

        hasOperations =
            hasOperations or hasModelNonDefaultValue("ly.img.android.pesdk.backend.model.state.ColorAdjustmentSettings")

        // Video composition only counts for the video product.
        if (product == IMGLYProduct.VESDK) {
            hasOperations =
                hasOperations or hasModelNonDefaultValue("ly.img.android.pesdk.backend.model.state.VideoCompositionSettings")
        }

        // A trim alone does not count when ignoreTrim is set.
        if (!ignoreTrim) {
            hasOperations = hasOperations or hasModelNonDefaultValue("ly.img.android.pesdk.backend.model.state.TrimSettings")
        }

        hasOperations =
            hasOperations or hasModelNonDefaultValue("ly.img.android.pesdk.backend.model.state.AudioOverlaySettings")

        hasOperations =
            hasOperations or hasModelNonDefaultValue("ly.img.android.pesdk.backend.model.state.BackgroundRemovalSettings")

        hasOperations = hasOperations or hasModelNonDefaultValue(LayerListSettings::class.java)

        return hasOperations
    }

    @ImglyEvents
    object Event {
        private const val CLASS = "EditorSaveState"
        const val EXPORT_START = "$CLASS.EXPORT_START"
        const val EXPORT_START_IN_BACKGROUND = "$CLASS.EXPORT_START_IN_BACKGROUND"
        const val EXPORT_DONE = "$CLASS.EXPORT_DONE"
    }

    /**
     * See [.saveResult]
     *
     * @see .saveResult
     */
    interface OnResultSaved {
        fun resultSaved(stateHandler: StateHandler, inputUri: Uri?, outputUri: Uri?)
    }
}
