/*
 * Wraps an Android Intent that carries an editor's settings and launches it, either for a result
 * or as a plain start whose outcome is reported by broadcast. The public launch overloads for an
 * Activity, a framework Fragment and an androidx Fragment each wrap their host in a
 * ResultDelegator and funnel into the two protected start methods. Those methods drop permissions
 * not declared in the manifest, ask for any that are not yet held, and start the intent only once
 * all are granted. The settings list travels inside a Bundle stored under SETTINGS_LIST, so
 * setSettingsList and internal_getSettingsList must use the same wrapping. Parcelling writes just
 * the Intent, and parcelled or factory-made instances come back as the private AbstractBreak
 * subclass.
 */
package ly.img.android.pesdk.ui.activity

import android.app.Activity
import android.app.Fragment
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.os.Parcel
import android.os.Parcelable
import ly.img.android.pesdk.backend.model.EditorSDKResult
import ly.img.android.pesdk.backend.model.state.manager.SettingsList
import ly.img.android.pesdk.backend.operator.headless.RenderServiceDispatcher
import ly.img.android.pesdk.ui.utils.PermissionRequest

@Suppress("LeakingThis")
abstract class ImgLyIntent protected constructor(protected var intent: Intent) : Parcelable {

  protected constructor(intent: Intent, activityClass: Class<out Activity>) : this(intent)

  protected constructor(activity: Activity, activityClass: Class<out Activity>) : this(Intent(activity, activityClass))

  /**
   * Reads back the Intent that writeToParcel wrote; the !! throws if that slot holds null.
   */
  protected constructor(parcel: Parcel) : this(parcel.readParcelable<Intent>(Intent::class.java.classLoader)!!)

  companion object {
    @JvmField
    val SETTINGS_LIST: String = EditorSDKResult.LegacySupport.SETTINGS_LIST
    @JvmField
    val SOURCE_IMAGE_URI: String = EditorSDKResult.LegacySupport.SOURCE_IMAGE_URI
    @JvmField
    val RESULT_IMAGE_URI: String = EditorSDKResult.LegacySupport.RESULT_IMAGE_URI

    const val BROADCAST_NAME: String = "BROADCAST_NAME"
    const val BROADCAST_PERMISSION_NAME: String = "BROADCAST_PERMISSION"
    const val BUNDLE_EXTRA: String = "BUNDLE"

    // Keeps only the permissions PermissionRequest reports as declared in the app manifest, in
    // input order. For example, [A, B] with only B declared yields [B], and an empty input yields
    // an empty array.
    private fun filterByManifestPermission(context: Context, permissions: Array<String>): Array<String> {
      val manifestPermissions = ArrayList<String>(permissions.size)
      permissions.mapNotNullTo(manifestPermissions) {
        if (PermissionRequest.hasPermissionInManifest(context, it)) {
          it
        } else {
          null
        }
      }
      return manifestPermissions.toTypedArray()
    }

    @JvmStatic
    fun create(intent: Intent, activityClass: Class<out Activity>): ImgLyIntent = create(intent)

    @JvmStatic
    fun create(intent: Intent): ImgLyIntent = AbstractBreak(intent)

    @JvmField
    val CREATOR = object : Parcelable.Creator<ImgLyIntent> {
      override fun createFromParcel(source: Parcel): ImgLyIntent = AbstractBreak(source)
      override fun newArray(size: Int): Array<ImgLyIntent?> = arrayOfNulls(size)
    }
  }

  protected open fun setSettingsList(settingsList: SettingsList): ImgLyIntent {
    // Clears any earlier settings entry, then stores the new settings wrapped in a Bundle under
    // BUNDLE_EXTRA and returns this for chaining.
    intent.removeExtra(SETTINGS_LIST)
    intent.putExtra(SETTINGS_LIST, wrapBundle(settingsList))
    return this
  }

  protected open fun wrapBundle(parcelable: Parcelable) = Bundle().apply {
    putParcelable(BUNDLE_EXTRA, parcelable)
  }

  /**
   * Yields null for a null bundle or for a bundle with no BUNDLE_EXTRA entry.
   */
  protected open fun unwrapBundle(bundle: Bundle?): SettingsList? = bundle?.getParcelable(BUNDLE_EXTRA)

