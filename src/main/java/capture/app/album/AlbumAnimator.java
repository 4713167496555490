/*
 * Animates in-place state changes of album list items, such as entering and leaving select mode,
 * on top of RecyclerView's default item animations. Its holder-info factory records a typed
 * snapshot of scale, translation, alpha and height values from the item's views for
 * AlbumEntryHolder and GridEntryHolder. Updated holders are always reused, so a change arrives
 * with the same holder as old and new, and the two snapshots become the start and end of an
 * AnimatorSet. Running sets are kept per holder in changeAnimators, so a new change, endAnimation
 * or endAnimations cancels the old set. That set's end listener then removes it, reports the
 * change finished and applies its end state. Other holders and changes fall through to
 * DefaultItemAnimator.
 */
package capture.app.album;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.DecelerateInterpolator;

import androidx.annotation.NonNull;
import androidx.interpolator.view.animation.LinearOutSlowInInterpolator;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

class AlbumAnimator extends DefaultItemAnimator {
    private static final AccelerateInterpolator ACCELERATE = new AccelerateInterpolator();
    private static final AccelerateDecelerateInterpolator ACCELERATE_DECELERATE = new AccelerateDecelerateInterpolator();
    private static final LinearOutSlowInInterpolator LINEAR_OUT_SLOW_IN = new LinearOutSlowInInterpolator();
    private static final DecelerateInterpolator DECELERATE = new DecelerateInterpolator();

    private static final long DURATION_LONG = 250;
    private static final long DURATION_SHORT = 150;
    /**
     * START_DELAY_SHORT is 150 / 3 = 50 ms, so a 150 ms animation delayed by it ends at 200 ms,
     * still inside the 250 ms long animations of the same set.
     */
    private static final long START_DELAY_SHORT = DURATION_SHORT / 3;
    private static final long START_DELAY_LONG = DURATION_SHORT;
    private static final long DURATION_BASE = START_DELAY_SHORT;

    /**
     * Running change set per holder; entries are added by runUpdateAnimation and removed only in
     * each set's onAnimationEnd, which also runs when the set is cancelled.
     */
    private Map<RecyclerView.ViewHolder, AnimatorSet> changeAnimators = new HashMap<>();

    /**
     * Every holder info obtained from this animator starts as an AnonymousEntryHolderInfo, whose
     * setFrom returns a typed info for album and grid holders; the casts in animateChange depend
     * on that.
     */
    @Override
    public ItemHolderInfo obtainHolderInfo() {
        return new AnonymousEntryHolderInfo();
    }

    @Override
    public boolean animateChange(
            RecyclerView.ViewHolder oldHolder,
            RecyclerView.ViewHolder newHolder,
            ItemHolderInfo preInfo,
            ItemHolderInfo postInfo) {
        // Only an in-place change, with the same holder before and after as
        // canReuseUpdatedViewHolder allows, gets the custom animation; a holder swap or another
        // holder type uses the default change animation.
        if (oldHolder == newHolder) {
            if (newHolder instanceof AlbumEntryHolder) {
                final AlbumEntryHolderInfo oldInfo = (AlbumEntryHolderInfo) preInfo;
                final AlbumEntryHolderInfo newInfo = (AlbumEntryHolderInfo) postInfo;
                return runUpdateAnimation((AlbumEntryHolder) newHolder, oldInfo, newInfo);
            } else if (newHolder instanceof GridEntryHolder) {
                final GridEntryHolderInfo oldInfo = (GridEntryHolderInfo) preInfo;
                final GridEntryHolderInfo newInfo = (GridEntryHolderInfo) postInfo;
                return runUpdateAnimation((GridEntryHolder) newHolder, oldInfo, newInfo);
            }
        }
        return super.animateChange(oldHolder, newHolder, preInfo, postInfo);
    }

    /**
     * Returning true for every payload lets RecyclerView rebind the existing holder instead of
     * creating a second one, which is what makes oldHolder == newHolder in animateChange.
     */
    @Override
    public boolean canReuseUpdatedViewHolder(@NonNull RecyclerView.ViewHolder viewHolder, @NonNull List<Object> payloads) {
        return true;
    }

    /**
     * Ends any running animation on the holder first: cancelling the old set fires its end
     * listener, which removes its map entry and snaps the views to its post state, before the new
     * set is stored under the same key.
     */
    private boolean runUpdateAnimation(AlbumEntryHolder holder, AlbumEntryHolderInfo preInfo, AlbumEntryHolderInfo postInfo) {
        endAnimation(holder);
        changeAnimators.put(holder, animateStateChange(holder, preInfo, postInfo));
        return true;
    }

