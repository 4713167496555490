/*
 * Shows a four-entry menu of photo sources and passes the user's choice to one of the abstract
 * goTo methods that subclasses implement. showAddPhotosMenu builds the menu from the delegate's
 * target, its read-only status and the platform. AddMenuHandler turns the chosen index into a
 * Source, records it and calls the matching method. Cancelling the menu calls the delegate's
 * onAddPhotosCancel. setDelegate must be called first, because both the menu builder and the
 * handler read the delegate without a null check.
 */
package capture.lib.views.misc;

import capture.lib.CaptureStrings;
import capture.lib.DialogDisplayer;
import capture.lib.platform.PlatformDelegate;

import com.google.j2objc.annotations.Weak;

public abstract class BaseAddPhotosHelper {
    public enum Source { ADD_FROM_CAPTURE, ADD_FROM_CAMERA, ADD_FROM_LIBRARY, ADD_FROM_OTHER_APP }

    /**
     * Carries the j2objc Weak annotation, so translated Objective-C code keeps no strong reference
     * to the delegate.
     */
    protected @Weak Delegate delegate;
    /**
     * Set on every menu choice; choosePhotoForPotm leaves it unchanged, so it keeps the last menu
     * choice.
     */
    protected Source activeSource;
    private final DialogDisplayer dialogDisplayer;
    private final PlatformDelegate platformDelegate;

    private class AddMenuHandler implements DialogDisplayer.MenuItem.Handler {
        @Override public void onChoice(int index) {
            // The index is mapped onto Source declaration order, so the menu items must stay in
            // the enum's order; an index past the last constant throws before the switch runs.
            activeSource = Source.values()[index];
            switch(activeSource) {
                case ADD_FROM_CAPTURE:
                    goToAddFromCapture();
                    break;
                case ADD_FROM_CAMERA:
                    // Only the camera path reports failure: a false return shows an OK snackbar
                    // with the camera-failed message.
                    if (goToAddFromCamera() == false) {
                        delegate.getSnackbarBinder().showOkSnackbarForMessage(CaptureStrings.getString("Generic_AddCameraFailed"));
                    }
                    break;
                case ADD_FROM_LIBRARY:
                    goToAddFromLibrary();
                    break;
                case ADD_FROM_OTHER_APP:
                    goToAddFromExternalApps();
                    break;
                default:
                    throw new RuntimeException("Invalid add menu item: " + activeSource);
            }
        }
    }

    public interface Delegate {
        SnackbarBinder getSnackbarBinder();
        long getTargetFileCollectionId();
        boolean isReadOnlyUser();
        void onPrepareToAddPhotos(int photoCount);
        void onPhotosAdded(int photoCount, int duplicateCount, Source source);
        void onAddPhotosCancel();
    }

    protected BaseAddPhotosHelper(DialogDisplayer dialogDisplayer, PlatformDelegate platformDelegate) {
        this.dialogDisplayer = dialogDisplayer;
        this.platformDelegate = platformDelegate;
    }

    public void setDelegate(Delegate delegate) {
        this.delegate = delegate;
    }

    /**
     * True only when the target collection id equals 2; isTargetingAlbum negates it, so every
     * other id counts as an album.
     */
    protected boolean isTargetingTimeline() {
        return delegate.getTargetFileCollectionId() == 2L;
    }

    protected boolean isTargetingAlbum() {
        return !isTargetingTimeline();
    }

    public void choosePhotoForPotm() {
        goToAddFromCapture();
    }

    public void showAddPhotosMenu() {
        boolean isIos = "iOS".equals(platformDelegate.getPlatform());

        // The capture entry gets 0 only for an album target and a user who is not read-only, and 4
        // otherwise; the camera entry gets 0 only when hasCamera is true. The library label
        // depends on the platform string being exactly "iOS".
        dialogDisplayer.showMenu(
                CaptureStrings.getString("Generic_AddPhotosFrom"),
                new AddMenuHandler(),
                () -> delegate.onAddPhotosCancel(),
                new DialogDisplayer.MenuItem(
                    CaptureStrings.getString("AppTitle"),
                    Source.ADD_FROM_CAPTURE,
                    19,
                    "add_from_capture",
                    isTargetingAlbum() && !delegate.isReadOnlyUser() ? 0 : 4
                ),
                new DialogDisplayer.MenuItem(
                    CaptureStrings.getString("Generic_Camera"),
                    Source.ADD_FROM_CAMERA,
                    4,
                    "add_from_camera",
                    platformDelegate.hasCamera() ? 0 : 4
                ),
                new DialogDisplayer.MenuItem(
                    isIos ? CaptureStrings.getString("Generic_PhotosLibrary") : CaptureStrings.getString("Generic_Gallery"),
                    Source.ADD_FROM_LIBRARY,
                    21,
                    "add_from_library"
                ),
                new DialogDisplayer.MenuItem(
                    CaptureStrings.getString("Generic_ExternalApp"),
                    Source.ADD_FROM_OTHER_APP,
                    20,
                    "add_from_external_app"
                )
        );
    }

    protected abstract boolean goToAddFromCamera();
    protected abstract void goToAddFromCapture();
    protected abstract void goToAddFromLibrary();
    protected abstract void goToAddFromExternalApps();
}
