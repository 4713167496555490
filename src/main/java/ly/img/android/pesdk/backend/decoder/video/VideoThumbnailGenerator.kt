/*
 * Produces downscaled bitmaps of video frames on a dedicated handler thread, with one shared
 * instance handed out by acquire. Callers queue FrameRequests through requestThumbnail, which
 * groups them per video source in a list of time-sorted maps guarded by requestLock and then posts
 * a single message to the worker thread. The worker drains the queue by taking the first source
 * group and choosing the request at or after the decoder's current presentation time. It decodes
 * that frame through a cached GL capture object, stores the bitmap on the request and fires the
 * callback. The capture object is created and released inside the GL render context and is shared
 * through a conditional cache under captureCacheLock.
 */
package ly.img.android.pesdk.backend.decoder.video

import android.graphics.Bitmap
import android.graphics.Color
import android.opengl.GLES20
import android.os.Handler
import android.os.HandlerThread
import android.os.Message
import java.io.Closeable
import java.util.LinkedList
import java.util.TreeMap
import java.util.concurrent.locks.ReentrantLock
import kotlin.concurrent.withLock
import kotlin.math.max
import kotlin.math.roundToInt
import ly.img.android.opengl.GlRawTextureData
import ly.img.android.opengl.canvas.GlObject
import ly.img.android.opengl.textures.GlFrameBufferTexture
import ly.img.android.opengl.textures.GlVideoTexture
import ly.img.android.pesdk.backend.decoder.VideoSource
import ly.img.android.pesdk.backend.model.chunk.MultiRect
import ly.img.android.pesdk.backend.model.chunk.Releasable
import ly.img.android.pesdk.kotlin_extension.butMin
import ly.img.android.pesdk.utils.BitmapFactoryUtils
import ly.img.android.pesdk.utils.ConditionalCache
import ly.img.android.pesdk.utils.SingletonReference
import ly.img.android.pesdk.utils.ThreadUtils

/**
 * This is a Singleton, use [acquire] to get the instance.
 */
class VideoThumbnailGenerator private constructor() : Releasable {
    /**
     * Runs on the worker thread for each posted message and loops until no source group is left or
     * no capture object can be made, so one message drains every pending request.
     */
    private val processRequests = { _: Message ->
        var isEmpty = false
        do {
            requestLock.withLock {
                requestsPerSource.firstOrNull()
            }?.also { requestsForVideo: TreeMap<Long, FrameRequest> ->
                isEmpty = false
                getCaptureInstance()?.also { capture: GlVideoCapture ->
                    requestLock.withLock {
                        // Serving the entry at or after the decoder position first keeps decoding
                        // moving forward. With the position at 2s and requests at 1s and 3s, 3s is
                        // served first, and 1s is reached later through firstEntry.
                        requestsForVideo.ceilingEntry(capture.presentationTimeInNano)
                            ?: requestsForVideo.firstEntry()
                    }?.value?.also { frameRequest ->
                        // Thumbnail
                        val bitmap = if (!frameRequest.canceled) {
                            capture.getThumbnail(
                                time = frameRequest.timeInNanoseconds,
                                maxWidth = frameRequest.width,
                                maxHeight = frameRequest.height,
                                source = frameRequest.videoSource
                            )
                        } else null

                        // Result and removal happen under the lock because requestThumbnail may
                        // insert into the same map concurrently. An emptied group is dropped so
                        // the next loop moves on to the next source.
                        requestLock.withLock {
                            frameRequest.result = bitmap ?: BitmapFactoryUtils.NOTHING_BITMAP
                            requestsForVideo.remove(frameRequest.timeInNanoseconds)
                            if (requestsForVideo.isEmpty()) {
                                requestsPerSource.remove(requestsForVideo)
                            }
                        }
                        // The callback runs outside requestLock, so other threads can queue
                        // requests while it executes.
                        if (!frameRequest.canceled) {
                            frameRequest.triggerCallback()
                        }
                    }
                } ?: run {
                    // if GL was not loaded try it again on the next trigger
                    isEmpty = true
                }
            } ?: run {
                // Ending the loop here is enough, because any later request posts a fresh message
                // through triggerProcessing.
                isEmpty = true
                // if we don't have Requests at all do nothing
            }
        } while (!isEmpty)
        false
    }

    private val captureCacheLock = ReentrantLock()
    /**
     * The lambda releases a cached capture object inside the GL context, since its textures belong
     * to that context.
     */
    private var captureReference = ConditionalCache<GlVideoCapture> {
        ThreadUtils.getGlRender().syncWithGlContext {
            it.release()
        }
        Unit
    }
    /**
     * A fair lock, so the worker and the requesting threads take turns in arrival order.
     */
    private val requestLock = ReentrantLock(true)
    /**
     * One TreeMap per video source, keyed by frame time in nanoseconds. List order is the order in
     * which sources first received a request.
     */
    private var requestsPerSource = LinkedList<TreeMap<Long, FrameRequest>>()
    private var frameProcessorThread: HandlerThread = HandlerThread("video decoder").also {
        it.start()
    }
    /**
     * triggerProcessing does nothing while this handler is null.
     */
    private var frameProcessorHandler: Handler? = Handler(frameProcessorThread.looper, processRequests)

