/*
 * Keeps the profile header in step with app state: photo, video and album counts, the profile
 * photo, beta status and user name. selectDerivedState reads every input from the SelectorContext
 * first, then returns a runnable that writes only the groups whose values changed. It compares
 * against prev* fields that the runnable itself updates. The first pass, detected when
 * selectPrev(this) is null, writes every group. editNameWasCompleted sends a non-blank name to
 * AccountService and records analytics when the call succeeds.
 */
package capture.lib.views.me;

import capture.lib.analytics.Analytics;
import capture.lib.logger.Logger;
import capture.lib.media.ImageBinder;
import capture.lib.media.ImageFetcher;
import capture.lib.redux.SelectorContext;
import capture.lib.redux.UpdateCoordinator;
import capture.lib.services.AccountService;
import capture.lib.state.AlbumsState;
import capture.lib.state.SettingsState;
import capture.lib.state.TimelineState;
import capture.lib.state.derived.ProfileDisplaySelector;
import capture.lib.state.derived.SettingSelector;
import capture.lib.views.BaseUpdatingViewBinder;

import com.google.common.base.Objects;

import java.text.NumberFormat;

/**
 * Binds ProfileView
 */
public class ProfileBinder
    extends BaseUpdatingViewBinder
{
    //
    // Data
    //

    private final ProfileView view;
    private final AccountService accountService;
    private final Analytics analytics;
    private final NumberFormat numberFormat;

    /**
     * Bound to this view; its callback delivers the fetched image through setProfilePhoto.
     */
    private final ImageBinder profilePhotoBinder;

    //
    // State
    //

    private String prevPhotosCountText;
    /**
     * These fields hold the last texts and name sent to the view and are written only inside the
     * update runnable.
     */
    private String prevVideosCountText;
    private String prevAlbumCountText;
    private String prevUserName;

    //
    // Construction
    //

    public ProfileBinder(
        ProfileView view,
        ImageFetcher imageFetcher,
        UpdateCoordinator updateCoordinator,
        AccountService accountService,
        Analytics analytics)
    {
        super(updateCoordinator);
        this.view = view;
        this.accountService = accountService;
        this.analytics = analytics;

        this.profilePhotoBinder = ImageBinder.from(
            imageFetcher,
            view,
            (target, image) -> target.setProfilePhoto(image));

        // Uses the default locale, so 12345 formats as "12,345" in US English.
        this.numberFormat = NumberFormat.getNumberInstance();
    }

    //
    // Updating
    //

    @Override
    public Runnable selectDerivedState(SelectorContext context) {
        //
        // Select input props
        //

        int photosCount =
            (int)context.select(TimelineState.syncedTimelinePhotosCountSelector);
        int videosCount =
            (int)context.select(TimelineState.syncedTimelineVideosCountSelector);
        int albumCount = (int)context.select(ProfileDisplaySelector.albumCountSelector);
        long profilePhotoId =
            (long)context.select(ProfileDisplaySelector.profilePhotoSelector);
        // Previous profile photo id, or null when there was no earlier selection; the runnable
        // compares it with the current id.
        Long prevProfilePhotoId =
            context.selectPrev(ProfileDisplaySelector.profilePhotoSelector);
        // Both visibility settings default to false, so the counts stay hidden unless a setting
        // turns them on.
        boolean canShowPhotosCount =
            (boolean)context.select(
                SettingSelector.setting(
                    1280L,
                    false));
        boolean canShowAlbumCount =
            (boolean)context.select(
                SettingSelector.setting(
                    1281L,
                    false));
        boolean isTimelineInitialized =
            (boolean)context.select(TimelineState.isInitializedSelector);
        boolean isAlbumsListInitialized =
            (boolean)context.select(AlbumsState.isInitializedSelector);
        Boolean isBetaUser = context.select(SettingsState.isBetaUserSelector);
        // Null on the first pass, which forces every group below to write to the view.
        boolean isFirst = (context.selectPrev(this) == null);
        // Worked out here from the previous and current selections, so the runnable does not need
        // its own beta field.
        boolean areBetaUserStatesSame = Objects.equal(
            isBetaUser,
            (Boolean)context.selectPrev(SettingsState.isBetaUserSelector));
        String userName = context.select(ProfileDisplaySelector.userNameSelector);

        //
        // Return update function
        //

        return () -> {
            //
            // Group: gallery summary
            //

            String photosCountText = "";
            String videosCountText = "";
            // When the counts are hidden or still loading the text stays empty.
            if (canShowPhotosCount && isTimelineInitialized) {
                photosCountText = this.numberFormat.format(photosCount);
                videosCountText = this.numberFormat.format(videosCount);
            }
            String albumCountText = "";
            if (canShowAlbumCount && isAlbumsListInitialized) {
                albumCountText = this.numberFormat.format(albumCount);
            }

            // The photo and video texts are written together: a change in either one sends both
            // again.
            if (isFirst ||
                !(Objects.equal(photosCountText, this.prevPhotosCountText) &&
                    Objects.equal(videosCountText, this.prevVideosCountText))) {
                this.prevPhotosCountText = photosCountText;
                this.view.setPhotoCount(photosCountText);
                this.prevVideosCountText = videosCountText;
                this.view.setVideoCount(videosCountText);
            }
            if (isFirst ||
                !Objects.equal(albumCountText, this.prevAlbumCountText)) {
                this.prevAlbumCountText = albumCountText;
                this.view.setAlbumCount(albumCountText);
            }

            //
            // Group: profile photo
            //

            if (isFirst ||
                (prevProfilePhotoId == null ||
                    prevProfilePhotoId != profilePhotoId)) {
                // The id check above unboxes the Long, so equal ids compare by value. Positive ids
                // bind the small profile photo key; zero or negative ids pass null to the binder.
                if (profilePhotoId > 0) {
                    this.profilePhotoBinder.bindImage(
                        ImageFetcher.SMALL_USER_PROFILE_PHOTO_KEY);
                } else {
                    this.profilePhotoBinder.bindImage(null);
                }
            }

            //
            // Group: beta status
            //

            if (isFirst ||
                !areBetaUserStatesSame) {
                this.view.setBetaStatus(isBetaUser);
            }

            //
            // Group: user name
            //

            if (!isFirst &&
                Objects.equal(userName, this.prevUserName)) {
                // This return ends only the runnable, so the user-name group must stay last or it
                // would skip any groups placed after it.
                return;
            }

            // Only display the user name if it is set
            if (!userName.isEmpty()) {
                this.view.setName(userName);
            }

            // Recorded even when the name is empty, so a later non-empty name counts as a change
            // and is shown.
            this.prevUserName = userName;
        };
    }

    //
    // Actions
    //

    public void editNameWasCompleted(String name) {
        // Instance shortcut that passes this binder's analytics and account service to the static
        // variant.
        ProfileBinder.editNameWasCompleted(name, this.analytics, this.accountService);
    }

    public static void editNameWasCompleted(
        String name, Analytics analytics, AccountService accountService)
    {
        // Blank or whitespace-only names such as "   " are dropped without calling the service.
        if (name.trim().length() == 0) {
            return;
        }
        // A failure is only logged, and a success reports nameAdded to analytics; the name is sent
        // untrimmed.
        accountService.setOwnerName(name).setCallback((ignoredArg, e) -> {
            if (e != null) {
                Logger.exception(e, "failed to set owner name");
            } else {
                analytics.nameAdded();
            }
        });
    }
}
