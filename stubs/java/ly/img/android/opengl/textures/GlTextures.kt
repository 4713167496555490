// Stand-in for the editor SDK's missing part (opengl.textures): textures of the editor's render engine.
// The engine (its GL thread and context) is missing and no registry serves it: the textures keep their
// size and content on the CPU side (bitmaps), and nothing is uploaded to or read from a GPU.
package ly.img.android.opengl.textures

import android.graphics.Bitmap
import android.graphics.Canvas
import android.opengl.GLES20
import android.opengl.GLES11Ext
import ly.img.android.opengl.GlRawBitmap
import ly.img.android.opengl.GlRawTextureData
import ly.img.android.opengl.canvas.GlObject
import ly.img.android.opengl.canvas.GlProgram
import ly.img.android.opengl.canvas.GlRect
import ly.img.android.opengl.canvas.GlShape
import ly.img.android.pesdk.backend.decoder.VideoSource
import ly.img.android.pesdk.backend.model.chunk.MultiRect
import ly.img.android.pesdk.backend.model.chunk.Recyclable
import ly.img.android.pesdk.utils.ConditionalCache

/** A texture: size and sampling behaviour. */
abstract class GlTexture @JvmOverloads constructor(val textureTarget: Int = GLES20.GL_TEXTURE_2D) : GlObject() {
  open var width: Int = 0
    protected set
  open var height: Int = 0
    protected set
  var minMagFilter = GLES20.GL_LINEAR
    private set
  var wrap = GLES20.GL_CLAMP_TO_EDGE
    private set

  /** The GL name of the texture; -1 while none is attached (there is no GL context here). */
  var textureHandle: Int = -1
    protected set

  open var textureWidth: Int
    get() = width
    set(value) {
      width = value
    }

  open var textureHeight: Int
    get() = height
    set(value) {
      height = value
    }

  /** Whether the texture is an external (video) texture. */
  open val isExternalTexture: Boolean
    get() = false

  @JvmOverloads
  fun setBehave(filter: Int, wrap: Int = GLES20.GL_CLAMP_TO_EDGE) {
    minMagFilter = filter
    this.wrap = wrap
  }

  /** Makes a GL texture name (none without a GL context). */
  fun attach() {
    onAttach(textureHandle)
  }

  protected open fun onAttach(index: Int) {}

  /** The content changed. */
  fun textureChanged() {}

  /** Binds the texture to the texture unit; returns the unit. */
  open fun bindTexture(unit: Int): Int = unit

  open fun bindTexture(unit: Int, target: Int) {}

  companion object {
    /** The largest texture side the engine renders. */
    @JvmStatic
    val maxTextureSize: Int = 4096

    /** The largest frame buffer side the engine renders. */
    @JvmStatic
    val maxFrameBufferSize: Int = 4096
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

  fun setBitmap(bitmap: Bitmap?, recycle: Boolean = false) {
    this.bitmap = bitmap
  }

  /** Sets the bitmap from a worker thread. */
  fun setBitmapFromWorker(bitmap: Bitmap) {
    this.bitmap = bitmap
  }

  object Create {
    operator fun invoke() = GlImageTexture()

    @JvmStatic
    fun LINEAR() = GlImageTexture().also { it.setBehave(GLES20.GL_LINEAR) }
  }
}

/** A texture drawn with a Canvas. */
open class GlCanvasTexture(width: Int, height: Int) : GlTexture(), AsyncTextureInterface {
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

  /** The drawn content is taken over at once. */
  override fun updateTexture(): Boolean = true
}

/** A texture rendered into (a frame buffer). */
open class GlFrameBufferTexture @JvmOverloads constructor(width: Int = 0, height: Int = 0) : GlTexture() {
  /** The GL frame buffer name (none without a GL context). */
  val frameBufferId: Int = 0

  /** The viewport of the frame buffer. */
  val glViewport = GlViewport()

  init {
    changeSize(width, height)
  }

  fun changeSize(width: Int, height: Int) {
    this.width = width
    this.height = height
  }

  /** Takes the size of the texture. */
  fun changeSize(texture: GlTexture) = changeSize(texture.width, texture.height)

  /** Starts drawing into the texture (cleared with the colour). */
  @JvmOverloads
  fun startRecord(clear: Boolean = true, clearColor: Int = 0) {}

  fun stopRecord() {}

  /** Draws the shape with the program into the texture. */
  fun <T : GlProgram> render(shape: GlRect, program: T, block: T.() -> Unit) {
    startRecord(false, 0)
    try {
      shape.enable(program, block)
      shape.draw()
      shape.disable()
    } finally {
      stopRecord()
    }
  }

