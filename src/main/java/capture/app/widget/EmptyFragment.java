/*
 * Fragment that shows only the view_empty layout. The layout is inflated unattached because the
 * fragment's container adds the view itself.
 */
package capture.app.widget;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import capture.app.R;

public class EmptyFragment extends Fragment {
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.view_empty, container, false);
	}
}
