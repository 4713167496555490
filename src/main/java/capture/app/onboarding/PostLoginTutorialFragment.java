/*
 * Shows a three-page tutorial in a bottom sheet whose top sits two fifths of the usable screen
 * height down. A main-thread handler moves to the next page every ten seconds until the last page
 * is reached; a user drag stops that chain. The page buttons, the skip button and the dots all
 * feed the binder, and the binder drives the screen back through swipeNext and close. close fades
 * the sheet out and only then removes the fragment.
 */
package capture.app.onboarding;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ObjectAnimator;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import capture.app.App;
import capture.app.R;
import capture.app.util.ViewUtil;
import capture.lib.views.onboarding.PostLoginTutorialBinder;
import capture.lib.views.onboarding.PostLoginTutorialView;

public class PostLoginTutorialFragment extends Fragment implements PostLoginTutorialView {
    private static final long PAGE_SWAP_DELAY_MILLIS = 10_000L;
    private PostLoginTutorialBinder binder;

    private View bottomSheet;
    private ViewPager viewPager;
    private Dots dots;
    private TextView skipButton;

    /**
     * Bound to the main looper so pageSwapper runs on the UI thread, where the ViewPager may be
     * changed.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());

    /**
     * Moves one page forward and posts itself again while a later page exists. With 3 pages: 0
     * goes to 1 and re-posts, 1 goes to 2 and re-posts, and at 2 the check 2 < 2 fails, so the
     * chain ends.
     */
    private final Runnable pageSwapper = new Runnable() {
        @Override
        public void run() {
            int currentItem = viewPager.getCurrentItem();
            if (currentItem < tutorialPagerAdapter.getCount() - 1) {
                viewPager.setCurrentItem(++currentItem);
                handler.postDelayed(this, PAGE_SWAP_DELAY_MILLIS);
            }
        }
    };

