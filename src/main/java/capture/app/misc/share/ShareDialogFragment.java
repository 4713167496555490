/*
 * Shows a share or add-to-album panel as a fragment stacked in the overlay container, and draws
 * whatever a ShareDialogBinder tells it through the ShareDialogView callbacks. A caller builds it
 * with forSharing or forAddToAlbum, or through showAlbumListDialog. These put the mode flags in
 * the arguments bundle and the AsyncResult in a field. createBinder turns those into the binder
 * and must succeed before onCreateView picks a layout, because it is what sets forAddToAlbum.
 * onViewCreated wires whichever buttons the layout has and the target list to binder callbacks;
 * the binder is started in onResume and stopped in onPause, and every dismissal pops the parent
 * back stack.
 */
package capture.app.misc.share;

import android.content.Intent;
import android.graphics.Paint;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.transition.Fade;

import capture.app.App;
import capture.app.OnBackPressedListenableActivity;
import capture.app.R;
import capture.app.util.ItemMarginDecoration;
import capture.app.util.ViewUtil;
import capture.lib.CaptureStrings;
import capture.lib.logger.Logger;
import capture.lib.util.async.AsyncResult;
import capture.lib.views.misc.share.ShareDialogBinder;
import capture.lib.views.misc.share.ShareDialogView;

import com.google.common.collect.ImmutableList;

import java.util.concurrent.CancellationException;

public class ShareDialogFragment extends Fragment implements ShareDialogView {

    /**
     * Tag under which showAlbumListDialog adds this fragment and looks for a copy that is already
     * running.
     */
    public static final String SHARE_DIALOG_FRAGMENT = "SHARE_DIALOG_FRAGMENT";
    private static final String ADD_OWNER_AND_ALBUM_NAMES_FRAGMENT = "ADD_OWNER_AND_ALBUM_NAMES_FRAGMENT";
    private static final String ARG_ADD_TO_ALBUM_MODE = "ARG_ADD_TO_ALBUM_MODE";
    private static final String ARG_ADD_TO_ALBUM_FROM_MODE = "ARG_ADD_TO_ALBUM_FROM_MODE";
    /**
     * Only forAddToAlbum stores this flag, so in sharing mode createBinder reads its false
     * default.
     */
    private static final String ARG_SHARE_AFTER_ADDING_TO_ALBUM = "ARG_SHARE";

    /**
     * Root of the panel content. onViewCreated hides it and the first setShareItems shows it, so
     * the panel stays blank until targets arrive.
     */
    private View dialogContent;
    private ShareDialogBinder binder;
    private TextView descriptionHeaderText;
    private LinearLayout addToNewAlbumButtonsLayout;
    private TextView shareTargetHeaderText;
    private ShareDialogButton shareAttachmentButton;
    private TextView fullQualityShareExplanationHeader;
    private TextView fullQualityShareExplanationText;
    private TextView learnMoreButton;
    private View learnMoreOverlay;
    private ShareDialogButton shareLinkButton;
    private ShareDialogButton addToAlbumButton;
    private ShareDialogTargetAdapter adapter;
    /**
     * Kept only in this field and never in the arguments, so an instance the framework rebuilds by
     * itself has no result; createBinder then throws and onResume pops the fragment.
     */
    private AsyncResult result;
    /**
     * Set from the arguments by createBinder. onCreateView uses it to choose the layout and
     * onViewCreated uses it to decide whether the list gets a header row.
     */
    private boolean forAddToAlbum;
    boolean doShareAfterAddingToAlbum;

    /**
     * Reuses oldInstance when one is given, else makes a new one with a fade. The arguments are
     * replaced as a whole and the result field is overwritten, but createBinder reads them only
     * while no binder exists, so an instance that already has a binder keeps its old mode.
     */
    public static ShareDialogFragment forSharing(ShareDialogFragment oldInstance, AsyncResult result, ShareDialogBinder.AddToAlbumFromMode mode) {
        if (oldInstance == null) {
            oldInstance = new ShareDialogFragment();
            oldInstance.setEnterTransition(new Fade());
        }
        Bundle arguments = new Bundle();
        arguments.putBoolean(ARG_ADD_TO_ALBUM_MODE, false);
        arguments.putSerializable(ARG_ADD_TO_ALBUM_FROM_MODE, mode);
        oldInstance.setArguments(arguments);

        oldInstance.result = result;
        return oldInstance;
    }

