/*
 * Hosts a share screen. onCreateView turns the fragment's arguments into a binder from the service
 * provider, and the binder drives sharing by calling the ShareMediaView methods back on this
 * fragment. Those methods open a share sheet through ShareMediaHelper and then report complete,
 * failed or cancelled to the binder. The binder listens for updates, and the fragment takes back
 * presses, only between onResume and onPause, which both need the binder that onCreateView
 * created. Back and navigate-back close the screen by popping its back-stack entry.
 */
package capture.app.util;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.CancellationSignal;
import android.os.OperationCanceledException;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import capture.app.App;
import capture.app.R;
import capture.app.libimpl.ServiceProviderImpl;
import capture.lib.CaptureStrings;
import capture.lib.logger.Logger;
import capture.lib.util.CaptureShareUtil;
import capture.lib.views.misc.ShareMediaBinder;
import capture.lib.views.misc.ShareMediaView;

import com.google.common.collect.ImmutableSet;
import com.google.common.primitives.Longs;

public class ShareMediaFragment extends Fragment implements OnBackPressedListener, ShareMediaView {
    public static final String TAG = "ShareMediaFragment";
    public static final String fileIdsToShareKey = "fileIdsToShare";
    public static final String albumIdToShareKey = "albumIdToShare";
    public static final String doShareAsAttachmentsKey = "doShareAsAttachments";
    public static final String onCancelKey = "onCancelKey";

    private ShareMediaHelper shareMediaHelper;
    private ShareMediaBinder binder;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_share_media, container, false);

        // Defaults used when there are no arguments: no files, album id 0, not as attachments, and
        // no cancel callback.
        long[] fileIdsToShare = null;
        long albumIdToShare = 0L;
        boolean doShareAsAttachments = false;
        Runnable onCancel = null;

        Bundle args = getArguments();
        if(args != null) {
            fileIdsToShare = args.getLongArray(fileIdsToShareKey);
            albumIdToShare = args.getLong(albumIdToShareKey);
            doShareAsAttachments = args.getBoolean(doShareAsAttachmentsKey);
            // The cancel callback travels in the Bundle as a Serializable and is cast back to
            // Runnable here.
            onCancel = (Runnable) args.getSerializable(onCancelKey);
        }

        // Longs.asList needs a non-null array, so a missing one becomes empty. The set also merges
        // duplicate ids, so [5, 5, 7] becomes {5, 7}.
        if(fileIdsToShare == null) {
            fileIdsToShare = new long[0];
        }

        ServiceProviderImpl serviceProvider = App.getServiceProvider(this);
        binder = serviceProvider.createShareMediaBinder(this, ImmutableSet.copyOf(Longs.asList(fileIdsToShare)),
                                                        albumIdToShare, doShareAsAttachments, onCancel);
        shareMediaHelper = serviceProvider.createShareMediaHelper(getActivity());

        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();
        binder.startListeningForUpdates();
        // The listener is pushed here and popped in onPause, so the activity's listener stack
        // stays balanced across resume cycles.
        if(getActivity() instanceof OnBackPressedListenable) {
            ((OnBackPressedListenable) getActivity()).pushOnBackPressedListenable(this);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        binder.stopListeningForUpdates();
        if(getActivity() instanceof OnBackPressedListenable) {
            ((OnBackPressedListenable) getActivity()).popOnBackPressedListenable();
        }
    }

    @Override
    public void navigateBack() {
        closeOverlay();
    }

    @Override
    public boolean onInterceptBackPressed() {
        closeOverlay();
        // Returning true tells the activity that the press was handled.
        return true;
    }

    private void closeOverlay() {
        FragmentManager fm = getFragmentManager();
        if(fm != null) {
            // Pops every entry above the most recent one named TAG, and that entry too, so the
            // fragment must be added under that back-stack name.
            fm.popBackStack(TAG, FragmentManager.POP_BACK_STACK_INCLUSIVE);
        }
    }

    @Override
    public void showShareOverlay(String shareLink) {
        ShareMediaHelper.shareUri(getActivity(), Uri.parse(shareLink));
        // Completion is reported as soon as the chooser is launched, not after the user picks a
        // target.
        binder.onShareComplete();
    }

    @Override
    public void showShareOverlayForExistingAlbum(String shareLink, String albumName) {
        ShareMediaHelper.shareLinkWithTargetTracking(getActivity(), CaptureShareUtil.generateShareTextForAlbum(albumName, shareLink),
                                                     CaptureStrings.getString("Generic_NativeShareTitle"), true, "");
        binder.onShareComplete();
    }

    @Override
    public void showShareOverlay(long fileId) {
        // A fresh signal is made for each share; the helper passes it to the file fetch, and the
        // callback checks it.
        CancellationSignal cancellationSignal = new CancellationSignal();
        shareMediaHelper.shareFile(fileId, cancellationSignal).setCallback((fileIntent, shareFileException) -> shareFilesCallbackImpl((Intent) fileIntent, shareFileException, cancellationSignal));
    }

    @Override
    public void showShareOverlay(long[] fileIds) {
        CancellationSignal cancellationSignal = new CancellationSignal();
        shareMediaHelper.shareFiles(fileIds, cancellationSignal).setCallback((fileIntent, shareFileException) -> shareFilesCallbackImpl((Intent) fileIntent, shareFileException, cancellationSignal));
    }

    /**
     * onProcessingComplete is sent first in every case. No error and an uncancelled signal means
     * the share goes ahead. An error other than OperationCanceledException means failure. Anything
     * else, such as an OperationCanceledException or a cancelled signal with no error, is reported
     * as a cancel.
     */
    private void shareFilesCallbackImpl(Intent fileIntent, Throwable shareFileException, CancellationSignal cancellationSignal) {
        binder.onProcessingComplete();
        if(shareFileException == null && !cancellationSignal.isCanceled()) {
            shareMediaHelper.startFilteredActivity(fileIntent);
            binder.onShareComplete();
        } else if(shareFileException != null && !(shareFileException instanceof OperationCanceledException)) {
            Logger.exception(shareFileException, "share failed");
            binder.onShareFailed();
        } else {
            binder.onShareCancelled();
        }
    }
}
