/*
 * Keeps a user-list dialog view in step with application state. On each update pass,
 * selectDerivedState compares the current and previous selected user list and header, plus this
 * binder's own previous value. It returns a runnable that pushes only what changed, closes the
 * dialog when a non-empty list becomes empty, or returns a shared no-op. It also creates the
 * per-item binders and their icon binders, which share its image fetcher and executor.
 */
package capture.lib.views.album.userlistdialog;

import capture.lib.media.ImageFetcher;
import capture.lib.redux.Selector;
import capture.lib.redux.SelectorContext;
import capture.lib.redux.UpdateCoordinator;
import capture.lib.state.derived.UserListDialogSelector;
import capture.lib.views.BaseUpdatingViewBinder;
import capture.lib.views.misc.UserIconBinder;
import capture.lib.views.misc.UserIconBinderFactory;
import capture.lib.views.misc.UserIconView;

import java.util.List;
import java.util.concurrent.Executor;

/**
 * Class responsible for binding a {@link UserListDialogView} to the application state.
 */
public class UserListDialogBinder extends BaseUpdatingViewBinder implements UserListDialogView.UserListDialogItemBinderFactory, UserIconBinderFactory {
  private final Executor tpExecutor;
  private final ImageFetcher imageFetcher;
  private final UserListDialogView view;
  private final Selector userListSelector;
  private final Selector headerSelector;

  public UserListDialogBinder(
      UpdateCoordinator coordinator,
      ImageFetcher imageFetcher,
      Executor tpExecutor,
      UserListDialogView view,
      int dialogKind) {
    super(coordinator);
    this.imageFetcher = imageFetcher;
    this.tpExecutor = tpExecutor;
    this.view = view;
    // Both selectors come from dialogKind, so the list and header shown depend on the kind passed
    // in.
    this.userListSelector = UserListDialogSelector.usersSelectorForKind(dialogKind);
    this.headerSelector = UserListDialogSelector.headerSelectorForKind(dialogKind);
  }

  @Override
  public Runnable selectDerivedState(SelectorContext sc) {
    List curUsers = (List) sc.select(userListSelector);
    String curHeader = (String) sc.select(headerSelector);
    List prevUsers = (List) sc.selectPrev(userListSelector);
    // With no previous value for this binder, the pass is treated as the first one, and both the
    // items and the header are pushed.
    Object prevBinder = sc.selectPrev(this);
    boolean init = prevBinder == null;
    // Changes are found by reference, not by contents, so a new list with equal entries still
    // counts as changed.
    boolean userListChanged = curUsers != prevUsers;
    // Example: 3 users before and 0 now closes the dialog; a list that was already empty or null
    // before stays open.
    boolean shouldClose = userListChanged && prevUsers != null && prevUsers.size() > 0 && curUsers.size() == 0;
    boolean headerChanged = curHeader != sc.selectPrev(headerSelector);
    if (init || userListChanged || headerChanged) {
      // Update required.
      return () -> {
        // Closing takes precedence, so neither items nor header are set on that pass.
        if (shouldClose) {
          UserListDialogBinder.this.view.navigateBack();
        } else {
          if (init || userListChanged) UserListDialogBinder.this.view.setItems(curUsers);
          if (init || headerChanged) UserListDialogBinder.this.view.setHeader(curHeader);
        }
      };
    }

    return UpdateCoordinator.noop;
  }

  @Override
  public UserListDialogItemBinder createItemBinder(UserListDialogItemView userListItemView, UserIconView userIconView) {
    return new UserListDialogItemBinder(this, userListItemView, userIconView);
  }

  @Override
  public UserIconBinder createUserIconBinder(UserIconView userIconView) {
    // Every icon binder gets this binder's fetcher and executor.
    return new UserIconBinder(userIconView, imageFetcher, tpExecutor);
  }

  public void onCloseClicked() {
    view.navigateBack();
  }
}
