// Stand-in for the editor SDK's missing part (ui.activity: EditorBuilder and the editor activities).
// The editor engine (its UI and GL rendering) is missing and no registry serves it: the activities only
// show that the editor is not in this build and return RESULT_CANCELED with an EditorSDKResult whose
// status is CANCELED and whose source is the unchanged input.
package ly.img.android.pesdk.ui.activity

import android.app.Activity
import android.app.Fragment
import android.content.Intent
import android.os.Bundle
import android.view.Gravity
import android.widget.TextView
import ly.img.android.IMGLYProduct
import ly.img.android.pesdk.backend.model.EditorSDKResult
import ly.img.android.pesdk.backend.model.state.LoadSettings
import ly.img.android.pesdk.backend.model.state.manager.SettingsList

/** Starts the photo editor with a settings list. */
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

/** An editor activity: starts activities for a result handed to a callback. */
abstract class ImgLyActivity : androidx.fragment.app.FragmentActivity() {
  /** Gets the result of an activity started with getActivityResult. */
  fun interface ActivityResultCallback {
    fun onResult(resultCode: Int, result: Intent?)
  }

  private val callbacks = HashMap<Int, ActivityResultCallback>()

  /** Starts the intent; the callback gets its result code and data. */
  fun getActivityResult(intent: Intent, callback: ActivityResultCallback) {
    val requestCode = 0x4000 + callbacks.size
    callbacks[requestCode] = callback
    @Suppress("DEPRECATION")
    startActivityForResult(intent, requestCode)
  }

  @Deprecated("Deprecated in Java")
  override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
    val callback = callbacks.remove(requestCode)
    if (callback != null) callback.onResult(resultCode, data) else @Suppress("DEPRECATION") super.onActivityResult(requestCode, resultCode, data)
  }
}

/** Shows that the editor is a stand-in and hands the source back unchanged, as a cancelled edit. */
abstract class EditorStandInActivity(private val product: IMGLYProduct) : Activity() {
  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)
    setContentView(TextView(this).apply {
      gravity = Gravity.CENTER
      text = "The ${if (product == IMGLYProduct.VESDK) "video" else "photo"} editor is a stand-in: the editor SDK is not part of this build."
    })
    val result = EditorSDKResult.Builder(EditorSDKResult.Status.CANCELED)
    result.setProduct(product)
    val settingsList = try {
      intent.setExtrasClassLoader(SettingsList::class.java.classLoader)
      intent.getBundleExtra(ImgLyIntent.SETTINGS_LIST)?.let {
        it.classLoader = SettingsList::class.java.classLoader
        it.getParcelable<SettingsList>(ImgLyIntent.BUNDLE_EXTRA)
      }
    } catch (e: RuntimeException) {
      null
    }
    result.setSourceUri(settingsList?.getSettingsModel(LoadSettings::class.java)?.source)
    setResult(Activity.RESULT_CANCELED, result.intent)
  }
}

class PhotoEditorActivity : EditorStandInActivity(IMGLYProduct.PESDK)

class VideoEditorActivity : EditorStandInActivity(IMGLYProduct.VESDK)
