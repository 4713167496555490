/*
 * Shows one item full screen over the move grid. The fragment creates a
 * CofferMoveItemPreviewViewImpl and fades it in or out over 150 milliseconds. It forwards the
 * animation's start and end, and its own pause and resume, to the view, which uses them to hold
 * video playback until the fade is done.
 */
package capture.app.coffer;

import android.animation.Animator;
import android.animation.AnimatorInflater;
import android.animation.AnimatorListenerAdapter;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

public class CofferMoveItemPreviewFragment extends Fragment
{
    CofferMoveItemPreviewViewImpl view;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        view = new CofferMoveItemPreviewViewImpl(getActivity());
        return view;
    }

    @Override
    public Animator onCreateAnimator(int transit, boolean enter, int nextAnim)
    {
        // Both directions use the platform fade animators; entering picks fade in and removal
        // picks fade out, and nextAnim from the transaction is not used.
        final int animatorId = enter ? android.R.animator.fade_in : android.R.animator.fade_out;

        final Animator anim = AnimatorInflater.loadAnimator(getActivity(), animatorId);
        anim.setDuration(150);
        anim.addListener(new AnimatorListenerAdapter()
        {
            @Override
            public void onAnimationStart(Animator animation)
            {
                // Marks the view as in transition, so a video that gets prepared during the fade
                // waits instead of starting.
                view.onTransitionStart();
            }

            @Override
            public void onAnimationEnd(Animator animation)
            {
                // Clearing the flag here is what lets a video that was prepared during the fade
                // finally start.
                view.onTransitionEnd();
            }
        });
        return anim;
    }

    @Override
    public void onPause()
    {
        super.onPause();
        view.onFragmentPause();
    }

    @Override
    public void onResume()
    {
        super.onResume();
        view.onFragmentResume();
    }
}
