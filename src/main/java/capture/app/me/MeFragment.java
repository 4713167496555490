/*
 * Hosts the "Me" tab: it inflates a coordinator layout with a card recycler, builds a card list
 * binder and a me binder from the service provider, and draws whatever those binders push back
 * through the MeView callbacks. The binders listen for updates only between onResume and onPause.
 * A profile photo change runs as a chain: a chooser offering gallery and camera apps, then
 * onActivityResult, then background downsampling and a metadata lookup, then a crop overlay
 * fragment. A finished crop sets a flag that shows a snackbar on the next resume. The camera
 * target URI is kept in saved state so that a result arriving after recreation still finds the
 * file.
 */
package capture.app.me;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Parcelable;
import android.provider.MediaStore;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.core.app.ActivityOptionsCompat;
import androidx.core.content.FileProvider;
import androidx.recyclerview.widget.RecyclerView;

import capture.app.App;
import capture.app.R;
import capture.app.RequestCode;
import capture.app.TabFragment;
import capture.app.cards.CardList;
import capture.app.libimpl.ServiceProviderImpl;
import capture.app.settings.SettingsActivity;
import capture.app.settings.secret.SecretSettingsActivator;
import capture.app.updates.UpdatesActivity;
import capture.app.util.ImagesUtil;
import capture.app.util.SnackbarDelegate;
import capture.app.util.ViewUtil;
import capture.lib.CaptureStrings;
import capture.lib.DialogDisplayer;
import capture.lib.DisplayableException;
import capture.lib.logger.Logger;
import capture.lib.media.ImageInfo;
import capture.lib.state.derived.cards.CardSection;
import capture.lib.util.MathUtil;
import capture.lib.util.async.AsyncResult;
import capture.lib.views.cards.CardListBinder;
import capture.lib.views.me.MeBinder;
import capture.lib.views.me.MeView;
import capture.lib.views.me.ProfileBinder;
import capture.lib.views.me.ProfileView;
import capture.lib.views.me.UpdateAccountPhotoHelper;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Executor;

public class MeFragment extends TabFragment implements MeView, MeCardListAdapter.Delegate {

    /**
     * Upper bound handed to the downsample-and-rotate step as its working size: 1024 × 1024 =
     * 1,048,576.
     */
    private static final int MAX_WORKINGSIZE_PX = 1024 * 1024;
    /**
     * First names longer than this, 13 characters or more for example, make the toolbar show the
     * generic "Main_Me" title instead.
     */
    private static final int MAX_TOOLBAR_TITLE_LENGTH = 12;
    private UpdateAccountPhotoHelper accountPhotoHelper;
    private DialogDisplayer dialogDisplayer;

    private MeCardListAdapter adapter;
    private ImageView updatesIndicator;
    private FrameLayout updatesButton;
    private TextView toolbarTitle;

    private Executor threadPoolExecutor;

    private ServiceProviderImpl serviceProvider;

    private MeBinder meBinder;
    private CardListBinder cardListBinder;

    // Card List
    private CardList cardList;

    // User profile and cover picture
    public static final String AUTHORITY = "com.comoyo.capture.photofileprovider";

    /**
     * File URI of the profile photo file that camera apps write into. It is set each time the
     * chooser is built, saved in onSaveInstanceState and restored in onCreate, and read back when
     * a result carries no data URI.
     */
    @Nullable
    private Uri cameraResultFileUri;

