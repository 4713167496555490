/*
 * Exports the edited image as JPEG in one of two ways. Images under 64 pixels on either side are
 * rendered as one tile and compressed with Android's Bitmap JPEG encoder into a temp file. Only in
 * finishingExport is that file copied to the output URI, with EXIF taken from the source. Larger
 * images are split into a grid of tiles: startExport writes a native JPEG header plus EXIF
 * straight to the output stream, each processChunk call renders one tile through the color-shift
 * program and has native code append its pixels, and finishingExport ends the stream natively.
 * startExport must run first, since it sets the grid, sampling and the stream that the other
 * methods share.
 */
package ly.img.android.pesdk.backend.operator.rox.saver

import android.graphics.Bitmap
import android.opengl.GLES20
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.io.OutputStream
import kotlin.io.createTempFile
import kotlin.math.ceil
import kotlin.math.roundToInt
import ly.img.android.opengl.EGLLogWrapper
import ly.img.android.opengl.canvas.GlRect
import ly.img.android.opengl.programs.GlProgramShapeDraw
import ly.img.android.opengl.programs.GlProgramShiftOrderAndConvertToYUV
import ly.img.android.opengl.textures.GlFrameBufferTexture
import ly.img.android.opengl.textures.GlTexture
import ly.img.android.pesdk.backend.decoder.Decoder
import ly.img.android.pesdk.backend.encoder.Encoder
import ly.img.android.pesdk.backend.exif.Exify
import ly.img.android.pesdk.backend.model.chunk.MultiRect
import ly.img.android.pesdk.backend.model.state.EditorSaveState
import ly.img.android.pesdk.backend.model.state.EditorShowState
import ly.img.android.pesdk.backend.model.state.LoadSettings
import ly.img.android.pesdk.backend.model.state.PhotoEditorSaveSettings
import ly.img.android.pesdk.backend.model.state.ProgressState
import ly.img.android.pesdk.backend.model.state.TransformSettings
import ly.img.android.pesdk.backend.model.state.manager.stateHandlerResolve
import ly.img.android.pesdk.backend.operator.rox.RoxSaveOperation
import ly.img.android.pesdk.kotlin_extension.butMin
import ly.img.android.pesdk.ui.utils.MemoryUtility
import ly.img.android.pesdk.utils.ExifUtils

class RoxSaverJPEG(saveOperation: RoxSaveOperation) : AbstractRoxSaver(saveOperation) {

    private val transformSettings: TransformSettings by stateHandlerResolve()
    private val saveSettings: PhotoEditorSaveSettings by stateHandlerResolve()
    private val saveState: EditorSaveState by stateHandlerResolve()
    private val progressState: ProgressState by stateHandlerResolve()
    private val showState: EditorShowState by stateHandlerResolve()
    private val loadSettings: LoadSettings by stateHandlerResolve()

    private val prepareTexture: GlFrameBufferTexture by SetupInit(true) {
        GlFrameBufferTexture().apply { setBehave(GLES20.GL_NEAREST) }
    }

    private val previewChunkRect: GlRect by SetupInit(true) { GlRect() }
    private val previewTexture: GlFrameBufferTexture by SetupInit(true) {
        GlFrameBufferTexture().apply { setBehave(GLES20.GL_LINEAR) }
    }

    private val colorShiftGlProgram: GlProgramShiftOrderAndConvertToYUV by SetupInit(true) { GlProgramShiftOrderAndConvertToYUV() }
    private val shapeDraw: GlProgramShapeDraw by SetupInit(true) { GlProgramShapeDraw() }

    private var exportWidth = 0
    private var exportHeight = 0

    /**
     * Source pixels per output pixel, above 1 when a fixed export size is smaller than the crop;
     * for example, a 2000 px wide crop saved at 1000 px gives 2.
     */
    private var sampling = 1f

    private var chunkWidth = 0
    private var chunkHeight = 0

    private var chunksPerLine = 0
    private var chunksLineCount = 0
    private var stepCount = 0

    private var exportQuality = 0

    /**
     * Set in startExport; it decides which of the two export paths every later call takes.
     */
    private var exportInOneChunk = false
    /**
     * Used only on the one-chunk path, where the Bitmap encoder writes here before EXIF is added.
     */
    private var nativeEncodeTempFile: File? = null
    private var outputStream: OutputStream? = null

    private lateinit var cropRect: MultiRect
    /**
     * Scratch space handed to every native call.
     */
    private val buffer = ByteArray(8 * 1024)

