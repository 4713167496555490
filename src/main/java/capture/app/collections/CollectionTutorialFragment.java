/*
 * Shows a one-screen tutorial over the highlights. The confirm button and the back key both pop it
 * off the activity back stack and then call the close listener, if one is set.
 */
package capture.app.collections;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import capture.app.R;
import capture.app.util.OnBackPressedListener;
import capture.app.util.ViewUtil;
import capture.lib.CaptureStrings;

public class CollectionTutorialFragment extends Fragment implements OnBackPressedListener {
	public static final String TAG = "CollectionTutorialFragment";

	private CloseListener listener;

	public interface CloseListener {

		void closeHandler();
	}

	public void setCloseListener(CloseListener listener) {
		this.listener = listener;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.fragment_collection_tutorial, container, false);
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);

		((Button)view.findViewById(R.id.confirm_button)).setOnClickListener(this::onTapConfirm);
		ViewUtil.setTextFromHtml((TextView)view.findViewById(R.id.title), CaptureStrings.getString("Collection_Tutorial_Title"));
	}

	/**
	 * Pops first, then notifies. The listener is optional, so closing works without one.
	 */
	private void navigateBack() {
		requireActivity().getSupportFragmentManager().popBackStack();
		if (listener != null) {
			listener.closeHandler();
		}
	}

	@Override
	public boolean onInterceptBackPressed() {
		navigateBack();
		// Always consumes back, so it closes only the tutorial and not the screen beneath.
		return true;
	}

	private void onTapConfirm(View view) {
		navigateBack();
	}
}
