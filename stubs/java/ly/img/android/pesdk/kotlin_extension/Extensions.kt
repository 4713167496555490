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
