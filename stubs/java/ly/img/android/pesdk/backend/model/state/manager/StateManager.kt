// Stand-in for the editor SDK's missing part (backend.model.state.manager: the state/settings container).
// No registry serves the SDK. Models are created on first request and bound to one StateHandler (the
// editor UI that would bind the state models of a settings list is missing); the
// generated event glue is missing, so dispatchEvent() reaches no @OnEvent method. There is no licence:
// hasFeature(...) answers false for every feature, so ImglySettings locks every licensed value.
package ly.img.android.pesdk.backend.model.state.manager

import android.content.Context
import android.os.Parcel
import android.os.Parcelable
import java.util.UUID
import kotlin.properties.ReadOnlyProperty
import kotlin.reflect.KClass
import kotlin.reflect.KProperty
import ly.img.android.Feature
import ly.img.android.IMGLYProduct
import ly.img.android.pesdk.backend.model.constant.RevertStrategy

/** Holds the state and settings models of one editor session. */
open class StateHandler(val context: Context?, val product: IMGLYProduct, val settingsList: SettingsList?) {
  val id: String = UUID.randomUUID().toString()
  private val models = LinkedHashMap<Class<*>, ImglyState>()

  /** No licence file exists: no feature is licensed. */
  open fun hasFeature(feature: Feature): Boolean = false

  /** The generated event dispatcher is missing: events reach no listener. */
  open fun dispatchEvent(event: String) {}

  @Synchronized
  fun <T : ImglyState> getStateModel(clazz: Class<T>): T {
    @Suppress("UNCHECKED_CAST")
    (models[clazz] as T?)?.let { return it }
    // Settings classes have a no-argument constructor or one taking an optional (null) Parcel.
    val constructor = clazz.declaredConstructors.firstOrNull { it.parameterTypes.isEmpty() }
      ?: clazz.getDeclaredConstructor(Parcel::class.java)
    constructor.isAccessible = true
    @Suppress("UNCHECKED_CAST")
    val model = (if (constructor.parameterTypes.isEmpty()) constructor.newInstance() else constructor.newInstance(null)) as T
    models[clazz] = model
    // A settings list without an editor session (no context) holds settings; its other state
    // models are created unbound, the editor binds its own.
    if (context != null || model is Settings<*>) {
      model.onBind(this)
      model.onCreate()
    }
    return model
  }

  fun <T : ImglyState> getStateModel(clazz: KClass<T>): T = getStateModel(clazz.java)

  @Suppress("UNCHECKED_CAST")
  fun getStateModel(className: String): ImglyState = getStateModel(Class.forName(className) as Class<ImglyState>)

  fun <T : Settings<*>> getSettingsModel(clazz: Class<T>): T = getStateModel(clazz)

  fun <T : Settings<*>> getSettingsModel(clazz: KClass<T>): T = getStateModel(clazz.java)

  operator fun <T : ImglyState> get(clazz: Class<T>): T = getStateModel(clazz)

  operator fun <T : ImglyState> get(clazz: KClass<T>): T = getStateModel(clazz.java)

  /** A new layer settings model (not a singleton), bound to this handler. */
  fun <T : Settings<*>> createLayerSettingsModel(clazz: Class<T>, vararg args: Any?): T {
    val model = clazz.constructors.first { it.parameterTypes.size == args.size }.newInstance(*args)
    @Suppress("UNCHECKED_CAST")
    return (model as T).also {
      it.onBind(this)
      it.onCreate()
    }
  }

  internal fun allModels(): Collection<ImglyState> = models.values

  /** Takes a model restored elsewhere (from a parcel) as this session's model of its class. */
  @Synchronized
  internal fun putModel(model: ImglyState) {
    models[model.javaClass] = model
    if (context != null || model is Settings<*>) {
      model.onBind(this)
      model.onCreate()
    }
  }
}

/** Base of every state model: reaches the other models of its session through the bound handler. */
open class ImglyState {
  private var boundHandler: StateHandler? = null

  open val stateHandler: StateHandler
    get() = boundHandler ?: throw IllegalStateException("${javaClass.simpleName} is not bound to a StateHandler")

  val settingsHandler: StateHandler
    get() = stateHandler

  val product: IMGLYProduct
    get() = boundHandler?.product ?: IMGLYProduct.PESDK

  open fun onBind(stateHandler: StateHandler) {
    boundHandler = stateHandler
  }

  open fun onCreate() {}

  fun hasFeature(feature: Feature): Boolean = boundHandler?.hasFeature(feature) ?: false

  open fun dispatchEvent(event: String) {
    boundHandler?.dispatchEvent(event)
  }

  fun <T : ImglyState> getStateModel(clazz: Class<T>): T = stateHandler.getStateModel(clazz)

  fun <T : ImglyState> getStateModel(clazz: KClass<T>): T = stateHandler.getStateModel(clazz.java)

  fun getStateModel(className: String): ImglyState = stateHandler.getStateModel(className)

  fun <T : Settings<*>> getSettingsModel(clazz: Class<T>): T = stateHandler.getStateModel(clazz)