    private TutorialPagerAdapter tutorialPagerAdapter;

    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_post_login_tutorial, container, false);
        view.setOnClickListener(v -> { /* Prevent click through */ });

        bottomSheet = view.findViewById(R.id.bottom_sheet);
        int screenHeight = ViewUtil.getAppUsableScreenSize(getContext()).y;
        FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) bottomSheet.getLayoutParams();
        // Multiplying before dividing keeps integer precision. For example, a usable height of
        // 2000 px gives a top margin of 800 px.
        params.setMargins(0, screenHeight * 2 / 5, 0, 0);

        viewPager = view.findViewById(R.id.postlogin_view_pager);
        tutorialPagerAdapter = new TutorialPagerAdapter();
        viewPager.setAdapter(tutorialPagerAdapter);

        // Created before the skip button is set up, because that button's text comes from the
        // binder. The page lambdas read the field only when tapped.
        binder = App.getServiceProvider(this).createPostLoginTutorialBinder(this);

        skipButton = view.findViewById(R.id.postlogin_skip_button);
        skipButton.setText(binder.getSkipButtonText());
        // Passes the index of the page showing at tap time, so the binder knows where the user
        // skipped.
        skipButton.setOnClickListener(v -> binder.onSkipClicked(viewPager.getCurrentItem()));

        dots = view.findViewById(R.id.postlogin_dots);

        viewPager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {

            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
                // Gives the dots a fractional position. Halfway from page 1 to page 2 is 1 + 0.5 =
                // 1.5.
                dots.setActivePosition(position + positionOffset);
                // With 3 pages and the later button off, the limit is 3 - 1 = 2, so skip shows on
                // pages 0 and 1. With it on, the limit is 3, so skip shows on every page.
                ViewUtil.setVisible(skipButton, position < tutorialPagerAdapter.getCount() - (binder.isLaterButtonActivated() ? 0 : 1));
            }

            @Override
            public void onPageScrollStateChanged(int state) {
                // Once the user starts dragging, the pending auto-advance is dropped, and nothing
                // here posts it again except swipeNext.
                if (state == ViewPager.SCROLL_STATE_DRAGGING) {
                    handler.removeCallbacks(pageSwapper);
                }
            }
        });

        // Consume all touches on the dots; a tap advances to the next page.
        dots.setOnTouchListener((v, event) -> {
            // Returning true for every event stops touches from reaching the views below. Only the
            // finger lifting acts as a tap.
            if (event.getAction() != MotionEvent.ACTION_UP) return true;

            // The 2 is the last page index for a count of 3, so a tap on the last page does
            // nothing.
            if (viewPager.getCurrentItem() < 2) viewPager.setCurrentItem(viewPager.getCurrentItem() + 1);

            return true;
        });

        // Slides the pager in from the dimension's offset back to its resting position, using the
        // animator's default duration.
        ObjectAnimator.ofFloat(viewPager, "translationX", getResources().getDimension(R.dimen.tutorial_pager_slide_in_distance),0).start();

        // Schedules the first auto-advance, ten seconds after the view is created.
        handler.postDelayed(pageSwapper, PAGE_SWAP_DELAY_MILLIS);

        return view;
    }

    @Override
    public void onResume() {
        super.onResume();

        // Runs on every resume, so the binder may be told more than once that the tutorial was
        // seen.
        binder.onTutorialSeen();
    }

    @Override
    public void swipeNext() {
        // Advances at once. Unless this lands on the last page, it also schedules another
        // auto-advance, even after a drag cancelled the earlier one.
        pageSwapper.run();
    }

    @Override
    public void close() {
        // Only the bottom sheet fades out. The fragment stays in place until the animation ends.
        ObjectAnimator fadeOut = ObjectAnimator.ofFloat(bottomSheet, "alpha",
                1f,  0f);

        fadeOut.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animator) {
                FragmentActivity activity = getActivity();
                // By the time the animation ends, the fragment may have been detached. If so, no
                // activity is left and the removal is skipped.
                if (activity == null) return;

                activity.getSupportFragmentManager()
                        .beginTransaction()
                        .remove(PostLoginTutorialFragment.this)
                        .commit();
            }
        });

        fadeOut.start();
    }


    /**
     * Builds each page when the pager asks for it, choosing the illustration, texts and action by
     * position. The last page uses Done instead of Next.
     */
    private class TutorialPagerAdapter extends PagerAdapter {
        @Override
        public Object instantiateItem(ViewGroup collection, int position) {
            LayoutInflater inflater = LayoutInflater.from(collection.getContext());
            View layout = inflater.inflate(R.layout.view_tutorial_page, collection, false);

            switch (position) {
                case 0:
                    initPage(layout, R.drawable.illustration_photo_backup_original_resolution,
                            R.string.PostLoginTutorial_Title_FullResolution,
                            R.string.PostLoginTutorial_Message_FullResolution,
                            R.string.Generic_Action_Next,
                            v -> binder.onNextClicked());
                    break;
                case 1:
                    initPage(layout, R.drawable.illustration_deleted_photos_will_stay,
                            R.string.PostLoginTutorial_Title_DeletingPhoto,
                            R.string.PostLoginTutorial_Message_DeletingPhoto,
                            R.string.Generic_Action_Next,
                            v -> binder.onNextClicked());
                    break;
                case 2:
                    initPage(layout, R.drawable.illustration_power_connected,
                            R.string.PostLoginTutorial_Title_Tip,
                            R.string.PostLoginTutorial_Message_FasterBackup,
                            R.string.Generic_Action_Done,
                            v -> binder.onDoneClicked());
                    break;
            }
            // The inflated page itself serves as the key object, which isViewFromObject matches by
            // identity.
            collection.addView(layout);
            return layout;
        }

        private void initPage(View layout, int iconResId, int titleStringId,
                              int messageStringId, int actionStringId, View.OnClickListener clickListener) {
            ImageView iconView = layout.findViewById(R.id.illustration);
            iconView.setImageDrawable(ContextCompat.getDrawable(getActivity(), iconResId));

            // getText keeps any styling in the resource, and the text is then passed through the
            // HTML setter.
            ViewUtil.setTextFromHtml(layout.findViewById(R.id.title_text), getText(titleStringId));
            ViewUtil.setTextFromHtml(layout.findViewById(R.id.message_text), getText(messageStringId));

            Button button = layout.findViewById(R.id.action_button);
            ViewUtil.setTextFromHtml(button, getText(actionStringId));

            button.setOnClickListener(clickListener);
        }

        @Override
        public void destroyItem(ViewGroup collection, int position, Object view) {
            collection.removeView((View) view);
        }

        @Override
        public int getCount() {
            // Must stay in step with the three switch cases and with the 2 in the dots' tap
            // handler.
            return 3;
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            return view == object;
        }

    }
}
