// Stand-in for the editor SDK's missing part (opengl.canvas): GL objects of the editor's render engine.
// The engine (its GL thread and context) is missing and no registry serves it: these objects keep
// what they are given (shapes as vertex data, uniforms by name) and draw nothing.
package ly.img.android.opengl.canvas

import android.graphics.RectF
import ly.img.android.opengl.textures.GlTexture
import ly.img.android.pesdk.backend.model.chunk.MultiRect
import ly.img.android.pesdk.backend.model.chunk.Transformation

/** An object owning GL resources, released once. */
abstract class GlObject {
  private var released = false

  /** Frees the GL resources. */
  protected open fun onRelease() {}

  /** The GL context was created again: the resources are to be made again. */
  open fun onRebound() {}

  fun release() {
    if (!released) {
      released = true
      onRelease()
    }
  }

  fun releaseGlContext() = release()

  companion object {
    /** Whether the last GL call ran out of memory (no GL context here: never). */
    @JvmStatic
    fun glIsOutOfMemory(): Boolean = false

    /** Runs the runnable in the GL context (there is none: on the calling thread). */
    @JvmStatic
    fun runWithGlContext(runnable: Runnable) = runnable.run()
  }
}

/** A shader program: keeps the uniform values it is given by name. */
abstract class GlProgram : GlObject() {
  /** Whether the input texture may change between external (video) and plain textures. */
  @JvmField
  var useDynamicInput = false

  /** Whether the input is an external (video) texture. */
  var isExternalInput = false
    private set

  /** The uniform values set, by uniform name. */
  val uniforms = HashMap<String, Any?>()

  fun setUseDynamicInput(useDynamicInput: Boolean) {
    this.useDynamicInput = useDynamicInput
  }

  /** Chooses the shader variant for the input texture type. */
  open fun setProgramConfig(externalTexture: Boolean) {
    isExternalInput = externalTexture
  }

  /** Makes the program current (no GL context: nothing to do). */
  fun use() {}

  /** Draws the program over the whole viewport (nothing is drawn without the engine). */
  fun blitToViewPort() {}

  fun setUniformImage(texture: GlTexture?) {
    uniforms["u_image"] = texture
    if (texture != null && useDynamicInput) isExternalInput = texture.isExternalTexture
  }

  protected fun setUniform(name: String, value: Any?) {
    uniforms[name] = value
  }
}

/** Vertex data of a shape drawn with a program. */
open class GlShape(vertices: FloatArray, val isStatic: Boolean) : GlObject() {
  /** Positions (x, y pairs) in vertex coordinates. */
  val vertices: FloatArray = vertices.copyOf()

  /** Texture coordinates (x, y pairs). */
  val textureCoordinates: FloatArray = TEXTURE_VERTICES_DATA.copyOf()

  var program: GlProgram? = null
    private set

  /** Binds the program to the shape (and runs the block on it). */
  @JvmOverloads
  fun <T : GlProgram> enable(program: T, block: T.() -> Unit = {}) {
    this.program = program
    program.block()
  }

  fun draw() {}

  fun disable() {
    program = null
  }

  protected fun setVertices(data: FloatArray) {
    data.copyInto(vertices, endIndex = minOf(data.size, vertices.size))
  }

  companion object {
    /** The whole viewport as a triangle strip (x, y pairs). */
    @JvmField
    val FILL_VIEWPORT_VERTICES_DATA = floatArrayOf(-1f, -1f, 1f, -1f, -1f, 1f, 1f, 1f)

    @JvmField
    val TEXTURE_VERTICES_DATA = floatArrayOf(0f, 0f, 1f, 0f, 0f, 1f, 1f, 1f)

    /** Maps points (x, y pairs) of the region to texture coordinates (0..1). */
    @JvmStatic
    fun normalizeToTextureCords(points: FloatArray, region: RectF) {
      for (i in points.indices step 2) {
        points[i] = (points[i] - region.left) / region.width()
        points[i + 1] = (points[i + 1] - region.top) / region.height()
      }
    }

    /** Maps points (x, y pairs) of the region to vertex coordinates (-1..1, y up). */
    @JvmStatic
    fun normalizeToVertexCords(points: FloatArray, region: RectF) {
      normalizeToTextureCords(points, region)
      for (i in points.indices step 2) {
        points[i] = points[i] * 2f - 1f
        points[i + 1] = 1f - points[i + 1] * 2f
      }
    }
  }
}