    /**
     * Returns the cached capture or creates one inside the GL context and stores it. It returns
     * null when the GL context call yields no object, and the worker then stops until the next
     * trigger.
     */
    private fun getCaptureInstance(): GlVideoCapture? {
        captureCacheLock.withLock {
            captureReference.use { reuse ->
                reuse.reuseCache = true
                val iGlVideoCapture: GlVideoCapture? =
                    captureReference.cache ?: ThreadUtils.getGlRender().syncWithGlContext {
                        return@syncWithGlContext GlVideoCapture()
                    }?.also {
                        captureReference.cache = it
                    }
                if (iGlVideoCapture != null) {
                    return iGlVideoCapture
                }
            }
        }
        return null
    }

    private fun triggerProcessing() {
        val message = frameProcessorHandler ?: return
        // At most one message is kept pending, since a single run of processRequests empties the
        // whole queue.
        if (!message.hasMessages(0)) {
            message.sendEmptyMessage(0)
        }
    }

    /**
     * JvmOverloads generates Java overloads for the defaults. Height defaults to width, so the
     * bound is a 512x512 square. The returned Closeable is the request itself, and closing it
     * cancels the request.
     */
    @JvmOverloads
    fun requestThumbnail(
        videoSource: VideoSource,
        timeInNanoseconds: Long,
        width: Int = 512,
        height: Int = width,
        payload: Long = 0,
        callback: (FrameRequest) -> Unit
    ): Closeable {
        val frameRequest =
            FrameRequest(videoSource, timeInNanoseconds, width, height, callback, payload = payload)
        requestThumbnail(frameRequest)
        return frameRequest
    }

    fun requestThumbnail(request: FrameRequest) {
        requestLock.withLock {
            val requestsPerVideoSource: TreeMap<Long, FrameRequest> =
                requestsPerSource.find { it.values.firstOrNull()?.videoSource == request.videoSource }
                    ?: TreeMap<Long, FrameRequest>().also {
                        requestsPerSource.add(it)
                    }
            // put replaces any earlier request for the same time, so the earlier one survives only
            // through the chain set below.
            val prevRequest = requestsPerVideoSource.put(request.timeInNanoseconds, request)
            if (prevRequest != null) {
                // A different callback for the same source and time is chained to the earlier
                // request, so both callers still get the one decoded
                // frame. The same callback instead revives the earlier request if it was closed.
                if (prevRequest.callback != request.callback) {
                    request.pairRequest = prevRequest
                } else {
                    prevRequest.canceled = false
                }
            }
        }
        triggerProcessing()
    }

    /**
     * Releases the cached capture when the instance is garbage collected.
     */
    protected fun finalize() {
        internalRelease()
    }

    internal fun internalRelease() {
        captureReference.release()
    }

    /**
     * Goes through the singleton reference, whose destroy action calls internalRelease.
     */
    override fun release() {
        singletonReference.destroy()
    }

