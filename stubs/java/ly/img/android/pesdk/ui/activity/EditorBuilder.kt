// Stand-in for the editor SDK's missing part (ui.activity.EditorBuilder): the intent that starts the
// photo editor (PhotoEditorActivity) with a settings list.
package ly.img.android.pesdk.ui.activity

import android.app.Activity
import android.app.Fragment
import android.content.Intent
import ly.img.android.pesdk.backend.model.state.manager.SettingsList

open class EditorBuilder : ImgLyIntent {
  constructor(intent: Intent) : super(intent)

  @JvmOverloads
  constructor(activity: Activity, activityClass: Class<out Activity> = PhotoEditorActivity::class.java) : super(activity, activityClass)

  public override fun setSettingsList(settingsList: SettingsList): EditorBuilder {
    super.setSettingsList(settingsList)
    return this
  }

  override fun startActivityForResult(context: Activity, requestCode: Int) =
    startActivityForResult(ResultDelegator(context), requestCode, arrayOf())

  override fun startActivityForResult(context: Fragment, requestCode: Int) =
    startActivityForResult(ResultDelegator(context), requestCode, arrayOf())

  open fun startActivityForResult(context: androidx.fragment.app.Fragment, requestCode: Int) =
    startActivityForResult(ResultDelegator(context), requestCode, arrayOf())
}
