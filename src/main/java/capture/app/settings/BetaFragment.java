/*
 * Hosts the beta sign-up screen and keeps its binder listening for updates only while the fragment
 * is resumed. On pause, after stopping updates, it also asks the binder to refresh remote
 * variables.
 */
package capture.app.settings;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

public class BetaFragment extends Fragment {

    private BetaSignupViewImpl view;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        view = new BetaSignupViewImpl(getActivity());
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        view.betaSignupBinder.startListeningForUpdates();
    }

    @Override
    public void onPause() {
        super.onPause();
        view.betaSignupBinder.stopListeningForUpdates();
        // Runs on every pause, so each time the user leaves this screen a refresh is triggered.
        view.betaSignupBinder.refreshRemoteVariables();
    }

}
