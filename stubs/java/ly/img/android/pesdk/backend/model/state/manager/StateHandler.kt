// Stand-in for the editor SDK's missing part (backend.model.state.manager.StateHandler): one editor
// session. It creates each state and settings model once, on first request, binds it to the session and
// registers it for events; the settings models are those of the session's SettingsList. Events reach the
// @OnEvent handlers of the registered listeners through the first commit's generated glue: the listener's
// $X_EventAccessor, found by class in ly.img.android.sdk.IMGLYEventAccessors (which merges the
// AccessorCollection_* classes). There is no licence: hasFeature(...) answers false for every feature.
package ly.img.android.pesdk.backend.model.state.manager

import android.content.Context
import android.content.ContextWrapper
import android.os.Handler
import android.os.Looper
import android.os.Parcel
import java.util.UUID
import java.util.concurrent.CopyOnWriteArrayList
import kotlin.reflect.KClass
import ly.img.android.Feature
import ly.img.android.IMGLYProduct
import ly.img.android.pesdk.backend.model.EventAccessorInterface
import ly.img.android.pesdk.backend.model.EventSetInterface
import ly.img.android.pesdk.backend.model.state.PhotoEditorSaveSettings
import ly.img.android.pesdk.backend.model.state.SaveSettings
import ly.img.android.pesdk.backend.model.state.VideoEditorSaveSettings
import ly.img.android.pesdk.utils.ThreadUtils
import ly.img.android.sdk.IMGLYEventAccessors

