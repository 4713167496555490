/*
 * Keeps an album's sharing switches in step with the current album and writes the user's switch
 * changes back through AlbumsService. selectDerivedState schedules performUpdate, which either
 * renders the switches and share targets or, when sharing is on but the album name or owner name
 * is empty, turns sharing off in the album. A user change goes through maybeUpdatePermissions,
 * which may prompt for an album title and then an owner name before setPermissions stores the
 * result. Each change raises inhibitUpdates, and the service callback lowers it and re-renders, so
 * store-driven renders are skipped while changes are pending.
 */
package capture.lib.views.album;

import capture.lib.CaptureStrings;
import capture.lib.DialogDisplayer;
import capture.lib.analytics.Analytics;
import capture.lib.objectstore.objects.AlbumObject;
import capture.lib.platform.PlatformDelegate;
import capture.lib.redux.Selector;
import capture.lib.redux.SelectorContext;
import capture.lib.redux.UpdateCoordinator;
import capture.lib.services.AccountService;
import capture.lib.services.AlbumsService;
import capture.lib.state.SettingsState;
import capture.lib.state.State;
import capture.lib.state.StateStore;
import capture.lib.state.derived.album.CurrentAlbumSelectors;
import capture.lib.util.CaptureShareUtil;
import capture.lib.util.async.Function;
import capture.lib.views.BaseUpdatingViewBinder;
import capture.lib.views.me.ProfileBinder;

import com.google.common.base.Optional;
import com.google.common.base.Strings;

public class SharingOptionsBinder extends BaseUpdatingViewBinder {
    private final SharingOptionsView view;
    private final AlbumsService albumsService;
    private final PlatformDelegate platformDelegate;
    private final DialogDisplayer dialogDisplayer;
    private final StateStore stateStore;
    private final AccountService accountService;
    private final Analytics analytics;
    private AlbumObject currentAlbum;
    /**
     * True only while setToggleButtons runs. Any maybeUpdatePermissions call made during that time
     * returns early, so switches set from album data are not written back as user changes.
     */
    private boolean isPerformingToggleUpdate;
    /**
     * Ref count of pending permission changes; updates are skipped until all of them
     * are complete.
     */
    private int inhibitUpdates;
    /**
     * Refreshed on every selection and read later by the setPermissions callback. The share switch
     * is enabled only when this is false.
     */
    private Boolean isReadOnlyUser;

    public SharingOptionsBinder(SharingOptionsView view, UpdateCoordinator updateCoordinator,
        AlbumsService albumsService, PlatformDelegate platformDelegate,
        DialogDisplayer dialogDisplayer, StateStore stateStore,
        AccountService accountService, Analytics analytics) {
        super(updateCoordinator);
        this.view = view;
        this.albumsService = albumsService;
        this.platformDelegate = platformDelegate;
        this.dialogDisplayer = dialogDisplayer;
        this.stateStore = stateStore;
        this.accountService = accountService;
        this.analytics = analytics;
    }

    @Override public void startListeningForUpdates() {
        super.startListeningForUpdates();
        updateCoordinator.updateSynchronously();
    }

    @Override
    public Runnable selectDerivedState(SelectorContext selectorContext) {
        Selector<Optional<AlbumObject>> currentAlbumSelector = CurrentAlbumSelectors.currentAlbumObjectSelector;
        final Optional<AlbumObject> currentAlbum =
            selectorContext.select(currentAlbumSelector);

        Selector<Boolean> isReadOnlySelector = SettingsState.isReadOnlyUserSelector;
        isReadOnlyUser = selectorContext.select(isReadOnlySelector);

        // An update is triggered on the first run, on a new album Optional instance (compared by
        // reference), or on a changed read-only flag.
        boolean shouldUpdate = selectorContext.selectPrev(this) == null ||
            selectorContext.selectPrev(currentAlbumSelector) != currentAlbum ||
            !isReadOnlyUser.equals(selectorContext.selectPrev(isReadOnlySelector));
        if (!shouldUpdate) {
            return UpdateCoordinator.noop;
        }

        if (!currentAlbum.isPresent()) {
            return UpdateCoordinator.noop;
        }
        return () -> performUpdate(currentAlbum.get(), !isReadOnlyUser);
    }

    private void performUpdate(AlbumObject albumObject, boolean isSharingSwitchEnabled) {
        // Renders coming from the store are dropped here. The setPermissions callback lowers the
        // count and calls this again with the binder's currentAlbum.
        if (inhibitUpdates > 0) {
            // skip updates while we reconcile stuff internally
            return;
        }

        if (!albumObject.equals(currentAlbum)) {
            currentAlbum = albumObject;
        }

        // sharing allowed, but album name or owner name not filled in yet:
        // turn sharing off in the data model
        if (currentAlbum.isSharingAllowed() && (Strings.isNullOrEmpty(currentAlbum.getName()) ||
            !isOwnerNameSet())) {
            // Calls the service directly rather than through setPermissions, so inhibitUpdates is
            // not touched. The photo and comment switches keep their current view values, and
            // nothing is rendered on this pass.
            albumsService.setPermissions(currentAlbum.id,
                false /* is sharing allowed */,
                view.isLetOthersAddPhotosSwitchChecked(),
                view.isLetOthersAddCommentsSwitchChecked()).ignore();
            return;
        }

        isPerformingToggleUpdate = true;
        view.setToggleButtons(currentAlbum.isSharingAllowed(),
            currentAlbum.areCommentsAllowed(), currentAlbum.areUploadsAllowed());
        isPerformingToggleUpdate = false;

        if (currentAlbum.isSharingAllowed()) {
            view.setSharingDetailsVisible(true);
            view.setShareTargetsVisible(true);

            // Share targets need a link, so they are set up only once the album has a remote id;
            // the sharing section is still shown without one.
            if (currentAlbum.hasRemoteId()) {
                String albumUrl = CaptureShareUtil.generateUrlForAlbum(
                    platformDelegate, currentAlbum.getRemoteId());

                String ownershipText = currentAlbum.getName();
                view.setUpShareTargets(albumUrl, ownershipText);
            }
        } else {
            view.setSharingDetailsVisible(false);
            view.setShareTargetsVisible(false);
        }
        // Skipped on the reset path above, so a reset pass leaves the switch's enabled state
        // unchanged.
        view.setEnabledShareAlbum(isSharingSwitchEnabled);
    }

