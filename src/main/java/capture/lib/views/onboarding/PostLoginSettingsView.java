/*
 * Declares the operations a post-login settings screen exposes: asking for and reporting file
 * permissions, opening app settings, and setting the mobile-data toggle and the consent header,
 * description and toggle.
 */
package capture.lib.views.onboarding;

import com.google.j2objc.annotations.ObjectiveCName;

public interface PostLoginSettingsView {

  boolean requestPermissions();
  @ObjectiveCName("showFilePermissionsDenied:")
  void showFilePermissionsDenied(boolean permissionsDenied);
  void openAppSettings();
  @ObjectiveCName("setUseMobileDataToggle:")
  void setUseMobileDataToggle(boolean useMobileData);
  @ObjectiveCName("setConsentHeaderLabel:")
  void setConsentHeaderLabel(String text);
  @ObjectiveCName("setConsentDescriptionLabel:")
  void setConsentDescriptionLabel(String text);
  /**
   * The Objective-C selector here is setConsentToggle:, not a name matching
   * setConsentToggleChecked, so iOS callers must use this shorter selector.
   */
  @ObjectiveCName("setConsentToggle:")
  void setConsentToggleChecked(boolean checked);
  @ObjectiveCName("setConsentToggleVisible:")
  void setConsentToggleVisible(boolean visible);

}
