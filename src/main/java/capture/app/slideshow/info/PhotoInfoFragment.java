/*
 * Shows a photo's metadata (capture date and time, modification time, file name and size, camera
 * details, GPS coordinates and place) as an overlay fragment. onCreateView binds the views, reads
 * the photo id and slideshow type from the arguments and builds a PhotoInfoBinder that writes
 * values back through the PhotoInfoView setters. The binder listens for updates only between
 * onResume and onPause, the same window in which the fragment takes the activity's back presses. A
 * back button tap, a downward fling, a system back press or navigateBack all close the overlay by
 * popping the back stack down to and including the entry named TAG.
 */
package capture.app.slideshow.info;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.style.UnderlineSpan;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import capture.app.App;
import capture.app.R;
import capture.app.util.OnBackPressedListenable;
import capture.app.util.OnBackPressedListener;
import capture.app.util.ViewUtil;
import capture.lib.views.slideshow.SlideshowType;
import capture.lib.views.slideshow.info.PhotoInfoBinder;
import capture.lib.views.slideshow.info.PhotoInfoView;

public class PhotoInfoFragment extends Fragment implements OnBackPressedListener, PhotoInfoView {

	/**
	 * closeOverlay pops the back stack inclusively by this name, so the overlay only closes if its
	 * transaction was added under it.
	 */
	public static final String TAG = "PhotoInfoFragment";
	
	/**
	 * Created in onCreateView; onResume and onPause rely on that having run first.
	 */
	PhotoInfoBinder photoInfoBinder;

	private GestureDetector gestureDetector;

	private TextView date;
	private TextView time;
	/**
	 * Container for both modification fields, so one visibility call shows or hides the date and
	 * time together.
	 */
	private View modificationDatetime;
	private TextView modificationDate;
	private TextView modificationTime;

	private TextView fileName;
	private TextView fileSize;
	private TextView cameraSettings;
	private TextView cameraType;
	/**
	 * The camera section is only made visible by setCameraInfo; the separate progress bar is
	 * hidden by setLoadingCompleted.
	 */
	private View camera;
	private ProgressBar cameraProgress;
	private TextView gpsCoordinates;
	private TextView place;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		View view = inflater.inflate(R.layout.fragment_info, container, false);

		date = view.findViewById(R.id.slideshow_info_date);
		time = view.findViewById(R.id.slideshow_info_time);

		modificationDatetime = view.findViewById(R.id.slideshow_info_modification_datetime);
		modificationDate = view.findViewById(R.id.slideshow_info_modification_date);
		modificationTime = view.findViewById(R.id.slideshow_info_modification_time);

		fileName = view.findViewById(R.id.slideshow_info_filename);
		fileSize = view.findViewById(R.id.slideshow_info_filesize);

		camera = view.findViewById(R.id.slideshow_info_camera);
		cameraSettings = view.findViewById(R.id.slideshow_info_camera_settings);
		cameraType = view.findViewById(R.id.slideshow_info_camera_type);
		cameraProgress = view.findViewById(R.id.slideshow_info_camera_progress);

		gpsCoordinates = view.findViewById(R.id.slideshow_info_coordinates);
		place = view.findViewById(R.id.slideshow_info_place);

		// The click only reaches the binder; it decides whether to call openMap back with
		// coordinates.
		gpsCoordinates.setOnClickListener(view1 -> onLocationTextClicked());

		gestureDetector = new GestureDetector(getContext(), new GestureDetector.SimpleOnGestureListener() {
			@Override
			public boolean onFling(MotionEvent event1, MotionEvent event2, float velocityX, float velocityY) {

				// A mostly vertical downward fling closes the overlay
				if(velocityY > 0 && Math.abs(velocityX) < Math.abs(velocityY)) {
					closeOverlay();
				}

				// The super implementation returns false, so the fling is never reported as
				// consumed. Example: velocityX 300, velocityY 1200 closes the overlay, while
				// velocityY -1200 (upward) or velocityX 1500 does not.
				return super.onFling(event1, event2, velocityX, velocityY);
			}
		});

