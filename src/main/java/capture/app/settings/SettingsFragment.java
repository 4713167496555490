/*
 * Shows the main settings screen as a SettingsViewImpl and ties its binder's update listening to
 * the fragment's resumed state: it starts in onResume and stops in onPause. The exit transition
 * plays when another screen replaces this one.
 */
package capture.app.settings;

import android.os.Bundle;
import android.transition.TransitionInflater;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import capture.app.R;

public class SettingsFragment extends Fragment {
    private SettingsViewImpl view;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        view = new SettingsViewImpl(getActivity());
        view.setActivity(getActivity());
        setExitTransition(TransitionInflater.from(getActivity())
                .inflateTransition(R.transition.content_drill_exit));
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        // view is assigned in onCreateView, which runs before onResume, so it is set by this
        // point.
        view.settingsBinder.startListeningForUpdates();
    }

    @Override
    public void onPause() {
        super.onPause();
        view.settingsBinder.stopListeningForUpdates();
    }
}
