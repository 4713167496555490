// Stand-in for the editor SDK's missing part (ui.utils.PermissionRequest): runtime permission checks
// before the editor starts.
package ly.img.android.pesdk.ui.utils

import android.content.Context
import android.content.pm.PackageManager
import ly.img.android.pesdk.ui.activity.ImgLyIntent

object PermissionRequest {
  const val PERMISSION_REQUEST_CODE = 0x1234

  interface Response {
    fun permissionGranted()
    fun permissionDenied()
  }

  @JvmStatic
  fun hasPermissionInManifest(context: Context, permission: String): Boolean =
    context.packageManager.getPackageInfo(context.packageName, PackageManager.GET_PERMISSIONS)
      .requestedPermissions?.contains(permission) ?: false

  @JvmStatic
  fun hasAllPermission(context: Context, permissions: Array<String>): Boolean =
    permissions.all { context.checkSelfPermission(it) == PackageManager.PERMISSION_GRANTED }

  /** Asks for the permissions; the answer arrives in the caller's onRequestPermissionsResult. */
  @JvmStatic
  fun getPermission(delegator: ImgLyIntent.ResultDelegator, permissions: Array<String>, response: Response) {
    delegator.requestPermissions(permissions, PERMISSION_REQUEST_CODE)
  }
}
