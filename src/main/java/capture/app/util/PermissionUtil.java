package capture.app.util;

import android.Manifest;
import android.app.Activity;
import android.content.pm.PackageManager;
import android.os.Build;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentActivity;

import capture.app.App;
import capture.lib.CaptureStrings;
import capture.lib.DialogDisplayer;
import capture.lib.logger.Logger;
import capture.lib.util.SparseArray;
import capture.lib.util.async.AsyncResult;
import capture.lib.util.async.Callback;

import com.google.common.base.Objects;

/**
 * Contains methods for requesting runtime permissions.
 *
 */
public class PermissionUtil {
  /**
   * Values: 0 granted, -1 denied but askable again, -2 denied with no further prompt.
   */
  public static class PermissionResult {
    public final String permission;
    static final int PERMISSION_DENIED = -1;
    static final int PERMISSION_GRANTED = 0;
    static final int PERMISSION_PERMANENTLY_DENIED = -2;

    private final int value;

    public PermissionResult(String permission, int value) {
      this.permission = permission;
      this.value = value;
    }

    public boolean isPermissionGranted() {
      return value == PERMISSION_GRANTED;
    }

    public boolean isPermissionPermanentlyDenied() {
      return value == PERMISSION_PERMANENTLY_DENIED;
    }
  }

  public static final class OnPermissionResultWaiter {
    private final AsyncResult asyncResult;
    private final String permissionName;

    private OnPermissionResultWaiter(AsyncResult asyncResult, String permissionName) {
      this.asyncResult = asyncResult;
      this.permissionName = permissionName;
    }

    public void onPermissionResult(FragmentActivity activity, String[] permissions,
        int[] grantResults) {
      // Only the entry matching permissionName is used; if it is absent, asyncResult is never set.
      for (int i = 0; i < permissions.length; i++) {
        if (permissionName.equals(permissions[i])) {
          if (grantResults[i] == PackageManager.PERMISSION_GRANTED) {
            // The permission was just granted
            asyncResult.setValue(PermissionResult.PERMISSION_GRANTED);
            return;
          }
          // Checked after the denial: false here means the system will no longer show the prompt,
          // so it is reported as permanent.
          boolean shouldShowRationale = ActivityCompat.shouldShowRequestPermissionRationale(activity, permissionName);
          if (shouldShowRationale) {
            // Permission denied, but android will allow us to ask for permission again
            asyncResult.setValue(PermissionResult.PERMISSION_DENIED);
          } else {
            // Permission denied and the system won't offer to ask again.
            asyncResult.setValue(PermissionResult.PERMISSION_PERMANENTLY_DENIED);
          }
          return;
        }
      }
    }
  }

  /**
   * Classes that implement this interface can request permissions through requestPermission. The implementation keeps
   * the OnPermissionResultWaiter registered for a request code and hands it the result of that request.
   */
  public static interface PermissionResultReceiver {
    /**
     * Asks for the first of the given permissions, showing an explanation dialog first if the system suggests one.
     *
     * @param explainerTitle The title of the dialog that will be shown if the app needs to explain why the permission
     * is needed
     * @param explainerText The text of the dialog that will be shown if the app needs to explain why the permission is
     * needed
     * @param permissions The permission strings to request
     * @return an async result that completes with the PermissionResult for the first permission.
     */
    default <T extends FragmentActivity & PermissionResultReceiver> AsyncResult<PermissionResult> requestPermissions(
        String explainerTitle, String explainerText, String... permissions) {
      FragmentActivity a;
      if (this instanceof FragmentActivity) {
        a = (FragmentActivity) this;
      } else {
        // The default method needs an activity to request permissions, so any other implementor
        // fails at runtime.
        throw new IllegalStateException("\"This\" must be an activity!");
      }
      return requestPermission((T) a, explainerTitle, explainerText, permissions);
    }

    /**
     * Registers the waiter that should receive the permission result for the given request code.
     */
    void awaitPermissionResult(OnPermissionResultWaiter l, int i);
  }

