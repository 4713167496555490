/*
 * Builds share intents on a background executor and launches the system chooser. For each file id
 * it loads the FileObject and gets a content URI for it. A local asset gets its URI by waiting for
 * a media scan; any other file gets one from the file provider. The URI goes into a send intent,
 * which is returned through an AsyncResult. startFilteredActivity then shows that intent with one
 * hard-coded package's targets left out, while the static methods share plain-text links.
 */
package capture.app.util;

import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Build;
import android.os.CancellationSignal;
import android.os.Parcelable;

import androidx.fragment.app.FragmentActivity;

import capture.app.R;
import capture.app.ShareTargetReceiver;
import capture.app.selectmedia.CaptureFileProvider;
import capture.lib.AssetStore;
import capture.lib.CaptureStrings;
import capture.lib.objectstore.ObjectStore;
import capture.lib.objectstore.objects.FileObject;
import capture.lib.util.MiscUtil;
import capture.lib.util.async.AsyncResult;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executor;
import java.util.concurrent.Semaphore;

public class ShareMediaHelper {
    private final Executor threadPoolExecutor;
    private final AssetStore assetStore;
    private final ObjectStore objectStore;
    private final Context context;

    public ShareMediaHelper(Context context, AssetStore assetStore, ObjectStore objectStore, Executor threadPoolExecutor) {
        this.context = context;
        this.assetStore = assetStore;
        this.objectStore = objectStore;
        this.threadPoolExecutor = threadPoolExecutor;
    }

    /**
     * The lambda runs on threadPoolExecutor, so the lookup, the fetch and the blocking scan below
     * stay off the caller's thread.
     */
    AsyncResult shareFile(Long fileId, CancellationSignal cancellationSignal) {
        return AsyncResult.onExecutor(threadPoolExecutor, () -> {
            FileObject thisFile = (FileObject) objectStore.getObjectAsync(fileId).getValue();
            // This runs before the branch, so a file not yet on disk is fetched here; the
            // cancellation signal is passed through to that fetch.
            File fileOnDisk = CaptureFileProvider.getFileIfLocalOrCachedElseDownload(context, fileId, cancellationSignal);
            Intent sendFileIntent = new Intent();
            sendFileIntent.setType(MiscUtil.getMimeTypeFromAssetType(thisFile.getAssetType()));
            sendFileIntent.setAction(Intent.ACTION_SEND);
            // A one-slot array is used because the scan callback lambda can only capture
            // effectively final locals.
            final Uri[] uriOfFile = new Uri[] {null};

            if(thisFile.hasLocalAsset()) {
                // With zero permits, acquire blocks this worker thread until the scan callback
                // releases it, which makes the asynchronous scan synchronous.
                Semaphore s = new Semaphore(0);
                MediaScannerConnection.scanFile(context, new String[]{fileOnDisk.getAbsolutePath()}, null, (s1, uri) -> {
                    uriOfFile[0] = uri;
                    s.release();
                });
                s.acquire();
            } else {
                uriOfFile[0] = CaptureFileProvider.uriForFile(assetStore, thisFile);
            }

            sendFileIntent.putExtra(Intent.EXTRA_STREAM, uriOfFile[0]);
            // setFlags replaces all flags; the read grant lets the receiving app open the content
            // URI.
            sendFileIntent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

            return sendFileIntent;
        });
    }

