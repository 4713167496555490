// Stand-in for the editor SDK's missing part (backend.model.state.manager: StateObservable, ImglyState):
// the base of every state and settings model of an editor session. A model is bound to one StateHandler,
// reaches the other models of the session through it, and dispatches its events to it.
package ly.img.android.pesdk.backend.model.state.manager

import kotlin.reflect.KClass
import ly.img.android.Feature
import ly.img.android.IMGLYProduct

abstract class StateObservable<E> {
  private var boundHandler: StateHandler? = null

  /** The session's handler; a model that is not bound yet has none. */
  open val stateHandler: StateHandler
    get() = boundHandler ?: throw StateHandler.StateHandlerNotFoundException("${javaClass.simpleName} is not bound to a StateHandler")

  /** The handler of the session (or of the settings list) that the model belongs to. */
  val settingsHandler: StateHandler
    get() = stateHandler

  /** Where the model is held: the settings list it belongs to, or the editor session's handler. */
  val settingsHolder: SettingsHolderInterface
    get() = stateHandler.let { it.settingsListOwner ?: it }

  val product: IMGLYProduct
    get() = boundHandler?.product ?: IMGLYProduct.PESDK

  open fun onBind(stateHandler: StateHandler) {
    boundHandler = stateHandler
  }

  open fun onCreate() {}

  /** No licence file exists: no feature is licensed. */
  fun hasFeature(feature: Feature): Boolean = boundHandler?.hasFeature(feature) ?: false

  open fun dispatchEvent(event: String) {
    boundHandler?.dispatchEvent(event)
  }

  fun <T : StateObservable<*>> getStateModel(clazz: Class<T>): T = stateHandler.getStateModel(clazz)

  fun <T : StateObservable<*>> getStateModel(clazz: KClass<T>): T = stateHandler.getStateModel(clazz.java)

  fun getStateModel(className: String): StateObservable<*> = stateHandler.getStateModel(className)

  fun <T : Settings<*>> getSettingsModel(clazz: Class<T>): T = stateHandler.getStateModel(clazz)

  fun <T : Settings<*>> getSettingsModel(clazz: KClass<T>): T = stateHandler.getStateModel(clazz.java)

  /** Property delegate resolving another model of the same session on first read. */
  protected inline fun <reified T : StateObservable<*>> stateHandlerResolve(): Lazy<T> = lazy { getStateModel(T::class.java) }

  /** Whether the settings model of the named class exists in the session and differs from its defaults. */
  fun hasModelNonDefaultValue(className: String): Boolean = stateHandler.hasModelNonDefaultValue(className)

  fun hasModelNonDefaultValue(clazz: Class<out Settings<*>>): Boolean = stateHandler.hasModelNonDefaultValue(clazz.name)
}

/** A state model of an editor session (not parcelled with the settings). */
open class ImglyState : StateObservable<Any?>()