  /**
   * Requests the first of the given permissions. If it is already granted, the result completes immediately. If the
   * system suggests showing a rationale, the explainer dialog is shown before the request is made.
   *
   * @param activity the activity that requests the permission and receives the result.
   * @param explainerTitle The title of the dialog; May be null.
   * @param explainerText The text of the dialog.
   * @param permissions the permissions to request; the result refers to permissions[0].
   * @return an async result that completes with the PermissionResult for permissions[0].
   */
  public static <T extends FragmentActivity & PermissionResultReceiver> AsyncResult<PermissionResult> requestPermission(
      T activity, String explainerTitle, String explainerText, String[] permissions) {
    final String permissionName = permissions[0];
    // Only permissions[0] is checked; the others are requested but never affect the result.
    if (ContextCompat.checkSelfPermission(activity, permissionName) == PackageManager.PERMISSION_GRANTED) {
      return AsyncResult.of(new PermissionResult(permissionName, PermissionResult.PERMISSION_GRANTED));
    }
    boolean shouldShowRationale = ActivityCompat.shouldShowRequestPermissionRationale(activity, permissionName);
    // The rationale is read first, but a finishing activity fails before any dialog or request
    // starts.
    if (activity.isFinishing()) {
      throw new IllegalStateException("Can't request permissions when activity is finishing");
    }
    DialogDisplayer d = App.getServiceProvider(activity).createDialogDisplayer(activity);

    AsyncResult confirmPermission;
    if (!shouldShowRationale) {
      // With no rationale needed the request goes straight ahead, skipping the dialog.
      confirmPermission = AsyncResult.of(true);
    } else {
      confirmPermission = d.showDialog(explainerTitle, explainerText, DialogDisplayer.Button.Ok,
          null, null, null);
    }

    final AsyncResult<Integer> result = new AsyncResult<>();
    confirmPermission.then(a -> {
      // The request code is kept within 16 bits.
      char requestCode = (char) Objects.hashCode(PermissionUtil.class);
      // Register the waiter before requesting so the result can be delivered to it.
      ((PermissionResultReceiver) activity).awaitPermissionResult(new OnPermissionResultWaiter(result, permissionName),
          requestCode);
      ActivityCompat.requestPermissions(activity, permissions, requestCode);
      return null;
    });
    // Turns the raw int set by the waiter into a PermissionResult for permissionName.
    return result.then(perm -> new PermissionResult(permissionName, perm));
  }

  /**
   *
   * A utility method that requests permissions for accessing the photos the phone has stored.
   *
   * @param activity The activity requesting the permissions; must be a PermissionUtilActivity.
   * @param callback
   * <ul>
   * <li>On API 33+: requests {@code Manifest.permission.READ_MEDIA_IMAGES} and
   * {@code Manifest.permission.READ_MEDIA_VIDEO}
   * <li>On Q+: requests {@code Manifest.permission.READ_EXTERNAL_STORAGE}
   * <li>Before: requests {@code Manifest.permission.WRITE_EXTERNAL_STORAGE}
   * </ul>
   */
  public static void requestPhotosAccessPermission(Activity activity, Callback<PermissionResult> callback) {
    String[] permissions;
    // The cast throws ClassCastException unless the activity is a PermissionUtilActivity.
    PermissionUtilActivity a = (PermissionUtilActivity) activity;

    // Returns without calling the callback, so callers get no result from a finishing activity.
    if (a.isFinishing()) {
      Logger.error("Activity is finishing, won't request permissions");
      return;
    }

    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
      permissions = new String[] {
          Manifest.permission.READ_MEDIA_IMAGES,
          Manifest.permission.READ_MEDIA_VIDEO
      };
    } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
      permissions = new String[] {Manifest.permission.READ_EXTERNAL_STORAGE};
    } else {
      permissions = new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE};
    }
    a.requestPermissions(CaptureStrings.getString("Permission_FileAccess_Header"),
        CaptureStrings.getString("Permission_FileAccess_Text"),
        permissions).setCallback(callback);
  }

  public static void requestNotificationPermission(Activity activity, Callback<PermissionResult> callback) {
    String[] permissions;
    PermissionUtilActivity a = (PermissionUtilActivity) activity;

    if (a.isFinishing()) {
      Logger.error("Activity is finishing, won't request permissions");
      return;
    }
    // The dialog reuses the file access strings.
    permissions = new String[] {Manifest.permission.POST_NOTIFICATIONS};
    a.requestPermissions(CaptureStrings.getString("Permission_FileAccess_Header"),
        CaptureStrings.getString("Permission_FileAccess_Text"),
        permissions).setCallback(callback);
  }

  /**
   * An activity that implements PermissionResultReceiver, but uses ActivityCompat to perform a permission check and
   * request. This implementation is subject to any behaviors driven by the implementation of ActivityCompat. Also, this
   * barebones implementation does not deal with the case where the activity is killed while waiting for the dialog.
   */
  public static abstract class PermissionUtilActivity extends FragmentActivity implements
      PermissionUtil.PermissionResultReceiver {

    private final SparseArray waiters = new SparseArray();

    @Override public void awaitPermissionResult(OnPermissionResultWaiter waiter, int requestCode) {
      synchronized (waiters) {
        OnPermissionResultWaiter existingListener = (OnPermissionResultWaiter) waiters.get(requestCode);
        // Since all requests share one code, a second waiter is not registered while one is pending;
        // its result completes as denied.
        if (existingListener != null && existingListener != waiter) {
          Logger.warning("Attempting to insert duplicate listener for requestCode!");
          waiter.asyncResult.setValue(PermissionResult.PERMISSION_DENIED);
          return;
        }
        waiters.put(requestCode, waiter);
      }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
      super.onRequestPermissionsResult(requestCode, permissions, grantResults);
      OnPermissionResultWaiter waiter;
      synchronized (waiters) {
        waiter = (OnPermissionResultWaiter) waiters.get(requestCode);
        // Removed on delivery, so each waiter gets at most one result and the code can be used
        // again.
        waiters.remove(requestCode);
      }
      if (waiter != null) {
        waiter.onPermissionResult(this, permissions, grantResults);
      }
    }
  }

}