    /**
     * Same as forSharing, but marks add-to-album mode and records whether sharing follows the
     * album step.
     */
    public static ShareDialogFragment forAddToAlbum(ShareDialogFragment oldInstance, AsyncResult result, ShareDialogBinder.AddToAlbumFromMode mode, boolean shareAfterAddingToAlbum) {
        if (oldInstance == null) {
            oldInstance = new ShareDialogFragment();
            oldInstance.setEnterTransition(new Fade());
        }
        Bundle arguments = new Bundle();
        arguments.putBoolean(ARG_ADD_TO_ALBUM_MODE, true);
        arguments.putSerializable(ARG_ADD_TO_ALBUM_FROM_MODE, mode);
        arguments.putBoolean(ARG_SHARE_AFTER_ADDING_TO_ALBUM, shareAfterAddingToAlbum);
        oldInstance.setArguments(arguments);

        oldInstance.result = result;
        return oldInstance;
    }

    /**
     * Entry point for the add-to-album flow. When the calling fragment is not resumed, or a dialog
     * under SHARE_DIALOG_FRAGMENT is already attached, nothing opens and the result gets a
     * CancellationException, so the caller is not left waiting in those cases.
     */
    public static void showAlbumListDialog(Fragment context, AsyncResult result, ShareDialogBinder.AddToAlbumFromMode mode, boolean shareAfterAddingToAlbum) {
        if (!context.isResumed()) {
            result.setError(new CancellationException());
            return;
        }

        FragmentManager fragmentManager = context.getParentFragmentManager();

        ShareDialogFragment fragment = (ShareDialogFragment) fragmentManager.findFragmentByTag(SHARE_DIALOG_FRAGMENT);
        if (fragment != null && fragment.isAdded()) {
            result.setError(new CancellationException());
            return;
        }

        // An instance found under the tag but not attached is reused rather than replaced by a new
        // object.
        fragment = forAddToAlbum(fragment, result, mode, shareAfterAddingToAlbum);

        // add rather than replace keeps the calling screen underneath the overlay, and the
        // back-stack entry is what each popBackStack in this class undoes.
        fragmentManager.beginTransaction()
                .add(R.id.container_overlay, fragment, SHARE_DIALOG_FRAGMENT)
                .addToBackStack(null)
                .commit();
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Throws IllegalStateException if result is missing. Like the call in onCreateView, this
        // one catches that case and leaves onResume to dismiss the dialog.
        try {
            createBinder();
        } catch (IllegalStateException e) {
            Logger.exception(e, "Failed to create the share dialog binder!");
        }
    }

