/*
 * Implements the platform side of BaseAddPhotosHelper for a host fragment. It opens one of four
 * sources: an in-app media picker fragment, the camera, SelectContentActivity, or the system
 * content picker. The host fragment must forward its activity results to handleActivityResult,
 * which dispatches on request code. Picked URIs are resolved to assets on the thread-pool executor
 * and loaded through AssetLoader. A camera photo goes into a file whose path is held in
 * addedFromCameraFile until the result arrives, then is inserted in an ObjectStore transaction.
 * Outcomes reach the delegate; errors are logged.
 */
package capture.app.util;

import android.app.Activity;
import android.content.ClipData;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;

import androidx.core.content.FileProvider;
import androidx.exifinterface.media.ExifInterface;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;

import capture.app.R;
import capture.app.RequestCode;
import capture.app.album.SelectMediaForAlbumFragment;
import capture.app.libimpl.AndroidAssetStore;
import capture.app.selectmedia.SelectContentActivity;
import capture.lib.AssetLoader;
import capture.lib.DialogDisplayer;
import capture.lib.LocalFile;
import capture.lib.logger.Logger;
import capture.lib.objectstore.ObjectStore;
import capture.lib.objectstore.objects.AlbumObject;
import capture.lib.platform.PlatformDelegate;
import capture.lib.sync.ChangeInserter;
import capture.lib.util.Either;
import capture.lib.util.TimeUtil;
import capture.lib.util.async.AsyncResult;
import capture.lib.util.async.SynchronousExecutor;
import capture.lib.views.misc.BaseAddPhotosHelper;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.concurrent.Executor;

public class AddPhotosHelper extends BaseAddPhotosHelper {

    private final Fragment fragment;
    private final FragmentActivity activity;
    private final AssetLoader assetLoader;
    private final ObjectStore objectStore;
    private final AndroidAssetStore assetStore;
    private final ChangeInserter changeInserter;
    private final Executor threadPoolExecutor;
    /**
     * Set by getImageUri just before the camera starts and read by handleTakenPhoto; each launch
     * replaces it, and it lives only in this instance.
     */
    private File addedFromCameraFile;

    public AddPhotosHelper(DialogDisplayer dialogDisplayer, PlatformDelegate delegate,
                           Fragment fragment, AssetLoader assetLoader, ObjectStore objectStore,
                           AndroidAssetStore assetStore, ChangeInserter changeInserter,
                           Executor threadPoolExecutor) {
        super(dialogDisplayer, delegate);

        this.fragment = fragment;
        // requireActivity throws IllegalStateException if the fragment is not attached, so
        // construct this only while it is attached.
        this.activity = fragment.requireActivity();
        this.assetLoader = assetLoader;
        this.objectStore = objectStore;
        this.assetStore = assetStore;
        this.threadPoolExecutor = threadPoolExecutor;
        this.changeInserter = changeInserter;
    }

    @Override
    protected void goToAddFromCapture() {
        SelectMediaForAlbumFragment fragment = new SelectMediaForAlbumFragment();
        // The host fragment becomes the picker's target with request code 2, and the picker reads
        // the target collection from ARG_ALBUM_ID.
        fragment.setTargetFragment(this.fragment, 2);

        Bundle bundle = new Bundle();
        bundle.putLong("ARG_ALBUM_ID", delegate.getTargetFileCollectionId());
        fragment.setArguments(bundle);

        FragmentManager fragmentManager = activity.getSupportFragmentManager();
        // The same fade pair serves as enter, exit, pop-enter and pop-exit animations.
        int animation = R.animator.fade_in;
        int animation2 = R.animator.fade_out;

        // add rather than replace keeps the host fragment under the picker, and the back-stack
        // entry lets back remove the picker.
        fragmentManager.beginTransaction()
                .setCustomAnimations(animation, animation2, animation, animation2)
                .add(R.id.container_content, fragment, "TAG_FRAGMENT_ALBUM")
                .addToBackStack(null)
                .commit();
    }

    @Override
    protected boolean goToAddFromCamera() {
        Intent camera = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        // Returns false when no installed app handles image capture, before any file is created or
        // asset loading is disabled.
        if (camera.resolveActivity(activity.getPackageManager()) == null) {
            return false;
        }

        Uri imageUri = getImageUri();

        // A null URI means no file could be prepared; asset loading is still enabled and the
        // camera is not started.
        if (imageUri == null) {
            return false;
        }

        camera.putExtra(MediaStore.EXTRA_OUTPUT, imageUri);
        assetLoader.disableAssetLoad();
        // Request code 17 must match the case in handleActivityResult. Asset loading stays
        // disabled until that result arrives and handleTakenPhoto re-enables it; a non-OK result
        // re-enables it in handleActivityResult before going to onAddPhotosCancel.
        fragment.startActivityForResult(camera, RequestCode.ADD_FROM_CAMERA);
        return true;
    }

