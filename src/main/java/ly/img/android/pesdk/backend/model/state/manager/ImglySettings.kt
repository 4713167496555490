package ly.img.android.pesdk.backend.model.state.manager

import android.os.Parcel
import android.os.Parcelable
import android.util.Log
import kotlin.reflect.KProperty
import ly.img.android.Feature
import ly.img.android.pesdk.backend.model.constant.RevertStrategy
import ly.img.android.pesdk.kotlin_extension.KParcelable
import ly.img.android.pesdk.kotlin_extension.getInstantiableClass
import ly.img.android.pesdk.kotlin_extension.readSomething
import ly.img.android.pesdk.kotlin_extension.writeSomething

/**
 * This can be used to store values of all types in a setting and the SettingsList
 * can then be used to save the configuration.
 *
 * This manages the values of all settings and support the save- and restore-state API
 */
abstract class ImglySettings : Settings<Enum<*>> {
    var hasRevertibleValues = false
        private set
    internal val values = ArrayList<Value<*>>()

    private enum class LockState { UNLOCKED, LOCKED, UNINITIALIZED }

    interface Value<T> {
        val value: T
        val isHasChangesMarker: Boolean
        val persistentClass: Class<*>?
        fun isDirty(): Boolean
        fun init()
        fun readFrom(parcelCache: ParcelValue)
        fun createDump(): Any?
        fun restoreDump(data: Any?): Boolean
        operator fun getValue(thisRef: Settings<*>, property: KProperty<*>): T
        operator fun setValue(thisRef: Settings<*>, property: KProperty<*>, value: T)
    }

    /**
     * Each instance registers itself in values on construction, so its index there is its
     * declaration order; parcel and dump arrays are matched to values by that index.
     */
    inner class ValueImp<T>(
        initialValue: T,
        override val persistentClass: Class<*>?,
        val revertStrategy: RevertStrategy,
        override val isHasChangesMarker: Boolean,
        val callOnChange: Array<String> = emptyArray(),
        val feature: Feature? = null,
        val beforeDump: (() -> Unit)? = null,
        val afterDump: (() -> Unit)? = null,
        val beforeRevert: (() -> Unit)? = null,
        val afterRevert: (() -> Unit)? = null
    ) : Value<T> {
        /** The call form of UI configs (UiConfigMainMenu); their values never mark changes. */
        constructor(init: T, clazz: Class<*>?, revertTo: RevertStrategy, isSynchronizable: Boolean) :
            this(init, clazz, revertTo, false, emptyArray())

        override var value: T = initialValue
        var defaultValue = initialValue
        private var state = LockState.UNINITIALIZED

        /**
         * A value built after the parcel constructor ran (for example a property of a subclass)
         * picks up its parcelled data here by its index, then the slot is cleared so it is read
         * once.
         */
        init {
            val index = values.size
            parcelCache.getOrNull(index)?.let {
                readFrom(it)
                parcelCache[index] = null
            }
            values.add(this)
            // Once any value has a revert strategy other than NONE, this stays true.
            hasRevertibleValues =
                hasRevertibleValues || revertStrategy != RevertStrategy.NONE
        }

        /**
         * Only an unlocked change marker whose value differs from its default counts; locked and
         * uninitialized values never make the settings dirty.
         */
        override fun isDirty() = when (state) {
            LockState.UNLOCKED -> isHasChangesMarker && defaultValue != value
            LockState.UNINITIALIZED -> false
            LockState.LOCKED -> false
        }

        /**
         * Runs from onCreate; until then values stay UNINITIALIZED and accept writes without
         * events.
         */
        override fun init() {
            if (isAllowedWithLicensed(feature)) {
                state = LockState.UNLOCKED
            } else {
                // A locked value has its stored value cleared, and reads fall back to defaultValue
                // instead.
                value = null as T
                state = LockState.LOCKED
            }
        }

        override fun getValue(thisRef: Settings<*>, property: KProperty<*>) =
            if (state != LockState.LOCKED) {
                value
            } else {
                defaultValue
            }

        override fun setValue(thisRef: Settings<*>, property: KProperty<*>, value: T) {
            when (state) {
                LockState.UNLOCKED -> {
                    this.value = value
                    // Events fire on every unlocked write, even when the new value equals the old
                    // one.
                    callOnChange.forEach { dispatchEvent(it) }
                }
                LockState.LOCKED -> Log.i(
                    "IMGLY",
                    "INFO: Your current licence, doesn't allow editing ${
                        thisRef.javaClass.simpleName
                    }. Your changes are ignored"
                )
                // Writes before init, such as restoring from a parcel, are stored silently without
                // dispatching events.
                LockState.UNINITIALIZED -> this.value = value
            }
        }

