/*
 * Implements the library's Navigator on Android by turning each navigation request into an action
 * on the held activity. Most destinations open a separate activity through expandIntoActivity,
 * which builds an intent with typed extras, adds a scale-up animation from sourceView when one is
 * set, and starts the activity for a result under a request code. Tab, card and timestamp requests
 * go straight to the activity when it is a TabsActivity; otherwise they navigate up, or recreate
 * the parent task, with extras naming the target. Web pages, instants and collections are shown as
 * overlay fragments inside the current activity, and setSourceView and setContext change the state
 * that later calls read.
 */
package capture.app.deeplink;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.ContextThemeWrapper;
import android.view.View;

import androidx.core.app.ActivityOptionsCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;

import capture.app.App;
import capture.app.R;
import capture.app.RequestCode;
import capture.app.TabsActivity;
import capture.app.album.AlbumActivity;
import capture.app.collections.CollectionHighlightsFragment;
import capture.app.download.DownloadErrorsDisplayActivity;
import capture.app.photos.InstantsFragment;
import capture.app.settings.ExternalWebViewFragment;
import capture.app.settings.SettingsActivity;
import capture.app.upload.SecretUploaderActivity;
import capture.app.upload.UploadsActivity;
import capture.app.util.IntentUtil;
import capture.app.util.NavigationUtil;
import capture.app.util.ViewUtil;
import capture.lib.ServiceProvider;
import capture.lib.deeplink.DeeplinkRequest;
import capture.lib.deeplink.Navigator;
import capture.lib.logger.Logger;
import capture.lib.redux.UpdateCoordinator;

import java.util.UUID;

public class AndroidNavigator implements Navigator {

    /**
     * Given as the fragment's tag in browseUrl's transaction, while the next constant names the
     * back-stack entry, so a lookup by tag and a pop by back-stack name need different strings.
     */
    private static final String FRAGMENT_WEBVIEW = "fragmentWebview";
    private static final String FRAGMENT_EXTERNAL_WEBVIEW = "fragmentExternalWebview";

    /**
     * May be null; expandIntoActivity, goToInstants and goToCollection check for that, and
     * setContext replaces it for all later calls.
     */
    private Activity activity;
    // view used for scale transition animations
    private View sourceView;

    /**
     * Builds an explicit ACTION_VIEW intent aimed at TabsActivity, with the request's URI string
     * parsed into the intent data, so the deeplink is delivered to that activity rather than
     * resolved by the system.
     */
    public static Intent intentFrom(Context context, DeeplinkRequest request) {
        Intent intent = new Intent();
        intent.setAction(Intent.ACTION_VIEW);
        intent.setClass(context, capture.app.TabsActivity.class);
        intent.setData(Uri.parse(request.getUri()));
        return intent;
    }

    public AndroidNavigator(Activity activity) {
        this.activity = activity;
    }

    @Override
    public void goToSettings() {
        expandIntoActivity(SettingsActivity.class, RequestCode.SETTINGS);
    }

    /**
     * The settings destinations all open SettingsActivity under the same request code and differ
     * only in the ARG_OPTION integer that picks the section.
     */
    public void goToSecretSettings() {
        expandIntoActivity(SettingsActivity.class, RequestCode.SETTINGS, new IntentUtil.IntegerExtra("ARG_OPTION", SettingsActivity.OPTION_SECRET_SETTINGS));
    }

    @Override
    public void goToUploads() {
        expandIntoActivity(UploadsActivity.class, RequestCode.UPLOADS);
    }

    public void gotoFailedDownloadFiles() {
        expandIntoActivity(DownloadErrorsDisplayActivity.class, RequestCode.DOWNLOAD_FAIL);
    }

    @Override
    public void goToFreeUpSpace() {
        expandIntoActivity(SettingsActivity.class, RequestCode.SETTINGS, new IntentUtil.IntegerExtra("ARG_OPTION", SettingsActivity.OPTION_FREE_UP_SPACE));
    }

    @Override
    public void goToBuyMoreStorage() {
        expandIntoActivity(SettingsActivity.class, RequestCode.SETTINGS, new IntentUtil.IntegerExtra("ARG_OPTION", SettingsActivity.OPTION_BUY_MORE_SPACE));
    }

    @Override
    public void goToDeviceFolders() {
        expandIntoActivity(SettingsActivity.class, RequestCode.SETTINGS, new IntentUtil.IntegerExtra("ARG_OPTION", SettingsActivity.OPTION_DEVICE_FOLDERS));
    }

    @Override
    public void goToBeta() {
        expandIntoActivity(SettingsActivity.class, RequestCode.SETTINGS, new IntentUtil.IntegerExtra("ARG_OPTION", SettingsActivity.OPTION_BETA));
    }