  protected enum class Extra {
    SETTINGS_LIST
  }

  abstract fun startActivityForResult(context: Activity, requestCode: Int)
  abstract fun startActivityForResult(context: Fragment, requestCode: Int)

  /**
   * This should only used by the PESDK internal
   * to read the given Data from [Intent]
   */
  open fun internal_getSettingsList(): SettingsList {
    // A missing SETTINGS_LIST Bundle and a Bundle without the wrapped entry both end in
    // MissingSettingsListException, so the editor cannot start unless setSettingsList was called
    // on this intent.
    val settingsList: SettingsList = unwrapBundle(intent.getBundleExtra(SETTINGS_LIST))
        ?: throw MissingSettingsListException()
    return settingsList
  }

  /**
   * Null unless startActivityForBroadcast has stored a receiver name or the Intent arrived already
   * carrying one.
   */
  open val broadcastName: String?
    get() = intent.getStringExtra(BROADCAST_NAME)

  open val broadcastPermissionName: String?
    get() = intent.getStringExtra(BROADCAST_PERMISSION_NAME)

  open fun startActivityForResult(
      context: Activity,
      requestCode: Int,
      permissions: Array<String>
  ) = startActivityForResult(ResultDelegator(context), requestCode, permissions)

  open fun startActivityForResult(
      context: Fragment,
      requestCode: Int,
      permissions: Array<String>
  ) = startActivityForResult(ResultDelegator(context), requestCode, permissions)

  open fun startActivityForResult(
      context: androidx.fragment.app.Fragment,
      requestCode: Int,
      permissions: Array<String>
  ) = startActivityForResult(ResultDelegator(context), requestCode, permissions)

  open fun startActivityForBroadcast(
      context: Activity,
      broadcastReceiverName: String,
      permissions: Array<String>
  ) = startActivityForBroadcast(ResultDelegator(context), broadcastReceiverName, permissions)

  open fun startActivityForBroadcast(
      context: Fragment,
      broadcastReceiverName: String,
      permissions: Array<String>
  ) = startActivityForBroadcast(ResultDelegator(context), broadcastReceiverName, permissions)

  open fun startActivityForBroadcast(
      context: androidx.fragment.app.Fragment,
      broadcastReceiverName: String,
      permissions: Array<String>
  ) = startActivityForBroadcast(ResultDelegator(context), broadcastReceiverName, permissions)

  protected fun startActivityForResult(
      delegator: ResultDelegator,
      requestCode: Int,
      permissions: Array<String> = arrayOf()
  ) {
    // Undeclared permissions are dropped before the check, so they are never requested and never
    // block the launch.
    val manifestPermissions = filterByManifestPermission(delegator.context, permissions)

    if (PermissionRequest.hasAllPermission(delegator.context, manifestPermissions)) {
      delegator.startActivityForResult(intent, requestCode)
    } else {
      // On a grant, the editor is started first and the host's own callback is notified
      // afterwards. On a denial, nothing is started and only the host callback hears of it.
      PermissionRequest.getPermission(delegator, manifestPermissions, object : PermissionRequest.Response {
        override fun permissionGranted() {
          delegator.startActivityForResult(intent, requestCode)
          delegator.permissionGranted()
        }

        override fun permissionDenied() {
          delegator.permissionDenied()
        }
      })
    }
  }

  protected fun startActivityForBroadcast(
      delegator: ResultDelegator,
      broadcastReceiverName: String,
      permissions: Array<String> = arrayOf()
  ) {
    val manifestPermissions = filterByManifestPermission(delegator.context, permissions)
    RenderServiceDispatcher.errorIfUnavailable()

    // The receiver name always overwrites a previous one. A broadcast permission already in the
    // intent is kept, and one is looked up for this receiver only when it is absent.
    intent.putExtra(BROADCAST_NAME, broadcastReceiverName)
    if (!intent.hasExtra(BROADCAST_PERMISSION_NAME)) {
      intent.putExtra(BROADCAST_PERMISSION_NAME, RenderServiceDispatcher.getBroadcastPermissionForReceiver(delegator.context, broadcastReceiverName))
    }

    if (PermissionRequest.hasAllPermission(delegator.context, manifestPermissions)) {
      // Broadcast mode uses startActivity rather than startActivityForResult, so no result code
      // comes back to the caller.
      delegator.startActivity(intent)
    } else {
      // This branch requests only the manifest-declared manifestPermissions.
      PermissionRequest.getPermission(delegator, manifestPermissions, object : PermissionRequest.Response {
        override fun permissionGranted() {
          delegator.startActivity(intent)
          delegator.permissionGranted()
        }

        override fun permissionDenied() {
          delegator.permissionDenied()
        }
      })
    }
  }

