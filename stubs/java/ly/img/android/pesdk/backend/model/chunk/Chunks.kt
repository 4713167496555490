// Stand-in for the editor SDK's missing part (backend.model.chunk: rectangles, matrices and their
// recycling). The SDK pools these objects; the stand-in allocates new ones and recycle() only passes
// the call on to the objects chained with setAlsoRecyclable (the garbage collector frees them).
package ly.img.android.pesdk.backend.model.chunk

import android.graphics.Matrix
import android.graphics.Rect
import android.graphics.RectF
import ly.img.android.pesdk.backend.model.constant.RectEdge
import kotlin.math.ceil
import kotlin.math.floor
import kotlin.math.max
import kotlin.math.min

/** Something that can be released. */
interface Releasable {
  fun release()
}

/** Something that can be set back to its first state. */
interface Resettable {
  fun reset()
}

/** An object given back when the caller is done with it; chained objects are given back with it. */
interface Recyclable {
  var nextRecyclable: Recyclable?

  /** The next object of the chain (the same link as [nextRecyclable]). */
  var alsoRecyclable: Recyclable?
    get() = nextRecyclable
    set(value) {
      nextRecyclable = value
    }

  /** Chains the objects after this one (called with objects as a function). */
  fun setAlsoRecyclable(other: Recyclable?, vararg others: Recyclable?) {
    var last: Recyclable = this
    (listOf(other) + others).forEach {
      last.nextRecyclable = it
      if (it != null) last = it
    }
  }

  fun recycle() {
    val next = nextRecyclable
    nextRecyclable = null
    next?.recycle()
  }
}

/** The start of a chain of recyclables given back together; it may wrap one plain object. */
class RecyclerMark private constructor() : Recyclable {
  override var nextRecyclable: Recyclable? = null
  var last: Recyclable = this

  /** A plain object (not recyclable itself) kept with the chain until it is recycled. */
  var wrappedObj: Any? = null

  /** Adds the object to the end of the chain and returns it. */
  operator fun <T : Recyclable> plus(recyclable: T): T {
    last.nextRecyclable = recyclable
    last = recyclable
    return recyclable
  }

  /** Adds the objects to the end of the chain. */
  fun add(vararg recyclables: Recyclable) {
    recyclables.forEach { plus(it) }
  }

  override fun recycle() {
    wrappedObj = null
    last = this
    super.recycle()
  }

  companion object {
    @JvmStatic
    fun obtain() = RecyclerMark()
  }
}

/** The scope of a layer's withNewMark: objects marked in it are recycled when the block ends. */
class RecyclerScope(val mark: RecyclerMark) {
  fun <T : Recyclable> T.setAlsoRecyclable(): T = mark + this
}

/** Adds the object to the chain of the mark. */
infix fun <T : Recyclable> T.setRecycler(mark: RecyclerMark): T {
  mark.last.setAlsoRecyclable(this)
  mark.last = this
  return this
}

/** Int rects for drawing (android.graphics.Rect is final: these are not pooled). */
object RectRecycler {
  @JvmStatic
  fun obtain() = Rect()

  @JvmStatic
  fun obtain(left: Int, top: Int, right: Int, bottom: Int) = Rect(left, top, right, bottom)
}

/** An int rect is not pooled: adding it to a recycler chain does nothing. */
infix fun Rect.setRecycler(mark: RecyclerMark): Rect = this

/** A float rectangle with helpers for the editor's geometry. */
open class MultiRect : RectF, Recyclable {
  override var nextRecyclable: Recyclable? = null

  constructor() : super()

  constructor(left: Float, top: Float, right: Float, bottom: Float) : super(left, top, right, bottom)

  var width: Float
    get() = right - left
    set(value) {
      right = left + value
    }

  var height: Float
    get() = bottom - top
    set(value) {
      bottom = top + value
    }

  fun setLeft(value: Float) {
    left = value
  }

  fun setTop(value: Float) {
    top = value
  }

  fun setRight(value: Float) {
    right = value
  }

  fun setBottom(value: Float) {
    bottom = value
  }

  val centerX: Float
    get() = centerX()

  val centerY: Float
    get() = centerY()

  val aspect: Double
    get() = width.toDouble() / height

  fun set(left: Double, top: Double, right: Double, bottom: Double) {
    set(left.toFloat(), top.toFloat(), right.toFloat(), bottom.toFloat())
  }

