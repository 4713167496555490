/*
 * Hosts the About settings screen: it builds an AboutViewImpl from the host activity on a white
 * background, and its binder listens for updates only while the fragment is resumed.
 */
package capture.app.settings;

import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

public class AboutFragment extends Fragment {

    private AboutViewImpl view;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        view = new AboutViewImpl(getActivity());
        view.setActivity(getActivity());
        view.setBackgroundColor(Color.WHITE);
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        // The view exists by now because the fragment lifecycle runs onCreateView before onResume.
        view.aboutBinder.startListeningForUpdates();
    }

    @Override
    public void onPause() {
        super.onPause();
        view.aboutBinder.stopListeningForUpdates();
    }

}
