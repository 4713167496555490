/*
 * Runs the share overlay for a set of photos: it builds a horizontal selectable list, loads each
 * id's FileObject through the binder, and turns taps on add-to-album, share-link, share-attachment
 * and close into binder calls. The binder answers through SelectableShareMediaView to refresh
 * tiles, update the count label, toggle buttons and open the album dialog, an album or the share
 * flow. shareTapped ties these together: set when a share starts, it makes onResume close the
 * overlay, suppresses the cancel report, and freezes label and tile refreshes. Update listening
 * and back-press handling are bound to onResume and onPause.
 */
package capture.app.misc.share;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.ColorStateList;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.SimpleItemAnimator;

import capture.app.App;
import capture.app.R;
import capture.app.photos.InstantsFragment;
import capture.app.util.OnBackPressedListenable;
import capture.app.util.OnBackPressedListener;
import capture.app.util.SnackbarDelegate;
import capture.app.util.ViewUtil;
import capture.app.widget.CenterSmoothScroller;
import capture.lib.objectstore.objects.FileObject;
import capture.lib.util.async.AsyncResult;
import capture.lib.views.misc.SelectableShareMediaBinder;
import capture.lib.views.misc.SelectableShareMediaView;
import capture.lib.views.misc.share.ShareDialogBinder;

import com.google.common.collect.ImmutableSet;
import com.google.common.primitives.Longs;

import java.util.ArrayList;
import java.util.List;

public class SelectableShareMediaFragment extends Fragment implements OnBackPressedListener, SelectableShareMediaView {

    private static final String ARG_PHOTOS_IDS = "ARG_PHOTOS_IDS";
    private static final String ARG_CURRENT_PHOTO_ID = "ARG_CURRENT_PHOTO_ID";
    public static final String TAG = "SelectableShareMediaFragment";

    private SelectableShareMediaBinder binder;
    private RecyclerView sharePhotosView;
    private LinearLayoutManager linearLayoutManager;
    private SelectableShareAdapter adapter;
    private TextView countLabelView;
    private TextView shareAttachmentButton;
    private TextView shareLinkButton;
    private TextView addToAlbumButton;

    private List<FileObject> photos;
    private long currentId;
    private boolean shareTapped;

