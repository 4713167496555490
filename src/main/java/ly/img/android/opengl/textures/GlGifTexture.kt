/*
 * Shows frames of an animated GIF, decoded from an InputStream, as a GL 2D texture, picking the
 * frame from a timestamp. setInputStream builds a decoder, records each frame's start offset and
 * the total duration, then swaps it in. setTime maps a time to a frame and seeks the decoder, and
 * updateTexture uploads the current frame. A fair read-write lock guards the decoder and frame
 * table: loading and release take the write lock, while seeking and uploading share the read lock.
 */
package ly.img.android.opengl.textures

import android.opengl.GLES20
import android.util.Log

import java.io.InputStream
import java.util.TreeMap
import java.util.concurrent.locks.ReentrantReadWriteLock
import kotlin.concurrent.read
import kotlin.concurrent.write

import ly.img.android.opengl.canvas.GlObject
import ly.img.android.pesdk.kotlin_extension.butMax
import ly.img.android.pesdk.utils.ThreadUtils

import pl.droidsonroids.gif.GifOptions
import pl.droidsonroids.gif.GifTexImage2D
import pl.droidsonroids.gif.InputSource

open class GlGifTexture() : GlTexture(GLES20.GL_TEXTURE_2D), AsyncTextureInterface {
    override var textureWidth = 1
    override var textureHeight = 1
    private var gifTexture: GifTexImage2D? = null
    // Start time of each frame mapped to its frame index
    private val frameList = TreeMap<Long, Int>()
    private var completeDuration = 0L

    private val readWriteLock = ReentrantReadWriteLock(true)

    fun setInputStream(stream: InputStream) {
        readWriteLock.write {
            val newLoader = GifTexImage2D(InputSource.InputStreamSource(stream),
                    GifOptions().apply {
                        setInIsOpaque(false)
                        setInSampleSize(1)
                    })
            // Near-zero speed keeps the animation from advancing by itself; frames are chosen via setTime
            newLoader.setSpeed(0.00001f)
            completeDuration = 0
            frameList.clear()
            // Frame durations 100, 100 and 50 give keys 0, 100 and 200 and a completeDuration of
            // 250.
            for (frame in 0 until newLoader.numberOfFrames) {
                frameList[completeDuration] = frame
                completeDuration += newLoader.getFrameDuration(frame)
            }

            val lastGif = gifTexture
            textureWidth = newLoader.width
            textureHeight = newLoader.height
            gifTexture = newLoader

            // The old decoder is recycled only after the new one is published, still under the
            // write lock, so no reader can be using it.
            lastGif?.recycle()
        }

        setTime(0)
    }

    override fun onAttach(index: Int) {}

    override fun onRelease() {
        super.onRelease()
        readWriteLock.write {
            gifTexture?.recycle()
            gifTexture = null
        }
    }

    fun setTime(timeStart: Long, loop: Boolean = true) {
        readWriteLock.read {
            // An empty or zero-length GIF has nothing to seek, and this also avoids a modulo by
            // zero.
            if (completeDuration == 0L) return
            // With a total of 250, a time of 370 becomes 120, so floorKey gives 100 and the frame
            // is 1.
            val time = timeStart % completeDuration

            val floorKey = frameList.floorKey(time) ?: return

            val currentFrame = frameList[floorKey] ?: return

            // When looping, frame 0 is replaced by 1 butMax the last index.
            val frame = if (loop && currentFrame == 0) {
                1 butMax (frameList.size - 1)
            } else {
                currentFrame
            }
            try {
                val gifTexImage2D = gifTexture
                // Seeking only when the frame differs avoids decoding the same frame again.
                if (gifTexImage2D != null && gifTexImage2D.currentFrameIndex != frame) {
                    gifTexImage2D.seekToFrame(frame)
                }
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
    }

    @Throws(InterruptedException::class)
    override fun updateTexture(): Boolean {
        var out = false
        readWriteLock.read {
            val gifTexImage2D = gifTexture ?: return@read
            attach()
            if (textureHandle != -1) {
                // Up to 5 rounds of 10 upload attempts each. After each out-of-memory failure the
                // renderer frees memory, and a round ends with a 1 ms sleep. If all attempts fail,
                // the method returns false.
                var retry = 5
                while (retry-- > 0) {
                    var inRetry = 10
                    while (inRetry-- > 0) {
                        GLES20.glBindTexture(textureTarget, textureHandle)
                        gifTexImage2D.glTexImage2D(textureTarget, 0)
                        if (!GlObject.glIsOutOfMemory()) {
                            textureChanged()
                            out = true
                            return@read
                        }
                        ThreadUtils.getGlRenderIfExists()?.freeMemory()
                    }
                    Thread.sleep(1)
                }
                return@read
            }
            // Reached when attach left textureHandle at -1.
            Log.e("Texture", "Error loading texture.")
        }
        return out
    }

    override val isExternalTexture = false

    override fun bindTexture(unit: Int): Int {
        return super.bindTexture(unit)
    }

    override fun bindTexture(unit: Int, target: Int) {
        super.bindTexture(unit, target)
    }

}
