/*
 * Renders the frames of a multi-part video composition into one framebuffer texture and keeps an
 * audio player in step with playback. In preview, doOperation picks the part at the current play
 * time and holds it in one of two decoder textures. It preloads the following part into the other
 * texture, so a cut between parts can swap slots instead of loading a decoder from scratch. In
 * export, the frame-request handler advances a frame counter, and doOperation maps that time onto
 * a part and asks its decoder for the frame. The decoded frame is then cropped and fitted into the
 * requested region, under a fair lock that source resets also take.
 */
package ly.img.android.pesdk.backend.operator.rox

import android.graphics.Color
import android.graphics.Matrix
import android.opengl.GLES20
import java.util.concurrent.locks.ReentrantLock
import kotlin.concurrent.withLock
import ly.img.android.opengl.textures.GlFrameBufferTexture
import ly.img.android.opengl.textures.GlTexture
import ly.img.android.opengl.textures.GlVideoTexture
import ly.img.android.pesdk.annotations.OnEvent
import ly.img.android.pesdk.backend.decoder.VideoSource
import ly.img.android.pesdk.backend.decoder.sound.AudioCompositionPCMData
import ly.img.android.pesdk.backend.decoder.sound.AudioSourcePlayer
import ly.img.android.pesdk.backend.model.CompositionPart
import ly.img.android.pesdk.backend.model.chunk.MultiRect
import ly.img.android.pesdk.backend.model.chunk.Transformation
import ly.img.android.pesdk.backend.model.state.EditorSaveState
import ly.img.android.pesdk.backend.model.state.EditorShowState
import ly.img.android.pesdk.backend.model.state.LoadState
import ly.img.android.pesdk.backend.model.state.SaveSettings
import ly.img.android.pesdk.backend.model.state.TrimSettings
import ly.img.android.pesdk.backend.model.state.VideoCompositionSettings
import ly.img.android.pesdk.backend.model.state.VideoEditorSaveSettings
import ly.img.android.pesdk.backend.model.state.VideoState
import ly.img.android.pesdk.backend.operator.rox.models.Requested
import ly.img.android.pesdk.kotlin_extension.butMin
import ly.img.android.pesdk.utils.roundToNextStep
import ly.img.android.pesdk.utils.SingletonReference

open class RoxVideoCompositionOperation: RoxGlOperation() {

    /**
     * Set by doOperation in preview, and in export only when a part covers the time; the export,
     * resume and reorder handlers do nothing while it is false.
     */
    private var compositionLoaded = false
    private var oldPresentationTimeInNano = 0L
    private val loadState by stateHandlerResolve<LoadState>()
    private val videoState by stateHandlerResolve<VideoState>()
    private val trimSettings by stateHandlerResolve<TrimSettings>()
    private val editorShowState by stateHandlerResolve<EditorShowState>()
    private val editorSaveState by stateHandlerResolve<EditorSaveState>()
    private val videoComposition by stateHandlerResolve<VideoCompositionSettings>()
    private val editorSaveSettings by stateHandlerResolve<SaveSettings>()

    /**
     * Created lazily and released through release(); updateAudioState decides when it exists and
     * reads it under its read lock.
     */
    private val audioSourcePlayer = SingletonReference<AudioSourcePlayer>(destroy = { it.release() }) {
        AudioSourcePlayer(stateHandler, AudioCompositionPCMData(stateHandler), true, true)
    }

    /**
     * Returns early while needSetup is true. Each release step has its own try block, so a failure
     * in the audio player or one decoder still lets the others be released.
     */
    override fun onOperatorReleased() {
        if (needSetup) {
            return
        }
        try {
            audioSourcePlayer.forceDestroy()
        } catch (ex: Exception) {
            ex.printStackTrace()
        }

        try {
            currentTexture.decoderRelease()
        } catch (ex: Exception) {
            ex.printStackTrace()
        }

        try {
            nextTexture.decoderRelease()
        } catch (ex: Exception) {
            ex.printStackTrace()
        }
    }

