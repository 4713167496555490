// Stand-in for the editor SDK's missing part (backend.model.state.AbsStaticLayerReferance): layer
// settings that stand for a settings model of the list (a layer that is not held in the layer list).
package ly.img.android.pesdk.backend.model.state

import ly.img.android.pesdk.backend.model.state.manager.SettingsList

interface AbsStaticLayerReferance {
  fun getStatic(settingsList: SettingsList): AbsLayerSettings
}
