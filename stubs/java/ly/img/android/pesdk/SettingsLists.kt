// Stand-in for the editor SDK's missing part (the settings lists of the photo and the video editor).
package ly.img.android.pesdk

import ly.img.android.IMGLYProduct
import ly.img.android.pesdk.backend.model.state.manager.SettingsList

/** Settings of the photo editor. [withDefaults] is the SDK's flag for its default configuration; the stand-in keeps it. */
open class PhotoEditorSettingsList(val withDefaults: Boolean) : SettingsList(IMGLYProduct.PESDK)

/** Settings of the video editor. [withDefaults] is the SDK's flag for its default configuration; the stand-in keeps it. */
open class VideoEditorSettingsList(val withDefaults: Boolean) : SettingsList(IMGLYProduct.VESDK)
