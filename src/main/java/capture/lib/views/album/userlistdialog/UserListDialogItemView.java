package capture.lib.views.album.userlistdialog;

/**
 * View managing the user items in a {@link UserListDialogView}.
 */
public interface UserListDialogItemView {

  /**
   * Receives the display name, including the owner suffix when the user owns the album.
   */
  void setUserName(String userName);
}
