/*
 * Shows the comment list as an overlay that slides up and fades in the first time it resumes. On
 * back it slides down and fades out, then pops itself. An optional comment id argument opens that
 * comment for editing once the entry animation ends. While resumed, the fragment sits on the
 * activity's back-press listener stack. Back first cancels any edit in progress, and only then
 * starts the exit.
 */
package capture.app.album.comments;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import capture.app.R;
import capture.app.util.OnBackPressedListenable;
import capture.app.util.OnBackPressedListener;
import capture.lib.util.MathUtil;

public class CommentListFragment extends Fragment implements OnBackPressedListener {

	private static final long ANIM_DURATION = 200L;
	private static final String EDIT_COMMENT_ID = "EDIT_COMMENT_ID";

	private CommentListViewImpl rootView;

	private float animationOffset;
	/**
	 * Zero means no comment to edit. The id is cleared after use, so the edit opens at most once.
	 */
	private long editCommentId;
	/**
	 * Set once the exit animation starts, so repeated back presses cannot start it twice.
	 */
	private boolean exiting;

	public static CommentListFragment newInstance(long commentId) {
		Bundle bundle = new Bundle();
		bundle.putLong(EDIT_COMMENT_ID, commentId);
		CommentListFragment f = new CommentListFragment();
		f.setArguments(bundle);
		return f;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		rootView = (CommentListViewImpl) inflater.inflate(R.layout.view_comment_list, container, false);

		// The view starts fully transparent. An alpha of zero is what maybeAnimateAppearance
		// checks, to tell a first show from a later resume.
		rootView.setAlpha(0);

		// Clicks that reach the root view close the comment list
		rootView.setOnClickListener(v -> getActivity().onBackPressed());

		// The slide distance in pixels, used both for the entry offset and for the exit offset.
		animationOffset = getResources().getDimensionPixelOffset(R.dimen.standard_overscroll_distance);

		Bundle arguments = getArguments();
		if (arguments != null) {
			// A missing key reads as 0, which means no edit.
			editCommentId = arguments.getLong(EDIT_COMMENT_ID, 0);
		}

		return rootView;
	}

	private void maybeAnimateAppearance() {
		// Runs the entry animation only while the view is still transparent. After the first show
		// the alpha is 1, so resuming after a pause does not replay it.
		if (MathUtil.equals(rootView.getAlpha(), 0.0f))
			animateAppearance();
	}

	private void animateAppearance() {
		AnimatorSet animSet = new AnimatorSet();
		// Translation goes from animationOffset to 0 while alpha goes from 0 to 1, both over 200
		// ms.
		animSet.play(ObjectAnimator.ofFloat(rootView, "translationY", animationOffset, 0))
				.with(ObjectAnimator.ofFloat(rootView, "alpha", 0f, 1f));
		animSet.setDuration(ANIM_DURATION);
		animSet.addListener(new Animator.AnimatorListener() {
			@Override
			public void onAnimationStart(Animator animation) {
			}

			@Override
			public void onAnimationCancel(Animator animation) {
			}

			@Override
			public void onAnimationRepeat(Animator animation) {
			}

			@Override
			public void onAnimationEnd(Animator animation) {
				// Editing starts only after the slide-in ends, so the list is in place when the
				// binder opens the comment.
				if (editCommentId > 0L) {
					rootView.getCommentListBinder().editComment(editCommentId);
					editCommentId = 0;
				}
			}
		});
		animSet.start();
	}

	private void exitAnimated(final FragmentManager fm) {
		AnimatorSet animSet = new AnimatorSet();
		animSet.play(ObjectAnimator.ofFloat(rootView, "translationY", 0, animationOffset))
				.with(ObjectAnimator.ofFloat(rootView, "alpha", 1f, 0f));
		animSet.setDuration(ANIM_DURATION);
		animSet.addListener(new AnimatorListenerAdapter() {
			@Override
			public void onAnimationEnd(Animator animation) {
				// The back stack is popped only once the slide-out finishes, so the whole exit
				// animation is seen.
				fm.popBackStack();
			}
		});
		animSet.start();
	}

	@Override
	public void onResume() {
		super.onResume();
		rootView.onResume();
		maybeAnimateAppearance();
		((OnBackPressedListenable) getActivity()).pushOnBackPressedListenable(this);
	}

	@Override
	public void onPause() {
		super.onPause();
		rootView.onPause();
		((OnBackPressedListenable) getActivity()).popOnBackPressedListenable();
	}

	@Override
	public boolean onInterceptBackPressed() {
		// Always returns true, so the back press is consumed whether it cancels an edit, starts
		// the exit or is ignored.
		if (rootView.getCommentListBinder().maybeCancelEdit())
			return true;
		// Exit the comments list
		if (exiting)
			return true;
		exiting = true;
		FragmentManager fm = getActivity().getSupportFragmentManager();
		exitAnimated(fm);
		return true;
	}
}
