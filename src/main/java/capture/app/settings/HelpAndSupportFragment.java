/*
 * Builds the help and support screen as a single HelpAndSupportViewImpl on a white background; the
 * view wires itself, so the fragment adds nothing else.
 */
package capture.app.settings;

import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

public class HelpAndSupportFragment extends Fragment
{
    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        // The activity is passed as the context because the view casts its context to
        // FragmentActivity.
        FrameLayout outerLayout = new HelpAndSupportViewImpl(getActivity());
        outerLayout.setBackgroundColor(Color.WHITE);
        return outerLayout;
    }
}
