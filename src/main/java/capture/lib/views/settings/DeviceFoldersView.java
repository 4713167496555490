/*
 * Receives the device-folder rows that DeviceFoldersBinder decides to display.
 */
package capture.lib.views.settings;

import com.google.common.collect.ImmutableList;

public interface DeviceFoldersView {

  void setItems(ImmutableList<DeviceFolderItem> items);
}
