// Stand-in for the editor SDK's missing part (backend.model.state.manager.ImglyEventDispatcher): the base
// of the per-module generated dispatchers (the IMGLYEvents classes), which name the generated accessor
// class of a listener from their module's $EventAccessorMap and set up their module (its INIT classes).
// The StateHandler reaches the accessors through ly.img.android.sdk.IMGLYEventAccessors, which merges the
// accessors of all modules.
package ly.img.android.pesdk.backend.model.state.manager

import ly.img.android.sdk.IMGLYEventAccessors

abstract class ImglyEventDispatcher(protected val stateHandler: StateHandler) {
  /** The generated accessor class of the listener's class or of its nearest registered superclass, or null. */
  protected abstract fun getEventSetClass(event: Any): Class<*>?

  /** Sets up the module for the settings holder. */
  abstract fun init(stateHandler: SettingsHolderInterface)

  companion object {
    /** The table of a module's $EventAccessorMap: listener class to generated accessor class, for every accessor of the SDK. */
    @JvmStatic
    fun createClassAccessorsMap(): HashMap<Class<*>, Class<*>> {
      val map = HashMap<Class<*>, Class<*>>()
      for ((target, accessor) in IMGLYEventAccessors.typedEventWrapper) {
        map[target as Class<*>] = accessor!!.javaClass
      }
      return map
    }
  }
}