    @Override
    public void goToSecretUploader() {
        expandIntoActivity(SecretUploaderActivity.class, RequestCode.SECRET_UPLOADER);
    }

    /**
     * Passes both ids so AlbumActivity receives the entry to open as well as the album.
     */
    @Override
    public void goToAlbumPhoto(long albumId, long entryId) {
        expandIntoActivity(AlbumActivity.class, RequestCode.ALBUM,
                new IntentUtil.LongExtra("ARG_ALBUM_ID", albumId),
                new IntentUtil.LongExtra("ARG_ENTRY_ID", entryId)
        );
    }

    @Override
    public void goToAlbum(long albumId) {
        expandIntoActivity(AlbumActivity.class, RequestCode.ALBUM,
                new IntentUtil.LongExtra("ARG_ALBUM_ID", albumId)
        );
    }

    /**
     * Uses RequestCode.PHOTOS instead of ALBUM, so the result comes back tagged with the photos
     * request code, and passes onlyHasFewItems as ARG_SHARE_PROMPT.
     */
    public void goToAlbumFromPhotos(long albumId, boolean onlyHasFewItems) {
        expandIntoActivity(AlbumActivity.class, RequestCode.PHOTOS,
                new IntentUtil.LongExtra("ARG_ALBUM_ID", albumId),
                new IntentUtil.BooleanExtra("ARG_SHARE_PROMPT", onlyHasFewItems)
        );
    }

    public void goToAlbumFromInstants(long id) {
        expandIntoActivity(AlbumActivity.class, RequestCode.ME,
                new IntentUtil.LongExtra("ARG_ALBUM_ID", id)
        );
    }

    /**
     * Identifies the album by its UUID, put as a serializable extra, instead of the numeric id the
     * other album methods pass.
     */
    @Override
    public void subscribeToAlbum(UUID albumUuid) {
        expandIntoActivity(AlbumActivity.class, RequestCode.ALBUM,
                new IntentUtil.SerializableExtra("ARG_ALBUM_UUID", albumUuid)
        );
    }

    /**
     * Asynchronous: the album is created first and navigation happens only in the callback. On
     * error it logs and navigates nowhere; on success it runs a synchronous update, then opens the
     * new album with ARG_CREATE_MODE true. By then the activity may be finishing, in which case
     * expandIntoActivity starts nothing.
     */
    @Override
    public void goToCreateAlbum(boolean sharePrompt) {
        ServiceProvider serviceProvider = App.getServiceProvider(activity);
        final UpdateCoordinator updateCoordinator = serviceProvider.getUpdateCoordinator();
        serviceProvider.getAlbumsService().createAlbum(sharePrompt).setCallback((album, err) -> {
            if (err != null) {
                Logger.exception(err, "error creating empty album");
            } else {
                updateCoordinator.updateSynchronously();
                expandIntoActivity(AlbumActivity.class, RequestCode.ALBUM,
                        new IntentUtil.LongExtra("ARG_ALBUM_ID", album.id),
                        new IntentUtil.BooleanExtra("ARG_CREATE_MODE", true)
                );
            }
        });
    }

    @Override
    public void goToTab(int option) {
        goToTab(option, null);
    }

    /**
     * Inside TabsActivity the timeline is asked to show the time directly; elsewhere the parent is
     * reached with resumedTab set to 3 and the timestamp as scroll target.
     */
    @Override
    public void goToTimestamp(double timestamp) {
        if (activity instanceof TabsActivity) {
            ((TabsActivity) activity).maybeShowTimeInTimeline(timestamp);
        } else {
            NavigationUtil.navigateUpOrRecreateParentTask(activity, intent ->
                    intent.putExtra("resumedTab", 3)
                            .putExtra("capture.app.TAP_SCROLL_TARGET_TIMESTAMP", timestamp)
            );
        }
    }

    /**
     * In TabsActivity the second argument to maybeShowTab is null here, whereas goToCard passes
     * its card id in that position.
     */
    @Override
    public void goToTab(int option, String modal) {
        if (activity instanceof TabsActivity) {
            ((TabsActivity) activity).maybeShowTab(option, null, modal);
        } else {
            NavigationUtil.navigateUpOrRecreateParentTask(activity, intent ->
                    intent.putExtra("resumedTab", option)
                            .putExtra("modal", modal)
            );
        }
    }

