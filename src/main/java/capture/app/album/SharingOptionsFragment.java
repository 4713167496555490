/*
 * Shows an album's sharing controls: three switches, a three-column grid of share targets, and a
 * details container that slides in or out. A binder from the service provider drives the screen
 * through the SharingOptionsView methods, and reads the switch states back through the isChecked
 * getters. Any switch change re-reads the share switch, updates the details container and asks the
 * binder to reconsider permissions. The binder receives updates only between onResume and onPause.
 */
package capture.app.album;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import capture.app.App;
import capture.app.R;
import capture.app.me.SetNameDialogFragment;
import capture.app.settings.ToggleTextView;
import capture.app.util.ShareTargets;
import capture.app.util.ViewVisibilityAnimator;
import capture.lib.util.async.Function;
import capture.lib.views.album.AlbumNameChangeProps;
import capture.lib.views.album.SharingOptionsBinder;
import capture.lib.views.album.SharingOptionsView;

public class SharingOptionsFragment extends Fragment implements SharingOptionsView {

	private SharingOptionsBinder binder;
	private ShareTargets shareTargets;
	private RecyclerView recyclerView;
	private View shareToHeader;
	private ToggleTextView shareAlbumSwitch;
	private ToggleTextView letOthersAddPhotosSwitch;
	private ToggleTextView letOthersAddCommentsSwitch;
	private ViewVisibilityAnimator containerVisibilityAnimator;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// The binder is created first, with this fragment as its view, so the switch listener
		// built below can already call it.
		binder = App.getServiceProvider(this).createSharingOptionsBinder(this);
		super.onCreateView(inflater, container, savedInstanceState);
		View v = inflater.inflate(R.layout.fragment_sharingoptions, container, false);

		// Runs as the share targets' completion callback and pops this screen off the back stack.
		// It is skipped when the fragment is detached or not resumed, because popping after state
		// is saved throws.
		Runnable onShared = () -> {
			FragmentActivity fragmentActivity = getActivity();
			if (fragmentActivity != null && isResumed())
				fragmentActivity.getSupportFragmentManager().popBackStack();
		};

		shareToHeader = v.findViewById(R.id.share_link_to);

		// The same ShareTargets object supplies the grid's adapter and later receives the title
		// and text in setUpShareTargets.
		shareTargets = new ShareTargets(getActivity(), inflater, false, onShared, 11);
		recyclerView = v.findViewById(R.id.share_recycler);
		// The three-column grid uses the container's context, so container must be non-null here.
		recyclerView.setLayoutManager(new GridLayoutManager(container.getContext(), 3));
		recyclerView.setAdapter(shareTargets.getAdapter());

		shareAlbumSwitch = v.findViewById(R.id.albumoptions_share_album);
		letOthersAddPhotosSwitch = v.findViewById(R.id.album_options_others_add_photos);
		letOthersAddCommentsSwitch = v.findViewById(R.id.album_options_others_add_comments);

		ViewGroup sharingDetailsContainer = v.findViewById(R.id.sharing_details_container);
		containerVisibilityAnimator = new ViewVisibilityAnimator(sharingDetailsContainer);
		// One listener serves all three switches. Whichever switch fired, it shows the details
		// container only while the share switch is checked, passes along whether the binder is in
		// a toggle update, and then lets the binder decide whether permissions need saving.
		ToggleTextView.OnCheckedChangeListener listener = value -> {
			boolean shareAlbum = shareAlbumSwitch.isChecked();
			containerVisibilityAnimator.setVisibility(shareAlbum, binder.isPerformingToggleUpdate());
			binder.maybeUpdatePermissions();
		};
		shareAlbumSwitch.setValueChangedListener(listener);
		letOthersAddPhotosSwitch.setValueChangedListener(listener);
		letOthersAddCommentsSwitch.setValueChangedListener(listener);

		return v;
	}

	@Override
	public void showAlbumNameChangePopup(AlbumNameChangeProps props) {
		new AlbumNameChangePopup(this, props).show();
	}

	@Override
	public void openEditUserNameDialog(String userName, Function onClosed) {
		SetNameDialogFragment.showEditNameDialog(getParentFragmentManager(), userName, onClosed);
	}

	@Override
	public void onResume() {
		super.onResume();
		// Paired with stopListeningForUpdates in onPause, so the binder never pushes updates into
		// a paused screen.
		binder.startListeningForUpdates();
	}

	@Override
	public void onPause() {
		super.onPause();
		binder.stopListeningForUpdates();
	}

	@Override
	public void setToggleButtons(boolean shareAlbum, boolean letOthersAddComments, boolean letOthersAddPhotos) {
		shareAlbumSwitch.setChecked(shareAlbum);
		letOthersAddCommentsSwitch.setChecked(letOthersAddComments);
		letOthersAddPhotosSwitch.setChecked(letOthersAddPhotos);
	}

	@Override
	public void setSharingDetailsVisible(boolean visible) {
		// Unlike the switch listener, this binder-driven path always passes true as the second
		// argument.
		containerVisibilityAnimator.setVisibility(visible, true);
	}

	@Override
	public void setShareTargetsVisible(boolean visible) {
		// GONE removes both the header and the grid from the layout, so the space they took
		// collapses together.
		int visibility = visible ? View.VISIBLE : View.GONE;
		shareToHeader.setVisibility(visibility);
		recyclerView.setVisibility(visibility);
	}

	@Override
	public void setUpShareTargets(String title, String text) {
		shareTargets.setUpShareTargets(title, text);
	}

	@Override
	public boolean isShareAlbumSwitchChecked() {
		return shareAlbumSwitch.isChecked();
	}

	@Override
	public boolean isLetOthersAddPhotosSwitchChecked() {
		return letOthersAddPhotosSwitch.isChecked();
	}

	@Override
	public boolean isLetOthersAddCommentsSwitchChecked() {
		return letOthersAddCommentsSwitch.isChecked();
	}

	@Override
	public void setEnabledShareAlbum(boolean enabled) {
		// setEnabled is called only when the state actually differs.
		if (shareAlbumSwitch.isEnabled() != enabled)
			shareAlbumSwitch.setEnabled(enabled);
	}
}