    /**
     * Releases the GL side of both textures, with each step isolated as in onOperatorReleased. It
     * also sets exportNeedSourceReload, so the next export pass assigns its part to the current
     * texture again.
     */
    override fun onRelease() {
        super.onRelease()
        if(needSetup) {
            return
        }
        try {
            audioSourcePlayer.forceDestroy()
        } catch (ex: Exception) {
            ex.printStackTrace()
        }

        try {
            currentTexture.releaseGlContext()
        } catch (ex: Exception) {
            ex.printStackTrace()
        }

        try {
            nextTexture.releaseGlContext()
        } catch (ex: Exception) {
            ex.printStackTrace()
        }

        exportNeedSourceReload = true
    }

    private val videos: List<CompositionPart>
        get() = videoComposition.videos

    private val isInExportMode: Boolean
        get() = editorSaveState.isInExportMode

    /**
     * With a single part selected, times count from that part's start, so there is no trim offset;
     * otherwise the composition's trim start is the origin.
     */
    private val minStartTimeInNano: Long
        get() = if (videoState.selectedPart == null) trimSettings.startTimeInNanoseconds else 0L

    /**
     * Index into the two-slot videoTextureBuffer; nextTexture is always the other slot.
     */
    private var currentTextureIndex = 0
    private var currentTexture: VideoPartTexture
        get() = videoTextureBuffer[currentTextureIndex]
        set(texture) {
            videoTextureBuffer[currentTextureIndex] = texture
        }

    /**
     * (index + 1) and 1 picks the other slot: currentTextureIndex 1 gives 2 and 1 = 0, and 0 gives
     * 1.
     */
    private var nextTexture: VideoPartTexture
        get() = videoTextureBuffer[(currentTextureIndex + 1) and 1]
        set(texture) {
            videoTextureBuffer[(currentTextureIndex + 1) and 1] = texture
        }

    /**
     * Masking with 1 wraps any index to 0 or 1, so setActiveTexture can pass currentTextureIndex +
     * 1 to swap slots.
     */
    private fun setCurrentTextureIndex(index: Int) {
        currentTextureIndex = if (videos.isEmpty()) -1 else index and 1
    }

    /**
     * In export the time comes from the frame counter, shifted by the trim start so that export
     * frame 0 lands on the first trimmed frame; in preview it is the player's play time.
     */
    private val internalPresentationTimeInNano: Long
        get() = when {
            isInExportMode -> (nextExportPresentationTimeInNano + trimSettings.startTimeInNanoseconds)
            else -> videoState.previewPlayTimeInNano
        }

    /**
     * Used both to count export frames and to snap preview times. Save settings that are not
     * VideoEditorSaveSettings yield 1.0, and the source-rate case falls back to 60.0 when the
     * source reports no rate.
     */
    private val exportFrameRate: Double
        get() = (editorSaveSettings as? VideoEditorSaveSettings)?.let { saveSettings ->
            val exportFrameRate = saveSettings.exportFrameRate
            when {
                // -1 means the frame rate of the source video is used
                exportFrameRate == -1 ->
                    loadState.videoSource?.fetchFormatInfo()?.frameRate ?: 60.0

                else -> exportFrameRate.toDouble()
            }
        } ?: 1.0

    private val videoTextureBuffer by SetupInit { Array(2) { VideoPartTexture() } }
    /**
     * Starts at 1x1 and is resized on each request; doOperation returns it only when both sides
     * exceed 1.
     */
    private val resultTexture by SetupInit {
        GlFrameBufferTexture(1, 1).apply {
            setBehave(GLES20.GL_LINEAR)
        }
    }

    private var currentVideo: CompositionPart? = null
    private var nextVideo: CompositionPart? = null

    /**
     * Export position as a frame count; nextExportPresentationTimeInNano is derived from it on
     * each frame request.
     */
    private var exportedFrames = 0
    private var nextExportPresentationTimeInNano = 0L
    /**
     * Makes the export branch set the current texture's source again even when the part is
     * unchanged.
     */
    var exportNeedSourceReload = true

    /**
     * Fair lock shared by doOperation and sourceChanged, so a source reset cannot interleave with
     * a frame being rendered.
     */
    private val lock = ReentrantLock(true)

    /**
     * Lets the ready-to-play and preloaded notifications fire once per source; sourceChanged
     * clears it.
     */
    private var firstVideoFrameIsAvailable = false