  /** Moves the rect inside the limit rect (as far as it fits). */
  fun setLimits(limit: Rect) {
    val dx = when {
      left < limit.left -> limit.left - left
      right > limit.right -> limit.right - right
      else -> 0f
    }
    val dy = when {
      top < limit.top -> limit.top - top
      bottom > limit.bottom -> limit.bottom - bottom
      else -> 0f
    }
    offset(dx, dy)
  }

  /** Grows the rect by the margins on each side. */
  fun addMargin(x: Float, y: Float): MultiRect {
    left -= x
    right += x
    top -= y
    bottom += y
    return this
  }

  fun addMargin(margin: Float): MultiRect = addMargin(margin, margin)

  fun setCenter(x: Float, y: Float): MultiRect {
    offset(x - centerX(), y - centerY())
    return this
  }

  fun setCenter(x: Double, y: Double): MultiRect = setCenter(x.toFloat(), y.toFloat())

  fun setMinSize(minSize: Float) = setMinSize(minSize, minSize)

  /** Grows the rect by a margin on each side. */
  fun addMargin(left: Float, top: Float, right: Float, bottom: Float): MultiRect {
    this.left -= left
    this.top -= top
    this.right += right
    this.bottom += bottom
    return this
  }

  /** Swaps top and bottom (GL textures are upside down). */
  fun flipVertical(): MultiRect {
    val top = this.top
    this.top = bottom
    bottom = top
    return this
  }

  /** Maps the rect through the matrix (its bounding box). */
  fun mapRectWith(matrix: Matrix): MultiRect {
    matrix.mapRect(this)
    return this
  }

  /** Rounds the edges outwards to whole numbers. */
  fun roundOut(): MultiRect {
    set(floor(left), floor(top), ceil(right), ceil(bottom))
    return this
  }

  /** A new int rect with the edges rounded outwards. */
  fun obtainRoundOut(): Rect = Rect().also { roundOut(it) }

  /** A new int rect with the edges rounded to the nearest whole number. */
  fun obtainRounded(): Rect = Rect().also { round(it) }

  /** Width divided by height. */
  fun calculateAspect(): Double = width.toDouble() / height

  /** Scales the size about the centre. */
  fun scaleCentered(scale: Float): MultiRect {
    val cx = centerX()
    val cy = centerY()
    val w = width * scale / 2
    val h = height * scale / 2
    set(cx - w, cy - h, cx + w, cy + h)
    return this
  }

  /** Scales all edges (the position and the size) by the factor. */
  fun scaleSize(scale: Float): MultiRect {
    set(left * scale, top * scale, right * scale, bottom * scale)
    return this
  }

  /** Moves the rect so that the given corner lies on the point. */
  fun setEdgeOffsetTo(edge: RectEdge?, x: Float, y: Float) {
    when (edge ?: return) {
      RectEdge.TOP_LEFT -> offsetTo(x, y)
      RectEdge.TOP_RIGHT -> offsetTo(x - width, y)
      RectEdge.BOTTOM_LEFT -> offsetTo(x, y - height)
      RectEdge.BOTTOM_RIGHT -> offsetTo(x - width, y - height)
      RectEdge.TOP -> offsetTo(x - width / 2, y)
      RectEdge.BOTTOM -> offsetTo(x - width / 2, y - height)
      RectEdge.LEFT -> offsetTo(x, y - height / 2)
      RectEdge.RIGHT -> offsetTo(x - width, y - height / 2)
    }
  }

  /** Moves the given edge (a corner, or a side) to the point; the opposite edges stay. */
  fun setEdgePos(edge: RectEdge, x: Float, y: Float) {
    when (edge) {
      RectEdge.TOP_LEFT -> { left = x; top = y }
      RectEdge.TOP_RIGHT -> { right = x; top = y }
      RectEdge.BOTTOM_LEFT -> { left = x; bottom = y }
      RectEdge.BOTTOM_RIGHT -> { right = x; bottom = y }
      RectEdge.TOP -> top = y
      RectEdge.BOTTOM -> bottom = y
      RectEdge.LEFT -> left = x
      RectEdge.RIGHT -> right = x
    }
  }

  /** The edges, for Java callers. */
  fun getLeft(): Float = left

  fun getTop(): Float = top

  fun getRight(): Float = right

  fun getBottom(): Float = bottom

  /** Writes the four corners (x, y pairs: top left, top right, bottom left, bottom right). */
  fun getEdges(result: FloatArray): FloatArray {
    result[0] = left; result[1] = top
    result[2] = right; result[3] = top
    result[4] = left; result[5] = bottom
    result[6] = right; result[7] = bottom
    return result
  }

