/*
 * Shows a full-screen preview of one item and forwards its lifecycle to the preview view. Fragment
 * transitions use a 150 ms fade in or out, and the fade's start and end are reported to the view.
 * Pause and resume are passed on as well, so the view can control video playback.
 */
package capture.app.settings;

import android.animation.Animator;
import android.animation.AnimatorInflater;
import android.animation.AnimatorListenerAdapter;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

public class FreeUpSpaceItemPreviewFragment extends Fragment {
    FreeUpSpaceItemPreviewViewImpl view;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        view = new FreeUpSpaceItemPreviewViewImpl(getActivity());
        return view;
    }

    @Override
    public Animator onCreateAnimator(int transit, boolean enter, int nextAnim) {
        // The listener dereferences the view field, so this relies on onCreateView having run
        // before the animator starts.
        Animator animator = AnimatorInflater.loadAnimator(getActivity(), enter ?
                android.R.animator.fade_in : android.R.animator.fade_out);

        animator.setDuration(150);
        animator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationStart(Animator animation) {
                view.onTransitionStart();
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                view.onTransitionEnd();
            }
        });

        return animator;
    }

    @Override
    public void onPause() {
        super.onPause();
        view.onFragmentPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        view.onFragmentResume();
    }
}