    override val estimatedMemoryConsumptionFactor = 1f

    /**
     * Returns null for an empty composition, and in preview also when no part covers the preview
     * time.
     */
    override fun doOperation(requested: Requested): GlTexture? {
        if (videos.isEmpty()) {
            compositionLoaded = false
            return null
        }
        lock.withLock {
            val timeTarget: CompositionPart?

            if (!firstVideoFrameIsAvailable && currentTexture.videoIsLoaded) {
                // Fires on the first call that sees the current video loaded, until sourceChanged
                // clears the flag.
                firstVideoFrameIsAvailable = true
                videoState.notifyVideoIsReadyToPlay()
                loadState.notifySourcePreloaded()
            }

            if (requested.isPreviewMode) {
                compositionLoaded = true

                // A selected part pins both the active and the next target to itself, which turns
                // off preloading.
                timeTarget = videoState.selectedPart

                val previewTime = roundToNextStep(internalPresentationTimeInNano, 1000L)
                val activeTimeTarget: CompositionPart = timeTarget
                        ?: videoComposition.getPart(previewTime, 0, true, videoState.inSeekMode)
                        ?: return null

                val nextTimeTarget = timeTarget
                        ?: videoComposition.getPart(previewTime, +1, true, videoState.inSeekMode)
                        ?: activeTimeTarget

                oldPresentationTimeInNano = previewTime

                // setActiveTexture swaps to the preload slot when it already holds this part.
                if (activeTimeTarget != currentVideo) {
                    setActiveTexture(activeTimeTarget)
                    currentVideo = activeTimeTarget
                }

                // Preloads only when a distinct following part exists and was not queued before;
                // nextVideo remembers the last part queued.
                if (activeTimeTarget != nextTimeTarget && nextTimeTarget != nextVideo) {
                    if (nextTexture.source != nextTimeTarget) {
                        nextTexture.source = nextTimeTarget
                    }
                    // Asks the next part for the frame given by butMin of its trim start and
                    // minStartTimeInNano mapped into that part, so that frame is ready when
                    // playback reaches the part.
                    val preloadTimeInNano = butMin(nextTimeTarget.trimStartInNano,
                            nextTimeTarget.getInternalPresentationTimeInNano(minStartTimeInNano))
                    nextTexture.requestNextFrame(preloadTimeInNano, false)
                    nextVideo = nextTimeTarget
                }

                val nextTimeInNano = activeTimeTarget.getInternalPresentationTimeInNano(previewTime)
                // The reported time is measured from minStartTimeInNano and snapped to
                // exportFrameRate.
                videoState.resultFramePresentationTimeInNano = VideoSource.durationSnapToFrame(previewTime - this.minStartTimeInNano, exportFrameRate)
                currentTexture.requestNextFrame(nextTimeInNano, false)

                checkIfSourceIsValid()
            } else {
                // A null part here means the counter time lies past the composition, which ends
                // the export.
                timeTarget = videoComposition.getPart(internalPresentationTimeInNano, 0, false)

                if (timeTarget != null) {
                    compositionLoaded = true
                    if (timeTarget != currentVideo || exportNeedSourceReload) {
                        exportNeedSourceReload = false
                        currentTexture.source = timeTarget
                        currentVideo = timeTarget
                    }

                    val sourceTime = timeTarget.getInternalPresentationTimeInNano(internalPresentationTimeInNano)
                    // Requests the frame one nanosecond before sourceTime; the result tells
                    // whether this part still has a frame to deliver.
                    val hasNextFrame = currentTexture.waitForNextFame(sourceTime - 1)

                    // Export continues while this part has frames or another part follows it.
                    videoState.hasNextFrame = hasNextFrame || !timeTarget.isLast

                    // Reports the counter time, which has no trim offset.
                    videoState.resultFramePresentationTimeInNano =
                        nextExportPresentationTimeInNano
                } else {
                    videoState.hasNextFrame = false
                }
            }

            resultTexture.changeSize(requested.width, requested.height)

            // Until the preview decoder has loaded, the output is cleared to transparent.
            if (requested.isPreviewMode && !currentTexture.videoIsLoaded) {
                try {
                    resultTexture.startRecord(true, Color.TRANSPARENT)
                } catch (ex: Exception) {
                    ex.printStackTrace()
                } finally {
                    resultTexture.stopRecord()
                }
            } else {
                val targetRect = MultiRect.obtain(requested.region)
                val transformation = Transformation.obtain()
                // A rotation of 90 or 270 leaves a remainder of 90, so texture width and height
                // are swapped in all size math below; 0 or 180 leaves them as they are.
                val isFlipped = currentTexture.rotation % 180 != 0

                // Centers a rect in the loaded source size using the rotated texture's dimensions.
                val sourceRect = MultiRect.generateCenteredRect(MultiRect.obtain(),
                        loadState.sourceSize.width.toDouble(), loadState.sourceSize.height.toDouble(),
                        (if (isFlipped) currentTexture.height else currentTexture.width).toDouble(),
                        (if (isFlipped) currentTexture.width else currentTexture.height).toDouble(), false)


                val textureWidth = if (isFlipped) currentTexture.height else currentTexture.width
                val textureHeight = if (isFlipped) currentTexture.width else currentTexture.height
                // Scales texture pixels to sourceRect units so crop values move the edges
                // correctly: a 500 px wide texture in a rect 1000 wide gives sx 2, and cropLeft 10
                // moves left by 20.
                val sx = sourceRect.width / textureWidth
                val sy = sourceRect.height / textureHeight


                sourceRect.apply {
                    top += currentTexture.cropTop * sy
                    left += currentTexture.cropLeft * sx
                    right -= currentTexture.cropRight * sx
                    bottom -= currentTexture.cropBottom * sy
                }


                // Maps the editor's image rect onto the cropped source rect; applying this to the
                // requested region gives the area of the video texture to copy.
                transformation.setRectToRect(editorShowState.imageRectF, sourceRect, Matrix.ScaleToFit.CENTER)

                sourceRect.recycle()

                transformation.mapRect(targetRect)

                transformation.recycle()

                resultTexture.copyChunkOf(currentTexture, targetRect, 0, 0, false, Color.BLACK)
                targetRect.recycle()
            }

            flagAsDirty()

            return resultTexture.takeIf { resultTexture.width > 1 && resultTexture.height > 1 }
        }

    }

