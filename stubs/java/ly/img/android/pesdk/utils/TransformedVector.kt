// Stand-in for the editor SDK's missing part (utils.TransformedVector and TransformedMotionEvent): a point
// with radius and rotation in source (image) coordinates and the same point mapped by a transformation
// into destination (screen) coordinates.
package ly.img.android.pesdk.utils

import android.view.MotionEvent
import ly.img.android.pesdk.backend.model.chunk.Recyclable
import ly.img.android.pesdk.backend.model.chunk.Transformation
import kotlin.math.min

open class TransformedVector : Recyclable {
  override var nextRecyclable: Recyclable? = null

  private val transformation = Transformation()
  private val inverted = Transformation()
  private var referenceWidth = 1f
  private var referenceHeight = 1f

  /** A size of the source (the two radii of a focus area: inner as width, outer as height). */
  var sourceWidth = 0f
  var sourceHeight = 0f

  var sourcePositionX = 0f
  var sourcePositionY = 0f
  var sourceRadius = 0f
  var sourceRotation = 0f

  /** Sets the source-to-destination transformation and the source size the relative values refer to. */
  @JvmOverloads
  fun updateTransformation(transformation: Transformation?, width: Number = 1, height: Number = 1) {
    if (transformation != null) this.transformation.set(transformation) else this.transformation.reset()
    this.transformation.invert(inverted)
    referenceWidth = width.toFloat()
    referenceHeight = height.toFloat()
  }

  private fun mapped(x: Float, y: Float, matrix: Transformation): FloatArray = floatArrayOf(x, y).also { matrix.mapPoints(it) }

  val destinationPositionX: Float
    get() = mapped(sourcePositionX, sourcePositionY, transformation)[0]

  val destinationPositionY: Float
    get() = mapped(sourcePositionX, sourcePositionY, transformation)[1]

  var destinationRadius: Float
    get() = transformation.mapRadius(sourceRadius)
    set(value) {
      sourceRadius = inverted.mapRadius(value)
    }

  var destinationRotation: Float
    get() = transformation.mapRotation(sourceRotation)
    set(value) {
      sourceRotation = inverted.mapRotation(value)
    }

  val relativeSourcePositionX: Double
    get() = sourcePositionX.toDouble() / referenceWidth

  val relativeSourcePositionY: Double
    get() = sourcePositionY.toDouble() / referenceHeight

  val relativeSourceRadiusShortSide: Double
    get() = sourceRadius.toDouble() / min(referenceWidth, referenceHeight)

  /** Sets the source from values relative to the source size (radius relative to its short side). */
  fun setRelativeSource(x: Double, y: Double, radiusShortSide: Double, rotation: Float) {
    sourcePositionX = (x * referenceWidth).toFloat()
    sourcePositionY = (y * referenceHeight).toFloat()
    sourceRadius = (radiusShortSide * min(referenceWidth, referenceHeight)).toFloat()
    sourceRotation = rotation
  }

  fun setSource(x: Float, y: Float) {
    sourcePositionX = x
    sourcePositionY = y
  }

  /** Sets the source radius relative to the short side of the source size. */
  fun setRelativeSourceRadiusShortSide(radiusShortSide: Double) {
    sourceRadius = (radiusShortSide * min(referenceWidth, referenceHeight)).toFloat()
  }

  /** Sets the source with two radii relative to the short side: the inner one as [sourceWidth], the outer as [sourceHeight]. */
  fun setRelativeSource(x: Double, y: Double, innerRadius: Double, outerRadius: Double, rotation: Float) {
    setRelativeSource(x, y, innerRadius, rotation)
    sourceWidth = (innerRadius * min(referenceWidth, referenceHeight)).toFloat()
    sourceHeight = (outerRadius * min(referenceWidth, referenceHeight)).toFloat()
  }

  fun setDestinationPosition(x: Float, y: Float) {
    val source = mapped(x, y, inverted)
    sourcePositionX = source[0]
    sourcePositionY = source[1]
  }

  fun setDestinationPositionOffset(dx: Float, dy: Float) {
    setDestinationPosition(destinationPositionX + dx, destinationPositionY + dy)
  }

  @JvmOverloads
  fun setDestination(x: Float, y: Float, radius: Float = destinationRadius, rotation: Float = destinationRotation) {
    setDestinationPosition(x, y)
    destinationRadius = radius
    destinationRotation = rotation
  }

  companion object {
    @JvmStatic
    fun obtain() = TransformedVector()
  }
}

/** A touch event in screen coordinates, with the movement since it started. */
open class TransformedMotionEvent(private val event: MotionEvent) : Recyclable {
  override var nextRecyclable: Recyclable? = null
  private var fixedCenter: FloatArray? = null

  /** The event in screen coordinates (this one: the editor's image transformation is missing). */
  val screenEvent: TransformedMotionEvent
    get() = this

  /** Position of the pointer. */
  fun getPosition(index: Int): FloatArray = floatArrayOf(event.getX(index), event.getY(index))

  /** Scales and rotates around this point instead of the pointers' centre. */
  fun setFixedCenterPoint(x: Float, y: Float) {
    fixedCenter = floatArrayOf(x, y)
  }

  val pointerCount: Int
    get() = event.pointerCount

  val isRelease: Boolean
    get() = event.actionMasked == MotionEvent.ACTION_UP || event.actionMasked == MotionEvent.ACTION_CANCEL

  val isCheckpoint: Boolean
    get() = event.actionMasked == MotionEvent.ACTION_DOWN || event.actionMasked == MotionEvent.ACTION_POINTER_DOWN ||
      event.actionMasked == MotionEvent.ACTION_POINTER_UP


  /** Whether the (first) pointer lies in the rect. */
  fun isPositionHitting(rect: android.graphics.RectF): Boolean = rect.contains(event.getX(0), event.getY(0))

  /** The movement of the pointer(s) since the event started. */
  fun obtainTransformDifference(): TransformDiff = TransformDiff(
    currentX = event.getX(0),
    currentY = event.getY(0),
    xDiff = event.getX(0) - gestureStart[0],
    yDiff = event.getY(0) - gestureStart[1]
  )

  /** Difference of a gesture: moved distance, angle and scale. */
  class TransformDiff(
    val currentX: Float,
    val currentY: Float,
    val xDiff: Float,
    val yDiff: Float,
    val angleDiff: Float = 0f,
    val scale: Float = 1f
  ) : Recyclable {
    override var nextRecyclable: Recyclable? = null

    val distance: Float
      get() = Math.hypot(xDiff.toDouble(), yDiff.toDouble()).toFloat()
  }

  override fun recycle() {
    event.recycle()
    super.recycle()
  }

  companion object {
    /** Pointer position when the current gesture started (or changed its pointers). */
    private val gestureStart = floatArrayOf(0f, 0f)

    @JvmStatic
    fun obtain(event: MotionEvent) = TransformedMotionEvent(MotionEvent.obtain(event)).also {
      if (it.isCheckpoint) {
        gestureStart[0] = event.getX(0)
        gestureStart[1] = event.getY(0)
      }
    }
  }
}