  /** Runs the block on the rect and recycles it. */
  inline fun <R> runAndRecycle(block: MultiRect.() -> R): R = try {
    block()
  } finally {
    recycle()
  }

  fun setMinSize(minWidth: Float, minHeight: Float) {
    val cx = centerX()
    val cy = centerY()
    val w = max(width, minWidth) / 2
    val h = max(height, minHeight) / 2
    set(cx - w, cy - h, cx + w, cy + h)
  }

  companion object {
    @JvmStatic
    fun obtain() = MultiRect()

    @JvmStatic
    fun obtain(left: Float, top: Float, right: Float, bottom: Float) = MultiRect(left, top, right, bottom)

    @JvmStatic
    fun obtain(left: Int, top: Int, right: Int, bottom: Int) =
      MultiRect(left.toFloat(), top.toFloat(), right.toFloat(), bottom.toFloat())

    @JvmStatic
    fun obtain(left: Double, top: Double, right: Double, bottom: Double) =
      MultiRect(left.toFloat(), top.toFloat(), right.toFloat(), bottom.toFloat())

    @JvmStatic
    fun obtain(rect: RectF) = MultiRect(rect.left, rect.top, rect.right, rect.bottom)

    @JvmStatic
    fun obtain(rect: Rect) = MultiRect(rect.left.toFloat(), rect.top.toFloat(), rect.right.toFloat(), rect.bottom.toFloat())

    /** A rect obtained into the chain of the mark. */
    @JvmStatic
    fun obtainIn(mark: RecyclerMark) = obtain() setRecycler mark

    @JvmStatic
    fun obtainIn(mark: RecyclerMark?, rect: RectF) = obtain(rect).also { mark?.plus(it) }

    @JvmStatic
    fun obtainIn(mark: RecyclerMark?, left: Int, top: Int, right: Int, bottom: Int) = obtain(left, top, right, bottom).also { mark?.plus(it) }

    @JvmStatic
    fun obtainIn(mark: RecyclerMark?, left: Float, top: Float, right: Float, bottom: Float) = obtain(left, top, right, bottom).also { mark?.plus(it) }

    /** An empty rect (0, 0, 0, 0). */
    @JvmStatic
    fun obtainEmpty() = MultiRect()

    /** A rect not meant to be recycled (a field). */
    @JvmStatic
    fun permanent(left: Float, top: Float, right: Float, bottom: Float) = MultiRect(left, top, right, bottom)

    @JvmStatic
    fun permanent() = MultiRect()

    /** The largest rect of the aspect width:height that fits into (or, with [fill], covers) the given size, centred. */
    @JvmStatic
    @JvmOverloads
    fun generateCenteredRect(width: Number, height: Number, containerWidth: Number, containerHeight: Number, fill: Boolean = false): MultiRect {
      val scale = if (fill) {
        max(containerWidth.toDouble() / width.toDouble(), containerHeight.toDouble() / height.toDouble())
      } else {
        min(containerWidth.toDouble() / width.toDouble(), containerHeight.toDouble() / height.toDouble())
      }
      val w = width.toDouble() * scale
      val h = height.toDouble() * scale
      val left = (containerWidth.toDouble() - w) / 2
      val top = (containerHeight.toDouble() - h) / 2
      return obtain(left, top, left + w, top + h)
    }

    /** The same, written into [result], for int sizes. */
    @JvmStatic
    fun generateCenteredRect(result: MultiRect, width: Number, height: Number, containerWidth: Number, containerHeight: Number, fill: Boolean): MultiRect {
      result.set(generateCenteredRect(width, height, containerWidth, containerHeight, fill))
      return result
    }

  }
}

/** A matrix that can be recycled, with helpers for the editor's geometry. */
open class Transformation : Matrix(), Recyclable {
  override var nextRecyclable: Recyclable? = null

  /** An inverted copy. */
  fun obtainInverted(): Transformation = obtain().also { invert(it) }

  /** An inverted copy, chained to the mark. */
  fun obtainInvertedIn(mark: RecyclerMark): Transformation = obtainInverted() setRecycler mark

  /** The scale of the matrix (the length a unit is mapped to). */
  val scale: Float
    get() = mapRadius(1f)

  /** Maps a radius (length) through the scale of the matrix. */
  fun mapRadius(radius: Double): Double = mapRadius(radius.toFloat()).toDouble()

