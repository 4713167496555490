/*
 * Builds the album header's display state from fourteen store selectors and pushes only the
 * changed parts onto an AlbumHeaderView. The static selector maps the current album, its file
 * count and time span, subscribers, users, locale and settings into an immutable ViewProps, or a
 * shared invisible instance when no album is current. bind compares each field with the props it
 * last applied and calls the matching view setter only on a change, treating the first call as a
 * full refresh. Header clicks and user-icon creation are forwarded to the owning AlbumBinder.
 */
package capture.lib.views.album;

import capture.lib.CaptureStrings;
import capture.lib.analytics.Analytics;
import capture.lib.objectstore.objects.AlbumObject;
import capture.lib.objectstore.objects.UserObject;
import capture.lib.platform.AppSettingsService;
import capture.lib.redux.MappingSelector14;
import capture.lib.redux.Selector;
import capture.lib.services.PotmHelper;
import capture.lib.state.AlbumsState;
import capture.lib.state.DeviceState;
import capture.lib.state.SettingsState;
import capture.lib.state.derived.album.AlbumListSelectors;
import capture.lib.state.derived.album.CurrentAlbumSelectors;
import capture.lib.util.AlbumUtils;
import capture.lib.util.Pair;
import capture.lib.util.SparseArray;
import capture.lib.views.misc.UserIconBinder;
import capture.lib.views.misc.UserIconBinderFactory;
import capture.lib.views.misc.UserIconView;

import com.google.common.base.Objects;
import com.google.common.base.Optional;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Lists;

import java.util.List;
import java.util.Locale;
import java.util.Set;

public class AlbumHeaderBinder implements UserIconBinderFactory {
    /**
     * Parameter order in map follows the selector order here, so adding or moving a selector means
     * changing both lists together.
     */
    static final Selector headerPropsSelector = new MappingSelector14<Integer, Pair<Double, Double>,
            Optional<AlbumObject>, Boolean, List<UserObject>, Set<Long>, SparseArray<UserObject>, Locale,
            Boolean, Boolean, Boolean, Boolean, Integer, Boolean, ViewProps>(
            CurrentAlbumSelectors.nonDeletedCurrentAlbumFilesCountSelector,
            CurrentAlbumSelectors.timeSpanOfFilesInCurrentAlbumSelector,
            CurrentAlbumSelectors.currentAlbumObjectSelector, AlbumsState.selectModeSelector,
            CurrentAlbumSelectors.albumSubscribersSelector, AlbumListSelectors.idsOfAlbumsWithDirtyFilesSelector,
            AlbumsState.allUsersSelector, DeviceState.localeSelector, CurrentAlbumSelectors.emptyPlaceholderVisibleSelector,
            AlbumBinder.allFilesSelectedSelector, PotmHelper.isPotmAlbum,
            SettingsState.appSetting("potmHasKeptOrLeft", false),
            SettingsState.appSetting("potmSubmitPhotoStage", 0), SettingsState.isReadOnlyUserSelector) {
        @Override
        public ViewProps map(Integer filesCount, Pair<Double, Double> timeSpanPair,
                             Optional<AlbumObject> albumObjectOptional, Boolean selectMode,
                             List<UserObject> subscribers, Set<Long> idsWithDirty,
                             SparseArray<UserObject> allUsers, Locale locale,
                             Boolean headerPlaceholderVisible, Boolean allFilesSelected, Boolean isPotmAlbum,
                             Boolean hasSeenPotmAlbum, Integer submitPhotoStage, Boolean isCurrentUserReadOnly) {
            // With no current album, every field is empty or false, including headerVisible, so
            // the header is hidden.
            if (!albumObjectOptional.isPresent()) {
                return ViewProps.INVISIBLE;
            }
            final AlbumObject album = albumObjectOptional.get();
            boolean shared = album.isSharingAllowed();
            String name = album.getName();
            UserObject albumOwner = allUsers.get(album.owner);
            // The owner is resolved through the all-users map and passed with the time span and
            // count to build the status line.
            String statusText = AlbumUtils.getStatusTextForAlbumHeader(timeSpanPair.first, timeSpanPair.second,
                    filesCount, locale, shared, albumOwner);
            List<UserObject> subsToShow;
            // A list of zero or one subscriber is kept unchanged.
            if (isPotmAlbum && subscribers.size() > 1) {
                // Only show one user on PotM albums
                subsToShow = Lists.newArrayList(subscribers.get(0));
            } else {
                subsToShow = subscribers;
            }
            // Contributors show for a shared album, for two or more subscribers, or for one
            // subscriber who isn't the owner; an unshared album whose only subscriber is its
            // owner, or that has none, hides them.
            boolean contributorsVisible = shared || subsToShow.size() > 1 || (subsToShow.size() > 0 && subsToShow.get(0).getId() != album.owner);
            // Dirty when the album id is among albums with dirty files, or when it is a PotM album
            // whose submit stage setting equals 2.
            boolean isDirty = idsWithDirty.contains(album.id) || (isPotmAlbum && submitPhotoStage == 2);
            return new ViewProps(true, name, CaptureStrings.getString("Album_SetAlbumName"), statusText, subsToShow, contributorsVisible,
                    selectMode, isDirty, headerPlaceholderVisible, allFilesSelected, isPotmAlbum, hasSeenPotmAlbum, isCurrentUserReadOnly);
        }
    };
    private final AlbumHeaderView view;
    private final AlbumBinder albumBinder;
    private final Analytics analytics;
    private final AppSettingsService appSettingsService;
    /**
     * Props last applied to the view; null until the first bind, which makes that bind push every
     * field.
     */
    private ViewProps currProps;

