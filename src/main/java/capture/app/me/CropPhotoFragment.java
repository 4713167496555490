/*
 * Lets the user pan and zoom a picture under a circular mask, then sends the square around that
 * circle as the new profile photo. The bitmap can arrive before or after the view exists, so both
 * setImageBitmap and onCreateView call maybeSetImageAndLookForFaces, which acts only once both are
 * present. A face found by FaceFinderTask zooms the image to it unless the user has already moved
 * it. Done crops the square and hands it to the update helper with the image's timestamps;
 * completion, like abort, pops the back stack and reports to the fragment tagged "meFragment".
 */
package capture.app.me;

import android.graphics.Bitmap;
import android.graphics.Rect;
import android.graphics.RectF;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import capture.app.App;
import capture.app.R;
import capture.app.libimpl.AndroidImage;
import capture.app.util.FaceFinderTask;
import capture.app.util.ImagesUtil;
import capture.app.util.ViewUtil;
import capture.app.widget.TouchImageView;
import capture.lib.media.ImageInfo;
import capture.lib.views.me.UpdateAccountPhotoHelper;

public class CropPhotoFragment extends Fragment implements FaceFinderTask.FaceDelegate, UpdateAccountPhotoHelper.Delegate {

	/**
	 * Converted to pixels in onCreateView and used both as the mask radius and as the translation
	 * border, e.g. at density 2 this gives a 300 px radius and a 600 px crop square.
	 */
	private static final float CROP_RADIUS_DP = 150f;

	private TouchImageView touchImageView;
	private CropLayerView cropLayerView;

	private Bitmap bitmap;
	private ImageInfo imageInfo;
	private UpdateAccountPhotoHelper binder;

	@Override
	public void onCreate(@Nullable Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		// Keeps bitmap and imageInfo across configuration changes, so a recreated view can show
		// the image again at the check below.
		setRetainInstance(true);
	}

	@Nullable
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		super.onCreateView(inflater, container, savedInstanceState);

		View rootView = inflater.inflate(R.layout.fragment_crop_photo, container, false);

		/*
		 * Setup the zoomable imageView
		 */
		touchImageView = rootView.findViewById(R.id.account_touch_image_view);
		touchImageView.disableFling(true);
		touchImageView.disableSwipeDown(true);

		// Covers a bitmap that was set before this view existed or kept by the retained instance.
		if (bitmap != null)
			touchImageView.setImageBitmap(bitmap);

		float cropRadiusInPx = ImagesUtil.dp2px(getActivity(), CROP_RADIUS_DP);
		RectF translationBounds = new RectF(
				-cropRadiusInPx,
				-cropRadiusInPx,
				cropRadiusInPx,
				cropRadiusInPx
		);

		// Borders reach one crop radius out from zero on each side, the same distance as the mask
		// circle.
		touchImageView.setTranslationBorders(translationBounds);

		/*
		 * Setup the cropLayerView
		 */
		cropLayerView = rootView.findViewById(R.id.croplayer_view);
		// Same radius as the translation borders, so the visible circle and the square cut in
		// onDone agree.
		cropLayerView.setRadiusInPixels(cropRadiusInPx);

		/*
		 * Setup toolbar buttons
		 */
		rootView.findViewById(R.id.toolbar_button_abort).setOnClickListener(ViewUtil.delayed((v) -> {
			onComplete(false);
		}));

		rootView.findViewById(R.id.toolbar_button_done).setOnClickListener(ViewUtil.delayed((v) -> {
			onDone();
		}));

		binder = App.getServiceProvider(this).createUpdateAccountPhotoHelper();
		// Handles the case where setImageBitmap ran before the view was created.
		maybeSetImageAndLookForFaces();

		return rootView;
	}

	/**
	 * Before onCreateView this only stores the values; imageInfo must be set before Done is
	 * pressed, since onDone reads its timestamps.
	 */
	public void setImageBitmap(Bitmap bitmap, ImageInfo imageInfo)
	{
		this.bitmap = bitmap;
		this.imageInfo = imageInfo;

		maybeSetImageAndLookForFaces();
	}

	public void maybeSetImageAndLookForFaces()
	{
		// touchImageView is null until onCreateView; each call that passes both checks starts a
		// new face search.
		if (touchImageView != null && bitmap != null)
		{
			touchImageView.setImageBitmap(bitmap);
			new FaceFinderTask(this).execute(bitmap, getActivity());
		}
	}

	@Override
	public void notifyMostProminentFace(RectF faceRect)
	{
		// A face result never replaces a position the user already chose.
		if (touchImageView.isUntouched())
			touchImageView.zoomToRect(faceRect);
	}

	@Override
	public void onComplete(boolean success)
	{
		// Abort passes false here; on success MeFragment is told before the back stack is popped,
		// and the snackbar is requested in both cases.
		FragmentManager fragmentManager = getActivity().getSupportFragmentManager();
		if (success)
		{
			MeFragment meFragment = ((MeFragment) fragmentManager.findFragmentByTag("meFragment"));
			meFragment.onCropSuccess();
		}

		fragmentManager.popBackStack();

		// Show snackbar on the me fragment
		((MeFragment) fragmentManager.findFragmentByTag("meFragment")).handleShowSnackBar();
	}

	private void onDone()
	{
		Rect squareCrop = cropLayerView.getSmallestSquareContainingCircle();
		// The crop rectangle is taken in the crop layer's coordinates, centered on that view.
		Bitmap croppedBitmap = touchImageView.getCropFromRectangle(squareCrop);

		AndroidImage image = new AndroidImage(croppedBitmap);
		// Passes itself as delegate, so the result returns through onComplete.
		binder.updateProfilePhoto(image, imageInfo.creationTime, imageInfo.modificationTime, this);
	}

}
