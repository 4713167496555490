// Stand-in for the editor SDK's missing part (opengl.textures): textures of the editor's render engine.
// The engine (its GL thread and context) is missing and no registry serves it: the textures keep their
// size and content on the CPU side (bitmaps), and nothing is uploaded to or read from a GPU.
package ly.img.android.opengl.textures

import android.graphics.Bitmap
import android.graphics.Canvas
import android.opengl.GLES20
import ly.img.android.opengl.GlRawTextureData
import ly.img.android.opengl.canvas.GlObject
import ly.img.android.pesdk.backend.decoder.VideoSource
import ly.img.android.pesdk.backend.model.chunk.MultiRect
import ly.img.android.pesdk.utils.ConditionalCache

/** A texture: size and sampling behaviour. */
abstract class GlTexture : GlObject() {
  open var width: Int = 0
    protected set
  open var height: Int = 0
    protected set
  var minMagFilter = GLES20.GL_LINEAR
    private set
  var wrap = GLES20.GL_CLAMP_TO_EDGE
    private set

  val textureWidth: Int
    get() = width

  val textureHeight: Int
    get() = height

  /** Whether the texture is an external (video) texture. */
  open val isExternalTexture: Boolean
    get() = false

  @JvmOverloads
  fun setBehave(filter: Int, wrap: Int = GLES20.GL_CLAMP_TO_EDGE) {
    minMagFilter = filter
    this.wrap = wrap
  }
}

/** A texture that finishes its update asynchronously. */
interface AsyncTextureInterface {
  /** Whether the texture content is up to date. */
  fun updateTexture(): Boolean
}

/** A texture holding a bitmap. */
open class GlImageTexture : GlTexture() {
  var bitmap: Bitmap? = null
    set(value) {
      field = value
      width = value?.width ?: 0
      height = value?.height ?: 0
    }

  /** Sets the bitmap from a worker thread. */
  fun setBitmapFromWorker(bitmap: Bitmap) {
    this.bitmap = bitmap
  }

  object Create {
    @JvmStatic
    fun LINEAR() = GlImageTexture().also { it.setBehave(GLES20.GL_LINEAR) }
  }
}

/** A texture drawn with a Canvas. */
open class GlCanvasTexture(width: Int, height: Int) : GlTexture() {
  private var bitmap: Bitmap? = null

  init {
    setSize(width, height)
  }

  fun setSize(width: Int, height: Int) {
    this.width = width
    this.height = height
  }

  /** A canvas on the texture content, until unlock. */
  fun lockCanvas(): Canvas? {
    if (width <= 0 || height <= 0) return null
    val content = bitmap?.takeIf { it.width == width && it.height == height }
      ?: Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888).also { bitmap = it }
    return Canvas(content)
  }

  fun unlock() {}
}

/** A texture rendered into (a frame buffer). */
open class GlFrameBufferTexture : GlTexture() {
  fun changeSize(width: Int, height: Int) {
    this.width = width
    this.height = height
  }

  /** Copies a chunk of the source texture into this one (nothing is drawn without the engine). */
  fun copyChunkOf(srcTexture: GlTexture, dstRect: MultiRect, transparent: Int) {}

  /** The texture pixels, read into the cached buffer. */
  fun copyToRawTextureData(cache: ConditionalCache<GlRawTextureData>): GlRawTextureData {
    val data = cache.cache?.takeIf { it.width == width && it.height == height } ?: GlRawTextureData(width, height)
    cache.cache = data
    return data
  }
}

/** A texture showing the frames of a video. */
open class GlVideoTexture : GlTexture() {
  private var source: VideoSource? = null

  /** Presentation time of the shown frame. */
  var surfacePresentationTimeInNano: Long = 0L
    private set

  /** Rotation of the video, in degrees. */
  var rotation: Int = 0
    private set

  override val isExternalTexture: Boolean
    get() = true

  fun setSource(source: VideoSource) {
    this.source = source
    source.fetchFormatInfo()?.let {
      width = it.width
      height = it.height
      rotation = it.rotation
    }
  }

  /** Waits for the frame at the time (no decoder: the time is taken as shown). */
  fun waitForNextFame(timeInNanoseconds: Long) {
    surfacePresentationTimeInNano = timeInNanoseconds
  }
}
