// Stand-in for the editor SDK's missing part (pesdk.utils): the list type of the editor's item lists and
// the small number helpers the SDK code calls.
package ly.img.android.pesdk.utils

/** An ArrayList that the editor's list adapters observe; holds the items of a list setting. */
open class DataSourceArrayList<T> : ArrayList<T> {
  constructor() : super()

  @Suppress("UNUSED_PARAMETER")
  constructor(isLocked: Boolean) : super()

  constructor(items: Collection<T>) : super(items)

  /** Replaces the content with the given items. */
  open fun set(items: Collection<T>) {
    clear()
    addAll(items)
  }
}

/** Limits a value to min..max. */
fun clamp(value: Float, min: Float, max: Float): Float = if (value < min) min else if (value > max) max else value

fun clamp(value: Double, min: Double, max: Double): Double = if (value < min) min else if (value > max) max else value

fun clamp(value: Int, min: Int, max: Int): Int = if (value < min) min else if (value > max) max else value

fun clamp(value: Long, min: Long, max: Long): Long = if (value < min) min else if (value > max) max else value

/** The value, but at least min. */
fun Float.butMin(min: Float): Float = if (this < min) min else this

fun Double.butMin(min: Double): Double = if (this < min) min else this

fun Int.butMin(min: Int): Int = if (this < min) min else this

fun Long.butMin(min: Long): Long = if (this < min) min else this

/** The value, but at most max. */
fun Float.butMax(max: Float): Float = if (this > max) max else this

fun Double.butMax(max: Double): Double = if (this > max) max else this

fun Int.butMax(max: Int): Int = if (this > max) max else this

fun Long.butMax(max: Long): Long = if (this > max) max else this

/** Modulo whose result has the sign of the divisor. */
fun floorMod(value: Float, divisor: Float): Float = ((value % divisor) + divisor) % divisor

fun floorMod(value: Int, divisor: Int): Int = Math.floorMod(value, divisor)

fun floorMod(value: Long, divisor: Long): Long = Math.floorMod(value, divisor)
