// Stand-in for the editor SDK's missing part (kotlin_extension): intent/parcel helpers and class checks.
package ly.img.android.pesdk.kotlin_extension

import android.content.Intent
import android.os.Parcel
import android.os.Parcelable
import java.io.Serializable
import kotlin.reflect.KClass

/** A Parcelable whose describeContents is 0. */
interface KParcelable : Parcelable {
  override fun describeContents(): Int = 0
}

/** Reads and writes typed intent extras. */
object IntentHelper {
  @JvmStatic
  fun <T : Any> write(intent: Intent, key: String, type: KClass<T>, value: T?) {
    when (value) {
      null -> intent.removeExtra(key)
      is Parcelable -> intent.putExtra(key, value)
      is Serializable -> intent.putExtra(key, value)
      else -> throw IllegalArgumentException("${type.java.name} can't be written to an intent")
    }
  }

  @JvmStatic
  @Suppress("UNCHECKED_CAST", "DEPRECATION")
  fun <T : Any> read(intent: Intent, key: String, type: KClass<T>): T? = intent.extras?.get(key) as T?
}

/** Throws NoClassDefFoundError when the class (of an optional SDK module) is not on the class path. */
fun throwIfClassNotPresent(clazz: KClass<*>) {
  try {
    Class.forName(clazz.java.name)
  } catch (e: ClassNotFoundException) {
    throw NoClassDefFoundError(clazz.java.name)
  }
}

/** A class that can be instantiated for this collection type (interfaces map to their usual implementation). */
fun Class<*>.getInstantiableClass(): Class<*> = when (this) {
  java.util.List::class.java, java.util.Collection::class.java -> ArrayList::class.java
  java.util.Set::class.java -> HashSet::class.java
  java.util.Map::class.java -> HashMap::class.java
  else -> this
}

/** Writes a value of the given class into a parcel. */
fun Parcel.writeSomething(value: Any?, clazz: Class<*>?) {
  writeValue(value)
}

/** Reads a value written by writeSomething. */
fun Parcel.readSomething(clazz: Class<*>?): Any? = readValue(clazz?.classLoader ?: KParcelable::class.java.classLoader)

/** The value, but at least min. */
infix fun Float.butMin(min: Float): Float = if (this < min) min else this

infix fun Double.butMin(min: Double): Double = if (this < min) min else this

infix fun Int.butMin(min: Int): Int = if (this < min) min else this

infix fun Long.butMin(min: Long): Long = if (this < min) min else this

infix fun Int.butMin(min: Float): Float = if (this < min) min else toFloat()

@JvmName("butMinOfFloat")
fun butMin(value: Float, min: Float): Float = value.butMin(min)

@JvmName("butMinOfDouble")
fun butMin(value: Double, min: Double): Double = value.butMin(min)

@JvmName("butMinOfInt")
fun butMin(value: Int, min: Int): Int = value.butMin(min)

/** The int as a float, but at least [min]. */
@JvmName("butMinOfIntFloat")
fun butMin(value: Int, min: Float): Float = value.toFloat().butMin(min)

@JvmName("butMinOfLong")
fun butMin(value: Long, min: Long): Long = value.butMin(min)

/** The value, but at most max. */
infix fun Float.butMax(max: Float): Float = if (this > max) max else this

infix fun Double.butMax(max: Double): Double = if (this > max) max else this

infix fun Int.butMax(max: Int): Int = if (this > max) max else this

infix fun Long.butMax(max: Long): Long = if (this > max) max else this

@JvmName("butMaxOfFloat")
fun butMax(value: Float, max: Float): Float = value.butMax(max)

@JvmName("butMaxOfDouble")
fun butMax(value: Double, max: Double): Double = value.butMax(max)

@JvmName("butMaxOfInt")
fun butMax(value: Int, max: Int): Int = value.butMax(max)

@JvmName("butMaxOfLong")
fun butMax(value: Long, max: Long): Long = value.butMax(max)

/** The smallest power of two at least the value (1 for values up to 1). */
fun upscaleToLog2(value: Int): Int {
  var result = 1
  while (result < value) result = result shl 1
  return result
}

/** A property delegate holding its value through a weak reference. */
fun <T> weak(initial: T? = null) = object : kotlin.properties.ReadWriteProperty<Any?, T?> {
  private var reference = java.lang.ref.WeakReference(initial)

  override fun getValue(thisRef: Any?, property: kotlin.reflect.KProperty<*>): T? = reference.get()

  override fun setValue(thisRef: Any?, property: kotlin.reflect.KProperty<*>, value: T?) {
    reference = java.lang.ref.WeakReference(value)
  }
}

/**
 * Reads the attributes of a styleable into property delegates: each delegate holds its default until
 * [load] finds a value in the view's attributes or style.
 */
class ThemeReader(private val styleable: IntArray) {
  private val loaders = ArrayList<(android.content.res.TypedArray) -> Unit>()
  private val attributes = HashMap<Int, Attribute<*>>()

  inner class Attribute<T>(private var value: T, private val index: Int, private val read: (android.content.res.TypedArray, Int, T) -> T) :
    kotlin.properties.ReadWriteProperty<Any?, T> {
    init {
      loaders.add { if (index < it.indexCount && it.hasValue(index)) value = read(it, index, value) }
      attributes[index] = this
    }

    internal fun setDefault(default: Any?) {
      @Suppress("UNCHECKED_CAST")
      value = default as T
    }

    override fun getValue(thisRef: Any?, property: kotlin.reflect.KProperty<*>): T = value

    override fun setValue(thisRef: Any?, property: kotlin.reflect.KProperty<*>, value: T) {
      this.value = value
    }
  }

  fun bool(default: Boolean, index: Int) = Attribute(default, index) { a, i, d -> a.getBoolean(i, d) }

  fun int(default: Int, index: Int) = Attribute(default, index) { a, i, d -> a.getInt(i, d) }

  fun float(default: Float, index: Int) = Attribute(default, index) { a, i, d -> a.getFloat(i, d) }

  fun size(default: Float, index: Int) = Attribute(default, index) { a, i, d -> a.getDimension(i, d) }

  /** Changes the default of the attribute at the styleable index (a theme value still wins on load). */
  fun setDefaultValue(index: Int, value: Any?) {
    attributes[index]?.setDefault(value)
  }

  /** Sets the defaults of several attributes (attribute index to value). */
  fun setDefaultValue(vararg defaults: Pair<Int, Any?>) {
    for ((index, value) in defaults) setDefaultValue(index, value)
  }

  fun load(context: android.content.Context, attrs: android.util.AttributeSet?, defStyleAttr: Int, defStyleRes: Int) {
    val array = context.obtainStyledAttributes(attrs, styleable, defStyleAttr, defStyleRes)
    try {
      loaders.forEach { it(array) }
    } finally {
      array.recycle()
    }
  }
}

/** The value of the key, or the default if the format has none. */
@Suppress("UNCHECKED_CAST")
fun <T> android.media.MediaFormat.get(key: String, default: T): T = if (containsKey(key)) {
  when (default) {
    is Int -> getInteger(key) as T
    is Long -> getLong(key) as T
    is Float -> getFloat(key) as T
    is String -> getString(key) as T
    else -> default
  }
} else default

val Number.d: Double
  get() = toDouble()

val Number.f: Float
  get() = toFloat()

val Number.i: Int
  get() = toInt()

val Number.s: Short
  get() = toShort()

/** Sets the property to the receiver and hands the receiver on. */
fun <T> T.setField(property: kotlin.reflect.KMutableProperty0<in T>): T {
  property.set(this)
  return this
}