		view.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View view, MotionEvent motionEvent) {
				// Every event is fed to the detector, but false is returned so the touch is not
				// marked as consumed by this listener.
				gestureDetector.onTouchEvent(motionEvent);
				return false;
			}
		});

		view.findViewById(R.id.info_back_button).setOnClickListener(view1 -> closeOverlay());

		Bundle bundle = getArguments();
		// Defaults used when no arguments were set; getLong also falls back to -1 when the key is
		// missing.
		long currentId = -1;
		boolean isAlbum = false;

		if (bundle != null) {
			currentId = bundle.getLong("currentId", -1L);
			// A missing type yields null, which leaves isAlbum false.
			SlideshowType slideshowType = (SlideshowType) bundle.get("slideshowType");
			isAlbum = slideshowType == SlideshowType.ALBUM;
		}

		// The fragment passes itself as the view the binder writes into.
		photoInfoBinder = App.getServiceProvider(this).createPhotoInfoBinder(this, isAlbum, currentId);

		return view;

	}

    @Override
	public void onResume() {
		super.onResume();
        photoInfoBinder.startListeningForUpdates();
		// Pushed here and popped in onPause so registrations stay paired; while resumed, back
		// presses reach onInterceptBackPressed.
		if (getActivity() instanceof OnBackPressedListenable) {
			((OnBackPressedListenable) getActivity()).pushOnBackPressedListenable(this);
		}
	}

    @Override
	public void onPause() {
		super.onPause();
        photoInfoBinder.stopListeningForUpdates();
		if (getActivity() instanceof OnBackPressedListenable) {
			((OnBackPressedListenable) getActivity()).popOnBackPressedListenable();
		}
	}

	// PhotoInfoView

	@Override
	public void setDate(String date) {
		this.date.setText(date);
	}

	@Override
	public void setTime(String time) {
		this.time.setText(time);
	}

	@Override
    public void setModificationTimeVisible(boolean visible) {
		ViewUtil.setVisible(modificationDatetime, visible);
    }

	@Override
    public void setModificationDate(String modificationDate) {
        this.modificationDate.setText(modificationDate);
    }

	@Override
    public void setModificationTime(String modificationTime) {
        this.modificationTime.setText(modificationTime);
    }

	@Override
	public void setFileName(String fileName) {
		this.fileName.setText(fileName);
	}

	@Override
	public void setFileSize(String fileSize) {
		this.fileSize.setText(fileSize);
	}

	@Override
	public void setCameraInfo(String settings, String type) {
		// Shown once camera data arrives; nothing in this class hides it again.
		camera.setVisibility(View.VISIBLE);
		cameraSettings.setText(settings);
		cameraType.setText(type);
	}

	@Override
	public void setLocation(String placeName) {
		place.setText(placeName);
	}

	@Override
	public void setGpsCoordinates(String coordinates) {
		SpannableString spannableString = new SpannableString(coordinates);
		// Underlines the whole text, from index 0 to its length, to mark the coordinates as
		// tappable.
		spannableString.setSpan(new UnderlineSpan(), 0, spannableString.length(), 0);
		gpsCoordinates.setText(spannableString);
	}

	@Override
    public void openMap(double latitude, double longitude) {
		// Builds a geo URI that searches for the point, e.g. latitude 48.1 and longitude 11.5 give
		// "geo:0,0?q=48.1,11.5".
		String uri = "geo:0,0?q=" + latitude + "," + longitude;
		Uri mapUri = Uri.parse(uri);

		Intent mapIntent = new Intent(Intent.ACTION_VIEW, mapUri);
		// Limited to a single map app package; if no activity in it resolves the intent, the tap
		// does nothing.
		mapIntent.setPackage("com.google.android.apps.maps");
		if (mapIntent.resolveActivity(getActivity().getPackageManager()) != null) {
			startActivity(mapIntent);
		}
    }

	@Override
	public void setLoadingCompleted() {
		cameraProgress.setVisibility(View.GONE);
	}

	@Override
	public void navigateBack() {
		closeOverlay();
	}

	// OnBackPressedListener

	@Override
	public boolean onInterceptBackPressed() {
		closeOverlay();
		// Returning true tells the activity the back press was handled, so its own back handling
		// is skipped.
		return true;
	}

	private void closeOverlay() {
		// The manager is null when the fragment is not attached, and then closing is skipped.
		FragmentManager fragmentManager = getFragmentManager();
		if (fragmentManager != null) {
			fragmentManager.popBackStack(TAG, FragmentManager.POP_BACK_STACK_INCLUSIVE);
		}
	}

	private void onLocationTextClicked() {
		photoInfoBinder.onLocationClicked();
	}

}