    /**
     * Sizes the export and the tile grid, then opens the stream that chunks go to; it must run
     * before processChunk and finishingExport.
     */
    override fun startExport() {
        // Reading the lazy property loads the native library before any external function is
        // called.
        lazyLoadNativeLib
        cropRect = transformSettings.obtainFitRect(transformSettings.obtainImageTransformation())
        // A fifth of the free memory is the budget that the row count below divides the RGBA image
        // by.
        val maxMem = MemoryUtility.getMaxFreeMemory() / 5

        val maxTextureSize = GlTexture.maxTextureSize
        // Half the side of a square with half the area of the largest texture; for a max texture
        // size of 4096 this is floor(2896.3) / 2 = 1448.
        val maxSquare = Math.floor(Math.sqrt(((maxTextureSize * maxTextureSize) / 2.0))) / 2.0

        exportQuality = saveSettings.jpegQuality

        if(transformSettings.aspectConfig.isHasFixedSize) {
            exportWidth = transformSettings.aspectConfig.cropWidth
            exportHeight = transformSettings.aspectConfig.cropHeight
            sampling = cropRect.width.roundToInt().toFloat() / exportWidth
        } else {
            exportWidth = cropRect.width.roundToInt()
            exportHeight = cropRect.height.roundToInt()
            sampling = 1f
        }

        // A side under 64 pixels means the whole image is one tile.
        exportInOneChunk = !(exportWidth >= 64 && exportHeight >= 64)

        if (exportInOneChunk) {
            chunksPerLine = 1
            chunksLineCount = 1

            chunkWidth = exportWidth
            chunkHeight = exportHeight
        } else {
            chunksPerLine = ceil(exportWidth.toDouble() / maxSquare).toInt()
            // At 4 bytes per pixel, rows are chosen so the whole image spread over them fits
            // maxMem per row.
            chunksLineCount = ceil(exportWidth * exportHeight * 4.0 / maxMem).toInt()
            chunksPerLine = butMin(chunksPerLine, 3)
            chunksLineCount = butMin(chunksLineCount, 3)

            // For exportHeight 1000 and 3 rows, this starts at ceil(333.3) = 334.
            chunkHeight = ceil(exportHeight / chunksLineCount.toFloat()).toInt()

            if (exportWidth % 8 == 0) {
                chunkWidth = ceil(exportWidth / chunksPerLine.toFloat()).toInt()
                // Rounded up to a multiple of 8, so 334 becomes 336; the row count stays the same,
                // and the last row reaches past the image.
                chunkHeight += (8 - (chunkHeight % 8)) % 8
            } else {
                chunkWidth = ceil(exportWidth / chunksPerLine.toFloat()).toInt()

                // Here the rounding is to a multiple of 64, so 334 becomes 384; if that exceeds
                // maxSquare, it drops back by 64.
                chunkHeight += (64 - (chunkHeight % 64)) % 64
                if (chunkHeight > maxSquare) {
                    chunkHeight -= 64
                }

                // The row count is recomputed from the rounded height, for example ceil(1000 /
                // 384) = 3, so stepCount covers every row.
                if (chunksLineCount * chunkHeight != exportHeight) {
                    chunksLineCount = ceil((exportHeight.toFloat() / chunkHeight)).toInt()
                }
            }
        }

        stepCount = chunksLineCount * chunksPerLine

        if (!exportInOneChunk) {
            // The native header goes to a temp file first, so writeExif can merge it with the
            // source EXIF into the output.
            val headerTempFile = createTempFile()
            headerTempFile.outputStream().use {
                writeHeader(
                    it, buffer, exportWidth, exportHeight, chunkWidth, chunkHeight, exportQuality
                )
            }

            headerTempFile.inputStream().use { inputStream ->

                val exifMode = saveSettings.exifMode
                exifMode.setExifTagValue(Exify.TAG.ORIENTATION, 1.toShort())
                // If no output stream can be opened, nothing is written and only the preview is
                // updated, as in RoxSaverPNG.
                outputStream = Encoder.createOutputStream(saveState.outputUri!!)

                Decoder.getInputStream(loadSettings.source).use {
                    exifMode.writeExif(it, inputStream, outputStream, false)
                }

                loadSettings.source?.let { ExifUtils.printRedactionWarning(it) }
            }
            // The output stream stays open: processChunk appends tile data to it, and
            // finishingExport closes it.
            headerTempFile.delete()
        } else {
            // Tiny images are encoded into this temp file, and EXIF is merged when finishingExport
            // copies it to the output URI.
            nativeEncodeTempFile = createTempFile()
            outputStream = FileOutputStream(nativeEncodeTempFile)
        }
    }

