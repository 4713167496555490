/*
 * Moves a stack of top bars and an optional bottom bar as one Scrollable scrolls, and sets that
 * Scrollable's top and bottom padding to the space the bars still cover. Scroll deltas go to
 * pushTopBars, which slides the bars that are not sticky up by at most their combined height and
 * then updates the top padding. A layout change of any bar recomputes the padding limits in
 * updatePadding. A separate hidden factor from setBarsHiddenFactorAndMainScale shifts all bars off
 * screen together, and mainScale adds extra bottom padding. While the top padding is applied,
 * isIgnoringScroll can drop scroll events the Scrollable fires during setTopPadding.
 */
package capture.app.widget;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.view.View;

import androidx.fragment.app.FragmentActivity;

import capture.app.R;
import capture.app.util.ViewUtil;
import capture.app.widget.sectioned.SectionedIndex;
import capture.lib.logger.Logger;
import capture.lib.util.MathUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class BarController {

    public interface BarVisibilityChangeListener {
        void onBarVisibilityChanged(float visibility);
    }

    private static final String TAG = "BarController";
    private Scrollable scrollable;
    private final View bottomBar;
    /**
     * The first this many top bars never scroll away, and their heights make up minTopPadding.
     */
    private final int stickyTopBarCount;
    private final List<View> topBars = new ArrayList<>();
    /**
     * Scroll push of the top bars in pixels, ranging from -(maxTopPadding - minTopPadding) to 0.
     */
    private int topOffset;
    private int minTopPadding;
    private int maxTopPadding;
    private int maxBottomPadding;
    private boolean bottomBarVisible;
    private boolean isIgnoringScroll;
    private final int animDuration;
    /**
     * At 1 the top bars move up by maxTopPadding and the bottom bar moves down by
     * maxBottomPadding.
     */
    private float barsHiddenFactor;
    private int topHiddenOffset = 0;
    private int bottomHiddenOffset = 0;
    private int bottomOffset;
    private int bottomOffsetAdditionForScaling;
    private float mainScale;
    /**
     * Scroll translation of each top bar, indexed like topBars. The applied translation also adds
     * topHiddenOffset.
     */
    private int[] topBarOffsets;
    private BarVisibilityChangeListener barVisibilityChangeListener;

    private final View.OnLayoutChangeListener layoutChangeListener = (v, left, top, right, bottom, oldLeft, oldTop, oldRight, oldBottom)
            -> updatePadding();

    private final ScrollListener scrollListener = new ScrollListener() {
        @Override
        public void onScroll(Scrollable view, int deltaY, SectionedIndex firstVisibleItem, SectionedIndex lastVisibleItem) {
            // When the offset is below getMinOffsetY only deltas of zero or less reach
            // pushTopBars, and above getMaxOffsetY only deltas of zero or more.
            if (isIgnoringScroll)
                return;

            int offsetY = view.getOffsetY();

            if (offsetY < view.getMinOffsetY()) {
                deltaY = Math.min(0, deltaY);
            } else if (offsetY > view.getMaxOffsetY()) {
                deltaY = Math.max(0, deltaY);
            }
            pushTopBars(deltaY);
        }
    };

    /**
     * Every bar gets the layout listener so the padding follows its height. updatePadding here
     * only records the limits, because no scrollable is set yet.
     */
    public BarController(FragmentActivity parentActivity, View bottomBar, int stickyTopBarCount, View... topBars) {
        this.stickyTopBarCount = stickyTopBarCount;
        for (View v : topBars) {
            v.addOnLayoutChangeListener(layoutChangeListener);
            this.topBars.add(v);
        }
        topBarOffsets = new int[topBars.length];

        this.bottomBar = bottomBar;
        if (bottomBar != null) {
            bottomBar.addOnLayoutChangeListener(layoutChangeListener);
        }
        updatePadding();

        animDuration = parentActivity.getResources().getInteger(R.integer.tab_switch_duration);

        Context context = parentActivity.getApplicationContext();
        // bottomOffset is always added to the bottom padding. Up to bottomOffsetAdditionForScaling
        // more is added as mainScale drops below 1.
        bottomOffset = ViewUtil.getPxFromDp(context, 75);
        bottomOffsetAdditionForScaling = ViewUtil.getPxFromDp(context, 170);
    }

    /**
     * Passing the current scrollable does nothing, and null just detaches it. The listener is
     * added last, so padding changes made during setup never reach pushTopBars.
     */
    public void setScrollable(Scrollable scrollable) {
        if (this.scrollable != scrollable) {
            if (this.scrollable != null) {
                this.scrollable.removeScrollListener(scrollListener);
            }
            this.scrollable = scrollable;
            resetAnimator();
            setBarsVisible();
            topOffset = 0;
            Arrays.fill(topBarOffsets, 0);
            updateTopPadding(true);
            updateBottomPadding();
            if (scrollable != null) {
                scrollable.addScrollListener(scrollListener);
            }
        }
    }

    /**
     * Only a running animator is cancelled and released.
     */
    private void resetAnimator() {
        if (animator != null && animator.isRunning()) {
            animator.cancel();
            animator = null;
        }
    }

    private AnimatorSet animator;

    /**
     * Animates back to 0 only the bars whose translation is not already 0, and creates no animator
     * when none need it.
     */
    private void setBarsVisible() {
        List<Animator> animators = new ArrayList<>();
        bottomBarVisible = true;
        if (bottomBar != null) {
            float y = bottomBar.getTranslationY();
            if (!MathUtil.equals(0.0f, y)) {
                animators.add(ObjectAnimator.ofFloat(bottomBar, View.TRANSLATION_Y, y, 0));
            }
        }
        for (View v : topBars) {
            float y = v.getTranslationY();
            if (!MathUtil.equals(0.0f, y)) {
                animators.add(ObjectAnimator.ofFloat(v, View.TRANSLATION_Y, y, 0));
            }
        }
        if (animators.size() == 0) {
            return;
        }

        animator = new AnimatorSet();
        animator.playTogether(animators);
        animator.setDuration(animDuration);
        animator.start();
    }

    /**
     * topBarOffsets is replaced by zeros sized for the new count, so earlier per-bar scroll
     * offsets are dropped.
     */
    public void addTopBar(View view) {
        topBars.add(view);
        view.addOnLayoutChangeListener(layoutChangeListener);
        topBarOffsets = new int[topBars.size()];
        updatePadding();
    }

    public float getBarsHiddenFactor() {
        return barsHiddenFactor;
    }

    /**
     * Does nothing when both values are unchanged. The 0.5 added before each int cast rounds to
     * the nearest pixel, because the cast truncates toward zero.
     */
    void setBarsHiddenFactorAndMainScale(float barsHiddenFactor, float mainScale) {
        if (!MathUtil.equals(barsHiddenFactor, this.barsHiddenFactor) || !MathUtil.equals(mainScale, this.mainScale)) {
            this.barsHiddenFactor = barsHiddenFactor;
            this.mainScale = mainScale;

            topHiddenOffset = (int) (-maxTopPadding * barsHiddenFactor - 0.5f);
            for (int i = 0; i < topBarOffsets.length; i++) {
                topBars.get(i).setTranslationY(topBarOffsets[i] + topHiddenOffset);
            }

            updateTopPadding(false);

            bottomHiddenOffset = (int) (maxBottomPadding * barsHiddenFactor + 0.5f);
            // A bottom bar hidden through toggleBottomBars keeps its own translation.
            if (bottomBar != null && bottomBarVisible) {
                bottomBar.setTranslationY(bottomHiddenOffset);
            }
            updateBottomPadding();

            if (barVisibilityChangeListener != null) {
                barVisibilityChangeListener.onBarVisibilityChanged(1.0f - this.barsHiddenFactor);
            }
        }
    }

    /**
     * Bars from the last down to the first sticky one each take min(0, clamped), and then the
     * bar's height is added to clamped. With bar heights 50 and 40, no sticky bars and topOffset
     * -60, bar 1 moves -60 and bar 0 moves -20.
     */
    private void pushTopBars(int deltaY) {
        int clamped = MathUtil.clamp(topOffset + deltaY, -(maxTopPadding - minTopPadding), 0);
        if (clamped == topOffset)
            return;

        topOffset = clamped;

        for (int i = topBars.size() - 1; i >= stickyTopBarCount; --i) {
            View barView = topBars.get(i);

            topBarOffsets[i] = Math.min(0, clamped);

            barView.setTranslationY(topBarOffsets[i] + topHiddenOffset);

            clamped += barView.getHeight();
        }

        updateTopPadding(false);
    }

    /**
     * With heights 56 and 48 and one sticky bar, max is 104 and min is 56, so scrolling can push
     * the bars up by 48. Padding is only re-applied when a limit changes.
     */
    private void updatePadding() {
        int maxTopPadding = 0;
        int minTopPadding = 0;
        for (int i = 0; i < topBars.size(); ++i) {
            int height = topBars.get(i).getHeight();
            maxTopPadding += height;
            if (i < stickyTopBarCount) {
                minTopPadding += height;
            }
        }

        int maxBottomPadding = bottomBar != null ? bottomBar.getHeight() : 0;
        if (maxTopPadding != this.maxTopPadding || minTopPadding != this.minTopPadding) {
            this.minTopPadding = minTopPadding;
            this.maxTopPadding = maxTopPadding;
            updateTopPadding(true);
        }
        if (maxBottomPadding != this.maxBottomPadding) {
            this.maxBottomPadding = maxBottomPadding;
            updateBottomPadding();
        }
    }

    private void updateTopPadding(boolean ignoreScroll) {
        if (scrollable != null) {
            isIgnoringScroll = ignoreScroll;
            // For example, 104 + (-48) + 0 gives a padding of 56, and the result is never
            // negative.
            scrollable.setTopPadding(Math.max(0, maxTopPadding + topOffset + topHiddenOffset));
            isIgnoringScroll = false;
        }
    }

    private void updateBottomPadding() {
        // mainScale starts at 0, so the full addition applies until it is set. With
        // maxBottomPadding 150, bottomOffset 200, addition 450 and scale 0.8, the padding is 150 +
        // 290 = 440, or 0 while the bar is hidden.
        int additionalOffset = (int) (bottomOffset + bottomOffsetAdditionForScaling * (1 - mainScale));
        int bottomPadding = 0;
        if (bottomBarVisible) {
            bottomPadding = Math.max(0, maxBottomPadding + additionalOffset - bottomHiddenOffset);
        }
        if (scrollable != null) {
            scrollable.setBottomPadding(bottomPadding);
        }
    }

    /**
     * Returns an animator that has not been started, or null when there is no bottom bar or it is
     * already in place. The padding changes at once.
     */
    public Animator toggleBottomBars(boolean visible) {
        bottomBarVisible = visible;
        if (bottomBar != null) {

            float y = visible ? 0 : bottomBar.getHeight();

            float currentY = bottomBar.getTranslationY();
            if (!MathUtil.equals(y, currentY)) {
                updateBottomPadding();
                return ObjectAnimator.ofFloat(bottomBar, View.TRANSLATION_Y, currentY, y);
            }
        }
        return null;
    }

    /**
     * Returns the distance left over. With a range of 48 and topOffset 0, -30.7 consumes -30 and
     * returns -0.7, while -100 consumes -48 and returns -52.
     */
    public float maybeConsumeOverScroll(float distance) {
        int clamped = (int) MathUtil.clamp(topOffset + distance, -(maxTopPadding - minTopPadding), 0.0f);
        int deltaY = clamped - topOffset;
        if (deltaY != 0) {
            pushTopBars(deltaY);
        }
        return distance - deltaY;
    }

    public void setBarVisibilityChangeListener(BarVisibilityChangeListener barVisibilityChangeListener) {
        // A new listener is told the current visibility at once. Replacing an existing listener
        // logs a warning but still replaces it.
        if (barVisibilityChangeListener != this.barVisibilityChangeListener) {
            if (barVisibilityChangeListener != null && this.barVisibilityChangeListener != null) {
                Logger.warning("BarVisibilityChangeListener has already been set!");
            }
            this.barVisibilityChangeListener = barVisibilityChangeListener;
            if (this.barVisibilityChangeListener != null) {
                this.barVisibilityChangeListener.onBarVisibilityChanged(1.0f - barsHiddenFactor);
            }
        }
    }
}