  /** Copies the texture (scaled to the size; nothing is drawn without the engine). */
  @JvmOverloads
  fun copyFrom(texture: GlTexture, width: Int = texture.width, height: Int = texture.height) {
    changeSize(width, height)
  }

  /** Copies a chunk of the source texture into this one (nothing is drawn without the engine). */
  @JvmOverloads
  fun copyChunkOf(srcTexture: GlTexture, dstRect: MultiRect, offsetX: Int = 0, offsetY: Int = 0, flipY: Boolean = false, transparent: Int = 0) {}

  /** The texture pixels (transparent: nothing is read from a GPU). */
  fun copyToBitmap(): Bitmap = Bitmap.createBitmap(width.coerceAtLeast(1), height.coerceAtLeast(1), Bitmap.Config.ARGB_8888)

  /** The texture pixels, as ARGB values. */
  fun copyToRaw(): GlRawBitmap = GlRawBitmap(width, height)

  /** A part of the texture pixels, read into the bitmap. */
  fun copyToRaw(result: GlRawBitmap, x: Int, y: Int, width: Int, height: Int): GlRawBitmap = result

  /** The texture pixels, read into the cached buffer. */
  fun copyToRawTextureData(cache: ConditionalCache<GlRawTextureData>): GlRawTextureData {
    val data = cache.cache?.takeIf { it.width == width && it.height == height } ?: GlRawTextureData(width, height)
    cache.cache = data
    return data
  }

  /** The GL viewport set while drawing into the texture. */
  class GlViewport {
    fun enable(width: Int, height: Int) {}

    fun disable() {}
  }
}

/** A texture showing the frames of a video. */
open class GlVideoTexture : GlTexture(GLES11Ext.GL_TEXTURE_EXTERNAL_OES) {
  /** The video shown. */
  var videoSource: VideoSource? = null
    private set

  /** Presentation time of the shown frame. */
  var surfacePresentationTimeInNano: Long = 0L
    private set

  /** Rotation of the video, in degrees. */
  var rotation: Int = 0
    private set

  /** Whether a frame of the video is shown (no decoder here: never). */
  val videoIsLoaded: Boolean
    get() = false

  /** Whether the device can't decode the video (no decoder here: it is not known to fail). */
  val videoUnsupported: Boolean
    get() = false

  val cropTop = 0
  val cropLeft = 0
  val cropRight = 0
  val cropBottom = 0

  override val isExternalTexture: Boolean
    get() = true

  fun setSource(source: VideoSource?) {
    videoSource = source
    source?.fetchFormatInfo()?.let {
      width = it.width
      height = it.height
      rotation = it.rotation
    }
  }

  /** Asks the decoder for the frame at the time (no decoder: the time is taken as shown). */
  fun requestNextFrame(timeInNanoseconds: Long, wait: Boolean) {
    surfacePresentationTimeInNano = timeInNanoseconds
  }

  /** Waits for the frame at the time; false if the video has no more frames (no decoder: none). */
  fun waitForNextFame(timeInNanoseconds: Long): Boolean {
    surfacePresentationTimeInNano = timeInNanoseconds
    return false
  }

  /** Forgets the source. */
  open fun clearLoadState() {
    videoSource = null
  }

  /** Releases the decoder. */
  fun decoderRelease() {}
}

/**
 * A texture made of levels of decreasing resolution (a mip map of a region), used by the focus
 * operation; the levels are frame buffers.
 */
open class GlVirtualMipMapTexture : GlTexture() {
  enum class VirtualTextureType { TEXTURE_CHOICE }

  /** Width, height, one-side offset and padding of each of the 8 levels. */
  val lodRectValues = IntArray(32)
  val frameBuffers = Array(8) { GlFrameBufferTexture() }
  var lodCount = 1
  var lodSteps = 1
  var offset = 0
  var samplingX = 1f
  var samplingY = 1f

  var virtualWidth: Int
    get() = width
    set(value) {
      width = value
    }

  var virtualHeight: Int
    get() = height
    set(value) {
      height = value
    }

  val mipMapShape = GlShape(GlShape.FILL_VIEWPORT_VERTICES_DATA, true)
  val copyProgram: GlProgram = object : GlProgram() {}

  /** The region and offsets of one level while it is drawn. */
  class StepInfo private constructor() : Recyclable {
    override var nextRecyclable: Recyclable? = null
    var xRes = 0
    var yRes = 0
    var offsetLeft = 0
    var offsetTop = 0
    var offsetRight = 0
    var offsetBottom = 0
    var sourceSample = 1
    var relativeOffsetLeft = 0f
    var relativeOffsetTop = 0f
    var relativeOffsetRight = 0f
    var relativeOffsetBottom = 0f
    val region = MultiRect()

    companion object {
      @JvmStatic
      fun obtain() = StepInfo()
    }
  }
}
