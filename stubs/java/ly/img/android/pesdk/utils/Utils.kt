// Stand-in for the editor SDK's missing part (pesdk.utils): the observed list type of the editor's item
// lists, thread helpers and the small number helpers the SDK code calls.
package ly.img.android.pesdk.utils

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.os.Handler
import android.os.Looper
import android.os.Parcel
import android.os.Parcelable
import android.view.View
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import ly.img.android.opengl.egl.GLThread

/**
 * An ArrayList that tells its callbacks (the editor's list adapters) about each change; a linked list
 * ([linkItems]) also keeps the next/previous links of its ListInfo items.
 */
open class DataSourceArrayList<T> : ArrayList<T>, IDataSource, Parcelable {
  /** An item that knows its neighbours in a linked list. */
  interface ListInfo<T> {
    var nextItem: T?
    var prevItem: T?
  }

  /** Told about the changes of a list. */
  interface Callback {
    fun listItemAdded(data: List<*>, index: Int) {}
    fun listItemsAdded(data: List<*>, index: Int, count: Int) {}
    fun beforeListItemRemoved(data: List<*>, index: Int) {}
    fun listItemRemoved(data: List<*>, index: Int) {}
    fun beforeListItemsRemoved(data: List<*>, index: Int, count: Int) {}
    fun listItemsRemoved(data: List<*>, index: Int, count: Int) {}
    fun listItemChanged(data: List<*>, index: Int) {}
    fun listInvalid(data: List<*>) {}
  }

  private val callbacks = ArrayList<Callback>()
  private var linkItems = false

  constructor() : super()

  constructor(linkItems: Boolean) : super() {
    this.linkItems = linkItems
  }

  constructor(items: Collection<T>) : super(items)

  override fun addCallback(callback: Callback) {
    if (!callbacks.contains(callback)) callbacks.add(callback)
  }

  override fun removeCallback(callback: Callback) {
    callbacks.remove(callback)
  }

  override fun add(element: T): Boolean {
    super.add(element)
    relink()
    callbacks.forEach { it.listItemAdded(this, size - 1) }
    return true
  }

  override fun add(index: Int, element: T) {
    super.add(index, element)
    relink()
    callbacks.forEach { it.listItemAdded(this, index) }
  }

  override fun addAll(elements: Collection<T>): Boolean {
    val index = size
    super.addAll(elements)
    relink()
    callbacks.forEach { it.listItemsAdded(this, index, elements.size) }
    return elements.isNotEmpty()
  }

  override fun set(index: Int, element: T): T {
    val old = super.set(index, element)
    relink()
    callbacks.forEach { it.listItemChanged(this, index) }
    return old
  }

  override fun removeAt(index: Int): T {
    callbacks.forEach { it.beforeListItemRemoved(this, index) }
    val old = super.removeAt(index)
    relink()
    callbacks.forEach { it.listItemRemoved(this, index) }
    return old
  }

  override fun remove(element: T): Boolean {
    val index = indexOf(element)
    if (index < 0) return false
    removeAt(index)
    return true
  }

  override fun clear() {
    super.clear()
    relink()
    callbacks.forEach { it.listInvalid(this) }
  }

  /** Swaps two items. */
  fun swap(a: Int, b: Int) {
    val item = super.get(a)
    super.set(a, super.get(b))
    super.set(b, item)
    relink()
    callbacks.forEach { it.listItemChanged(this, a); it.listItemChanged(this, b) }
  }

  @Suppress("UNCHECKED_CAST")
  private fun relink() {
    if (!linkItems) return
    for (i in indices) {
      (get(i) as? ListInfo<T>)?.let {
        it.prevItem = getOrNull(i - 1)
        it.nextItem = getOrNull(i + 1)
      }
    }
  }

  /** Replaces the content with the given items. */
  open fun set(items: Collection<T>) {
    super.clear()
    super.addAll(items)
    relink()
    callbacks.forEach { it.listInvalid(this) }
  }

  override fun describeContents(): Int = 0

  /** Writes the items (read back by createTypedDataSourceArrayList). */
  override fun writeToParcel(dest: Parcel, flags: Int) {
    dest.writeList(this)
  }

