/*
 * Shows one item full screen, chosen by a long id and an album flag passed in the argument bundle.
 * The fragment builds a FullscreenPreviewViewImpl and binds it to its own lifecycle. If the host
 * activity supports it, the fragment also registers itself as a back-press listener. Enter and
 * exit animators are short fades, and their start and end are forwarded to the view so video does
 * not start in the middle of a fade.
 */
package capture.app.widget.preview;

import android.animation.Animator;
import android.animation.AnimatorInflater;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import capture.app.util.OnBackPressedListenable;
import capture.app.util.OnBackPressedListener;

public class FullscreenPreviewFragment extends Fragment implements Animator.AnimatorListener, OnBackPressedListener {

    private static final String ARG_FILE_ID = "ARG_FILE_ID";
    private static final String ARG_IS_ALBUM = "ARG_IS_ALBUM";

    /**
     * Both values go into the argument bundle, which the framework keeps when it recreates the
     * fragment, so onCreateView can read them back.
     */
    public static FullscreenPreviewFragment newInstance(long objectId, boolean isAlbum) {
        Bundle args = new Bundle();
        args.putLong(ARG_FILE_ID, objectId);
        args.putBoolean(ARG_IS_ALBUM, isAlbum);
        FullscreenPreviewFragment fragment = new FullscreenPreviewFragment();
        fragment.setArguments(args);
        return fragment;
    }

    private FullscreenPreviewViewImpl view;

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {

        long objectId;
        boolean isAlbum;

        Bundle args = getArguments();
        // Arguments take priority; the saved state bundle is read only when no arguments are set.
        if (args != null) {
            objectId = args.getLong(ARG_FILE_ID);
            isAlbum = args.getBoolean(ARG_IS_ALBUM);
        } else if (savedInstanceState != null) {
            // Without arguments, fall back to the values in the saved state bundle.
            objectId = savedInstanceState.getLong(ARG_FILE_ID);
            isAlbum = savedInstanceState.getBoolean(ARG_IS_ALBUM);
        } else {
            // With neither bundle there is no id to show, so the fragment has no view.
            return null;
        }

        // The view field must be set here, because the animator callbacks below call into it.
        view = new FullscreenPreviewViewImpl(requireContext());

        // Handing over the fragment lifecycle lets the view observe resume, pause and destroy
        // itself.
        view.bind(objectId, isAlbum, getLifecycle());

        FragmentActivity activity = requireActivity();
        // Only hosts that implement OnBackPressedListenable get this fragment as a listener; for
        // any other host, onInterceptBackPressed is not reached through this path.
        if (activity instanceof OnBackPressedListenable) {
            ((OnBackPressedListenable) activity).pushOnBackPressedListenable(this);
        }

        return this.view;
    }

    /**
     * Override animations and call back when animation starts/stops.
     */
    @Override
    public Animator onCreateAnimator(int transit, boolean enter, int nextAnim) {
        // nextAnim is ignored: entering always uses fade_in and exiting uses fade_out.
        int animatorId = enter ? android.R.animator.fade_in : android.R.animator.fade_out;
        Animator anim = AnimatorInflater.loadAnimator(getActivity(), animatorId);
        anim.setDuration(150);
        // The fragment listens to its own animator, so the transition start and end reach the
        // view.
        anim.addListener(this);
        return anim;
    }

    @Override
    public void onAnimationStart(Animator animator) {
        // Marks the video as in transition, so a player that becomes prepared during the fade
        // waits.
        view.onTransitionStart();
    }

    @Override
    public void onAnimationEnd(Animator animator) {
        // The view may defer this end until the fragment is resumed.
        view.onTransitionEnd();
        // Clean up this animator by removing callback to avoid memory leaks.
        animator.removeAllListeners();
    }

    @Override
    public void onAnimationCancel(Animator animator) {
    }

    @Override
    public void onAnimationRepeat(Animator animator) {
    }

    /**
     * Returns true when the back press was consumed by popping the back stack.
     */
    @Override
    public boolean onInterceptBackPressed() {
        // Check that fragment is attached before navigation.
        if (isResumed() && isAdded()) {
            // Pops the top entry of the activity's fragment back stack.
            requireActivity().getSupportFragmentManager().popBackStack();
            return true;
        } else {
            return false;
        }

    }
}