    AlbumHeaderBinder(AlbumBinder albumBinder, AlbumHeaderView view, Analytics analytics,
            AppSettingsService appSettingsService) {
        // Only the view is checked for null; the other collaborators are stored as given.
        if (view == null) throw new IllegalArgumentException("view was null");
        this.albumBinder = albumBinder;
        this.analytics = analytics;
        this.appSettingsService = appSettingsService;
        this.view = view;
    }

    /**
     * Icon binders come from the album binder, so header icons share its setup.
     */
    @Override public UserIconBinder createUserIconBinder(UserIconView userIconView) {
        return albumBinder.createUserIconBinder(userIconView);
    }

    public void showListOfSubscribers() {
        albumBinder.showListOfSubscribers();
    }

    public void onAddPhotosClicked() {
        albumBinder.onAddPhotosClicked();
    }

    public void onSelectAllClicked() {
        albumBinder.toggleSelectAll();
    }

    public void onSetTitleClicked() {
        albumBinder.showAlbumNameChangePopup();
    }

    /**
     * Applies props to the view by diffing against the previous props, then keeps them for the
     * next call.
     */
    public void bind(ViewProps props) {
        if (props == null) {
            // Null props are ignored, leaving both the view and the stored props unchanged.
            return;
        }
        boolean force = currProps == null;

        // Apply updates if anything (that we care about) changed!
        if (force || !Objects.equal(currProps.headerVisible, props.headerVisible)) {
            view.setHeaderVisible(props.headerVisible);
        }

        if (force || !Objects.equal(currProps.name, props.name)) {
            view.setName(props.name);
        }

        if (force || !Objects.equal(currProps.namePlaceholder, props.namePlaceholder)) {
            view.setNamePlaceholder(props.namePlaceholder);
        }

        if (force || !Objects.equal(currProps.statusText, props.statusText)) {
            view.setStatusText(props.statusText);
        }

        if (force || !Objects.equal(currProps.contributorsVisible, props.contributorsVisible)) {
            view.setContributorsVisible(props.contributorsVisible);
        }

        // Objects.equal on lists compares element by element, so a new list with the same users
        // does not reset the view.
        if (force || !Objects.equal(currProps.userList, props.userList)) {
            view.setContributorUsers(props.userList);
        }

        if (force || !Objects.equal(currProps.isDirty, props.isDirty)) {
            view.setDirty(props.isDirty);
        }

        // On the first bind select mode is pushed only when true, so a false initial value leaves
        // the view as it is; after that it is pushed on any change.
        if ((force && props.selectMode) || !force && !Objects.equal(currProps.selectMode, props.selectMode)) {
            view.setSelectMode(props.selectMode);
        }

        if (force || currProps.isEmptyPlaceholderVisible != props.isEmptyPlaceholderVisible) {
            view.setEmptyPlaceholderVisible(props.isEmptyPlaceholderVisible);
        }

        if (force || currProps.isReadOnlyUser != props.isReadOnlyUser) {
            // The add-photos button in the empty placeholder is shown exactly when the user isn't
            // read-only.
            view.setEmptyPlaceholderAddPhotosButtonVisible(!props.isReadOnlyUser);
        }

        if (force || currProps.allFilesSelected != props.allFilesSelected) {
            view.setAllFilesSelectedIcon(props.allFilesSelected);
        }

        if (force || currProps.isPotmAlbum != props.isPotmAlbum) {
            view.setPotmEnabled(props.isPotmAlbum);
        }

        if (force || currProps.hasKeptPotmAlbum != props.hasKeptPotmAlbum) {
            view.setHasKeptPotmAlbum(props.hasKeptPotmAlbum);
        }

        // Runs once per binder, only if the first props bound are a PotM album; if the first props
        // are the invisible ones, a PotM album bound later logs nothing and resets nothing.
        if (force && props.isPotmAlbum) {
            analytics.backend().potmOpen();
            // Writes 0 under the potmSubmitPhotoStage key, the same key the selector reads for the
            // dirty flag.
            appSettingsService.edit().setInt("potmSubmitPhotoStage", 0).apply();
        }

        // Stored last, so every comparison above ran against the previous props.
        currProps = props;
    }