    AsyncResult shareFiles(long[] fileIds, CancellationSignal cancellationSignal) {
        return AsyncResult.onExecutor(threadPoolExecutor, () -> {
            ArrayList<Uri> uris = new ArrayList<>(fileIds.length);
             // These flags are set while walking the files and become the MIME type after the
             // loop.
             boolean hasImage  = false;
            boolean hasVideo = false;

            for(long fileId : fileIds) {
                FileObject thisFile = (FileObject) objectStore.getObjectAsync(fileId).getValue();

                // Photos and screenshots count as images; a file that is neither an image nor a
                // video sets no flag.
                if(thisFile.isPhoto() || thisFile.isScreenshot()) {
                    hasImage = true;
                } else if(thisFile.isVideo()) {
                    hasVideo = true;
                }

                // Unlike shareFile, only local assets are fetched to disk here; the others need
                // just a provider URI.
                if(thisFile.hasLocalAsset()) {
                    File fileOnDisk = CaptureFileProvider.getFileIfLocalOrCachedElseDownload(context, fileId, cancellationSignal);
                    Semaphore s = new Semaphore(0);
                    MediaScannerConnection.scanFile(context, new String[]{fileOnDisk.getAbsolutePath()}, null, (s1, uri) -> {
                        uris.add(uri);
                        s.release();
                    });
                    // Waiting for each scan before starting the next keeps uris in the same order
                    // as fileIds.
                    s.acquire();
                } else {
                    uris.add(CaptureFileProvider.uriForFile(assetStore, thisFile));
                }
            }

            Intent shareMultipleFileIntent = new Intent();
            shareMultipleFileIntent.setAction(Intent.ACTION_SEND_MULTIPLE);
            shareMultipleFileIntent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris);
            shareMultipleFileIntent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            shareMultipleFileIntent.setType(getShareIntentTypeString(hasImage, hasVideo));

            return shareMultipleFileIntent;
        });
    }

    private String getShareIntentTypeString(boolean shareContainsPicture, boolean shareContainsVideo) {
        StringBuilder s = new StringBuilder();
        if(shareContainsPicture) {
            s.append("image/* ");
        }

        if(shareContainsVideo) {
            s.append("video/*");
        }

        return s.toString().trim();
    }

    static void shareUri(Context context, Uri uri) {
        final Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/plain");
        intent.putExtra(Intent.EXTRA_TEXT, uri.toString());
        context.startActivity(Intent.createChooser(intent, CaptureStrings.getString("Generic_NativeShareTitle")));
    }

    /**
     * Each resolved activity gets its own clone of the intent, pinned to its component and started
     * in a new task. Components from the hard-coded package are collected for exclusion.
     */
    void startFilteredActivity(Intent intent) {
        List<Intent> filteredIntents = new ArrayList<>();
        List<ComponentName> excludedTargetComponents = new ArrayList<>();

        PackageManager pm = context.getPackageManager();
        List<ResolveInfo> resInfo = pm.queryIntentActivities(intent, 0);
        for (ResolveInfo info : resInfo) {
            ActivityInfo activity = info.activityInfo;

            String packageName = activity.packageName;
            ComponentName component = new ComponentName(activity.applicationInfo.packageName, activity.name);
            Intent intentToFilter = (Intent) intent.clone();
            intentToFilter.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
            intentToFilter.setComponent(component);

            // Keep this app out of its own share targets
            if (packageName.equals("com.comoyo.capture")) {
                excludedTargetComponents.add(component);
            } else {
                filteredIntents.add(intentToFilter);
            }
        }

        Intent shareIntent;
        // From Android 10, the chooser takes the original intent plus the exclude list. Earlier
        // versions instead use the first filtered intent as the main target and the rest as
        // initial intents, which needs at least one target outside the excluded package.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            shareIntent = Intent.createChooser(intent,null);
            shareIntent.putExtra(Intent.EXTRA_EXCLUDE_COMPONENTS, excludedTargetComponents.toArray(new Parcelable[0]));
        } else {
                shareIntent = Intent.createChooser(
                        filteredIntents.remove(0),
                        context.getString(R.string.Generic_NativeShareDirectlyTitle)
                );

                shareIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS, filteredIntents.toArray(new Parcelable[0]));
        }

        context.startActivity(shareIntent);
    }

    /**
     * The chooser gets the PendingIntent's IntentSender, which the system fires at
     * ShareTargetReceiver when a target is chosen. The broadcast carries the existing-album flag.
     */
    public static void shareLinkWithTargetTracking(FragmentActivity activity, String shareLink, String dialogTitle,
                                                   boolean isShareWithTargetTrackingExistingAlbum, String tab) {
        final Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/plain");
        intent.putExtra(Intent.EXTRA_TEXT, shareLink);

        Intent shareBroadcast = new Intent(activity, ShareTargetReceiver.class);
        shareBroadcast.putExtra("EXTRA_EXISTING_ALBUM", isShareWithTargetTrackingExistingAlbum);
        // Request code 0 with FLAG_UPDATE_CURRENT reuses one PendingIntent and overwrites its
        // extras, so the most recent flag is the one delivered.
        PendingIntent pendingIntent = PendingIntent.getBroadcast(activity, 0, shareBroadcast,
                                                                 PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        Intent chooser = Intent.createChooser(intent, dialogTitle, pendingIntent.getIntentSender());
        activity.startActivity(chooser);

        // Pops the top back-stack entry right after the chooser starts, which closes the current
        // screen.
        activity.getSupportFragmentManager().popBackStack();
    }
}
