/*
 * Both exits, confirm and back, run through navigateBack, which reports the tutorial seen and then
 * pops the activity's back stack.
 */
package capture.app.photos;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import capture.app.R;
import capture.app.util.OnBackPressedListener;
import capture.app.util.ViewUtil;
import capture.lib.CaptureStrings;
import capture.lib.views.photos.Tutorialable;

/**
 * Overlay that explains the instants view; both confirm and back mark the tutorial as seen, when a
 * binder is held, before closing it.
 */
public class InstantsTutorialFragment extends Fragment implements OnBackPressedListener {

    public static final String TAG = "InstantsTutorialFragment";

    /**
     * Set only by newInstance, so a copy the system recreates through the plain constructor holds
     * null.
     */
    private Tutorialable binder;

    public static InstantsTutorialFragment newInstance(Tutorialable binder) {
        final InstantsTutorialFragment fragment = new InstantsTutorialFragment();
        fragment.binder = binder;
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_instants_tutorial, container, false);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // A listener set even to null makes the view clickable, so taps stay on the overlay
        // instead of reaching the screen beneath.
        view.setOnClickListener(null); // To capture and ignore the click event

        final Button confirm = view.findViewById(R.id.confirm_button);
        confirm.setOnClickListener(this::onTapConfirm);

        final TextView title = view.findViewById(R.id.title);
        final TextView subtitle = view.findViewById(R.id.subtitle);
        ViewUtil.setText(title, CaptureStrings.getString("Instants_Tutorial_Title"));
		ViewUtil.setText(subtitle, CaptureStrings.getString("Instants_Tutorial_Subtitle"));
    }

    private void navigateBack() {
        if (binder != null) {
            binder.seenTutorial();
        }
        // The tutorial is reported seen before this pop.
        requireActivity().getSupportFragmentManager().popBackStack();
    }

    @Override
    public boolean onInterceptBackPressed() {
        navigateBack();
        // Returning true tells the caller that back was handled here.
        return true;
    }

    private void onTapConfirm(View view) {
        navigateBack();
    }

}