/** A rectangle shape. */
open class GlRect : GlShape(FILL_VIEWPORT_VERTICES_DATA, false) {
  private val shape = MultiRect()

  /** Places the rect: [region] (or [renderRect]) is the part of the stage the viewport shows. */
  @JvmOverloads
  fun setShape(rect: MultiRect, transformation: Transformation? = null, region: RectF? = null, renderRect: RectF? = null) {
    shape.set(rect)
    transformation?.mapRect(shape)
    (region ?: renderRect)?.let { shape.getEdges(FloatArray(8)).also { points -> normalizeToVertexCords(points, it); setVertices(points) } }
  }

  /** Places the rect in a stage of the given size. */
  fun setShape(rect: MultiRect, transformation: Transformation?, stageWidth: Int, stageHeight: Int) {
    setShape(rect, transformation, RectF(0f, 0f, stageWidth.toFloat(), stageHeight.toFloat()))
  }

  /** Places the rect in the viewport, mapped by the transformation. */
  @JvmOverloads
  fun setShapeInViewport(rect: MultiRect, transformation: Transformation? = null) {
    shape.set(rect)
    transformation?.mapRect(shape)
  }

  /** Sets the texture coordinates from a rect of a texture of the given size. */
  fun setTexture(rect: MultiRect, transformation: Transformation?, textureWidth: Int, textureHeight: Int) {
    val points = rect.getEdges(FloatArray(8))
    transformation?.mapPoints(points)
    normalizeToTextureCords(points, RectF(0f, 0f, textureWidth.toFloat(), textureHeight.toFloat()))
    points.copyInto(textureCoordinates)
  }
}

/** A textured quad placed by a rect and a matrix inside a region, with a background texture. */
open class GlLayerRect : GlShape(FILL_VIEWPORT_VERTICES_DATA, false) {
  private val shape = MultiRect()
  private val background = MultiRect()

  @JvmOverloads
  fun setShape(rect: MultiRect, matrix: Transformation? = null, cropRect: RectF? = null, sourceRegion: RectF? = null) {
    shape.set(rect)
    matrix?.mapRect(shape)
  }

  @JvmOverloads
  fun setBackgroundTexture(rect: MultiRect, matrix: Transformation? = null, cropRect: RectF? = null, sourceRegion: RectF? = null) {
    background.set(cropRect ?: sourceRegion ?: rect)
  }
}

/** A shape with vertex, texture and background texture coordinates set directly. */
open class GlLayerShape(vertices: FloatArray, isStatic: Boolean) : GlShape(vertices, isStatic) {
  val backgroundTextureCoordinates: FloatArray = TEXTURE_VERTICES_DATA.copyOf()

  fun updateVerticesData(vertices: FloatArray, textureCoordinates: FloatArray, backgroundTextureCoordinates: FloatArray) {
    setVertices(vertices)
    textureCoordinates.copyInto(this.textureCoordinates, endIndex = minOf(8, textureCoordinates.size))
    backgroundTextureCoordinates.copyInto(this.backgroundTextureCoordinates, endIndex = minOf(8, backgroundTextureCoordinates.size))
  }
}

/** Clears and clips drawing to a rect of the region (a GL scissor box). */
open class GlClearScissor : GlObject() {
  val scissorRect = MultiRect()
  var isEnabled = false
    private set

  /** Sets the scissor box to the rect inside the region. */
  fun set(rect: RectF, region: RectF): GlClearScissor {
    scissorRect.set(rect)
    scissorRect.offset(-region.left, -region.top)
    return this
  }

  fun enable(): GlClearScissor {
    isEnabled = true
    return this
  }

  fun disable() {
    isEnabled = false
  }
}