  companion object {
    @JvmField
    val CREATOR = object : Parcelable.Creator<DataSourceArrayList<*>> {
      override fun createFromParcel(source: Parcel): DataSourceArrayList<*> =
        source.createTypedDataSourceArrayList<Any?>(DataSourceArrayList::class.java.classLoader)

      override fun newArray(size: Int): Array<DataSourceArrayList<*>?> = arrayOfNulls(size)
    }

    /** A list read from the parcel as writeToParcel wrote it. */
    @Suppress("DEPRECATION", "UNCHECKED_CAST")
    fun <T> Parcel.createTypedDataSourceArrayList(classLoader: ClassLoader?): DataSourceArrayList<T> =
      DataSourceArrayList<T>().also { list -> readList(list as MutableList<Any?>, classLoader) }
  }
}

/** Limits a value to min..max. */
fun clamp(value: Float, min: Float, max: Float): Float = if (value < min) min else if (value > max) max else value

fun clamp(value: Double, min: Double, max: Double): Double = if (value < min) min else if (value > max) max else value

fun clamp(value: Int, min: Int, max: Int): Int = if (value < min) min else if (value > max) max else value

fun clamp(value: Long, min: Long, max: Long): Long = if (value < min) min else if (value > max) max else value

/** Modulo whose result has the sign of the divisor. */
fun floorMod(value: Float, divisor: Float): Float = ((value % divisor) + divisor) % divisor

fun floorMod(value: Int, divisor: Int): Int = Math.floorMod(value, divisor)

fun floorMod(value: Long, divisor: Long): Long = Math.floorMod(value, divisor)

/** Turns hardware layers on for the views while an animation runs. */
open class SetHardwareAnimatedViews(private vararg val views: View?) : AnimatorListenerAdapter() {
  override fun onAnimationStart(animation: Animator) {
    views.forEach { it?.setLayerType(View.LAYER_TYPE_HARDWARE, null) }
  }

  override fun onAnimationEnd(animation: Animator) {
    views.forEach { it?.setLayerType(View.LAYER_TYPE_NONE, null) }
  }
}

/** Runs work on the main thread or on a worker thread. */
object ThreadUtils {
  private val mainHandler by lazy { Handler(Looper.getMainLooper()) }
  private val worker: ExecutorService by lazy { Executors.newSingleThreadExecutor() }

  /** Whether the calling thread is the main (UI) thread. */
  @JvmStatic
  fun thisIsUiThread(): Boolean = Looper.myLooper() == Looper.getMainLooper()

  @JvmStatic
  fun postToMainThread(runnable: Runnable) {
    mainHandler.post(runnable)
  }

  @JvmStatic
  fun runOnMainThread(runnable: Runnable) {
    if (thisIsUiThread()) runnable.run() else mainHandler.post(runnable)
  }

  @JvmStatic
  fun runOnMainThread(block: () -> Unit) {
    runOnMainThread(Runnable { block() })
  }

  /** Runs the block on the worker thread. */
  @JvmStatic
  fun runAsync(block: () -> Unit) {
    worker.execute(block)
  }

  /** Runs the block on the main thread and waits for its result. */
  @JvmStatic
  fun <T> syncWithMainThread(block: () -> T): T {
    if (thisIsUiThread()) return block()
    val task = java.util.concurrent.FutureTask(block)
    mainHandler.post(task)
    return task.get()
  }

  /** The GL render thread of the editor, if one was started. */
  @JvmStatic
  fun getGlRenderIfExists(): GLThread? = glRender

  /** The GL render thread of the editor, started on first request. */
  @JvmStatic
  @Synchronized
  fun getGlRender(): GLThread = glRender ?: GLThread().also { it.start(); glRender = it }

  @Volatile
  private var glRender: GLThread? = null
  private var glRenderUsers = 0

  /** Starts the GL render thread if needed and counts one more user of it. */
  @JvmStatic
  @Synchronized
  fun acquireGlRender(): GLThread {
    glRenderUsers++
    return getGlRender()
  }

  /** Counts one user of the GL render thread less; the last one ends it. */
  @JvmStatic
  @Synchronized
  fun saveReleaseGlRender() {
    if (glRenderUsers > 0 && --glRenderUsers == 0) {
      glRender?.quit()
      glRender = null
    }
  }

