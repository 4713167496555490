/*
 * Supplies the splash screen's view by inflating the fragment_splash layout.
 */
package capture.app.widget;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import capture.app.R;

public class SplashFragment extends Fragment {

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container,
                           Bundle savedInstanceState) {

    // Passing false leaves attaching the inflated view to the container to the fragment host.
    return inflater.inflate(R.layout.fragment_splash, container, false);
  }
}