    /**
     * Renders tile bufferNum, shows it in the preview and writes it out; bufferNum runs from 0 to
     * stepCount - 1.
     */
    override fun processChunk(bufferNum: Int): ProcessResult {
        val chunkRect = obtainChunkSource(bufferNum)
        val srcTexture = requestTile(chunkRect, sampling)
        // The rect is flipped before it places the tile in the preview and is recycled right
        // after, so it must not be used later.
        previewChunkRect.setShape(chunkRect.apply { flipVertical() }, null, cropRect)
        chunkRect.recycle()

        // With no tile yet, INIT_PHASE is returned and nothing is written or counted.
        if (srcTexture == null)
            return ProcessResult.INIT_PHASE

        if (exportInOneChunk) {
            // On the one-chunk path, the whole image is compressed at once and export ends.
            prepareTexture.copyFrom(srcTexture, exportWidth, exportHeight)
            prepareTexture.copyToBitmap()
                .compress(Bitmap.CompressFormat.JPEG, exportQuality, outputStream)
            return ProcessResult.DONE
        }

        // The size is given as chunkHeight, chunkWidth, in that order, to match the swapped layout
        // that readChunkInSwappedOrder reads; keep the two in step if either changes.
        prepareTexture.changeSize(chunkHeight, chunkWidth)
        try {
            prepareTexture.startRecord(true, 0)
            colorShiftGlProgram.use()
            colorShiftGlProgram.setUniformImage(srcTexture)
            colorShiftGlProgram.blitToViewPort()
        } catch (e: Exception) {
            e.printStackTrace()
        } finally {
            // stopRecord runs in finally, so the framebuffer is released even when drawing throws;
            // errors are only printed.
            prepareTexture.stopRecord()
        }
        previewTexture.changeSize(showState.stageWidth, showState.stageHeight)
        try {
            previewTexture.startRecord(false, 0)
            previewChunkRect.enable(shapeDraw)
            shapeDraw.setUniformImage(srcTexture)
            previewChunkRect.draw()
            previewChunkRect.disable()
        } catch (e: Exception) {
            e.printStackTrace()
        } finally {
            previewTexture.stopRecord()
        }

        // Progress counts finished tiles, so the first tile reports 1 of stepCount.
        progressState.setExportProgress(0, stepCount, bufferNum + 1)
        updatePreviewTexture(previewTexture)

        // Bind the texture to the frame buffer
        val prepareTexture = prepareTexture
        GLES20.glBindFramebuffer(
            GLES20.GL_FRAMEBUFFER, prepareTexture.frameBufferId
        )
        prepareTexture.glViewport.enable(
            prepareTexture.textureWidth, prepareTexture.textureHeight
        )

        // glFinish blocks until all drawing is complete, so the native read sees the finished
        // tile.
        GLES20.glFinish()
        // With no output stream, the tile is only previewed.
        outputStream?.let { readChunkInSwappedOrder(it, buffer) }
        EGLLogWrapper.readGlError()

        //unbind
        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, 0)
        prepareTexture.glViewport.disable()

        // More Buffer to process
        if (bufferNum >= stepCount - 1)
            return ProcessResult.DONE

        return ProcessResult.PROCESSING
    }

    private fun obtainChunkSource(chunkID: Int): MultiRect {
        val lineID = chunkID / chunksPerLine
        val colID = chunkID % chunksPerLine

        val partWidth = chunkWidth * sampling
        val partHeight = chunkHeight * sampling

        val left = cropRect.left + colID * partWidth
        val top = cropRect.top + lineID * partHeight

        return MultiRect.obtain(left, top, left + partWidth, top + partHeight)
    }

    private fun isLastBufferInLine(bufferNum: Int) = bufferNum % chunksPerLine == chunksPerLine - 1

    override fun finishingExport() {
        // On the tiled path, native code ends the JPEG stream, which is then flushed and closed.
        if (!exportInOneChunk) {
            outputStream?.let { writeEOF(it, buffer) }

            outputStream?.flush()
            outputStream?.close()

            return
        }
        // Closing the stream flushes the Bitmap encoder's output to the temp file before it is
        // read back.
        outputStream?.close()

        val exifMode = saveSettings.exifMode
        exifMode.setExifTagValue(
            Exify.TAG.ORIENTATION, 1.toShort())

        val saveStream = Encoder.createOutputStream(saveState.outputUri!!)
        saveStream.use {
            FileInputStream(nativeEncodeTempFile).use { inputStream ->
                Decoder.getInputStream(loadSettings.source).use {
                    // The temp file's JPEG and the source EXIF are merged into the output, and use
                    // closes the stream.
                    exifMode.writeExif(it, inputStream, saveStream, true)
                }
            }
        }

        loadSettings.source?.let { ExifUtils.printRedactionWarning(it) }
        // The temp file is removed only after the copy.
        nativeEncodeTempFile?.delete()
    }

    override fun interruptChunkBench() {
    }

    override fun startChunkBench() {
    }

    /**
     * Implemented in the native library loaded by lazyLoadNativeLib, like the two functions below;
     * it receives the full image size, chunk size and quality.
     */
    private external fun writeHeader(
        outputStream: OutputStream?,
        buffer: ByteArray?,
        inputWidth: Int,
        inputHeight: Int,
        chunkWidth: Int,
        chunkHeight: Int,
        quality: Int
    )

    private external fun writeEOF(outputStream: OutputStream?, buffer: ByteArray?)
    private external fun readChunkInSwappedOrder(outStream: OutputStream?, buffer: ByteArray?)

    companion object {
        // The lazy delegate runs loadNDKImageLib once per process, however many savers are
        // created.
        private val lazyLoadNativeLib: Unit by lazy {
            ImgLyNativeLibrary.loadNDKImageLib()
        }
    }
}