  /** A result handed from a worker job to the thread that waits for it. */
  class HotWaitThreadSync {
    private val latch = java.util.concurrent.atomic.AtomicReference(java.util.concurrent.CountDownLatch(1))
    @Volatile
    private var result: Any? = null

    fun startJob() {
      latch.set(java.util.concurrent.CountDownLatch(1))
    }

    fun setResult(value: Any?) {
      result = value
      latch.get().countDown()
    }

    fun waitForJob(): Any? {
      latch.get().await()
      return result
    }
  }

  /** A task run on the main thread when invoked. */
  abstract class MainThreadRunnable : Runnable {
    operator fun invoke() {
      runOnMainThread(this)
    }
  }

  /** A task run on the worker thread; invoking it again while queued runs it once. */
  abstract class ReplaceThreadRunnable(val id: String) : Runnable {
    @Volatile
    private var queued = false

    operator fun invoke() {
      if (!queued) {
        queued = true
        worker.execute {
          queued = false
          run()
        }
      }
    }
  }

  /** A task run on the worker thread in the order of invocation. */
  abstract class SequencedThreadRunnable(val id: String) : Runnable {
    operator fun invoke() {
      worker.execute(this)
    }
  }
}

@JvmName("clampFloat")
fun Float.clamp(min: Float, max: Float): Float = clamp(this, min, max)

@JvmName("clampDouble")
fun Double.clamp(min: Double, max: Double): Double = clamp(this, min, max)

@JvmName("clampInt")
fun Int.clamp(min: Int, max: Int): Int = clamp(this, min, max)

@JvmName("clampLong")
fun Long.clamp(min: Long, max: Long): Long = clamp(this, min, max)

@JvmName("floorModInt")
infix fun Int.floorMod(divisor: Int): Int = Math.floorMod(this, divisor)

@JvmName("floorModLong")
infix fun Long.floorMod(divisor: Long): Long = Math.floorMod(this, divisor)

/** Converts a duration between time units. */
fun convert(value: Long, from: java.util.concurrent.TimeUnit, to: java.util.concurrent.TimeUnit): Long = to.convert(value, from)

@JvmName("convertLong")
fun Long.convert(from: java.util.concurrent.TimeUnit, to: java.util.concurrent.TimeUnit): Long = to.convert(this, from)

/** Converts a duration between time units, keeping the fraction. */
fun Double.convert(from: java.util.concurrent.TimeUnit, to: java.util.concurrent.TimeUnit): Double =
  this * from.toNanos(1) / to.toNanos(1)

object MathUtils {
  @JvmStatic
  fun clamp(value: Float, min: Float, max: Float): Float = ly.img.android.pesdk.utils.clamp(value, min, max)

  @JvmStatic
  fun clamp(value: Double, min: Double, max: Double): Double = ly.img.android.pesdk.utils.clamp(value, min, max)

  @JvmStatic
  fun clamp(value: Int, min: Int, max: Int): Int = ly.img.android.pesdk.utils.clamp(value, min, max)

  @JvmStatic
  fun clamp(value: Long, min: Long, max: Long): Long = ly.img.android.pesdk.utils.clamp(value, min, max)
}

object VectorUtils {
  @JvmStatic
  fun distance(x1: Float, y1: Float, x2: Float, y2: Float): Float = Math.hypot((x2 - x1).toDouble(), (y2 - y1).toDouble()).toFloat()

  /** Angle of the line from (x1, y1) to (x2, y2), in degrees. */
  @JvmStatic
  fun getAngle(x1: Float, y1: Float, x2: Float, y2: Float): Float = Math.toDegrees(Math.atan2((y2 - y1).toDouble(), (x2 - x1).toDouble())).toFloat()

  /**
   * The position of the value in a snap system, where each snap point is stretched to a stretch of
   * snapRange: dragging over that stretch keeps the value on the point (mapFromSnapSystem).
   */
  @JvmStatic
  fun mapToSnapSystem(value: Float, snapPoints: FloatArray, snapRange: Float, sort: Boolean): Float {
    val points = if (sort) snapPoints.sortedArray() else snapPoints
    var position = value
    for (point in points) {
      when {
        value > point -> position += snapRange
        value == point -> return position + snapRange / 2
        else -> return position
      }
    }
    return position
  }

