/*
 * Guides the user to Samsung's battery settings. It shows an instruction dialog, and after that
 * dialog closes it tries to open the battery screen in one Samsung package, then in a second one.
 * If neither package has the screen, a dialog says the app is not installed.
 */
package capture.app.settings;

import android.content.ActivityNotFoundException;
import android.content.Intent;

import androidx.fragment.app.Fragment;

import capture.lib.CaptureStrings;
import capture.lib.DialogDisplayer;

public class SamsungBatteryOptimizationViewRedirector {
  private final Fragment hostFragment;
  private final DialogDisplayer dialogDisplayer;

  public SamsungBatteryOptimizationViewRedirector(
      Fragment hostFragment, DialogDisplayer dialogDisplayer) {
    this.hostFragment = hostFragment;
    this.dialogDisplayer = dialogDisplayer;
  }

  public void redirect() {
    dialogDisplayer
        .showDialog(
            null,
            CaptureStrings.getString("Samsung_DisableBatteryOptimizationInstructions"),
            DialogDisplayer.Button.Ok,
            null,
            null,
            null)
        .setCallback(
            (button, error) -> {
              try {
                tryLaunchBatteryActivity("com.samsung.android.lool");
              } catch (ActivityNotFoundException lool) {
                try {
                  tryLaunchBatteryActivity("com.samsung.android.sm");
                } catch (ActivityNotFoundException sm) {
                  dialogDisplayer.showDialog(
                      CaptureStrings.getString("Samsung_SmartManagerNotInstalledPhone"),
                      "",
                      DialogDisplayer.Button.Ok,
                      null,
                      null,
                      null);
                }
              }
            });
  }

  /**
   * Opens the battery activity by explicit class name inside the given package, so startActivity
   * throws ActivityNotFoundException when that package or class is absent, which redirect relies
   * on to try the next package.
   */
  private void tryLaunchBatteryActivity(String smartGuardSamsungPackage) {
    Intent intent = new Intent(Intent.ACTION_MAIN);
    intent.setClassName(smartGuardSamsungPackage, "com.samsung.android.sm.ui.battery.BatteryActivity");
    intent.addCategory(Intent.CATEGORY_LAUNCHER);
    hostFragment.startActivity(intent);
  }
}
