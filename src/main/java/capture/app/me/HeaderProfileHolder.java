/*
 * Header row of the Me list that shows the profile photo, name, photo, video and album counts and
 * a beta badge. It implements ProfileView, so the ProfileBinder made by the delegate pushes values
 * in through the setters. Tapping the photo asks the delegate to let the user pick one; tapping
 * the name opens a dialog prefilled with the last name set, and the edited value goes back to the
 * binder.
 */
package capture.app.me;

import android.graphics.Bitmap;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.core.graphics.drawable.RoundedBitmapDrawable;
import androidx.fragment.app.FragmentManager;
import androidx.recyclerview.widget.RecyclerView;

import capture.app.R;
import capture.app.util.ImagesUtil;
import capture.app.util.ViewUtil;
import capture.lib.CaptureStrings;
import capture.lib.media.Image;
import capture.lib.views.me.ProfileBinder;
import capture.lib.views.me.ProfileView;

import java.util.Locale;

public class HeaderProfileHolder extends RecyclerView.ViewHolder implements ProfileView {

	private final MeCardListAdapter.Delegate delegate;

	private final ProfileBinder profileBinder;

	private final ImageView profilePhoto;
	private final TextView photoCount;
	private final TextView videoCount;
	private final TextView albumCount;
	private final TextView  betaView;
	private final TextView nameTextView;
	/**
	 * Last value given to setName, used to prefill the edit dialog; null until the first call.
	 */
	private String name;
	/**
	 * Fixed at construction; with a Bulgarian default locale the name is shown without the
	 * greeting prefix.
	 */
	private final boolean isLocalizationBG;

	public HeaderProfileHolder(
			MeCardListAdapter adapter,
			MeCardListAdapter.Delegate delegate,
			ViewGroup parent
	) {
		super(adapter.inflater.inflate(R.layout.holder_header_profile, parent, false));
		this.delegate = delegate;

		profilePhoto = itemView.findViewById(R.id.profile_photo);
		profilePhoto.setOnClickListener(view -> {
			delegate.letUserSelectProfilePhoto();
		});

		photoCount = itemView.findViewById(R.id.me_photo_count);
		videoCount = itemView.findViewById(R.id.me_video_count);
		albumCount = itemView.findViewById(R.id.me_album_count);
		 betaView = itemView.findViewById(R.id.beta_status);
		nameTextView = itemView.findViewById(R.id.me_username);
		// Created after every view field is assigned, so any setter the binder calls finds its
		// views in place.
		profileBinder = delegate.createProfileBinder(this);

		nameTextView.setOnClickListener(this::showEditNameDialog);

		// Listening starts here only if the delegate reports itself visible when the holder is
		// built.
		if (delegate.isVisible())
			profileBinder.startListeningForUpdates();
		isLocalizationBG =  Locale.getDefault().getLanguage().equals("bg");

	}

	private void showEditNameDialog(View v) {
		FragmentManager fragmentManager = delegate.getFragmentManager();
		// Without a fragment manager the tap does nothing.
		if (fragmentManager == null)
			return;

		// The lambda returns null as its required return value; the binder receives the edited
		// text unchanged.
		SetNameDialogFragment.showEditNameDialog(fragmentManager, name, value -> {
			profileBinder.editNameWasCompleted(value);
			return null;
		});
	}

	@Override
	public void setPhotoCount(String text)
	{
		ViewUtil.setText(photoCount, text);
	}

	@Override
	public void setVideoCount(String text)
	{
		ViewUtil.setText(videoCount, text);
	}

	@Override
	public void setAlbumCount(String text)
	{
		ViewUtil.setText(albumCount, text);
	}

	@Override
	public void setProfilePhoto(@Nullable Image image)
	{
		// A null image clears the photo; a non-null image must wrap a Bitmap, or the cast throws
		// ClassCastException.
		if (image != null)
		{
			Bitmap bitmap = (Bitmap) image.getNativeObject();
			RoundedBitmapDrawable roundedDrawable = ImagesUtil.createRoundedDrawable(bitmap, profilePhoto.getResources());
			profilePhoto.setImageDrawable(roundedDrawable);
		}
		else
			profilePhoto.setImageDrawable(null);
	}

	@Override
	public void setName(@Nullable String name)
	{
		this.name = name;
		// The delegate receives the plain name, not the greeted text shown below.
		delegate.updateProfileName(name);
		if(isLocalizationBG)
			ViewUtil.setText(nameTextView, name);
		else
		ViewUtil.setText(nameTextView, CaptureStrings.getString("Generic_Hi") + name);

		// Update top margin based on number of lines for the name
		LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) nameTextView.getLayoutParams();
		// Only the bottom margin changes: 0 for a single line, otherwise -4 dp, e.g. -8 px at
		// density 2; the other margins are kept.
		layoutParams.setMargins(
				layoutParams.leftMargin,
				layoutParams.topMargin,
				layoutParams.rightMargin,
				nameTextView.getLineCount() == 1 ? 0 : ViewUtil.getPxFromDp(nameTextView.getContext(), -4)
		);
	}

	@Override
	public void setBetaStatus(boolean visible) {
		ViewUtil.setVisible(betaView, visible);
	}
}