  /** The value of a position in the snap system of mapToSnapSystem. */
  @JvmStatic
  fun mapFromSnapSystem(position: Float, snapPoints: FloatArray, snapRange: Float, sort: Boolean): Float {
    val points = if (sort) snapPoints.sortedArray() else snapPoints
    for ((index, point) in points.withIndex()) {
      val stretchStart = point + index * snapRange
      if (position < stretchStart) return position - index * snapRange
      if (position <= stretchStart + snapRange) return point
    }
    return position - points.size * snapRange
  }
}

/** A set of listeners held weakly; iterating skips the collected ones. */
open class WeakCallSet<T : Any> : Iterable<T> {
  private val items = java.util.Collections.newSetFromMap(java.util.WeakHashMap<T, Boolean>())

  @Synchronized
  fun add(item: T) {
    items.add(item)
  }

  @Synchronized
  fun remove(item: T) {
    items.remove(item)
  }

  @Synchronized
  override fun iterator(): Iterator<T> = ArrayList(items).iterator()
}

/** A clock of nanoseconds that runs while started, within an optional range. */
open class ImpulseNanosecondClock {
  private var offset = 0L
  private var startedAt = 0L
  private var min = 0L
  private var max = -1L

  var running = false
    private set

  val time: Long
    get() {
      val t = if (running) offset + System.nanoTime() - startedAt else offset
      return if (max > min && t > max) max else t
    }

  fun update(timeInNano: Long) {
    offset = timeInNano
    startedAt = System.nanoTime()
  }

  fun setRange(min: Long, max: Long) {
    this.min = min
    this.max = max
  }

  fun start(timeInNano: Long = time) {
    update(timeInNano)
    running = true
  }

  fun pause(timeInNano: Long = time) {
    offset = timeInNano
    running = false
  }
}

/** A color of the theme attribute, or the fallback. */
object ResourceUtils {
  /**
   * The classes named in the array resource; an item that refers to another array adds that array's
   * classes. Each must be a [baseClass].
   */
  @JvmStatic
  fun <T> recursiveClassArrayLoad(arrayRes: Int, baseClass: Class<T>): Array<Class<out T>> {
    val result = ArrayList<Class<out T>>()
    val resources = ly.img.android.IMGLY.getAppResource()
    val array = resources.obtainTypedArray(arrayRes)
    try {
      for (i in 0 until array.length()) {
        val id = array.getResourceId(i, 0)
        if (id != 0 && resources.getResourceTypeName(id) == "array") {
          result.addAll(recursiveClassArrayLoad(id, baseClass))
        } else {
          array.getString(i)?.let { result.add(Class.forName(it).asSubclass(baseClass)) }
        }
      }
    } finally {
      array.recycle()
    }
    @Suppress("UNCHECKED_CAST")
    return result.toArray(arrayOfNulls<Class<out T>>(0)) as Array<Class<out T>>
  }

  @JvmStatic
  fun getStyledColor(context: android.content.Context, attr: Int, fallback: Int?): Int {
    val value = android.util.TypedValue()
    return if (context.theme.resolveAttribute(attr, value, true)) value.data else fallback ?: 0
  }
}

/** Color matrices of the sprite adjustments (values -1..1, 0 is neutral). */
object ColorMatrixUtils {
  /** Scales the colour by 2 to the power of the exposure. */
  @JvmStatic
  fun generateExposureMatrix(exposure: Float) = android.graphics.ColorMatrix().apply {
    val scale = Math.pow(2.0, exposure.toDouble()).toFloat()
    setScale(scale, scale, scale, 1f)
  }

  @JvmStatic
  fun generateSaturationMatrix(saturation: Float) = android.graphics.ColorMatrix().apply { setSaturation(saturation + 1f) }

  @JvmStatic
  fun generateContrastMatrix(contrast: Float): android.graphics.ColorMatrix {
    val scale = contrast + 1f
    val translate = (1f - scale) * 127.5f
    return android.graphics.ColorMatrix(floatArrayOf(
      scale, 0f, 0f, 0f, translate,
      0f, scale, 0f, 0f, translate,
      0f, 0f, scale, 0f, translate,
      0f, 0f, 0f, 1f, 0f))
  }