    @Override
    protected void goToAddFromLibrary() {
        Intent intent = new Intent(activity, SelectContentActivity.class);

        // The type alone allows images; EXTRA_MIME_TYPES widens the pick to images and videos.
        intent.setType("image/*");
        intent.putExtra(Intent.EXTRA_MIME_TYPES, new String[] {"image/*", "video/*"});

        intent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true);
        intent.putExtra(Intent.EXTRA_LOCAL_ONLY, true);

        // The album and timeline checks are independent, so both extras can be set together.
        if (isTargetingAlbum()) {
            intent.putExtra("exceptAlbumFiles", true);
        }

        if (isTargetingTimeline()) {
            intent.putExtra("excludeAccount", true);
        }

        fragment.startActivityForResult(intent, RequestCode.ACTIVITY_SELECT_IMAGE);
    }

    @Override
    protected void goToAddFromExternalApps() {
        Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
        intent.setType("image/*");
        intent.putExtra(Intent.EXTRA_MIME_TYPES, new String[] {"image/*", "video/*"});
        // Unlike the library picker, local-only is off here, so providers that fetch remote
        // content are allowed.
        intent.putExtra(Intent.EXTRA_LOCAL_ONLY, false);
        intent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true);
        fragment.startActivityForResult(intent, RequestCode.ACTIVITY_SELECT_EXTERNAL_SOURCE);
    }

    public void handleActivityResult(int requestCode, int resultCode, Intent data) {
        // Any non-OK result reports a cancel, whatever the request code; only the camera case also
        // re-enables asset loading, matching the disable in goToAddFromCamera.
        if (resultCode != Activity.RESULT_OK) {
            if (requestCode == RequestCode.ADD_FROM_CAMERA) {
                assetLoader.enableAssetLoad();
            }
            delegate.onAddPhotosCancel();
            return;
        }

        // OK results with a request code not listed here are dropped without a callback.
        switch (requestCode) {
            case RequestCode.ACTIVITY_SELECT_EXTERNAL_SOURCE:
            case RequestCode.ACTIVITY_SELECT_IMAGE:
                handlePhotosFromIntent(data);
                break;
            case RequestCode.ACTIVITY_SELECT_IMAGE_FROM_CAPTURE:
                // The count comes from "added_count", 0 if absent, and is reported as both added
                // and total; data must be non-null here.
                int addedCount = data.getIntExtra("added_count", 0);
                delegate.onPhotosAdded(addedCount, addedCount, Source.ADD_FROM_CAPTURE);
                break;
            case RequestCode.ADD_FROM_CAMERA:
                handleTakenPhoto();
                break;
        }
    }

    private void handlePhotosFromIntent(Intent data) {
        // The items are resolved on the thread pool; onPrepareToAddPhotos then gets their count
        // before loadManually adds them to the target collection.
        getIntentItems(data)
                .thenAsync(items -> {
                    delegate.onPrepareToAddPhotos(((List) items).size());
                    return assetLoader.loadManually((List) items, delegate.getTargetFileCollectionId());
                })
                .setCallback((result, err) -> {
                    if (err != null) {
                        Logger.exception(err, "error adding assets from intent");
                        return;
                    }

                    // activeSource belongs to the base class; when it is null the result is only
                    // logged, so onPhotosAdded is not called.
                    if (activeSource == null) {
                        Logger.error("The active source reference is invalid!");
                        return;
                    }

                    AssetLoader.LoadResult loadResult = (AssetLoader.LoadResult) result;
                    delegate.onPhotosAdded(loadResult.addedCount, loadResult.totalCount, activeSource);
                });
    }

    private AsyncResult getIntentItems(Intent intent) {
        return AsyncResult.onExecutor(threadPoolExecutor, () -> {
            List items = new ArrayList<>();

            // A single data URI takes precedence over clip data: a one-item pick gives a list of
            // one, a three-item clip gives three, and neither gives an empty list.
            Uri uri = intent.getData();
            if (uri != null) {
                // Picked items go in as the left (asset) side of Either, while the camera path
                // uses the right (LocalFile) side.
                items.add(Either.left(assetStore.getAsset(uri)));
                return items;
            }

            ClipData clipData = intent.getClipData();
            if (clipData != null) {
                for (int i = 0; i < clipData.getItemCount(); i++) {
                    uri = clipData.getItemAt(i).getUri();

                    items.add(Either.left(assetStore.getAsset(uri)));
                }
            }

            return items;
        });
    }

    private void handleTakenPhoto() {
        // Re-enabled before the file is read, so loading resumes even if a later step fails.
        assetLoader.enableAssetLoad();
        AsyncResult.onExecutor(threadPoolExecutor, () -> {
            // Get capture date of file. If there is any problem, use current time as capture date
            double captureDate = TimeUtil.currentTimeSeconds();
            try {
                ExifInterface exif = new ExifInterface(new FileInputStream(addedFromCameraFile));
                String captureString = exif.getAttribute(ExifInterface.TAG_DATETIME);
                if (captureString != null) {
                    // EXIF DateTime has no zone, so it is read in the device's default zone.
                    SimpleDateFormat formatter = new SimpleDateFormat("yyyy:MM:dd HH:mm:ss", Locale.getDefault());
                    Date capture = formatter.parse(captureString);
                    // A null parse result becomes an exception here, so the catch below keeps the
                    // current time.
                    Objects.requireNonNull(capture);
                    captureDate = capture.getTime() / 1000.0;  // unit is seconds
                }
            } catch (Exception e) {
                // Any failure here is only logged; the photo is still added with the fallback
                // time.
                Logger.exception(e, "error parsing exif");
            }
            // The capture date fills both date arguments of LocalFile, with milliseconds divided
            // by 1000.0, so 1500 ms gives 1.5 seconds.
            return new LocalFile(addedFromCameraFile.getAbsolutePath(),
                    addedFromCameraFile.getName(), addedFromCameraFile.length(),
                    captureDate, captureDate);
        }).thenAsync(localFile -> objectStore.runTransactionOnExecutor(() -> {
            // The insertion runs in an ObjectStore transaction; the SynchronousExecutor below runs
            // that chaining step on whichever thread finished the file step.
            long targetFileCollectionId = delegate.getTargetFileCollectionId();
            changeInserter.addAssetOrLocalFileToFileCollectionManually(Either.right(localFile), targetFileCollectionId);

            // Every target except id 2L also gets its album modified time updated in the same
            // transaction.
            if (targetFileCollectionId != 2L) {
                AlbumObject.updateModifiedTime(objectStore, targetFileCollectionId);
            }

            return null;
        }, "adding taken photo"), SynchronousExecutor.instance).setCallback((none, err) -> {
            if (err != null) {
                Logger.exception(err, "error adding taken photo");
                return;
            }

            // Reports exactly one photo from the camera; the error path above only logs and sends
            // no cancel.
            delegate.onPhotosAdded(1, 1, Source.ADD_FROM_CAMERA);
        });
    }

    private Uri getImageUri() {
        File imageFile;

        try {
            imageFile = getImageFile();
        } catch (IOException e) {
            Logger.exception(e, "Failed to create file for camera intent");
            imageFile = null;
        }

        // Null comes from an IOException or from getImageFile finding no usable directory.
        if (imageFile == null) {
            return null;
        }

        // The path is stored before the URI is built; FileProvider wraps the file in a content URI
        // that the camera app writes to.
        addedFromCameraFile = imageFile;
        return FileProvider.getUriForFile(activity, "com.comoyo.capture.photofileprovider", imageFile);
    }

    private File getImageFile() throws IOException {
        // Locale.US keeps the timestamp in ASCII digits; it has one-second precision, so two
        // captures in the same second get the same file name.
        SimpleDateFormat format = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US);
        String timestamp = format.format(new Date());
        String imageFileName = "capture_" + timestamp + ".jpg";

        // This is the app-specific external pictures directory, and it is null when external
        // storage is unavailable.
        File storageDir = activity.getExternalFilesDir(Environment.DIRECTORY_PICTURES);

        if (storageDir == null) {
            Logger.error("could not get path for Environment.DIRECTORY_PICTURES");
            return null;
        }

        File captureImageDir = new File(storageDir, "Capture");

        // mkdirs runs only when the directory is missing; a false result then ends with null.
        if (!captureImageDir.isDirectory() && !captureImageDir.mkdirs()) {
            Logger.error("could not make directory: " + captureImageDir);
            return null;
        }

        // Runs on every capture but creates the marker file only when it is missing.
        disableMediaScanning(captureImageDir);
        return new File(captureImageDir, imageFileName);
    }

    private static void disableMediaScanning(File directory) {
        File noScanFile = new File(directory, ".nomedia");

        try {
            // A .nomedia file makes the media scanner skip this directory; failures here are only
            // logged and do not stop the capture.
            if (!noScanFile.exists() && !noScanFile.createNewFile()) {
                Logger.error("file not created: " + noScanFile);
            }
        } catch (Exception e) {
            Logger.exception(e, "error creating file: " + noScanFile);
        }
    }

}