    /**
     * Immutable snapshot of everything the header shows; bind diffs two of these field by field.
     */
    public static final class ViewProps {
        /**
         * One shared instance for the no-album case, with an empty immutable user list rather than
         * null.
         */
        private static final ViewProps INVISIBLE = new ViewProps(false, "",
                "", "", ImmutableList.<UserObject>of(), false, false, false,
                false, false, false, false, false);
        final String name;
        private final String namePlaceholder;
        private final String statusText;
        private final List userList;
        private final boolean headerVisible;
        private final boolean contributorsVisible;
        private final boolean selectMode;
        private final boolean isDirty;
        private final boolean isEmptyPlaceholderVisible;
        private final boolean allFilesSelected;
        private final boolean isPotmAlbum;
        /**
         * Filled from the potmHasKeptOrLeft setting, which map receives under the name
         * hasSeenPotmAlbum.
         */
        private final boolean hasKeptPotmAlbum;
        private final boolean isReadOnlyUser;

        private ViewProps(boolean headerVisible, String name, String namePlaceholder, String statusText,
                          List userList, boolean contributorsVisible, boolean selectMode,
                          boolean isDirty, boolean isEmptyPlaceholderVisible, boolean allFilesSelected,
                          boolean isPotmAlbum, boolean hasKeptPotmAlbum, boolean isReadOnlyUser) {
            this.contributorsVisible = contributorsVisible;
            this.name = name;
            this.namePlaceholder = namePlaceholder;
            this.statusText = statusText;
            this.headerVisible = headerVisible;
            this.selectMode = selectMode;
            this.userList = userList;
            this.isDirty = isDirty;
            this.isEmptyPlaceholderVisible = isEmptyPlaceholderVisible;
            this.allFilesSelected = allFilesSelected;
            this.isPotmAlbum = isPotmAlbum;
            this.hasKeptPotmAlbum = hasKeptPotmAlbum;
            this.isReadOnlyUser = isReadOnlyUser;
        }
    }
}
