/*
 * Hosts the move screen: the fragment builds a CofferMoveViewImpl as its whole content and ties
 * the binder's update listening to the fragment's resume and pause.
 */
package capture.app.coffer;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

public class CofferMoveFragment extends Fragment
{
    private CofferMoveViewImpl view;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        super.onCreateView(inflater, container, savedInstanceState);
        view = new CofferMoveViewImpl(getActivity());
        return view;
    }

    @Override
    public void onResume()
    {
        super.onResume();
        view.binder.startListeningForUpdates();
    }

    @Override
    public void onPause()
    {
        super.onPause();
        // Paired with the start in onResume, so the binder hears updates only while the fragment
        // is in the foreground.
        view.binder.stopListeningForUpdates();
    }
}