    public void maybeUpdatePermissions() {
        // Returns early when no album has been rendered yet or the toggles are being set from
        // album data; nothing is written and inhibitUpdates is unchanged.
        if (currentAlbum == null || isPerformingToggleUpdate) {
            return;
        }
        // Raised before any prompt; only the setPermissions callback lowers it again.
        inhibitUpdates++;

        if (view.isShareAlbumSwitchChecked()) {
            // Sharing needs a title, so a null or empty name opens the name popup, with the same
            // function passed in both callback slots.
            if (currentAlbum.getName() == null || currentAlbum.getName().length() <= 0) {
                // if we're going to be sharing, an album title is required to be set
                Function<String, Void> newTitleValue = value -> {
                    String newTitle = value;

                    albumsService.setTitle(currentAlbum.id, newTitle).ignore();
                    // The title is saved exactly as entered, but its validity is judged on the
                    // trimmed text. For example, "  " is saved, counts as blank, turns sharing off
                    // and shows the dialog.
                    boolean newTitleValid = newTitle.trim().length() > 0;
                    setPermissions(newTitleValid);

                    if (!newTitleValid) {
                        // setting the name to blank turns sharing back off
                        // and we have to show the user some actionable feedback saying they need
                        // to set a name identifying this album to continue sharing
                        dialogDisplayer.showDialog(null, CaptureStrings.getString("Album_UnnamedAlbumsCantBeShared"),
                            DialogDisplayer.Button.Ok, CaptureStrings.getString("Generic_Ok"), null, null);
                    } else {
                        maybeSetOwnerName();
                    }
                    return null;
                };

                AlbumNameChangeProps albumNameChangeProps =
                    new AlbumNameChangeProps(
                        CaptureStrings.getString("Album_SetAlbumName"),
                        currentAlbum.getName() != null ? currentAlbum.getName() : "",
                        CaptureStrings.getString("Album_Name"),
                        newTitleValue,
                        newTitleValue,
                        CaptureStrings.getString("Generic_Ok"),
                        CaptureStrings.getString("Generic_Cancel"));

                view.showAlbumNameChangePopup(albumNameChangeProps);
            } else {
                // The album already has a title, so only the owner name remains to check.
                maybeSetOwnerName();
            }
        } else {
            // Turning sharing off needs no prompts.
            setPermissions(false /* newPermissionsAreAllowSharing */);
        }
    }

    public boolean isPerformingToggleUpdate() {
        return isPerformingToggleUpdate;
    }

    private void maybeSetOwnerName() {
        State state = stateStore.getState();
        String ownerName = state.account.ownerName;
        // With no owner name, the dialog's result decides. A non-blank name is saved through
        // ProfileBinder and the share switch is read again, while a null or blank name turns
        // sharing off and shows why.
        if (Strings.isNullOrEmpty(ownerName)) {
            Function<String, Void> ownerNameSetFunction = value -> {
                String newOwnerName = value;
                if (newOwnerName != null && !newOwnerName.trim().isEmpty()) {
                    ProfileBinder.editNameWasCompleted(newOwnerName, analytics, accountService);
                    setPermissions(view.isShareAlbumSwitchChecked());
                } else {
                    setPermissions(false);
                    dialogDisplayer.showDialog(
                        CaptureStrings.getString("Album_Username_Required_Share"), null,
                        DialogDisplayer.Button.Ok, null, null, null);
                }
                return null;
            };

            view.openEditUserNameDialog(ownerName, ownerNameSetFunction);
        } else {
            // Reads the share switch at this point rather than assuming it is on.
            setPermissions(view.isShareAlbumSwitchChecked());
        }
    }

    private void setPermissions(boolean sharingAllowed) {
        // Only the sharing flag comes from the argument; the photo and comment permissions are
        // read from the view's switches at call time.
        albumsService.setPermissions(currentAlbum.id,
            sharingAllowed /* is album sharing allowed */,
            view.isLetOthersAddPhotosSwitchChecked(),
            view.isLetOthersAddCommentsSwitchChecked())
            .setCallback((result, error) -> {
                // The result and error are not inspected. The count drops by one, and the screen
                // re-renders with the stored album and read-only flag.
                inhibitUpdates--;
                performUpdate(currentAlbum, !isReadOnlyUser);
            });
    }

    private boolean isOwnerNameSet() {
        final State state = stateStore.getState();
        final String ownerName = state.account.ownerName;
        return !Strings.isNullOrEmpty(ownerName);
    }
}
