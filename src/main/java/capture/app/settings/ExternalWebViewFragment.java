/*
 * Shows an ExternalWebView for the URL passed in its arguments and can pad the top by the status
 * bar height. It forwards pause, resume and Back to the view. When the view reports that the URL
 * went to a custom tab, the fragment pops itself off the back stack.
 */
package capture.app.settings;

import android.os.Bundle;
import android.transition.Transition;
import android.transition.TransitionInflater;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import capture.app.R;
import capture.app.util.OnBackPressedListener;
import capture.app.util.ViewUtil;

public class ExternalWebViewFragment extends Fragment implements OnBackPressedListener {

    public static final String ARG_URL = "url";
    public static final String ARG_STATUSBAR_PADDING_REQUIRED = "statusBarPaddingRequired";

    private ExternalWebView view;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        view = (ExternalWebView) inflater.inflate(R.layout.view_externalweb, container, false);
        // The activity is set before loadUrl because the reachability callback uses it.
        view.setActivity(getActivity());

        // Arguments must be set before this runs, since getBoolean and getString are called on the
        // bundle directly.
        Bundle args = getArguments();
        boolean statusbarPaddingRequired = args.getBoolean(ARG_STATUSBAR_PADDING_REQUIRED, false);

        if (statusbarPaddingRequired) {
            int marginTop = getResources().getDimensionPixelOffset(R.dimen.statusbar_height);
            ViewUtil.setTopPadding(view, marginTop);
        }

        Transition exitTransition = TransitionInflater.from(getActivity()).inflateTransition(R.transition.content_drill_exit);
        setExitTransition(exitTransition);

        String url = args.getString(ARG_URL);
        if (url != null) {
            view.loadUrl(url);
        }

        return view;
    }

    @Override
    public void onResume() {
        super.onResume();

        view.onResume();

        // Handle skipping the webview and returning to previous when webview loads chrome instead
        if (view.isFinishedViewing()) {
            FragmentManager fragman = getFragmentManager();
            // Pops only when the back stack has an entry; with an empty stack the fragment stays
            // in place.
            if (fragman.getBackStackEntryCount() > 0) {
                fragman.popBackStack();
            }
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        view.onPause();
    }

    @Override
    public boolean onInterceptBackPressed() {
        // True when the web view stepped back in its own history, which consumes the press.
        return view.onBackPressed();
    }

}