        override fun readFrom(parcelCache: ParcelValue) {
            // Non persistent values were parcelled without a class and keep their current value.
            val clazz = persistentClass ?: return
            when {
                // Collections are copied into a fresh instance of the declared class rather than
                // reusing the parcelled collection.
                Collection::class.java.isAssignableFrom(clazz) -> {
                    val dest = clazz.getInstantiableClass().newInstance()
                        as MutableCollection<Any?>
                    (parcelCache.value as? Collection<*>)?.also { dest.addAll(it) }
                    value = dest as T
                }
                else -> {
                    value = parcelCache.value as T
                }
            }
        }

        override fun createDump(): Any? {
            beforeDump?.invoke()
            // afterDump runs even if creating the dump throws.
            try {
                return Settings.SaveState.createDumpByStrategy(value, revertStrategy)
            } finally {
                afterDump?.invoke()
            }
        }

        override fun restoreDump(data: Any?): Boolean {
            beforeRevert?.invoke()
            try {
                val result = Settings.SaveState.unwrapDumpByStrategy(data, revertStrategy)
                when (revertStrategy) {
                    RevertStrategy.NONE -> { /*NOOP*/
                    }
                    // The list is rebuilt from the dumped history items; each item is reverted
                    // before its layer settings are re-added, and other entries are skipped.
                    RevertStrategy.SETTINGS_LIST_REVERT -> {
                        (value as MutableList<Settings<*>>).run {
                            clear()
                            (data as List<*>).forEach { item ->
                                if (item is Settings.SaveState.SettingsListHistoryItem) {
                                    item.revertState()
                                    add(item.layerSettings)
                                }
                            }
                        }
                    }
                    RevertStrategy.REVERTIBLE_INTERFACE -> {
                        (value as? Revertible)?.revertState(result)
                    }
                    else -> {
                        value = result as T
                    }
                }
            } finally {
                afterRevert?.invoke()
            }
            // Always reports a change, whatever the strategy.
            return true
        }
    }

    /**
     * You can override this to change the response if a value is blocked because of the licence
     */
    protected open fun isAllowedWithLicensed(): Boolean = true

    /**
     * You can override this to change the response if a value is blocked because of the licence
     */
    protected open fun isAllowedWithLicensed(feature: Feature?): Boolean = isAllowedWithLicensed()

    constructor() : super()
    protected constructor(parcel: Parcel?) : super(parcel) {
        parcel?.let {
            val classLoader = ParcelValue::class.java.classLoader
            // The count written by writeToParcel comes first, followed by one ParcelValue per
            // value in index order.
            repeat(parcel.readInt()) {
                parcelCache.add(parcel.readParcelable<ParcelValue>(classLoader))
            }

            // Only values already declared at this point are read here; the rest take their slot
            // from parcelCache in ValueImp's init.
            var i = 0
            values.forEach {
                val cache = parcelCache[i]
                // Fails if the parcel held fewer entries than values declared so far.
                cache!!
                it.readFrom(cache)
                parcelCache[i] = null
                i++
            }
        }
    }

    override fun writeToParcel(dest: Parcel, flags: Int) {
        super.writeToParcel(dest, flags)
        dest.writeInt(values.size)
        values.forEach { dest.writeParcelable(ParcelValue(it), 0) }
    }

    /**
     * Values read from a parcel, kept until the matching value is created.
     */
    private val parcelCache = ArrayList<ParcelValue?>()

    class ParcelValue : KParcelable {
        private val persistentClass: Class<*>?
        val value: Any?

        constructor(value: Value<*>) {
            persistentClass = value.persistentClass
            // Only persistent values carry data; the others write a null class and null value.
            this.value = if (persistentClass != null) value.value else null
        }

        constructor(parcel: Parcel) {
            // The class is read first because readSomething needs it to decode the value.
            persistentClass = parcel.readSerializable() as? Class<*>
            this.value = parcel.readSomething(persistentClass)
        }

        override fun writeToParcel(dest: Parcel, flags: Int) {
            dest.writeSerializable(persistentClass)
            dest.writeSomething(value, persistentClass)
        }

        companion object {
            @JvmField
            @Suppress("unused")
            val CREATOR: Parcelable.Creator<ParcelValue> = object : Parcelable.Creator<ParcelValue> {
                override fun createFromParcel(source: Parcel) = ParcelValue(source)
                override fun newArray(size: Int) = arrayOfNulls<ParcelValue>(size)
            }
        }
    }

    override fun clone() = super.clone()

    fun createValueDump(): Array<Any?> {
        val valueCount = values.size
        // Dumps of non persistent values are wrapped so restoreValueDump can unwrap them; the
        // array index matches values.
        val dumps = Array<Any?>(valueCount) {
            val value = values[it]
            if (value.persistentClass == null) {
                NonPersistentWrapper.Value(value.createDump())
            } else {
                value.createDump()
            }
        }
        return dumps
    }

    fun restoreValueDump(dump: Array<Any?>): Boolean {
        var hasChanges = false
        // The dump must have at least as many entries as values, otherwise indexing fails.
        values.forEachIndexed { index: Int, value: Value<*> ->
            when (val data = dump[index]) {
                is NonPersistentWrapper.Value ->
                    hasChanges = value.restoreDump(data.value) || hasChanges
                is NonPersistentWrapper.Empty -> { // DO nothing
                }
                else -> hasChanges = value.restoreDump(data) || hasChanges
            }
        }
        return hasChanges
    }

    override fun onCreate() {
        super.onCreate()
        // Licence checks run here, after all values have been declared and restored.
        values.forEach { it.init() }
    }

    override fun hasNonDefaults(): Boolean = values.any { it.isDirty() }

    val changeMarkerList by lazy { createChangeMarkerList() }

    /**
     * Use this method to implement a setting with a value that can be saved and restored with the state.
     * This will also call event with the given name on value changes.
     *
     * @param initialValue the initial value of the setting
     * @param persistent if true, the value will be saved when the configuration was saved and restored
     * @param callOnChange on every changes this event will dispatched
     * @param isChangeMarker indicate that a change of this config will mark the state of this config as dirty and
     * reach the minimum will to mark the export as required
     * @return Returns a Delegate that can be used as property delegate like
     * 'var bar by session().value(true, "foo")'
     * @see Value
     */
    protected inline fun <reified T> value(
        initialValue: T,
        persistent: Boolean = true,
        revertStrategy: RevertStrategy = RevertStrategy.PRIMITIVE,
        isChangeMarker: Boolean = true,
        callOnChange: String? = null,
        feature: Feature? = null,
        noinline beforeDump: (() -> Unit)? = null,
        noinline afterDump: (() -> Unit)? = null,
        noinline beforeRevert: (() -> Unit)? = null,
        noinline afterRevert: (() -> Unit)? = null
    ): Value<T> {
        // A null event name means no events are dispatched.
        val eventNames: Array<String> = if (callOnChange == null) emptyArray() else arrayOf(callOnChange)
        // The class of T is stored for persistent values, non persistent values have none
        val clazz: Class<*>? = if (persistent) {
            T::class.java
        } else {
            null
        }

        return ValueImp(
            initialValue, clazz, revertStrategy, isChangeMarker,
            eventNames, feature, beforeDump, afterDump, beforeRevert, afterRevert
        )
    }

    /**
     * Use this method to implement a setting with a value that can be saved and restored with the state.
     *
     * @param initialValue the initial value of the setting
     * @param persistent if true, the value will be saved when the configuration was saved and restored
     * @param callOnChange on every changes this events will dispatched
     * @param isChangeMarker indicate that a change of this config will mark the state of this config as dirty and
     * reach the minimum will to mark the export as required
     * @return Returns a Delegate that can be used as property delegate like
     * 'var bar by session().value(true, "foo")'
     * @see Value
     */
    protected inline fun <reified T> value(
        initialValue: T,
        persistent: Boolean = true,
        revertStrategy: RevertStrategy = RevertStrategy.PRIMITIVE,
        isChangeMarker: Boolean = true,
        callOnChange: Array<String>,
        feature: Feature? = null,
        noinline beforeDump: (() -> Unit)? = null,
        noinline afterDump: (() -> Unit)? = null,
        noinline beforeRevert: (() -> Unit)? = null,
        noinline afterRevert: (() -> Unit)? = null
    ): Value<T> {
        // The class of T is stored for persistent values, non persistent values have none
        val clazz: Class<*>? = if (persistent) T::class.java else null
        return ValueImp(
            initialValue, clazz, revertStrategy, isChangeMarker,
            callOnChange, feature, beforeDump, afterDump, beforeRevert, afterRevert
        )

    }
}
