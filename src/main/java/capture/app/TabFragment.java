/*
 * Base for tab content fragments. Reselecting a tab scrolls it to the top, and the fragment keeps
 * the most recent fade animator so a caller can cancel a transition that is still running.
 */
package capture.app;

import android.animation.Animator;
import android.animation.AnimatorInflater;

import androidx.fragment.app.Fragment;

public abstract class TabFragment extends Fragment {

    private Animator transitionAnimator;

    /**
     * Will be called when tab is selected again.
     */
    public void onReselected() {
        scrollToTop();
    }

    /**
     * Only fade animations are created; they are kept so they can be cancelled later.
     */
    @Override
    public Animator onCreateAnimator(int transit, boolean enter, int nextAnim) {
        // Any other animation resource, including 0 for none, is left to the fragment manager's
        // default handling and is not tracked here.
        if (nextAnim != R.animator.fade_in && nextAnim != R.animator.fade_out) {
            return null;
        }
        transitionAnimator = AnimatorInflater.loadAnimator(getActivity(), nextAnim);
        return transitionAnimator;
    }

    /**
     * Returns true only if an animator was running and got cancelled. A finished animator from an
     * earlier transition gives false.
     */
    public boolean cancelAnimation() {
        if (transitionAnimator != null && transitionAnimator.isRunning()) {
            transitionAnimator.cancel();
            return true;
        }
        return false;
    }

    public abstract void setScrollTargetId(long id);

    protected abstract void scrollToTop();

    public abstract void setModal(String modal);

    /**
     * Empty by default, so subclasses override only the navigation hooks they need.
     */
    public void onNavigatedFrom() {}

    public void onNavigatedTo() {}
}