    /**
     * Pushes a back-press handler that onDestroy pops again, then builds the binder. Returning
     * null on failure leaves the fragment without a view, which onResume detects and turns into a
     * dismissal.
     */
    @Override
    public View onCreateView(LayoutInflater layoutInflater, ViewGroup parent, Bundle savedInstanceState) {
        super.onCreateView(layoutInflater, parent, savedInstanceState);

        ((OnBackPressedListenableActivity) requireActivity()).pushOnBackPressedListenable(() -> {
            try {
                // The back press is consumed only when the fragment is attached and the pop is
                // queued; returning false lets the activity handle it.
                if (isAdded()) {
                    getParentFragmentManager().popBackStack();
                    return true;
                }
            } catch (IllegalStateException e) {
                Logger.exception(e, "Failed to dismiss the share dialog!");
            }
            return false;
        });

        View dialogView;

        try {
            createBinder();
        } catch (IllegalStateException e) {
            return null;
        }

        // forAddToAlbum is valid here only because createBinder above succeeded. The two layouts
        // hold different subsets of the views looked up in onViewCreated.
        dialogView = layoutInflater.inflate(forAddToAlbum ? R.layout.fragment_share_dialog_add_to_album : R.layout.fragment_share_dialog_bottomsheet, parent, false);

        return dialogView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Taps on the root outside the content take the same close path as the close button.
        view.setOnClickListener((View clickedView) -> {
            binder.onCloseClicked();
        });

        dialogContent = view.findViewById(R.id.dialog_content);
        ViewUtil.setVisible(dialogContent, false);

        view.findViewById(R.id.close_button).setOnClickListener(ViewUtil.delayed((View clickedView) -> {
            binder.onCloseClicked();
        }));


        descriptionHeaderText = view.findViewById(R.id.description_header);
        addToNewAlbumButtonsLayout = view.findViewById(R.id.add_to_new_album_buttons);

        shareTargetHeaderText = view.findViewById(R.id.share_target_header);

        // Any lookup from here on may return null when the chosen layout lacks that view, and the
        // null checks skip wiring it.
        TextView button = (TextView) view.findViewById(R.id.add_to_new_private_album_button);
        if (button != null) {
            button.setOnClickListener(ViewUtil.delayed(v -> binder.onAddToNewPrivateAlbumButtonTap()));
        }
        button = (TextView) view.findViewById(R.id.add_to_new_shared_album_button);
        if (button != null) {
            button.setOnClickListener(ViewUtil.delayed(v -> binder.onAddToNewSharedAlbumButtonTap()));
        }

        shareLinkButton = view.findViewById(R.id.share_link_button);
        if (shareLinkButton != null) {
            shareLinkButton.setTitle(CaptureStrings.getString("ShareDialog_Button_ShareLink"));
            shareLinkButton.setIcon(R.drawable.cptr_share_chain);
            shareLinkButton.setOnClickListener(ViewUtil.delayed((View clickedView) -> {
                binder.onShareLinkTap();
            }));
        }

        addToAlbumButton = view.findViewById(R.id.add_to_album_button);
        if (addToAlbumButton != null) {
            addToAlbumButton.setTitle(CaptureStrings.getString("ShareDialog_AddToAlbum"));
            addToAlbumButton.setIcon(R.drawable.material_add);
            addToAlbumButton.setOnClickListener(ViewUtil.delayed((View clickedView) -> {
                binder.onAddToAlbumTap();
            }));
        }

        shareAttachmentButton = view.findViewById(R.id.share_attachment_button);
        if (shareAttachmentButton != null) {
            shareAttachmentButton.setTitle(CaptureStrings.getString("ShareDialog_Button_ShareAttachment"));
            shareAttachmentButton.setDescription(CaptureStrings.getString("ShareDialog_ReducedQuality"));
            shareAttachmentButton.setIcon(R.drawable.material_share);
            shareAttachmentButton.setOnClickListener(ViewUtil.delayed((View clickedView) -> {
                binder.onShareAttachmentTap();
            }));
        }

        fullQualityShareExplanationHeader = view.findViewById(R.id.full_quality_header);
        fullQualityShareExplanationText = view.findViewById(R.id.full_quality_text);

        learnMoreButton = view.findViewById(R.id.learn_more_button);
        if (learnMoreButton != null) {
            learnMoreButton.setOnClickListener(v -> binder.onLearnMoreTapped());

            // The close button and the overlay are assumed to exist whenever learn_more_button
            // does.
            Button closeOverlayButton = view.findViewById(R.id.learn_more_close_button);
            learnMoreOverlay = view.findViewById(R.id.learn_more_overlay);
            closeOverlayButton.setOnClickListener(v -> binder.onCloseLearnMoreOverlayClicked());

            ViewUtil.setTextFromHtml((TextView) view.findViewById(R.id.learn_more_text), CaptureStrings.getString("ShareDialog_LearnMore_Text"));
        }

        // Without a list in the layout no adapter is made, so the later adapter updates fall
        // through their null checks.
        RecyclerView recyclerView = (RecyclerView) view.findViewById(R.id.share_target_list);
        if (recyclerView == null) {
            return;
        }
        recyclerView.setHasFixedSize(false);
        LinearLayoutManager layoutManager = new LinearLayoutManager(getActivity());
        recyclerView.setLayoutManager(layoutManager);

        recyclerView.addItemDecoration(new ItemMarginDecoration(R.dimen.share_dialog_item_spacing));

        // show "create new album" item only if we're not adding to an album, or if we're also sharing
        adapter = new ShareDialogTargetAdapter(getLayoutInflater(), binder, !forAddToAlbum || doShareAfterAddingToAlbum);
        adapter.setHasStableIds(true);
        recyclerView.setAdapter(adapter);

        final View topElevatedView = view.findViewById(R.id.top_elevated_view);
        final View bottomElevatedView = view.findViewById(R.id.bottom_elevated_view);
        final float topElevation = getResources().getDimension(R.dimen.share_dialog_list_top_elevation);
        final float bottomElevation = getResources().getDimension(R.dimen.share_dialog_list_bottom_elevation);
        final float bottomDecorationHeight = getResources().getDimension(R.dimen.share_dialog_item_spacing);

        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            // Running sum of vertical scroll deltas since the listener was added, used as the
            // distance scrolled from the top.
            int scrolled = 0;

            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                scrolled += dy;
                // The top shadow grows with scrolling and stops at topElevation. For example, with
                // topElevation 8, scrolling 3 and then 2 pixels gives 5, and further scrolling
                // holds it at 8.
                topElevatedView.setElevation(Math.min(scrolled, topElevation));

                // While the last row is visible, the bottom shadow shrinks as the gap below that
                // row grows. With spacing 16, list height 1000 and the last row's bottom at 992,
                // the gap is 8 and the elevation is 16 minus 8, which is 8, capped at
                // bottomElevation; otherwise the full bottomElevation applies.
                int position = layoutManager.findLastVisibleItemPosition();
                if (position == adapter.getItemCount() - 1) {
                    View view = layoutManager.findViewByPosition(position);
                    int bottomViewSpace = recyclerView.getHeight() - ((view != null) ? view.getBottom() : 0);
                    bottomElevatedView.setElevation(Math.min(bottomDecorationHeight - bottomViewSpace, bottomElevation));
                } else {
                    bottomElevatedView.setElevation(bottomElevation);
                }
            }
        });
    }

    @Override
    public void onResume() {
        super.onResume();
        // After a failed creation binder is still null, so the pop is queued and nothing else runs.
        if (binder == null) {
            try {
                createBinder();
            } catch (IllegalStateException e) {
                getParentFragmentManager().popBackStack();
                return;
            }
        }
        // Reached only with a binder; pairs with stopListeningForUpdates in onPause.
        binder.startListeningForUpdates();

        // A binder always comes with a result, so this mainly catches onCreateView having returned
        // null, and the fragment then removes itself.
        if (result == null || getView() == null) {
            getParentFragmentManager().popBackStack();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // Nothing is listening when there is still no result to build a binder from.
        if (binder == null) {
            try {
                createBinder();
            } catch (IllegalStateException e) {
                return;
            }
        }
        binder.stopListeningForUpdates();
    }

    @Override
    public void onDestroy() {
        // Pops the back-press handler that onCreateView pushed.
        super.onDestroy();

        ((OnBackPressedListenableActivity) requireActivity()).popOnBackPressedListenable();
    }

    @Override
    public AsyncResult navigateBack() {
        // popBackStack only queues the pop, so the returned value is produced before the fragment
        // is actually gone; a detached fragment is left alone.
        if (isAdded()) {
            getParentFragmentManager().popBackStack();
        }
        return AsyncResult.of(null);
    }

    @Override
    public void setAddNewTargetText(String text) {
        // Stores the header row text and refreshes position 0, which is the header whenever the
        // adapter shows one.
        if (adapter != null) {
            adapter.createSharedText = text;
            adapter.notifyItemChanged(0);
        }
    }

    @Override
    public void setShareItems(ImmutableList items) {
        // The first delivery of items also reveals the content hidden in onViewCreated. The list
        // is replaced and fully rebound rather than diffed.
        ViewUtil.setVisible(dialogContent, true);
        if (adapter != null) {
            adapter.items = items;
            adapter.notifyDataSetChanged();
        }
    }

    @Override
    public void setAddToNewAlbumViewsVisible(boolean isVisible) {
        if (descriptionHeaderText != null) {
            ViewUtil.setVisible(descriptionHeaderText, isVisible);
        }
        if (addToNewAlbumButtonsLayout != null) {
            ViewUtil.setVisible(addToNewAlbumButtonsLayout, isVisible);
        }
    }

    @Override
    public void setShareAttachmentButtonVisible(boolean isVisible) {
        ViewUtil.setVisible(shareAttachmentButton, isVisible);
    }

    @Override
    public void setFullQualityShareExplanationVisible(boolean isVisible) {
        ViewUtil.setVisible(fullQualityShareExplanationHeader, isVisible);
        ViewUtil.setVisible(fullQualityShareExplanationText, isVisible);
        // Both the link and the album buttons get the same high-quality label or none. Below, the
        // underline flag is OR'd in so the other paint flags stay.
        shareLinkButton.setDescription(isVisible ? CaptureStrings.getString("ShareDialog_HighQuality") : null);
        addToAlbumButton.setDescription(isVisible ? CaptureStrings.getString("ShareDialog_HighQuality") : null);
        if (learnMoreButton != null) {
            ViewUtil.setVisible(learnMoreButton, isVisible);
            learnMoreButton.setPaintFlags(learnMoreButton.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
        }
    }

    @Override
    public void setShareTargetHeaderText(String text) {
        if (shareTargetHeaderText != null) {
            ViewUtil.setText(shareTargetHeaderText, text);
        }
    }

    @Override
    public void setAddToAlbumText(String text) {
        if (addToAlbumButton != null) {
            addToAlbumButton.setTitle(text);
        }
    }

    @Override
    public void shareUrl(String url) {
        // Opens the system chooser with a plain-text ACTION_SEND carrying the URL, started from
        // this fragment's context.
        Intent sharingIntent = new Intent(android.content.Intent.ACTION_SEND);
        sharingIntent.setType("text/plain");
        sharingIntent.putExtra(android.content.Intent.EXTRA_TEXT, url);
        String title = CaptureStrings.getString("Generic_NativeShareTitle");
        requireContext().startActivity(Intent.createChooser(sharingIntent, title));
    }

    @Override
    public void shareFiles(long[] uuids, boolean shareLowQuality, boolean autoUploadPrivate) {
        // Passes the ids and the autoUploadPrivate flag to ViewUtil.shareFilesByIds, with this
        // fragment as host.
        ViewUtil.shareFilesByIds(uuids, this, autoUploadPrivate, null);
    }

    @Override
    public void setLearnMoreOverlayVisible(boolean isVisible) {
        if (learnMoreOverlay != null) {
            ViewUtil.setVisible(learnMoreOverlay, isVisible);
        }
    }

    @Override
    public void openAddAlbumAndOwnerNames(AsyncResult result) {
        // Does nothing when not resumed or when the names fragment is already attached, and the
        // result is not touched in either case. Otherwise replace swaps the share dialog out of
        // container_overlay, and its back-stack entry brings it back on back.
        if (!isResumed()) {
            return;
        }

        FragmentManager fragmentManager = getParentFragmentManager();

        AddOwnerAndAlbumNamesFragment namesFragment = (AddOwnerAndAlbumNamesFragment) fragmentManager.findFragmentByTag(ADD_OWNER_AND_ALBUM_NAMES_FRAGMENT);
        if (namesFragment != null && namesFragment.isAdded()) {
            return;
        }

        namesFragment = new AddOwnerAndAlbumNamesFragment(result);

        fragmentManager.beginTransaction()
                .replace(R.id.container_overlay, namesFragment, ADD_OWNER_AND_ALBUM_NAMES_FRAGMENT)
                .addToBackStack(null)
                .commit();
    }

    /**
     * Builds the binder at most once and only when a result is present, reading the mode flags
     * that onCreateView and onViewCreated depend on. It throws IllegalStateException whenever no
     * binder exists afterwards; the message tells a missing result apart from the service provider
     * returning none.
     */
    private void createBinder() {
        if (binder == null && result != null) {
            forAddToAlbum = requireArguments().getBoolean(ARG_ADD_TO_ALBUM_MODE, false);
            ShareDialogBinder.AddToAlbumFromMode fromMode = (ShareDialogBinder.AddToAlbumFromMode)
                    requireArguments().getSerializable(ARG_ADD_TO_ALBUM_FROM_MODE);
            boolean shareAfterAddingToAlbum = requireArguments().getBoolean(ARG_SHARE_AFTER_ADDING_TO_ALBUM, false);
            doShareAfterAddingToAlbum = shareAfterAddingToAlbum;

            // This fragment is handed over as the view the binder drives.
            binder = App.getServiceProvider(requireActivity()).createShareDialogBinder(this, result, fromMode, forAddToAlbum, shareAfterAddingToAlbum);
        }
        if (binder == null) {
            if (result == null) {
                throw new IllegalStateException("sharing dialog requires an AsyncResult to be provided!");
            }
            throw new IllegalStateException("Share dialog fragment doesn't have a valid binder!");
        }
    }
}