    /**
     * Same sequence as the album overload, for grid holders.
     */
    private boolean runUpdateAnimation(GridEntryHolder holder, GridEntryHolderInfo preInfo, GridEntryHolderInfo postInfo) {
        endAnimation(holder);
        changeAnimators.put(holder, animateStateChange(holder, preInfo, postInfo));
        return true;
    }

    /**
     * Builds and starts one set covering the image scale and lift, the owner, overlay and
     * video-info fades, and the fade, squash and height of the other section, then returns it for
     * tracking.
     */
    private AnimatorSet animateStateChange(
            @NonNull final AlbumEntryHolder holder, AlbumEntryHolderInfo preInfo, final AlbumEntryHolderInfo postInfo) {

        final Animator imageScaleX = ObjectAnimator.ofFloat(holder.imageContainer, "ScaleX", preInfo.imageSX, postInfo.imageSX).setDuration(DURATION_LONG);
        final Animator imageScaleY = ObjectAnimator.ofFloat(holder.imageContainer, "ScaleY", preInfo.imageSY, postInfo.imageSY).setDuration(DURATION_LONG);
        final Animator imageTranslateY = ObjectAnimator.ofFloat(holder.imageContainer, "TranslationY", preInfo.imageTY, postInfo.imageTY).setDuration(DURATION_LONG);

        final Animator authorAlpha = ObjectAnimator.ofFloat(holder.ownerContainer, "Alpha", preInfo.authorA, postInfo.authorA).setDuration(DURATION_LONG);
        final Animator overlayAlpha = ObjectAnimator.ofFloat(holder.overlay, "Alpha", preInfo.overlayA, postInfo.overlayA).setDuration(DURATION_LONG);
        final Animator otherAlpha = ObjectAnimator.ofFloat(holder.other, "Alpha", preInfo.otherA, postInfo.otherA).setDuration(DURATION_SHORT);
        // ScaleY is driven by the alpha values to match AlbumEntryHolder.setFrom, which also sets
        // other's scaleY to otherA, so the section shrinks vertically as it fades.
        final Animator otherScaleY = ObjectAnimator.ofFloat(holder.other, "ScaleY", preInfo.otherA, postInfo.otherA).setDuration(DURATION_SHORT);
        // Height lives in layout params, not a view property, so each frame writes the height and
        // requests layout of the whole item so the rest of the row follows.
        final ValueAnimator otherHeight = ValueAnimator.ofInt(preInfo.otherH, postInfo.otherH).setDuration(DURATION_SHORT);
        otherHeight.addUpdateListener(animation -> {
            holder.other.getLayoutParams().height = (int) animation.getAnimatedValue();
            holder.itemView.requestLayout();
        });
        final Animator videoInfoAlpha = ObjectAnimator.ofFloat(holder.videoInfoContainer, "Alpha", preInfo.videoA, postInfo.videoA).setDuration(DURATION_LONG);

        // Entering select mode delays the height change, so the section fades over 0 to 150 ms
        // while its height changes over 50 to 200 ms; leaving it delays the fade and squash
        // instead, so the height changes over 0 to 150 ms and the content reappears over 50 to 200
        // ms.
        if (postInfo.select) {
            otherHeight.setStartDelay(START_DELAY_SHORT);
            otherHeight.setInterpolator(ACCELERATE);
        } else {
            otherAlpha.setStartDelay(START_DELAY_SHORT);
            otherScaleY.setStartDelay(START_DELAY_SHORT);
            otherHeight.setInterpolator(DECELERATE);
        }

        AnimatorSet set = new AnimatorSet();
        set.playTogether(imageScaleX, imageScaleY, imageTranslateY, authorAlpha, overlayAlpha, otherAlpha, otherScaleY,
                otherHeight, videoInfoAlpha);
        set.setInterpolator(postInfo.select ? ACCELERATE_DECELERATE : LINEAR_OUT_SLOW_IN);
        set.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationStart(Animator animation) {
                // Snapping to preInfo on start means the animation begins from the recorded state
                // whatever the views show at that moment.
                dispatchChangeStarting(holder, false);
                holder.setFrom(preInfo);
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                // Also runs on cancel, so a cancelled set still leaves the item in its post state
                // and drops out of changeAnimators.
                changeAnimators.remove(holder);
                dispatchChangeFinished(holder, false);
                holder.setFrom(postInfo);
                // setFrom(postInfo) leaves the snapshot's fixed height; it is then replaced by 1
                // px in select mode or WRAP_CONTENT otherwise, so a measured height does not stay
                // pinned after the animation.
                holder.other.getLayoutParams().height = postInfo.select ? 1 : ViewGroup.LayoutParams.WRAP_CONTENT;
                holder.itemView.requestLayout();
            }
        });
        set.start();
        return set;
    }

    /**
     * Grid version: scales the thumbnail, fades the four social views together by socialA, fades
     * the live and burst icons by liveBurstA, and fades the video container only for Video
     * holders.
     */
    private AnimatorSet animateStateChange(
            @NonNull final GridEntryHolder holder, GridEntryHolderInfo preInfo, final GridEntryHolderInfo postInfo) {
        final ArrayList<Animator> animators = new ArrayList<>();
        animators.add(ObjectAnimator.ofFloat(holder.thumb, "ScaleX", preInfo.imageSX, postInfo.imageSX).setDuration(DURATION_LONG));
        animators.add(ObjectAnimator.ofFloat(holder.thumb, "ScaleY", preInfo.imageSY, postInfo.imageSY).setDuration(DURATION_LONG));
        animators.add(ObjectAnimator.ofFloat(holder.comment, "Alpha", preInfo.socialA, postInfo.socialA).setDuration(DURATION_LONG));
        animators.add(ObjectAnimator.ofFloat(holder.commentCount, "Alpha", preInfo.socialA, postInfo.socialA).setDuration(DURATION_LONG));
        animators.add(ObjectAnimator.ofFloat(holder.reaction, "Alpha", preInfo.socialA, postInfo.socialA).setDuration(DURATION_LONG));
        animators.add(ObjectAnimator.ofFloat(holder.reactionCount, "Alpha", preInfo.socialA, postInfo.socialA).setDuration(DURATION_LONG));
        animators.add(ObjectAnimator.ofFloat(holder.livePhotoIcon, "Alpha", preInfo.liveBurstA, postInfo.liveBurstA).setDuration(DURATION_LONG));
        animators.add(ObjectAnimator.ofFloat(holder.burstPhotoIcon, "Alpha", preInfo.liveBurstA, postInfo.liveBurstA).setDuration(DURATION_LONG));
        // Only video holders have videoContainer; for other holders videoA is recorded but not
        // animated.
        if (holder instanceof GridEntryHolder.Video) {
            GridEntryHolder.Video h = (GridEntryHolder.Video) holder;
            animators.add(ObjectAnimator.ofFloat(h.videoContainer, "Alpha", preInfo.videoA, postInfo.videoA).setDuration(DURATION_LONG));
        }

        AnimatorSet set = new AnimatorSet();
        set.playTogether(animators);
        set.setInterpolator(postInfo.select ? ACCELERATE_DECELERATE : LINEAR_OUT_SLOW_IN);
        set.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationStart(Animator animation) {
                dispatchChangeStarting(holder, false);
                holder.setFrom(preInfo);
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                // Same cleanup as the album listener, without a layout reset since no height is
                // animated here.
                changeAnimators.remove(holder);
                dispatchChangeFinished(holder, false);
                holder.setFrom(postInfo);
            }
        });
        set.start();
        return set;
    }

    /**
     * Default animations are ended first, then the tracked change set is cancelled, and its end
     * listener removes it from changeAnimators.
     */
    @Override
    public void endAnimation(RecyclerView.ViewHolder viewHolder) {
        super.endAnimation(viewHolder);
        AnimatorSet set = changeAnimators.get(viewHolder);
        if (set != null) {
            set.cancel();
        }
    }

    @Override
    public void endAnimations() {
        super.endAnimations();
        // Values are copied to an array before cancelling because each cancel runs onAnimationEnd,
        // which removes from changeAnimators; iterating the live collection while it shrinks would
        // throw ConcurrentModificationException.
        Object[] animatorSets = changeAnimators.values().toArray();
        for (Object o : animatorSets) {
            ((AnimatorSet)o).cancel();
        }
    }

    /**
     * Snapshot of an album entry's animated values; the no-arg form is filled by setFrom from live
     * views, the other is built once per mode by AlbumEntryHolder.
     */
    static class AlbumEntryHolderInfo extends ItemHolderInfo {
        boolean select;
        float imageSX;
        float imageSY;
        float imageTY;
        float authorA;
        float overlayA;
        float otherA;
        int otherH;
        float videoA;

        AlbumEntryHolderInfo() {
        }

        /**
         * textA fans out to author, overlay and video alpha, and imageS to both scales; for
         * example (true, 0.9f, 16f, 0f, 0f, 1) gives scales 0.9, lift 16, all three text alphas 0
         * and other collapsed to 1 px.
         */
        AlbumEntryHolderInfo(boolean select, float imageS, float imageTY, float textA, float otherA, int otherH) {
            this.select = select;
            imageSX = imageS;
            imageSY = imageS;
            this.imageTY = imageTY;
            authorA = textA;
            overlayA = textA;
            this.otherA = otherA;
            this.otherH = otherH;
            videoA = textA;
        }

        @Override
        public ItemHolderInfo setFrom(RecyclerView.ViewHolder holder, int flags) {
            super.setFrom(holder, flags);

            // Holders of other types keep only the base bounds and flags recorded by super.
            if (!(holder instanceof AlbumEntryHolder)) {
                return this;
            }

            AlbumEntryHolder h = (AlbumEntryHolder) holder;
            select = h.isInSelectMode();

            imageSX = h.imageContainer.getScaleX();
            imageSY = h.imageContainer.getScaleY();
            imageTY = h.imageContainer.getTranslationY();

            authorA = h.ownerContainer.getAlpha();
            overlayA = h.overlay.getAlpha();
            otherA = h.other.getAlpha();
            videoA = h.videoInfoContainer.getAlpha();

            // Select mode targets the 1 px collapsed size; otherwise other is measured to its
            // natural height, because a WRAP_CONTENT layout param is not a number that can be
            // animated.
            otherH = select ? 1 : getTargetHeight(h.other);
            return this;
        }

        /**
         * Measures the view at exactly its parent's current width with unconstrained height and
         * returns the measured height; this re-measures the view as a side effect.
         */
        private int getTargetHeight(final View v) {
            int widthSpec = View.MeasureSpec.makeMeasureSpec(((View)v.getParent()).getWidth(), View.MeasureSpec.EXACTLY);
            int unspecifiedSpec = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
            v.measure(widthSpec, unspecifiedSpec);
            return    v.getMeasuredHeight();
        }
    }

    /**
     * Snapshot of a grid entry's animated values; fields that setFrom does not read keep the Java
     * default of 0 on a fresh instance.
     */
    static class GridEntryHolderInfo extends ItemHolderInfo {
        boolean select;
        float imageSX;
        float imageSY;
        float socialA;
        float videoA;
        float liveBurstA;

        GridEntryHolderInfo() {
        }

        /**
         * Social views are hidden in select mode and otherwise share the live/burst alpha; (true,
         * 0.8f, 1f) gives socialA 0 and videoA 1, while (false, 1f, 1f) gives socialA 1.
         */
        GridEntryHolderInfo(boolean select, float imageS, float liveBurstA) {
            this.select = select;
            imageSX = imageS;
            imageSY = imageS;
            this.liveBurstA = liveBurstA;
            socialA = select ? 0 : liveBurstA;
            videoA = liveBurstA;
        }

        @Override
        public ItemHolderInfo setFrom(RecyclerView.ViewHolder holder, int flags) {
            super.setFrom(holder, flags);

            if (!(holder instanceof GridEntryHolder)) {
                return this;
            }

            GridEntryHolder h = (GridEntryHolder) holder;
            select = h.isInSelectMode();

            imageSX = h.thumb.getScaleX();
            imageSY = h.thumb.getScaleY();
            // Holders without a burst icon leave liveBurstA unchanged, which is 0 on instances
            // created by AnonymousEntryHolderInfo.
            if (h.burstPhotoIcon != null) {
                liveBurstA = h.burstPhotoIcon.getAlpha();
            }

            // Only comment's alpha is read; the animator applies it to all four social views, so
            // they fade in step.
            socialA = h.comment.getAlpha();

            if (h instanceof GridEntryHolder.Video) {
                videoA = ((GridEntryHolder.Video) h).videoContainer.getAlpha();
            }
            return this;
        }
    }

    /**
     * Placeholder returned by obtainHolderInfo; each setFrom overload discards it and returns a
     * fresh typed info for album or grid holders, falling back to the plain base record for any
     * other holder.
     */
    private class AnonymousEntryHolderInfo extends RecyclerView.ItemAnimator.ItemHolderInfo {
        @Override
        public RecyclerView.ItemAnimator.ItemHolderInfo setFrom(RecyclerView.ViewHolder holder) {
            if (holder instanceof AlbumEntryHolder) {
                return new AlbumEntryHolderInfo().setFrom(holder);
            } else if (holder instanceof GridEntryHolder) {
                return new GridEntryHolderInfo().setFrom(holder);
            }
            return super.setFrom(holder);
        }

        @Override
        public RecyclerView.ItemAnimator.ItemHolderInfo setFrom(RecyclerView.ViewHolder holder, int flags) {
            if (holder instanceof AlbumEntryHolder) {
                return new AlbumEntryHolderInfo().setFrom(holder, flags);
            } else if (holder instanceof GridEntryHolder) {
                return new GridEntryHolderInfo().setFrom(holder, flags);
            }
            return super.setFrom(holder, flags);
        }
    }
}