    /**
     * Ids and the focused id travel as arguments so they come back with a recreated fragment; if
     * currentId is not among photoids, no scroll happens.
     */
    public static SelectableShareMediaFragment newInstance(long[] photoids, long currentId) {
        Bundle bundle = new Bundle();
        bundle.putLongArray(ARG_PHOTOS_IDS, photoids);
        bundle.putLong(ARG_CURRENT_PHOTO_ID, currentId);

        SelectableShareMediaFragment selectableShareMediaFragment = new SelectableShareMediaFragment();
        selectableShareMediaFragment.setArguments(bundle);

        return selectableShareMediaFragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        currentId = requireArguments().getLong(ARG_CURRENT_PHOTO_ID);
        final long[] imageIds = requireArguments().getLongArray(ARG_PHOTOS_IDS);

        final View rootView = inflater.inflate(R.layout.fragment_selectable_share_media, container, false);
        // The root view is cast to ConstraintLayout for the snackbar delegate, so the layout's
        // root must be one.
        binder = App.getServiceProvider(this).createSelectableShareMediaBinder(this, new SnackbarDelegate((ConstraintLayout) rootView));

        // Starts empty and is shared with the adapter; the async load below appends into this same
        // list.
        photos = new ArrayList<>();

        countLabelView = rootView.findViewById(R.id.count_label);
        sharePhotosView = rootView.findViewById(R.id.share_list);
        adapter = new SelectableShareAdapter(binder, photos);
        sharePhotosView.setAdapter(adapter);

        linearLayoutManager = new LinearLayoutManager(rootView.getContext(), LinearLayoutManager.HORIZONTAL, false);

        sharePhotosView.setLayoutManager(linearLayoutManager);
        sharePhotosView.setHasFixedSize(true);

        // Change animations are turned off so refreshItems, which marks every item changed,
        // redraws tiles in place instead of cross-fading them.
        if (sharePhotosView.getItemAnimator() instanceof SimpleItemAnimator) {
            ((SimpleItemAnimator) sharePhotosView.getItemAnimator()).setSupportsChangeAnimations(false);
        }

        View closeButton = rootView.findViewById(R.id.close_button);
        // Reset on each view creation so a new view starts out able to report a cancel.
        shareTapped = false;
        // closeOverlay reports the cancel, unless a share was already started.
        closeButton.setOnClickListener(v -> closeOverlay(null));

        addToAlbumButton = rootView.findViewById(R.id.add_to_album_button);
        addToAlbumButton.setOnClickListener(v -> binder.onAddToAlbumTapped());

        shareLinkButton = rootView.findViewById(R.id.share_link_button);
        shareLinkButton.setOnClickListener(v -> {
            // Set before the binder call, so callbacks it triggers and the next onResume already
            // see a share in progress.
            shareTapped = true;
            binder.onShareLinkTapped();
        });

        shareAttachmentButton = rootView.findViewById(R.id.share_attachment_button);
        shareAttachmentButton.setOnClickListener(v -> {
            shareTapped = true;
            binder.onShareAttachmentTapped();
        });

        // Selection mode is entered with the focused id before any file object is fetched.
        binder.enterSelectionView(currentId);
        List<AsyncResult<FileObject>> fileObjectPromises = new ArrayList<>();
        for (final long id : imageIds) {
            fileObjectPromises.add(binder.getFileObject(id));
        }

        // All fetches are awaited together and appended in the order of imageIds; with ids [5, 9,
        // 12] and currentId 9, three tiles are inserted at 0 and scrollToInitSelected targets
        // position 1.
        AsyncResult.waitFor(fileObjectPromises)
                .then((fileObjectResults) -> {
                    for (AsyncResult<FileObject> fileObjectResult : fileObjectResults) {
                        photos.add(fileObjectResult.getValue());
                    }
                    adapter.notifyItemRangeInserted(0, fileObjectResults.length);
                    scrollToInitSelected();
                    return fileObjectResults;
                })
                .logException("Failed to fetch file object for memories sharing!");

        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Updates arrive only while resumed, paired with stopListeningForUpdates in onPause.
        binder.startListeningForUpdates();

        // Pushed here and popped in onPause, so the activity's listener stack stays balanced
        // across resume cycles.
        if (getActivity() instanceof OnBackPressedListenable) {
            ((OnBackPressedListenable) getActivity()).pushOnBackPressedListenable(this);
        }

        // Resuming while shareTapped is still true closes the overlay without reporting a cancel;
        // once the callback in goToShare has cleared the flag, resuming keeps it open.
        if (shareTapped) {
            closeOverlay(null);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        binder.stopListeningForUpdates();

        if (getActivity() instanceof OnBackPressedListenable) {
            ((OnBackPressedListenable) getActivity()).popOnBackPressedListenable();
        }
    }

    @Override
    public boolean onInterceptBackPressed() {
        closeOverlay(null);
        // Always consumes the back press, so the activity does not handle it while this overlay is
        // listening.
        return true;
    }

    private void closeOverlay(Long albumId) {
        // A null manager means the fragment is detached; then nothing is exited, popped or
        // reported.
        FragmentManager fragmentManager = getFragmentManager();
        if (fragmentManager == null) return;

        binder.exitSelectionView();
        // Flag 1 is FragmentManager.POP_BACK_STACK_INCLUSIVE, so the entry named TAG is popped
        // together with everything above it.
        fragmentManager.popBackStack(TAG, 1);

        // A cancel is reported only when no share was tapped.
        if (!shareTapped) {
            binder.onCancelShare();
        }

        // The cast assumes whatever is tagged instantsFragment is an InstantsFragment; a non-null
        // albumId opens that album, otherwise its playback resumes.
        InstantsFragment instantsFragment = (InstantsFragment) fragmentManager.findFragmentByTag("instantsFragment");

        if (instantsFragment != null) {
            if (albumId != null) {
                instantsFragment.navigateToAlbum(albumId);
            } else {
                instantsFragment.resumePlaying();
            }
        }
    }

    private void scrollToInitSelected() {
        // Linear search: only the first tile whose id matches is scrolled to, centred by
        // CenterSmoothScroller, and nothing happens when no id matches.
        for (int i = 0; i < photos.size(); i++) {
           if (currentId == photos.get(i).getId()) {
               if (sharePhotosView != null) {
                   final RecyclerView.SmoothScroller smoothScroller = new CenterSmoothScroller(sharePhotosView.getContext());
                   smoothScroller.setTargetPosition(i);
                   linearLayoutManager.startSmoothScroll(smoothScroller);
               }
               return;
           }
        }
    }

    @Override
    public void refreshItems() {
        // Every loaded item is marked changed so each bound tile rebinds; skipped while
        // shareTapped is set.
        if (adapter != null && !shareTapped) {
            adapter.notifyItemRangeChanged(0, photos.size());
        }
    }

    @Override
    public void setCountLabel(final String label) {
        if (!shareTapped) {
            countLabelView.setText(label);
        }
    }

    @Override
    public void goToAddToAlbum(ImmutableSet ids, AsyncResult result) {
        // Navigation callbacks are dropped unless resumed, since committing a fragment transaction
        // after state is saved throws.
        if (!isResumed()) {
            return;
        }
        final FragmentManager fragmentManager = getParentFragmentManager();
        ShareDialogFragment shareFragment = (ShareDialogFragment) fragmentManager.findFragmentByTag("SHARE_DIALOG_FRAGMENT");
        // A dialog already added under the tag is left as is; otherwise a new one is added over
        // container_overlay and put on the back stack so back removes it.
        if (shareFragment == null || !shareFragment.isAdded()) {
            shareFragment = ShareDialogFragment.forAddToAlbum(shareFragment, result, ShareDialogBinder.AddToAlbumFromMode.ADD_FROM_MEMORIES, false);
            fragmentManager.beginTransaction()
                    .add(R.id.container_overlay, shareFragment, "SHARE_DIALOG_FRAGMENT")
                    .addToBackStack(null)
                    .commit();
        }
    }

    @Override
    public void goToAlbum(final long albumId) {
        if (!isResumed()) {
            return;
        }
        closeOverlay(albumId);
    }

    @Override
    public void goToShare(final ImmutableSet questions, final boolean shareAsAttachment) {
        if (!isResumed()) {
            return;
        }
        // The set of ids in questions is unboxed to a long array; the callback clears shareTapped
        // so a later resume no longer closes the overlay.
        ViewUtil.shareFilesByIds(Longs.toArray(questions), this, shareAsAttachment, () -> {
            shareTapped = false;
        });
    }

    @Override
    public void enableAddToAlbumButton(final boolean enable) {
        enableButton(addToAlbumButton, enable);
    }

    @Override
    public void enableShareLinkButton(final boolean enable) {
        enableButton(shareLinkButton, enable);
    }

    @Override
    public void enableShareAttachmentButton(final boolean enable) {
        enableButton(shareAttachmentButton, enable);
    }

    @SuppressLint("UseCompatTextViewDrawableApis")
    private void enableButton(final TextView button, final boolean enable) {
        // The enabled state is set even when detached; only the recolouring needs a context, and
        // text and compound drawable tint get the same colour resource.
        button.setEnabled(enable);
        final Context context = getContext();
        if (context == null) return;

        final int textColor = ContextCompat.getColor(context, enable ? R.color.TextPrimary : R.color.CaptureDisableGrey);
        final ColorStateList drawableColor = ColorStateList.valueOf(getResources().getColor(enable ? R.color.TextPrimary : R.color.CaptureDisableGrey));
        button.setTextColor(textColor);
        button.setCompoundDrawableTintList(drawableColor);
    }
}