  @JvmStatic
  fun generateBrightnessMatrix(brightness: Float): android.graphics.ColorMatrix {
    val add = brightness * 255f
    return android.graphics.ColorMatrix(floatArrayOf(
      1f, 0f, 0f, 0f, add,
      0f, 1f, 0f, 0f, add,
      0f, 0f, 1f, 0f, add,
      0f, 0f, 0f, 1f, 0f))
  }

  @JvmStatic
  fun generateOpacityMatrix(opacity: Float) = android.graphics.ColorMatrix().apply { setScale(1f, 1f, 1f, opacity) }
}

object BitmapFactoryUtils {
  /** The icon shown for an image that is missing or can't be read: a grey square. */
  @JvmStatic
  fun missingOrBrokenIcon(): android.graphics.Bitmap =
    android.graphics.Bitmap.createBitmap(64, 64, android.graphics.Bitmap.Config.ARGB_8888).apply { eraseColor(android.graphics.Color.GRAY) }

  /** A 1x1 transparent bitmap, for "no image". */
  @JvmField
  val NOTHING_BITMAP: android.graphics.Bitmap = android.graphics.Bitmap.createBitmap(1, 1, android.graphics.Bitmap.Config.ARGB_8888)

  /** The drawable resource (bitmap or vector) drawn into a bitmap at its own size. */
  @JvmStatic
  fun drawResource(resources: android.content.res.Resources, @androidx.annotation.DrawableRes id: Int): android.graphics.Bitmap {
    val drawable = androidx.core.content.res.ResourcesCompat.getDrawable(resources, id, null)!!
    val bitmap = android.graphics.Bitmap.createBitmap(
      drawable.intrinsicWidth.coerceAtLeast(1), drawable.intrinsicHeight.coerceAtLeast(1), android.graphics.Bitmap.Config.ARGB_8888
    )
    val canvas = android.graphics.Canvas(bitmap)
    drawable.setBounds(0, 0, canvas.width, canvas.height)
    drawable.draw(canvas)
    return bitmap
  }

  /** The image resource decoded (a drawable that is no image is drawn at its own size). */
  @JvmStatic
  fun decodeResource(resources: android.content.res.Resources, @androidx.annotation.DrawableRes id: Int): android.graphics.Bitmap =
    android.graphics.BitmapFactory.decodeResource(resources, id) ?: drawResource(resources, id)

  /** The width and height of the image resource, read without decoding its pixels. */
  @JvmStatic
  fun decodeSize(resources: android.content.res.Resources, @androidx.annotation.DrawableRes id: Int): IntArray {
    val options = android.graphics.BitmapFactory.Options().apply { inJustDecodeBounds = true }
    android.graphics.BitmapFactory.decodeResource(resources, id, options)
    return intArrayOf(options.outWidth, options.outHeight)
  }
}

object TimeUtils {
  /** A duration as m:ss. */
  @JvmStatic
  fun convertDurationInText(durationInNano: Long): String {
    val seconds = durationInNano / 1_000_000_000L
    return String.format(java.util.Locale.ROOT, "%d:%02d", seconds / 60, seconds % 60)
  }
}

/**
 * One shared instance, created on first use (or when [isValid] rejects it) and destroyed with [destroy]
 * after the last release; [readLock] guards its use against a destroy on another thread.
 */
