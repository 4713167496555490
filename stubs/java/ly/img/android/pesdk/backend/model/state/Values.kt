// Stand-in for the editor SDK's missing part (backend.model.state value delegates): the short form of
// ImglySettings.ValueImp used by some settings classes. Each registers a ValueImp on its settings.
package ly.img.android.pesdk.backend.model.state

import kotlin.reflect.KProperty
import ly.img.android.pesdk.backend.model.constant.RevertStrategy
import ly.img.android.pesdk.backend.model.state.manager.ImglySettings

/** A non-null settings value; [event] is dispatched on each change. */
open class NonNullValue<T : Any>(
  private val initial: T,
  private val event: String? = null,
  private val revertStrategy: RevertStrategy = RevertStrategy.PRIMITIVE
) {
  operator fun provideDelegate(thisRef: ImglySettings, property: KProperty<*>): ImglySettings.Value<T> =
    thisRef.ValueImp(initial, initial.javaClass, revertStrategy, true, listOfNotNull(event).toTypedArray())
}

/** A nullable settings value; [event] is dispatched on each change. */
open class NullableValue<T>(
  private val initial: T?,
  private val event: String? = null,
  private val revertStrategy: RevertStrategy = RevertStrategy.PRIMITIVE
) {
  operator fun provideDelegate(thisRef: ImglySettings, property: KProperty<*>): ImglySettings.Value<T?> =
    thisRef.ValueImp(initial, (initial ?: Any()).javaClass, revertStrategy, true, listOfNotNull(event).toTypedArray())
}

/** A settings value holding a map that starts empty. */
fun <K, V> valueOfEmptyHashMap(persistent: Boolean): NonNullValue<HashMap<K, V>> =
  NonNullValue(HashMap(), null, if (persistent) RevertStrategy.PRIMITIVE else RevertStrategy.NONE)

/** A settings value declared with its event first; [clazz] is the class it is parcelled as. */
open class NonLiveEvent<T>(
  private val event: String?,
  private val initial: T,
  private val clazz: Class<*>? = null,
  private val revertStrategy: RevertStrategy = RevertStrategy.PRIMITIVE
) {
  operator fun provideDelegate(thisRef: ImglySettings, property: KProperty<*>): ImglySettings.Value<T> =
    thisRef.ValueImp(initial, clazz ?: (initial ?: Any()).javaClass, revertStrategy, true, listOfNotNull(event).toTypedArray())
}
