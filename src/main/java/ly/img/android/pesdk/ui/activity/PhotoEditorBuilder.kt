package ly.img.android.pesdk.ui.activity

import android.app.Activity
import android.app.Fragment
import android.content.Intent
import ly.img.android.pesdk.PhotoEditorSettingsList

/**
 * The [PhotoEditorBuilder] is used to create a Intent that can be used to start the PhotoEditor
 * @param activityClazz If the PhotoEditor is overriden in the manifest this parameter needs to be overriden
 */
open class PhotoEditorBuilder: EditorBuilder {

  /**
   * The default target, used when no override class is supplied.
   */
  companion object {
    @JvmField
    val activityClass: Class<out Activity> = PhotoEditorActivity::class.java
  }

  /**
   * Wraps an existing Intent without changing its target component.
   */
  constructor(
    intent: Intent
  ) : super(intent)

  /**
   * Pass activityClazz when a subclass of the editor replaces it in the manifest.
   */
  @JvmOverloads
  constructor(
    activity: Activity,
    activityClazz: Class<out Activity> = activityClass
  ) : super(activity, activityClazz)

  /**
   * Starts the edit using Broadcast/Intent messaging instead of an Activity result.
   * To receive the result, register a BroadcastReceiver in your manifest or dynamically at runtime by using
   * [android.content.Context.registerReceiver]. After an edit your [BroadcastReceiver] is notified with
   * an Intent containing the EditorSDKResult.
   *
   * Warning: The BroadcastReceiver needs access to Storage as well as the Editors does, so you may need
   *  to ask for Permissions first.
   *
   * @param broadcastId Unique identifier String of the BroadcastReceiver that receives the result.
   */
  open fun startActivityForBroadcast(
    context: Activity,
    broadcastId: String
  ) = super.startActivityForBroadcast(ResultDelegator(context), broadcastId, arrayOf())

  /**
   * No extra permissions are requested; the activity starts right away.
   */
  override fun startActivityForResult(
    context: Activity,
    requestCode: Int
  ) = super.startActivityForResult(ResultDelegator(context), requestCode, arrayOf())

  override fun startActivityForResult(context: Fragment, requestCode: Int
  ) = super.startActivityForResult(ResultDelegator(context), requestCode, arrayOf())

  /**
   * Fragment.startActivityForResult is deprecated in AndroidX and is still used here.
   */
  @Suppress("DEPRECATION")
  override fun startActivityForResult(context: androidx.fragment.app.Fragment, requestCode: Int
  ) = super.startActivityForResult(ResultDelegator(context), requestCode, arrayOf())

  /**
   * Narrows the accepted type to photo settings and returns this builder for chaining.
   */
  open fun setSettingsList(settingsList: PhotoEditorSettingsList): PhotoEditorBuilder = apply {
    super.setSettingsList(settingsList)
  }

}