  override fun describeContents() = 0

  override fun writeToParcel(dest: Parcel, flags: Int) {
    // Only the Intent is written, so any state a subclass keeps outside the Intent is not
    // parcelled.
    dest.writeParcelable(intent, flags)
  }

  // Concrete placeholder used when an ImgLyIntent is created from an existing Intent or Parcel
  private class AbstractBreak : ImgLyIntent {
    constructor(parcel: Parcel) : super(parcel)

    constructor(intent: Intent) : super(intent)

    constructor(activity: Activity, activityClass: Class<out Activity>) : super(activity, activityClass)

    /**
     * Both overloads are empty, so launching this type with only a request code does nothing.
     */
    override fun startActivityForResult(context: Activity, requestCode: Int) {}

    override fun startActivityForResult(context: Fragment, requestCode: Int) {}
  }

  /**
   * Holds exactly one host, chosen by the constructor: an Activity, a framework Fragment or an
   * androidx Fragment. Each call is forwarded to whichever field is non-null, checked in that
   * order.
   */
  class ResultDelegator {
    /**
     * The context getter uses the activity itself, or else the host activity of the fragment in
     * use. If that fragment is not attached, the getter falls through to a null value and the !!
     * throws.
     */
    private val activity: Activity?
    private val fragment: Fragment?
    private val androidXFragment: androidx.fragment.app.Fragment?
    val context: Context
      get() = activity ?: fragment?.activity ?: androidXFragment!!.activity!!

    private val callback: PermissionRequest.Response?

    constructor(activity: Activity) {
      // The host receives grant and deny notices only if it implements PermissionRequest.Response;
      // otherwise permissionGranted and permissionDenied do nothing.
      callback = activity as? PermissionRequest.Response
      this.activity = activity
      fragment = null
      androidXFragment = null
    }

    constructor(fragment: Fragment) {
      activity = null
      this.fragment = fragment
      androidXFragment = null
      // A fragment that does not implement Response falls back to its host activity, which is read
      // once at construction, so a fragment not yet attached gets no callback.
      callback = (fragment as? PermissionRequest.Response) ?: fragment.activity as? PermissionRequest.Response
    }

    constructor(fragment: androidx.fragment.app.Fragment) {
      activity = null
      this.fragment = null
      androidXFragment = fragment
      callback = (fragment as? PermissionRequest.Response) ?: fragment.activity as? PermissionRequest.Response
    }

    fun requestPermissions(permissions: Array<String>, requestCode: Int) {
      // Each forwarded call returns a non-null Unit, so the ?: chain moves to the next host only
      // when the current field is null; with all three null, the !! throws.
      activity?.requestPermissions(permissions, requestCode)
          ?: fragment?.requestPermissions(permissions, requestCode)
          ?: androidXFragment!!.requestPermissions(permissions, requestCode)
    }

    fun startActivityForResult(intent: Intent, requestCode: Int) {
      activity?.startActivityForResult(intent, requestCode)
          ?: fragment?.startActivityForResult(intent, requestCode)
          ?: androidXFragment!!.startActivityForResult(intent, requestCode)
    }

    fun startActivity(intent: Intent) {
      activity?.startActivity(intent)
          ?: fragment?.startActivity(intent)
          ?: androidXFragment!!.startActivity(intent)
    }

    /**
     * Returns the wrapped host object itself, whichever of the three was given.
     */
    fun raw(): Any {
      return activity ?: fragment ?: androidXFragment!!
    }

    fun permissionGranted() = callback?.permissionGranted()

    fun permissionDenied() = callback?.permissionDenied()
  }

  class MissingSettingsListException : java.lang.RuntimeException("Editor Started without Intent," +
      " please use CameraPreviewBuilder or PhotoEditorBuilder")

}