class SingletonReference<T>(
  private val isValid: ((T) -> Boolean)? = null,
  private val destroy: ((T) -> Unit)? = null,
  private val create: () -> T
) {
  constructor(release: (T) -> Unit, factory: () -> T) : this(null, release, factory)

  constructor(creator: () -> T, finalize: (T) -> Unit) : this(null, finalize, creator)

  private var instance: T? = null
  private var exists = false
  private var count = 0

  val readLock: java.util.concurrent.locks.Lock = java.util.concurrent.locks.ReentrantLock()

  /** The instance, created if there is none. */
  val value: T
    @JvmName("getValueProperty") get() = getValue()

  @Synchronized
  @Suppress("UNCHECKED_CAST")
  fun getValue(): T {
    val current = instance
    if (exists && (isValid == null || isValid.invoke(current as T))) return current as T
    if (exists) forceDestroy()
    return create()
  }

  /** Creates the instance (if there is none). */
  @Synchronized
  fun create(): T {
    if (!exists) {
      instance = create.invoke()
      exists = true
    }
    @Suppress("UNCHECKED_CAST")
    return instance as T
  }

  /** The instance if there is one. */
  val ifExists: T?
    @Synchronized get() = if (exists) instance else null

  fun exists(): Boolean = exists

  /** The instance if there is one that is valid. */
  @Synchronized
  @Suppress("UNCHECKED_CAST")
  fun getIfExistsAndValid(): T? = if (exists && (isValid == null || isValid.invoke(instance as T))) instance else null

  @Synchronized
  fun acquire() {
    count++
  }

  /** Counts a use and creates the instance. */
  fun acquireAndGenerate(): T {
    acquire()
    return getValue()
  }

  /** Ends a use; the last one destroys the instance (with [finalize] instead of the destroy action if given). */
  @Synchronized
  @JvmOverloads
  fun destroy(finalize: ((T) -> Unit)? = null) {
    if (--count <= 0) {
      count = 0
      forceDestroy(finalize)
    }
  }

  /** Destroys the instance now (the destroy action runs on this thread whether or not [sync] is asked). */
  fun forceDestroy(sync: Boolean) = forceDestroy()

  /** Destroys the instance now. */
  @Synchronized
  @JvmOverloads
  @Suppress("UNCHECKED_CAST")
  fun forceDestroy(finalize: ((T) -> Unit)? = null) {
    readLock.lock()
    try {
      if (exists) {
        val current = instance as T
        instance = null
        exists = false
        (finalize ?: destroy)?.invoke(current)
      }
    } finally {
      readLock.unlock()
    }
  }
}

/** A cached value that is released with the given action when replaced or released. */
open class ConditionalCache<T : Any>(private val onRelease: (T) -> Unit = {}) {
  var cache: T? = null
  var reuseCache = false

  /** The cache with its reuse flag, as a caller binds it for one use. */
  val _bound: Bound<T>
    get() = Bound(this)

  class Bound<T : Any>(val parent: ConditionalCache<T>) {
    var reuseCache: Boolean
      get() = parent.reuseCache
      set(value) {
        parent.reuseCache = value
      }
  }

  /** Releases a value the cache held. */
  fun finalize(value: T) = onRelease(value)

  /** Runs the block with the cache kept for reuse. */
  inline fun <R> use(block: (ConditionalCache<T>) -> R): R = block(this)

  @Synchronized
  fun release() {
    cache?.let(onRelease)
    cache = null
  }
}

/** A sorted map that forgets its oldest entries above the capacity. */
open class ForgettableTreeMap<K : Comparable<K>, V>(private val capacity: Int) : java.util.TreeMap<K, V>() {
  private val order = ArrayDeque<K>()

  /** The entry whose key is nearest to the given key. */
  fun nearestEntry(key: K): Map.Entry<K, V>? {
    val floor = floorEntry(key)
    val ceiling = ceilingEntry(key)
    return when {
      floor == null -> ceiling
      ceiling == null -> floor
      key is Long -> if (key - (floor.key as Long) <= (ceiling.key as Long) - key) floor else ceiling
      else -> floor
    }
  }

  override fun put(key: K, value: V): V? {
    val old = super.put(key, value)
    if (old == null) order.addLast(key)
    while (size > capacity) super.remove(order.removeFirst())
    return old
  }
}

/** A ValueAnimator of a Long, reporting each value to the callback. */
object NumberAnimator {
  @JvmStatic
  fun of(from: Long, to: Long, update: (Long) -> Unit): android.animation.ValueAnimator =
    android.animation.ValueAnimator.ofFloat(0f, 1f).apply {
      addUpdateListener { update(from + ((to - from) * (it.animatedValue as Float)).toLong()) }
    }
}

/** The value rounded to the nearest multiple of the step. */
fun roundToNextStep(value: Long, step: Long): Long = Math.floorDiv(value + step / 2, step) * step

/**
 * How far the pointer moved away from the point (x, y): the movement projected onto the direction from
 * the point to the pointer.
 */
fun TransformedMotionEvent.TransformDiff.orthogonalDistanceTo(x: Float, y: Float): Float {
  val dirX = currentX - x
  val dirY = currentY - y
  val length = Math.hypot(dirX.toDouble(), dirY.toDouble()).toFloat()
  return if (length == 0f) 0f else (xDiff * dirX + yDiff * dirY) / length
}