open class StateHandler internal constructor(
  val context: Context?,
  val product: IMGLYProduct,
  private val settingsList: SettingsList?,
  /** The settings list whose own handler this is (a list held outside an editor session). */
  internal val settingsListOwner: SettingsList?
) : SettingsHolderInterface, EventSetInterface {

  /** The editor session of a settings list: its settings models join this session. */
  constructor(context: Context?, settingsList: SettingsList) : this(context, settingsList.product, settingsList, null)

  val id: String = UUID.randomUUID().toString()
  private val models = LinkedHashMap<Class<*>, StateObservable<*>>()
  private val listeners = CopyOnWriteArrayList<Pair<Any, EventAccessorInterface>>()
  private val dispatchedEvents = java.util.Collections.synchronizedSet(HashSet<String>())
  private val timeOuts = HashMap<Pair<Int, EventSetInterface.TimeOutCallback<*>>, Runnable>()
  private val mainHandler by lazy { Handler(Looper.getMainLooper()) }

  init {
    settingsList?.settingsModels()?.forEach { take(it, create = false) }
  }

  /** No licence file exists: no feature is licensed. */
  fun hasFeature(feature: Feature): Boolean = false

  override fun <T : StateObservable<*>> getStateModel(clazz: Class<T>): T = synchronized(models) {
    @Suppress("UNCHECKED_CAST")
    models[clazz] as T? ?: run {
      // A settings model of the session's list is that list's model; the others are created here.
      val model = if (settingsList != null && Settings::class.java.isAssignableFrom(clazz)) {
        @Suppress("UNCHECKED_CAST")
        (settingsList.getSettingsModel(clazz as Class<Settings<*>>) as T).also { take(it, create = false) }
      } else {
        val implementation = implementationOf(clazz)
        @Suppress("UNCHECKED_CAST")
        models[implementation] as T? ?: newModel(implementation).also { take(it, create = true) }
      }
      models[clazz] = model
      model
    }
  }

  /** The class of the model handed out for the class: the save settings are those of the product. */
  @Suppress("UNCHECKED_CAST")
  private fun <T> implementationOf(clazz: Class<T>): Class<out T> = when (clazz) {
    SaveSettings::class.java -> if (product == IMGLYProduct.VESDK) VideoEditorSaveSettings::class.java else PhotoEditorSaveSettings::class.java
    else -> clazz
  } as Class<out T>

  fun <T : StateObservable<*>> getStateModel(clazz: KClass<T>): T = getStateModel(clazz.java)

  inline fun <reified T : StateObservable<*>> getState(): T = getStateModel(T::class.java)

  @Suppress("UNCHECKED_CAST")
  fun getStateModel(className: String): StateObservable<*> = getStateModel(Class.forName(className) as Class<StateObservable<*>>)

  override fun <T : Settings<*>> getSettingsModel(clazz: Class<T>): T = getStateModel(clazz)

  override fun <T : Settings<*>> getSettingsModel(clazz: KClass<T>): T = getStateModel(clazz.java)

  operator fun <T : StateObservable<*>> get(clazz: Class<T>): T = getStateModel(clazz)

  operator fun <T : StateObservable<*>> get(clazz: KClass<T>): T = getStateModel(clazz.java)

  /** Whether the settings model of the named class exists in this session and differs from its defaults. */
  fun hasModelNonDefaultValue(className: String): Boolean {
    val model = synchronized(models) { models.entries.firstOrNull { it.key.name == className }?.value }
      ?: settingsList?.settingsModels()?.firstOrNull { it.javaClass.name == className }
    return (model as? Settings<*>)?.hasNonDefaults() ?: false
  }

  /** A new layer settings model (not one per session), bound to this session. */
  fun <T : Settings<*>> createLayerSettingsModel(clazz: Class<T>, vararg args: Any?): T {
    val model = if (args.isEmpty()) {
      newModel(clazz)
    } else {
      clazz.constructors.first { constructor ->
        constructor.parameterTypes.size == args.size && constructor.parameterTypes.zip(args).all { (type, arg) -> arg == null || type.isInstance(arg) }
      }.newInstance(*args)
    }
    @Suppress("UNCHECKED_CAST")
    return (model as T).also {
      it.onBind(this)
      it.onCreate()
      registerSettingsEventListener(it)
    }
  }


  /** Takes the model as this session's model of its class: binds it (creates it when new) and registers its handlers. */
  internal fun take(model: StateObservable<*>, create: Boolean) {
    synchronized(models) { models[model.javaClass] = model }
    model.onBind(this)
    if (create) model.onCreate()
    registerSettingsEventListener(model)
  }

  internal fun createdModels(): List<StateObservable<*>> = synchronized(models) { models.values.distinct() }

  /**
   * Registers the @OnEvent handlers of the listener: its class's generated accessor (or its nearest
   * superclass's) is looked up in IMGLYEventAccessors; the accessor's init call then replays the events
   * that this session already dispatched. A listener without an accessor has no handlers.
   */
  fun registerSettingsEventListener(listener: Any) {
    val accessor = accessorOf(listener.javaClass) ?: return
    if (listeners.any { it.first === listener }) return
    listeners.add(listener to accessor)
    @Suppress("UNCHECKED_CAST")
    (accessor.initCall as EventAccessorInterface.Call<Any>?)?.call(this, listener, true)
  }

  fun unregisterSettingsEventListener(listener: Any) {
    listeners.removeAll { it.first === listener }
  }

  /** Runs each registered listener's handlers of the event: synchronous, main thread and worker thread ones. */
  open fun dispatchEvent(event: String) {
    dispatchedEvents.add(event)
    for ((listener, accessor) in listeners) {
      @Suppress("UNCHECKED_CAST")
      (accessor.synchronyCalls[event] as EventAccessorInterface.Call<Any>?)?.call(this, listener, true)
      @Suppress("UNCHECKED_CAST")
      (accessor.mainThreadCalls[event] as EventAccessorInterface.Call<Any>?)?.let { call ->
        ThreadUtils.runOnMainThread { if (isRegistered(listener)) call.call(this, listener, false) }
      }
      @Suppress("UNCHECKED_CAST")
      (accessor.workerThreadCalls[event] as EventAccessorInterface.Call<Any>?)?.let { call ->
        ThreadUtils.runAsync { if (isRegistered(listener)) call.call(this, listener, false) }
      }
    }
  }

  private fun isRegistered(listener: Any) = listeners.any { it.first === listener }

  override fun hasInitCall(event: String): Boolean = event in dispatchedEvents

  override fun setTimeOut(delayInMilliseconds: Int, `object`: Any, callback: EventSetInterface.TimeOutCallback<*>) {
    val key = System.identityHashCode(`object`) to callback
    val runnable = Runnable {
      synchronized(timeOuts) { timeOuts.remove(key) }
      @Suppress("UNCHECKED_CAST")
      (callback as EventSetInterface.TimeOutCallback<Any>).onTimeOut(this, `object`)
    }
    synchronized(timeOuts) { timeOuts.put(key, runnable) }?.let { mainHandler.removeCallbacks(it) }
    mainHandler.postDelayed(runnable, delayInMilliseconds.toLong())
  }

  /** Thrown when a view's context belongs to no editor session. */
  class StateHandlerNotFoundException(message: String) : RuntimeException(message)

  companion object {
    private val accessorsByClass = HashMap<Class<*>, EventAccessorInterface?>()

    /** The generated accessor of the class, or of its nearest superclass that has one. */
    @JvmStatic
    fun accessorOf(clazz: Class<*>): EventAccessorInterface? = synchronized(accessorsByClass) {
      accessorsByClass.getOrPut(clazz) {
        var type: Class<*>? = clazz
        var accessor: EventAccessorInterface? = null
        while (type != null && type != Any::class.java && accessor == null) {
          accessor = IMGLYEventAccessors.typedEventWrapper[type] as EventAccessorInterface?
          type = type.superclass
        }
        accessor
      }
    }

    /** The session of the editor activity a view's context belongs to. */
    @JvmStatic
    @Throws(StateHandlerNotFoundException::class)
    fun findInViewContext(context: Context?): StateHandler {
      var current: Context? = context
      while (current != null) {
        if (current is StateHandlerContext) return current.stateHandler
        current = (current as? ContextWrapper)?.baseContext
      }
      throw StateHandlerNotFoundException("The context $context belongs to no editor session")
    }

    /** A model of the class: by its no-argument constructor, or by the one taking an optional (null) Parcel. */
    internal fun <T> newModel(clazz: Class<T>): T {
      val constructor = clazz.declaredConstructors.firstOrNull { it.parameterTypes.isEmpty() }
        ?: clazz.getDeclaredConstructor(Parcel::class.java)
      constructor.isAccessible = true
      @Suppress("UNCHECKED_CAST")
      return (if (constructor.parameterTypes.isEmpty()) constructor.newInstance() else constructor.newInstance(null)) as T
    }
  }
}
