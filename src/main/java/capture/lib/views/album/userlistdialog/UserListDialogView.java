package capture.lib.views.album.userlistdialog;

import capture.lib.state.derived.UserListDialogSelector;
import capture.lib.views.misc.UserIconView;

import java.util.List;

/**
 * View for a dialog listing users.
 */
public interface UserListDialogView {

  /**
   * Reconfigures the set of users to display on this dialog.
   */
  void setItems(List<UserListDialogSelector.UserListEntry> users);

  /**
   * Navigates back to the prior screen.
   */
  void navigateBack();

  /**
   * Sets the header of the view.
   */
  void setHeader(String header);

  /**
   * Called once per item view; the returned binder keeps state for that view across later binds.
   */
  interface UserListDialogItemBinderFactory {
    UserListDialogItemBinder createItemBinder(UserListDialogItemView itemView, UserIconView userIconView);
  }
}
