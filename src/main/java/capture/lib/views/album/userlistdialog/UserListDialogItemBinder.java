/*
 * Renders one user-list entry. bind shows a localized label in place of an empty main-user name
 * and appends an owner suffix for owners. It pushes the label only when it differs from the last
 * one pushed, then always passes the id and base name to an icon binder obtained from the parent
 * at construction.
 */
package capture.lib.views.album.userlistdialog;

import capture.lib.CaptureStrings;
import capture.lib.state.derived.UserListDialogSelector;
import capture.lib.util.AlbumUtils;
import capture.lib.util.Identifiable;
import capture.lib.views.misc.UserIconBinder;
import capture.lib.views.misc.UserIconView;

import com.google.common.base.Objects;

/**
 * Binder for a single item within a user list dialog entry.
 */
public class UserListDialogItemBinder {
  private final UserListDialogItemView itemView;
  private final UserIconBinder iconBinder;
  /**
   * Starts as null, so the first bind always sets the name.
   */
  private String prevName;

  UserListDialogItemBinder(
      UserListDialogBinder parent,
      UserListDialogItemView itemView,
      UserIconView userIconView) {
    this.itemView = itemView;
    this.iconBinder = parent.createUserIconBinder(userIconView);
  }

  public void bind(Identifiable item) {
    UserListDialogSelector.UserListEntry entry = (UserListDialogSelector.UserListEntry) item;
    String name = AlbumUtils.isEmptyMainUserName(entry.id, entry.name)
        ? CaptureStrings.getString("Main_Me") : entry.name;
    // Example: name "Ann" with owner true gives "Ann (" + the owner string + ")".
    String fullName = entry.owner
        ? String.format("%s (%s)", name, CaptureStrings.getString("Generic_Owner"))
        : name;
    if (!Objects.equal(prevName, fullName)) {
      prevName = fullName;
      itemView.setUserName(fullName);
    }
    // The icon gets the name without the owner suffix.
    iconBinder.bindUser(entry.id, name);
  }
}