    /**
     * Pairs a video texture that decodes the source with a framebuffer texture that receives the
     * scaled copy. releaseLock and isNotReleased turn every operation into a no-op after
     * onRelease.
     */
    private inner class GlVideoCapture : GlObject() {
        private var currentVideoSource: VideoSource? = null

        val presentationTimeInNano: Long
            get() = videoTexture.surfacePresentationTimeInNano

        private var videoTexture = GlVideoTexture().also { it.setBehave(GLES20.GL_LINEAR) }
        private var copyTexture = GlFrameBufferTexture().also { it.setBehave(GLES20.GL_LINEAR) }
        private var isNotReleased = true
        private var releaseLock = ReentrantLock(true)

        /**
         * Reused readback buffer for copyToRawTextureData.
         */
        private var bufferCache = ConditionalCache<GlRawTextureData>()

        fun ensureSource(source: VideoSource) {
            releaseLock.withLock {
                if (isNotReleased) {
                    currentVideoSource = source
                    videoTexture.setSource(source)
                }
            }
        }

        fun waitForNextFame(timeInNanoseconds: Long) {
            releaseLock.withLock {
                if (isNotReleased) {
                    videoTexture.waitForNextFame(timeInNanoseconds)
                }
            }
        }

        /**
         * Runs inside the GL context and returns null once the capture is released.
         */
        fun getBitmap(maxWidth: Int, maxHeight: Int): Bitmap? {
            return ThreadUtils.getGlRender().syncWithGlContext {
                releaseLock.withLock {
                    if (isNotReleased) {
                        // [width, height]
                        val size = intArrayOf(videoTexture.width, videoTexture.height)
                        // Scales down to fit inside maxWidth x maxHeight and keeps the aspect
                        // ratio, scaling along the tighter side. For 1920x1080 into 512x512, 3.75
                        // >= 2.1 holds, so width-first scaling wins: 512x288. butMin(1f) keeps
                        // a zero bound from dividing by zero.
                        if (size[0] > maxWidth || size[1] > maxHeight) {
                            if (size[0] / maxWidth.butMin(1f) >= size[1] / maxHeight.butMin(
                                    1f
                                )
                            ) {
                                size[1] = (size[1] * maxWidth / size[0].toDouble()).roundToInt()
                                size[0] = maxWidth
                            } else {
                                size[0] = (size[0] * maxHeight / size[1].toDouble()).roundToInt()
                                size[1] = maxHeight
                            }
                        }

                        val dstRect: MultiRect
                        // For rotations of 90 or 270 degrees, the framebuffer takes the swapped
                        // size, so 512x288 becomes 288x512, and the rectangle uses height by
                        // width.
                        if (videoTexture.rotation % 180 != 0) {
                            copyTexture.changeSize(size[1], size[0])
                            dstRect = MultiRect.obtain(0, 0, videoTexture.height, videoTexture.width)
                        } else {
                            copyTexture.changeSize(size[0], size[1])
                            dstRect = MultiRect.obtain(0, 0, videoTexture.width, videoTexture.height)
                        }

                        copyTexture.copyChunkOf(
                            srcTexture = videoTexture,
                            dstRect = dstRect,
                            transparent = Color.BLACK
                        )
                        // The rectangle goes back to its pool right after the copy and must not be
                        // used afterwards.
                        dstRect.recycle()

                        // Reads the framebuffer pixels into the reused buffer and converts them
                        // into a new Bitmap.
                        copyTexture.copyToRawTextureData(bufferCache).loadIntoBitmap()
                    } else null
                }
            }
        }

        /**
         * Points the texture at the source, waits for the frame at the given time and reads it
         * back. If another call switched currentVideoSource in the meantime, it retries, and an
         * exception during the retry yields null.
         */
        fun getThumbnail(source: VideoSource, time: Long, maxWidth: Int, maxHeight: Int): Bitmap? {
            ensureSource(source)
            waitForNextFame(time)
            val bitmap = getBitmap(maxWidth, maxHeight)
            if (source == currentVideoSource) {
                return bitmap
            } else {
                return try {
                    getThumbnail(source, time, maxWidth, maxHeight)
                } catch (e: Exception) {
                    null
                }
            }
        }

        /**
         * Taking releaseLock lets any running ensureSource, waitForNextFame or getBitmap finish
         * before the flag blocks later calls. After that, the cache and both textures are
         * released.
         */
        override fun onRelease() {
            releaseLock.withLock {
                isNotReleased = false
                captureCacheLock.withLock {
                    captureReference.release()
                }
                videoTexture.releaseGlContext()
                copyTexture.releaseGlContext()
            }
        }
    }

    companion object {
        private val singletonReference = SingletonReference<VideoThumbnailGenerator>(
            create = {
                VideoThumbnailGenerator()
            },
            destroy = {
                it.internalRelease()
            })

        /**
         * Registers the caller with the singleton reference before returning the shared value.
         */
        fun acquire(): VideoThumbnailGenerator {
            singletonReference.acquire()
            return singletonReference.value
        }
    }

    /**
     * Two requests are equal when source and time match, regardless of callback, size or payload.
     */
    class FrameRequest(
        val videoSource: VideoSource,
        val timeInNanoseconds: Long,
        width: Int,
        height: Int,
        internal var callback: ((FrameRequest) -> Unit)?,
        internal var pairRequest: FrameRequest? = null,
        var payload: Long = 0
    ) : Closeable {
        var result: Bitmap = BitmapFactoryUtils.NOTHING_BITMAP
            get() = field
            set(value) {
                field = value
                // Passing the result down the pairRequest chain gives every chained caller the
                // same decoded bitmap.
                pairRequest?.result = value
            }

        val width: Int = width
            get() = pairRequest?.let { if (canceled) it.width else max(it.width, field) } ?: field
        val height: Int = height
            get() = pairRequest?.let { if (canceled) it.height else max(it.height, field) } ?: field
        var canceled: Boolean = false
            set(value) {
                field = value
            }
            get() = pairRequest?.let {
                it.canceled && field
            } ?: field

        /**
         * Fires the earlier chained requests first, then this request's callback, and clears the
         * callback after it runs.
         */
        internal fun triggerCallback() {
            pairRequest?.triggerCallback()
            if (!canceled) {
                callback!!.invoke(this)
                callback = null
            }
        }

        override fun equals(other: Any?): Boolean {
            if (this === other) return true
            if (javaClass != other?.javaClass) return false
            other as FrameRequest

            if (videoSource != other.videoSource) return false
            if (timeInNanoseconds != other.timeInNanoseconds) return false

            return true
        }

        override fun hashCode(): Int {
            var result = videoSource.hashCode()
            result = 31 * result + timeInNanoseconds.hashCode()
            return result
        }

        /**
         * Only sets the flag. The request stays queued until the worker removes it with
         * NOTHING_BITMAP.
         */
        override fun close() {
            canceled = true
        }
    }
}
