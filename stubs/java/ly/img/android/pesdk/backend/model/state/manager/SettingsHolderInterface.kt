// Stand-in for the editor SDK's missing part (backend.model.state.manager.SettingsHolderInterface): what
// holds settings models (a SettingsList or an editor session's StateHandler); the generated sdk_init
// classes configure the settings through it.
package ly.img.android.pesdk.backend.model.state.manager

import kotlin.reflect.KClass

interface SettingsHolderInterface {
  fun <T : Settings<*>> getSettingsModel(clazz: Class<T>): T

  fun <T : Settings<*>> getSettingsModel(clazz: KClass<T>): T
}