    override fun glSetup(): Boolean {
        val glSetup = super.glSetup()
        nextExportPresentationTimeInNano = videoState.resultFramePresentationTimeInNano
        exportedFrames = VideoSource.durationInNanoToFrame(nextExportPresentationTimeInNano, exportFrameRate)
        videoState.hasNextFrame = true

        updateAudioState(true)
        return glSetup
    }

    /**
     * Swaps slots when only the next slot holds the part; otherwise loads the part into the
     * current slot if it is not there already.
     */
    private fun setActiveTexture(newActive: CompositionPart) {
        if (currentTexture.source != newActive && nextTexture.source == newActive) {
            setCurrentTextureIndex(currentTextureIndex + 1)
        }

        if (currentTexture.source != newActive) {
            currentTexture.source = newActive
        }
    }

    /**
     * Clears both textures, which also drops their parts, and rearms the first-frame notification
     * under the render lock.
     */
    @Suppress("unused")
    @OnEvent("LoadSettings.SOURCE")
    fun sourceChanged() {
        lock.withLock {
            currentTexture.clearLoadState()
            nextTexture.clearLoadState()
            firstVideoFrameIsAvailable = false
        }
    }

    /**
     * Reports the current part as broken when its decoder marks the video unsupported.
     */
    private fun checkIfSourceIsValid() {
        currentTexture.source?.also {
            if (currentTexture.videoUnsupported) {
                videoState.notifyVideoIsBroken(it)
            }
        }
    }

    @Suppress("unused")
    @OnEvent(
            "VideoState.SEEK_START", "VideoState.SEEK_STOP", "VideoState.VIDEO_START", "VideoState.VIDEO_STOP",
            "EditorSaveState.EXPORT_START", "EditorSaveState.EXPORT_DONE", doInitCall = false
    )
    /**
     * Called on every play, seek and export transition so the player state follows them.
     */
    fun onAudioStateShouldChange() {
        updateAudioState()
    }