  /** Maps an angle (degrees) through the rotation of the matrix. */
  fun mapRotation(rotation: Float): Float {
    val points = floatArrayOf(0f, 0f, 1f, 0f)
    mapPoints(points)
    val angle = Math.toDegrees(kotlin.math.atan2((points[3] - points[1]).toDouble(), (points[2] - points[0]).toDouble())).toFloat()
    return rotation + angle
  }

  /**
   * Scales the rect about its centre to the largest size whose mapped (rotated) corners stay inside
   * the limit; without [allowGrow] it only shrinks.
   */
  fun mapRectInside(rect: RectF, limit: Rect, allowGrow: Boolean) {
    val cx = rect.centerX()
    val cy = rect.centerY()
    val corners = floatArrayOf(rect.left, rect.top, rect.right, rect.top, rect.right, rect.bottom, rect.left, rect.bottom)
    val center = floatArrayOf(cx, cy)
    mapPoints(corners)
    mapPoints(center)
    var scale = Float.MAX_VALUE
    for (i in corners.indices step 2) {
      val dx = corners[i] - center[0]
      val dy = corners[i + 1] - center[1]
      if (dx > 0) scale = min(scale, (limit.right - center[0]) / dx)
      if (dx < 0) scale = min(scale, (limit.left - center[0]) / dx)
      if (dy > 0) scale = min(scale, (limit.bottom - center[1]) / dy)
      if (dy < 0) scale = min(scale, (limit.top - center[1]) / dy)
    }
    if (scale == Float.MAX_VALUE || (!allowGrow && scale > 1f)) scale = 1f
    val w = rect.width() * scale / 2
    val h = rect.height() * scale / 2
    rect.set(cx - w, cy - h, cx + w, cy + h)
  }

  /** Maps the rect, ignoring rotation: only scale and translation. */
  fun mapRectWithoutRotation(rect: RectF, @Suppress("UNUSED_PARAMETER") keepAspect: Boolean = true) {
    val points = floatArrayOf(rect.left, rect.top, rect.right, rect.bottom)
    mapPoints(points)
    rect.set(min(points[0], points[2]), min(points[1], points[3]), max(points[0], points[2]), max(points[1], points[3]))
  }

  companion object {
    @JvmStatic
    fun obtain() = Transformation()

    /** A matrix not meant to be recycled (a field). */
    @JvmStatic
    fun permanent() = Transformation()
  }
}

/** A crop rect relative to the image size (0..1), with the image aspect it was made for. */
open class RelativeRectFast(
  var left: Double,
  var top: Double,
  var right: Double,
  var bottom: Double,
  var aspect: Double
) : Cloneable {
  fun left(): Double = left

  fun top(): Double = top

  fun right(): Double = right

  fun bottom(): Double = bottom

  fun width(): Double = right - left

  fun height(): Double = bottom - top

  fun centerX(): Double = (left + right) / 2

  fun centerY(): Double = (top + bottom) / 2

  operator fun set(left: Double, top: Double, right: Double, bottom: Double) {
    this.left = left
    this.top = top
    this.right = right
    this.bottom = bottom
  }

  /** Whether the rect equals the values up to a small tolerance. */
  fun similarValues(left: Double, top: Double, right: Double, bottom: Double): Boolean =
    Math.abs(this.left - left) < EPSILON && Math.abs(this.top - top) < EPSILON &&
      Math.abs(this.right - right) < EPSILON && Math.abs(this.bottom - bottom) < EPSILON

  /** The rect in pixels of the image rect, written into [result]. */
  fun getMultiRect(result: MultiRect, imageRect: Rect): MultiRect {
    val w = imageRect.width()
    val h = imageRect.height()
    result.set(imageRect.left + left * w, imageRect.top + top * h, imageRect.left + right * w, imageRect.top + bottom * h)
    return result
  }

  /** Sets the relative rect from a rect in pixels of the image rect. */
  operator fun set(imageRect: Rect, rect: RectF) {
    val w = imageRect.width().toDouble()
    val h = imageRect.height().toDouble()
    left = (rect.left - imageRect.left) / w
    top = (rect.top - imageRect.top) / h
    right = (rect.right - imageRect.left) / w
    bottom = (rect.bottom - imageRect.top) / h
    aspect = w / h
  }

  public override fun clone(): RelativeRectFast = RelativeRectFast(left, top, right, bottom, aspect)

  companion object {
    private const val EPSILON = 0.0001
  }
}