  fun <T : Settings<*>> getSettingsModel(clazz: KClass<T>): T = stateHandler.getStateModel(clazz.java)

  /** Property delegate resolving another model of the same session on first read. */
  protected inline fun <reified T : ImglyState> stateHandlerResolve(): ReadOnlyProperty<Any?, T> =
    object : ReadOnlyProperty<Any?, T> {
      private var resolved: T? = null
      override fun getValue(thisRef: Any?, property: KProperty<*>): T =
        resolved ?: stateHandler.getStateModel(T::class.java).also { resolved = it }
    }
}

/** Listens to the events of a settings model it is added to. */
interface EventListenerInterface {
  fun onStateChangeEvent(event: String)
}

/** A value that restores itself from a saved dump. */
interface Revertible {
  fun revertState(savedState: Any?)
  fun createSavedState(): Any?
}

/** A settings model: parcelable and cloneable, so it can be handed to the editor and saved for undo. */
abstract class Settings<E : Enum<*>> : ImglyState, Parcelable, Cloneable {
  constructor() : super()
  @Suppress("UNUSED_PARAMETER")
  constructor(parcel: Parcel?) : super()

  override fun writeToParcel(dest: Parcel, flags: Int) {}

  override fun describeContents(): Int = 0

  public override fun clone(): Any = super.clone()

  open fun hasChanges(): Boolean = hasNonDefaults()

  open fun hasNonDefaults(): Boolean = false

  open fun revertState(saveState: SaveState) {}

  open fun reset() {}

  private var initState: Array<Any?>? = null

  /** Keeps the current values as the initial state of the settings. */
  fun saveInitState() {
    initState = (this as? ImglySettings)?.createValueDump()
  }

  /** Names of the values that mark the settings as changed. */
  fun createChangeMarkerList(): List<String> = emptyList()

  /** A saved state of one settings model. */
  open class SaveState {
    /** One entry of a saved layer list: the layer settings and their saved state. */
    class SettingsListHistoryItem(val layerSettings: Settings<*>, private val dump: Array<Any?>?) {
      fun revertState() {
        if (dump != null) (layerSettings as? ImglySettings)?.restoreValueDump(dump)
      }
    }

    companion object {
      /** The dump of a value: the value itself, a clone, or a saved state, as the strategy says. */
      @JvmStatic
      fun createDumpByStrategy(value: Any?, strategy: RevertStrategy): Any? = when (strategy) {
        RevertStrategy.NONE -> null
        RevertStrategy.PRIMITIVE -> value
        RevertStrategy.CLONE_REVERT -> cloneOf(value)
        RevertStrategy.REVERTIBLE_INTERFACE -> (value as? Revertible)?.createSavedState()
        RevertStrategy.SETTINGS_LIST_REVERT -> (value as? List<*>)?.map {
          SettingsListHistoryItem(it as Settings<*>, (it as? ImglySettings)?.createValueDump())
        }
      }

      /** The value to set back from a dump. */
      @JvmStatic
      fun unwrapDumpByStrategy(data: Any?, strategy: RevertStrategy): Any? = when (strategy) {
        RevertStrategy.CLONE_REVERT -> cloneOf(data)
        else -> data
      }

      private fun cloneOf(value: Any?): Any? = if (value is Cloneable) {
        value.javaClass.getMethod("clone").invoke(value)
      } else {
        value
      }
    }
  }
}

/** The settings handed to an editor: one model per settings class, created on first request. */
open class SettingsList(val product: IMGLYProduct) : Parcelable {
  private val handler = StateHandler(null, product, this)

  fun <T : Settings<*>> getSettingsModel(clazz: Class<T>): T = handler.getStateModel(clazz)

  fun <T : Settings<*>> getSettingsModel(clazz: KClass<T>): T = handler.getStateModel(clazz.java)

  /** No licence file exists: no feature is licensed. */
  fun hasFeature(feature: Feature): Boolean = false

  /**
   * Called once the list was handed to the editor. The intent may still hold this very object (it is
   * parcelled when the editor starts), so the models stay; they go with the list.
   */
  open fun release() {}

  override fun describeContents(): Int = 0

  /** Writes the product and the created models, which the editor reads back. */
  override fun writeToParcel(dest: Parcel, flags: Int) {
    dest.writeString(product.name)
    val settings = handler.allModels().filterIsInstance<Settings<*>>()
    dest.writeInt(settings.size)
    settings.forEach { dest.writeParcelable(it, flags) }
  }

  companion object {
    @JvmField
    val CREATOR = object : Parcelable.Creator<SettingsList> {
      override fun createFromParcel(source: Parcel): SettingsList {
        val list = SettingsList(IMGLYProduct.valueOf(source.readString()!!))
        repeat(source.readInt()) {
          source.readParcelable<Settings<*>>(SettingsList::class.java.classLoader)?.let { list.handler.putModel(it) }
        }
        return list
      }

      override fun newArray(size: Int): Array<SettingsList?> = arrayOfNulls(size)
    }
  }
}