    /**
     * Replaces whatever fills container_overlay and adds the transaction to the back stack, so
     * Back pops the web view off again; non-fragment activities only get a warning logged.
     */
    @Override
    public void browseUrl(String url) {
        if (activity instanceof FragmentActivity) {
            FragmentManager fm = ((FragmentActivity) activity).getSupportFragmentManager();
            Fragment fragment = new ExternalWebViewFragment();
            Bundle args = new Bundle();
            args.putString("url", url);
            args.putBoolean("statusBarPaddingRequired", ViewUtil.doesActivityRequireStatusbarPadding(activity));
            fragment.setArguments(args);
            fm.beginTransaction()
                    .replace(R.id.container_overlay, fragment, FRAGMENT_WEBVIEW)
                    .addToBackStack(FRAGMENT_EXTERNAL_WEBVIEW)
                    .commit();
        } else {
            Logger.warning("Can't open external link in app because the current activity isn't a FragmentActivity");
        }
    }

    /**
     * Returns without starting anything when there is no activity or it is finishing, so late
     * callbacks cannot start activities from a dying screen.
     */
    private void expandIntoActivity(Class<? extends FragmentActivity> cls, @RequestCode int requestCode, IntentUtil.Extra... extras) {
        if (activity == null || activity.isFinishing()) {
            return;
        }
        Intent intent = new Intent(activity, cls);
        IntentUtil.putExtras(intent, extras);

        Bundle options = null;

        // Read once into a local so the null check and the size reads below see the same view.
        View view = sourceView;
        if (view != null) {
            // Scales up from the view's own rectangle starting at its top-left corner; a 200 by
            // 100 view gives a start rectangle of 0, 0, 200, 100 relative to that view.
            ActivityOptionsCompat compat = ActivityOptionsCompat.makeScaleUpAnimation(
                    view, 0, 0, view.getWidth(), view.getHeight());
            options = compat.toBundle();
        }

        // With no source view, options stays null and the default transition is used.
        activity.startActivityForResult(intent, requestCode, options);
    }

    @Override
    public void goToCard(long cardId) {
        if (activity instanceof TabsActivity) {
            ((TabsActivity) activity).maybeShowTab(1, cardId, null);
        } else {
            NavigationUtil.navigateUpOrRecreateParentTask(activity, intent ->
                    intent.putExtra("resumedTab", 1)
                            .putExtra("capture.app.TAB_SCROLL_TARGET_ID", cardId)
            );
        }
    }

    /**
     * The fragment is built before the activity type is checked; outside TabsActivity it is
     * discarded and a warning logged, and with no activity nothing happens.
     */
    @Override
    public void goToInstants(String url) {
        if (activity != null) {
            Bundle args = new Bundle();
            args.putString("url", url);
            InstantsFragment instantsFragment = new InstantsFragment();
            instantsFragment.setArguments(args);
            if (activity instanceof TabsActivity) {
                FragmentManager fm = ((TabsActivity) activity).getSupportFragmentManager();
                NavigationUtil.showOverlayFragment(fm, instantsFragment, "instantsFragment");
            } else {
                Logger.warning("Can't open instants in app because the current activity isn't TabsActivity");
            }
        }
    }

    @Override
    public void goToCollection(String id) {
        if (activity != null) {
            CollectionHighlightsFragment fragment = CollectionHighlightsFragment.newInstance(id);
            if (activity instanceof TabsActivity) {
                FragmentManager fm = ((TabsActivity) activity).getSupportFragmentManager();
                NavigationUtil.showOverlayFragment(fm, fragment, "highlightsFragment");
            } else {
                Logger.warning("Can't open collection in app because the current activity isn't TabsActivity");
            }
        }
    }

    /**
     * Returns this for chaining; passing null turns the scale-up animation off for later
     * expandIntoActivity calls.
     */
    public AndroidNavigator setSourceView(View view) {
        sourceView = view;
        return this;
    }

    /**
     * The FragmentActivity test must come first, since activities are themselves
     * ContextThemeWrappers. A wrapped context is unwrapped one level, and its base is expected to
     * be a FragmentActivity or the cast fails; any other context yields null.
     */
    public static AndroidNavigator from(View view) {
        AndroidNavigator nav = null;
        if (view.getContext() instanceof FragmentActivity) {
            nav = new AndroidNavigator((FragmentActivity) view.getContext()).setSourceView(view);
        } else if (view.getContext() instanceof ContextThemeWrapper) {
            FragmentActivity fa = (FragmentActivity) ((ContextThemeWrapper) view.getContext()).getBaseContext();
            nav = new AndroidNavigator(fa).setSourceView(view);
        }
        return nav;
    }

    /**
     * The context must be a FragmentActivity for the cast to succeed; sourceView is left as it
     * was.
     */
    public void setContext(Context context) {
        activity = (FragmentActivity) context;
    }

}
