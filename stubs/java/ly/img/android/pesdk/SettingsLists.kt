// Stand-in for the editor SDK's missing part (the settings lists of the photo and the video editor). A
// list made with defaults runs the SDK's generated module set-up (ly.img.internal.sdk_init, through
// IMGLYEventAccessors.init), which registers the modules' assets and configures their tools.
package ly.img.android.pesdk

import ly.img.android.IMGLYProduct
import ly.img.android.pesdk.backend.model.state.manager.SettingsList
import ly.img.android.sdk.IMGLYEventAccessors

/** Settings of the photo editor; [withDefaults] sets up the SDK's default configuration. */
open class PhotoEditorSettingsList(val withDefaults: Boolean) : SettingsList(IMGLYProduct.PESDK) {
  init {
    if (withDefaults) IMGLYEventAccessors.init(this)
  }
}

/** Settings of the video editor; [withDefaults] sets up the SDK's default configuration. */
open class VideoEditorSettingsList(val withDefaults: Boolean) : SettingsList(IMGLYProduct.VESDK) {
  init {
    if (withDefaults) IMGLYEventAccessors.init(this)
  }
}
