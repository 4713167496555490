/*
 * Hosts the device folder list on a white background, and keeps its binder listening for updates
 * only between onResume and onPause.
 */
package capture.app.settings;

import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

public class DeviceFoldersFragment extends Fragment {

    private DeviceFoldersViewImpl view;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        view = new DeviceFoldersViewImpl(getActivity());
        view.setBackgroundColor(Color.WHITE);
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Reaches the binder through the view's package-private field; onCreateView has already
        // run, so the view is set.
        view.binder.startListeningForUpdates();
    }

    @Override
    public void onPause() {
        super.onPause();
        view.binder.stopListeningForUpdates();
    }

}