    /**
     * Set by onCropSuccess; handleShowSnackBar clears it when it shows the snackbar, so each
     * success is announced once.
     */
    private boolean showProfilePhotoSuccessSnackbarOnResume;
    private boolean showCoverPhotoSuccessSnackbarOnResume;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The URI is restored because the activity may be recreated while the camera or gallery
        // app is in front, and the result handler still needs the file location.
        if (savedInstanceState != null) {
            cameraResultFileUri = savedInstanceState.getParcelable("cameraResultFileUri");
        }
        serviceProvider = App.getServiceProvider(this);
        threadPoolExecutor = serviceProvider.getThreadPoolExecutor();
        dialogDisplayer = serviceProvider.createDialogDisplayer();
        accountPhotoHelper = serviceProvider.createUpdateAccountPhotoHelper();
        // Only the me binder is made here; the card list binder needs the inflated view and is
        // made in onViewCreated, which the lifecycle runs before onResume uses it.
        meBinder = serviceProvider.createMeBinder(this);
    }

    @Override
    public void onSaveInstanceState(@NonNull Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putParcelable("cameraResultFileUri", cameraResultFileUri);
    }

    @Override
    public CoordinatorLayout onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        // attachToRoot is false because the fragment manager attaches the view. The cast requires
        // the layout root to be a CoordinatorLayout, and onViewCreated casts the view the same
        // way.
        return (CoordinatorLayout) inflater.inflate(R.layout.view_me, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        FrameLayout settingsButton = view.findViewById(R.id.me_settings);
        settingsButton.setOnClickListener(this::startSettingsActivity);
        // A long press on the toolbar opens the secret settings, handled by the activator with the
        // app settings service.
        SecretSettingsActivator.setUpLongPressActivator(view.findViewById(R.id.me_toolbar), getActivity(), serviceProvider.getAppSettingsService());

        toolbarTitle = view.findViewById(R.id.toolbar_title);
        // The title starts fully transparent and fades in as the list scrolls (see the scroll
        // listener below).
        toolbarTitle.setAlpha(0);

        updatesButton = view.findViewById(R.id.me_updates);
        updatesButton.setOnClickListener(this::startUpdatesActivity);
        updatesIndicator = updatesButton.findViewById(R.id.badge);

        RecyclerView recyclerView = view.findViewById(R.id.card_recycler);

        // Set up card list
        cardList = new CardList(requireActivity(), (CoordinatorLayout) view);
        // Snackbars are anchored in the coordinator and offset by the tab bar height.
        cardListBinder = serviceProvider.createCardListBinder(cardList, new SnackbarDelegate((CoordinatorLayout) view, R.dimen.tab_height));
        adapter = new MeCardListAdapter(LayoutInflater.from(getContext()), cardListBinder, this, recyclerView);
        recyclerView.setAdapter(adapter);
        // The host is set after the adapter is attached, so the card list has a populated recycler
        // when it first talks to the fragment.
        cardList.setHost(this);

        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(@NonNull RecyclerView recyclerView, int dx, int dy) {
                View toolbar = view.findViewById(R.id.me_toolbar);

                // Fade factor: the scroll offset past the title's own height, divided by the
                // bottom of the name label and clamped to 0..1. Example: title height 50, offset
                // 150, label bottom 200 gives t = 100/200 = 0.5, so alpha 0.5 and elevation 1. An
                // offset below 50 gives a negative t, which clamps to 0.
                int dist = recyclerView.computeVerticalScrollOffset() - toolbarTitle.getHeight();
                float t = (float) dist / adapter.getNameLabelBottom();
                t = MathUtil.clamp(t, 0f, 1f);
                toolbarTitle.setAlpha(t);
                toolbar.setElevation(t * 2f);
            }
        });
    }

    @Override
    public void onResume() {
        super.onResume();

        // Paired with the stop calls in onPause, so the binders deliver updates only while the
        // fragment is resumed.
        cardListBinder.startListeningForUpdates();
        meBinder.startListeningForUpdates();

        // Both resume and tab navigation mark the list visible. Pause and navigating away mark it
        // hidden.
        cardList.onVisible();

        // Shows any success snackbar deferred while the crop overlay or another activity was in
        // front.
        handleShowSnackBar();
    }

    @Override
    public void onNavigatedTo() {
        cardList.onVisible();
    }

    @Override
    public void onPause() {
        super.onPause();

        cardListBinder.stopListeningForUpdates();
        meBinder.stopListeningForUpdates();

        cardList.onHidden();
    }

    @Override
    public void onNavigatedFrom() {
        cardList.onHidden();
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);

        cardListBinder.onHiddenChanged(hidden);
    }

    @Override
    protected void scrollToTop() {
        cardList.scrollToTop();
    }

    @Override
    public void setScrollTargetId(long targetId) {
        cardListBinder.setPendingScrollTargetId(targetId);
    }

    @Override
    public void setModal(String modal) {
        // Only the "memories" modal is acted on; any other value is ignored.
        if ("memories".equals(modal)) {
            cardListBinder.updateAndOpenInstants();
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent resultData) {
        // Of the OK results, only PROFILE_PHOTO is handled; others fall through the switch
        // silently. A cancel is just logged for the photo picker, and every other code is logged
        // as an error, including results from the settings and updates screens.
        if (resultCode == Activity.RESULT_OK) {
            switch (requestCode) {
                case RequestCode.PROFILE_PHOTO:
                    handleNewProfilePictureResult(resultData);
                    break;
            }
        } else if (resultCode == Activity.RESULT_CANCELED && requestCode == RequestCode.PROFILE_PHOTO) {
            Logger.info("Cancelled photo picker activity");
        } else {
            Logger.error("onActivity result returned " + resultCode + " from profile or cover photo acquiring activity");
        }
    }

    /**
     * Returns the card list binder's displayer, not the dialogDisplayer field used here for
     * progress and error dialogs.
     */
    public DialogDisplayer getDialogDisplayer() {
        return cardListBinder.getDialogDisplayer();
    }

    public void refresh() {
        cardListBinder.refresh();
    }

    private void startSettingsActivity(View button) {
        Intent SettingsIntent = new Intent(getContext(), SettingsActivity.class);
        // Scale-up transition that starts from the button's center at the button's full size.
        Bundle options = ActivityOptionsCompat.
                makeScaleUpAnimation(button, button.getWidth() / 2, button.getHeight() / 2, button.getWidth(), button.getHeight()).toBundle();

        // The analytics tap is recorded before the settings screen is launched.
        serviceProvider.getAnalytics().backend().meSettingsTap();

        startActivityForResult(SettingsIntent, RequestCode.SETTINGS, options);
    }

    private void startUpdatesActivity(View button) {
        Intent intent = new Intent(getContext(), UpdatesActivity.class);

        Bundle options = ActivityOptionsCompat.
                makeScaleUpAnimation(button, button.getWidth() / 2, button.getHeight() / 2, button.getWidth(), button.getHeight()).toBundle();

        startActivityForResult(intent, 41, options);
    }

    public void handleShowSnackBar() {
        // Each flag is cleared before its snackbar is shown, so a second resume does not repeat
        // it.
        if (showProfilePhotoSuccessSnackbarOnResume) {
            showProfilePhotoSuccessSnackbarOnResume = false;
            cardListBinder.showSnackBarForProfilePhotoSet();
        }

        if (showCoverPhotoSuccessSnackbarOnResume) {
            showCoverPhotoSuccessSnackbarOnResume = false;
            cardListBinder.showSnackBarForCoverPhotoSet();
        }
    }

    public void showProfilePhotoSelectionDialog(Context context) {
        cardListBinder.showProfilePhotoSelection();

        // The content URI from FileProvider is what camera apps get as EXTRA_OUTPUT, while the
        // plain file URI is kept for reading the photo back in handleNewProfilePictureResult.
        File pictureFile = accountPhotoHelper.getProfilePhotoFile();
        cameraResultFileUri = Uri.fromFile(pictureFile);

        // Setup intents
        List<Intent> cameraIntents;
        Uri outputFileUri = null;
        try {
            // getUriForFile throws IllegalArgumentException when the file lies outside the
            // provider's configured paths. That case is logged, and the chooser is offered with
            // the gallery only.
            outputFileUri = FileProvider.getUriForFile(context, AUTHORITY, pictureFile);
        } catch (IllegalArgumentException e) {
            Logger.exception(e, "Unable to get uri for camera result file");
        }
        //Sanity check
        if (outputFileUri == null || Uri.EMPTY.equals(outputFileUri)) {
            Toast.makeText(context, "Cannot capture images.", Toast.LENGTH_LONG).show();
            cameraIntents = null;
        } else {
            cameraIntents = intentsForCamerasTargetingUri(context, outputFileUri);
        }

        Intent galleryIntent = new Intent(Intent.ACTION_PICK, android.provider.MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
        // Custom extra passed to the gallery picker alongside the standard ACTION_PICK request.
        galleryIntent.putExtra("accountOnly", true);

        Intent chooserIntent = Intent.createChooser(galleryIntent, CaptureStrings.getString("Account_SelectProfilePhoto"));

        // Camera intents are added as EXTRA_INITIAL_INTENTS so they appear next to the gallery
        // pickers in the same chooser.
        if (cameraIntents != null && cameraIntents.size() > 0) {
            chooserIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS, cameraIntents.toArray(new Parcelable[0]));
        }

        startActivityForResult(chooserIntent, RequestCode.PROFILE_PHOTO);
    }

    /**
     * Builds one explicit intent per activity that resolves ACTION_IMAGE_CAPTURE. Each is a copy
     * of the base intent pinned to that component, with front-camera hint extras and the output
     * URI. The list is empty when no camera app is installed.
     */
    private static List<Intent> intentsForCamerasTargetingUri(Context context, Uri outputFileUri) {
        List<Intent> intents = new ArrayList<>();
        Intent intentBase = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);

        for (ResolveInfo res : context.getPackageManager().queryIntentActivities(intentBase, 0)) {
            String packageName = res.activityInfo.packageName;
            Intent intent = new Intent(intentBase);
            intent.setComponent(new ComponentName(packageName, res.activityInfo.name));
            intent.setPackage(packageName);
            intent.putExtra("android.intent.extras.CAMERA_FACING", 1);
            intent.putExtra("android.intent.extras.LENS_FACING_FRONT", 1);
            intent.putExtra("android.intent.extra.USE_FRONT_CAMERA", true);
            intent.putExtra(MediaStore.EXTRA_OUTPUT, outputFileUri);
            intents.add(intent);
        }
        return intents;
    }

    private void handleNewProfilePictureResult(Intent resultData) {
        // The camera path is used when there is no result intent, when it has no data URI, or when
        // its action is image capture. Otherwise the picked gallery URI is used.
        boolean useTakenPicture = resultData == null || resultData.getData() == null || (resultData.getAction() != null && resultData.getAction().equals(MediaStore.ACTION_IMAGE_CAPTURE));

        Uri inputUri;
        boolean needsProgressDialog;

        if (useTakenPicture) {
            inputUri = cameraResultFileUri;
            needsProgressDialog = false;
        } else {
            inputUri = resultData.getData();
            // A progress dialog is shown only for a picked URI, since that image may have to be
            // downloaded; the camera file is already local.
            needsProgressDialog = inputUri != null;
        }

        final DialogDisplayer.Menu progressMenu;
        if (needsProgressDialog) {
            // Show loading modal if picture is downloaded from the URI obtained by the 'ACTION_PICK' intent
            String message = CaptureStrings.getString("Generic_Downloading");
            progressMenu = dialogDisplayer.showProgressDialog(null, message, null);
        } else {
            progressMenu = null;
        }

        Uri finalInputUri = inputUri;
        // Decoding, downsampling and rotation run on the thread pool. The chained step then reads
        // the metadata, and the callback receives its result or the first failure.
        AsyncResult<Bitmap> result = AsyncResult.onExecutor(threadPoolExecutor, () -> {
            return ImagesUtil.maybeDownsampleAndRotatePhoto(finalInputUri, MAX_WORKINGSIZE_PX, requireActivity().getContentResolver());
        });

        result.then(bitmap -> {
            // Capture info is taken from MediaStore first, then from EXIF, and finally the current
            // time is used for both values so the crop step always gets an ImageInfo.
            ImageInfo imageInfo = ImagesUtil.getImageInfoFromMediaStore(finalInputUri, requireActivity().getContentResolver());
            if (imageInfo == null) {
                imageInfo = ImagesUtil.getImageInfoFromExif(finalInputUri);
                if (imageInfo == null) {
                    double now = System.currentTimeMillis();
                    imageInfo = new ImageInfo(now, now);
                }
            }
            return imageInfo;
        }).setCallback((imageInfo, throwable) -> {
            // The progress dialog is dismissed before any error handling, so an error dialog never
            // sits behind it.
            if (progressMenu != null) {
                progressMenu.dismiss();
            }

            if (maybeHandleError(throwable, "Error setting user profile photo", 5000)) return;

            try {
                // Reads the bitmap from the first stage; getValue declares ExecutionException and
                // InterruptedException, hence the catch.
                Bitmap bitmap = result.getValue();
                CropPhotoFragment cropPhotoFragment = new CropPhotoFragment();
                cropPhotoFragment.setImageBitmap(bitmap, imageInfo);

                // The crop fragment is added over container_overlay and on the back stack, so Back
                // removes it and returns to this tab.
                requireFragmentManager().beginTransaction()
                        .add(R.id.container_overlay, cropPhotoFragment)
                        .addToBackStack(null)
                        .commit();
            } catch (ExecutionException | InterruptedException e) {
                maybeHandleError(throwable, "Error setting user profile photo", 5000);
            }
        });
    }

    /**
     * Returns true when there is an exception. A missing network shows only the connection dialog
     * and is not logged; anything else is logged and shown as an error dialog with the given code.
     */
    public boolean maybeHandleError(Throwable exception, String message, int displayErrorCode) {
        if (exception != null) {
            if (exception instanceof ImagesUtil.MissingNetworkException) {
                String errorMessage = CaptureStrings.getString("Error_Connection");
                dialogDisplayer.showDialog(null, errorMessage, DialogDisplayer.Button.Ok, null, null, null);
            } else {
                Logger.exception(exception, message);
                dialogDisplayer.showErrorDialog(displayErrorCode, new DisplayableException(message, exception), null);
            }
            return true;
        }
        return false;
    }

    /**
     * Only the flag is set; the snackbar appears on the next onResume through handleShowSnackBar.
     */
    public void onCropSuccess() {
        showProfilePhotoSuccessSnackbarOnResume = true;
    }

    @Override
    public ProfileBinder createProfileBinder(ProfileView UIBinder) {
        return serviceProvider.createProfileBinder(UIBinder);
    }

    @Override
    public void letUserSelectProfilePhoto() {
        showProfilePhotoSelectionDialog(getContext());
    }

    @Override
    public void setCardSections(List<CardSection> cardSections) {
        adapter.setSections(cardSections);
    }

    @Override
    public void showUpdatesButton(Boolean show) {
        ViewUtil.setVisible(updatesButton, show);
    }

    @Override
    public void showUnreadIndicator(Boolean show) {
        ViewUtil.setVisible(updatesIndicator, show);
    }

    @Override
    public void updateProfileName(String name) {
        // Takes the text before the first space. An empty name, or one starting with a space,
        // gives an empty token and falls back to the generic title, as does a first word over 12
        // characters.
        String firstName = name.split(" ")[0];
        if (firstName.length() <= MAX_TOOLBAR_TITLE_LENGTH && firstName.length() > 0)
            ViewUtil.setText(toolbarTitle, firstName);
        else
            ViewUtil.setText(toolbarTitle, CaptureStrings.getString("Main_Me"));
    }

    @Override
    public void showMemoriesTooltip(double date) {
        // do nothing
    }
}