    @Suppress("unused")
    @OnEvent("EditorSaveState.EXPORT_START", doInitCall = false)
    fun onVideoExportStarts() {
        // Rewinds the export to frame 0 and forces a source reload.
        if (!compositionLoaded) {
            return
        }
        exportedFrames = 0
        nextExportPresentationTimeInNano = 0L
        exportNeedSourceReload = true
        flagAsDirty()
    }

    @Suppress("unused")
    @OnEvent("EditorSaveState.EXPORT_DONE", doInitCall = false, triggerDelay = 1000)
    fun onVideoExportDone() {
        // Skipped while the editor is closing. Otherwise it restores preview: the frame time goes
        // back to 0 and hasNextFrame is set, without reloading the source.
        if (!compositionLoaded || editorShowState.isFinishingNow) {
            return
        }
        exportNeedSourceReload = false
        videoState.hasNextFrame = true
        videoState.resultFramePresentationTimeInNano = 0L

        flagAsDirty()
    }

    @Suppress("unused")
    @OnEvent("EditorShowState.RESUME", doInitCall = false)
    fun onResumeEditor() {
        if (compositionLoaded && !isInExportMode) {
            // Assigning the source to itself calls setSource on the decoder again; a null source
            // stays null.
            currentTexture.source = currentTexture.source
            updateAudioState()
        }
    }

    @Suppress("unused")
    @OnEvent("VideoState.REQUEST_NEXT_FRAME", doInitCall = false)
    fun onVideoExportRequestNextFrame() {
        if (!compositionLoaded) {
            return
        }
        // The pre-increment moves the frame index past the frame already rendered, so each request
        // moves on by one frame interval.
        nextExportPresentationTimeInNano = VideoSource.framesDurationInNano(++exportedFrames, exportFrameRate)
        flagAsDirty()
    }

    @Suppress("unused")
    @OnEvent("VideoCompositionSettings.VIDEO_LIST_CHANGED", doInitCall = false)
    fun onVideoReorder() {
        // Restarting recreates the player for the new order.
        updateAudioState(restart = true)
        if (compositionLoaded && !isInExportMode) {
            // Reset the seek position after the video list changed
            videoState.seekTimeInNano = 0L
        }
    }

    /**
     * With restart, the player is created unless rendering headless, exporting, finishing or
     * empty; finishing or an empty list destroys it. An existing player then plays during normal
     * playback, pauses while seeking and stops otherwise, including during export.
     */
    private fun updateAudioState(restart: Boolean = false) {
        val finishingNow: Boolean = editorShowState.isFinishingNow
        val noVideos: Boolean = videos.isEmpty()
        when {
            restart && !isHeadlessRendered && !isInExportMode && !finishingNow && !noVideos ->
                audioSourcePlayer.create()
            finishingNow || noVideos ->
                audioSourcePlayer.forceDestroy()
        }
        audioSourcePlayer.readLock.withLock {
            audioSourcePlayer.ifExists?.also { player ->
                when {
                    videoState.isPlaying && !videoState.inSeekMode && !isInExportMode -> {
                        if (!player.isPlaying) player.play()
                    }
                    videoState.inSeekMode -> player.pause()
                    else -> player.stop()
                }
            }
        }
    }

    /**
     * Decoder texture that remembers the composition part it was loaded for.
     */
    inner class VideoPartTexture : GlVideoTexture() {
        private var sourcePart: CompositionPart? = null

        /**
         * The getter returns the part only while the texture's videoSource still matches the
         * part's. Setting null keeps the old decoder source.
         */
        var source: CompositionPart?
            get() {
                sourcePart?.let {
                    if (it.videoSource == videoSource) {
                        return it
                    }
                }
                return null

            }
            set(value) {
                sourcePart = value
                value?.apply {
                    setSource(videoSource)
                }
            }

        init {
            this.setBehave(GLES20.GL_LINEAR)
        }

        /**
         * Also forgets the part, so source reads null after a reset.
         */
        override fun clearLoadState() {
            super.clearLoadState()
            source = null
        }
    }
}
