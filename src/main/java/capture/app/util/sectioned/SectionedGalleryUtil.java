/*
 * Connects a sectioned gallery RecyclerView to a second RecyclerView that serves as a fast
 * scroller and keeps the two in step both ways. connectEverything must run first, because it
 * stores the adapters, decorator and fast-scroller view that the other methods use. When the user
 * scrolls the gallery, the section-focused listener moves the fast-scroller target. Clicks or dot
 * movements in the fast scroller smooth-scroll the gallery instead. The shared flag
 * fastScrollerClickInducedScroll keeps those gallery scrolls from being echoed back into the fast
 * scroller until the user next drags the gallery.
 */
package capture.app.util.sectioned;

import android.content.Context;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.widget.Button;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.SimpleItemAnimator;

import capture.app.photos.GalleryBackgroundDecorator;
import capture.app.util.OnBackPressedListenable;
import capture.app.widget.BarController;
import capture.app.widget.DotMoveListener;
import capture.app.widget.FastScrollerRecyclerAdapter;
import capture.app.widget.GestureDelegatingCoordinatorLayout;
import capture.app.widget.SlidingDrawerGestureListener;
import capture.app.widget.StatePinchable;
import capture.app.widget.sectioned.BaseSelectionGalleryAdapter;
import capture.app.widget.sectioned.RecyclerSectionDecorator;
import capture.app.widget.sectioned.SectionedGridLayoutManager;
import capture.app.widget.sectioned.SectionedIndex;
import capture.app.widget.sectioned.SectionedLinearLayoutManager;
import capture.lib.state.derived.FastScrollerLocationSelector;
import capture.lib.views.photos.GalleryBinder;

public class SectionedGalleryUtil implements DotMoveListener {

    private FastScrollerRecyclerAdapter fastScrollerAdapter;
    /**
     * Set true by dot moves, fast-scroller clicks and drags of either list; set false only by
     * connectEverything or setDidUserInteract.
     */
    private boolean didUserInteract;
    private SlidingDrawerGestureListener drawerGestureListener;
    private BaseSelectionGalleryAdapter galleryAdapter;
    private RecyclerSectionDecorator fastScrollerDecorator;
    private RecyclerView fastScrollerView;
    /**
     * True while the gallery moves because of fast-scroller input; the section-focused listener
     * then leaves the target alone, and a drag on the gallery clears it.
     */
    private boolean fastScrollerClickInducedScroll;

    @Override
    public void dotMovedToIndexPath(SectionedIndex indexPath, int timeStamp) {
        // A dot move counts as interaction; calling setDotMovedToIndexPath directly does not.
        didUserInteract = true;
        setDotMovedToIndexPath(indexPath, timeStamp);
    }

    @Override
    public void scrollFastScrollerAtSpeed(int speed) {
        // The cast relies on connectEverything having installed a SectionedLinearLayoutManager on
        // this view.
        SectionedLinearLayoutManager lm = (SectionedLinearLayoutManager) fastScrollerView.getLayoutManager();
        if (lm.getOverScroller() == null) return;

        boolean shouldScroll;
        boolean currentlyOnStart = lm.getOverScroller().isCurrentlyOnStart();
        boolean currentlyOnEnd = lm.getOverScroller().isCurrentlyOnEnd();
        // Scrolls when not overscrolling, or when the speed points away from the edge being
        // overscrolled: at the start only positive speeds, at the end only negative ones, so speed
        // 12 at the end is dropped while -12 scrolls.
        shouldScroll = !lm.isOverScrolling() ||
                (currentlyOnStart && speed > 0) ||
                (currentlyOnEnd && speed < 0);
        if (shouldScroll) {
            fastScrollerView.scrollBy(0, speed);
        }
    }

    public void setDotMovedToIndexPath(SectionedIndex indexPath, int timeStamp) {
        // Set first, so section changes during the resulting gallery scroll do not move the
        // fast-scroller target back.
        fastScrollerClickInducedScroll = true;

        FastScrollerLocationSelector.FastScrollerLocationNode node = fastScrollerAdapter.getNodeAtIndex(indexPath);
        double secondsBetweenMonths = fastScrollerAdapter.distanceToNextNodeFromNode(node);

        if (indexPath == null || indexPath.getSection() < 0 || indexPath.getItemIndex() < 0)
            return;

        // The timestamp is divided by the distance returned for the node, giving a fraction of the
        // way through it: 15 over 30 passes 0.5.
        galleryAdapter.smoothScrollerToNodeWithOffset(node, fastScrollerAdapter.getRootNode(), timeStamp / secondsBetweenMonths);
    }

    /**
     * Only moves the decorator's target and redraws it; the gallery is not scrolled. Before
     * connectEverything the decorator is null and nothing happens.
     */
    public void setDotPosition(SectionedIndex target, int timeStamp) {
        if (fastScrollerDecorator != null) {
            fastScrollerDecorator.setTarget(target, timeStamp);
            fastScrollerDecorator.updateToCurrentSelection();
        }
    }

    public boolean getDidUserInteract() {
        return didUserInteract;
    }

    public void setDidUserInteract(boolean didUserInteract) {
        this.didUserInteract = didUserInteract;
    }

    public void hideFastScroller() {
        // Null until connectEverything runs, in which case neither the drawer nor the adapter is
        // touched.
        if (drawerGestureListener != null) {
            drawerGestureListener.hideFastScrollerImmediate();
            galleryAdapter.onFastscrollerShownChanged(false, false);
        }
    }

    public void refreshFastscrollerWidth() {
        if (drawerGestureListener != null) drawerGestureListener.refreshDrawerWidth();
    }

    public void disableManualOpenFastScroller(boolean disabled) {
        if (drawerGestureListener != null) drawerGestureListener.disableManualOpen(disabled);
    }

    public void connectEverything(Context context, StatePinchable pinchable, GalleryScrollable scrollable, BarController barController,
                                  GestureDelegatingCoordinatorLayout coordinator,
                                  RecyclerView recyclerView, SectionedGridLayoutManager gridLayoutManager, BaseSelectionGalleryAdapter galleryAdapter,
                                  RecyclerView fastScroller, FastScrollerRecyclerAdapter fastScrollerAdapter,
                                  GalleryBinder binder,
                                  OnBackPressedListenable backPressedListenable,
                                  Button modeSwitchButton) {

        // Each wiring starts with no recorded interaction.
        didUserInteract = false;
        this.fastScrollerAdapter = fastScrollerAdapter;
        this.galleryAdapter = galleryAdapter;
        this.fastScrollerView = fastScroller;

        recyclerView.setLayoutManager(gridLayoutManager);
        recyclerView.setAdapter(galleryAdapter);
        recyclerView.setHasFixedSize(true);
        recyclerView.addItemDecoration(new GalleryBackgroundDecorator());

        ((SimpleItemAnimator) recyclerView.getItemAnimator()).setSupportsChangeAnimations(false);


        // The decorator is given this object as its DotMoveListener, which links dot movement in
        // the fast scroller to dotMovedToIndexPath and scrollFastScrollerAtSpeed.
        SectionedLinearLayoutManager fastScrollerlayoutManager = new SectionedLinearLayoutManager(fastScroller);
        fastScrollerDecorator = new RecyclerSectionDecorator(fastScroller, fastScrollerlayoutManager, this);
        fastScroller.addItemDecoration(fastScrollerDecorator);

        fastScroller.setLayoutManager(fastScrollerlayoutManager);
        fastScroller.setAdapter(fastScrollerAdapter);
        fastScroller.setHasFixedSize(true);

        ((SimpleItemAnimator) fastScroller.getItemAnimator()).setSupportsChangeAnimations(false);


        gridLayoutManager.setSectionFocusedListener(newFirstEntityInScreen -> {
            if (newFirstEntityInScreen == -3) return;

            if (fastScrollerClickInducedScroll) {
                // programmatic scroll due to fastScrollerAdapter click
                return;
            }

            if (galleryAdapter.getFastScrollerSectionForGallerySection(newFirstEntityInScreen) < 0) {
                // this section has no fastscroller counterpart, so ignore it
                return;
            }

            // this is a manual scroll, so update the fastscroller
            // it's the first section that's focused, but for the purposes of calculating the percentage scrolled, we want to use the first COMPLETELY visible item
            SectionedIndex indexForFastScroller = gridLayoutManager.getFirstCompletelyVisibleIndex();
            if (indexForFastScroller == null || indexForFastScroller.getSection() < 0 || indexForFastScroller.getItemIndex() < 0)
                return;

            // The first completely visible item's timestamp is mapped to a fast-scroller index and
            // then to an offset within that node.
            double timeStamp = galleryAdapter.getTimeStampOfItemAt(indexForFastScroller);
            SectionedIndex targetIndex = fastScrollerAdapter.getIndexForTimestampAndYearMonthKey(timeStamp);

            if (targetIndex == null || targetIndex.getSection() <= -1 || targetIndex.getItemIndex() <= -1)
                return;

            FastScrollerLocationSelector.FastScrollerLocationNode node = fastScrollerAdapter.getNodeAtIndex(targetIndex);
            double offsetWithinNode = fastScrollerAdapter.getOffsetWithinLocationNodeToTimestamp(node, galleryAdapter.getGrouping(), timeStamp);
            // The cast drops the fraction of the offset, so 12.8 becomes 12.
            fastScrollerDecorator.setTarget(targetIndex, (int) offsetWithinNode);
        });
        // The decorator reads cell positions from the same data the fast-scroller layout manager
        // keeps.
        fastScrollerDecorator.setSectionedCellPositionData(fastScrollerlayoutManager.getSectionedCellPositionData());

        // One listener instance acts as the drawer controller and the coordinator's gesture
        // listener, and is also captured by the click and back-press handlers below.
        SlidingDrawerGestureListener gestureListener = drawerGestureListener = new SlidingDrawerGestureListener(scrollable, pinchable, recyclerView, fastScroller, barController, modeSwitchButton, galleryAdapter, binder, fastScrollerDecorator);

        fastScrollerAdapter.addOnItemClickListener((index) -> {
            // The target moves even when no valid gallery anchor exists; the flag is set so the
            // smooth scroll below is not echoed back.
            fastScrollerDecorator.setTarget(index);
            didUserInteract = true;
            fastScrollerClickInducedScroll = true;
            fastScroller.invalidateItemDecorations();

            FastScrollerLocationSelector.FastScrollerLocationNode firstNode = fastScrollerAdapter.getNodeAtIndex(index);
            SectionedIndex anchorIndex = galleryAdapter.getAnchorIndexFromFastScrollerLocationNode(firstNode);
            if (anchorIndex != null && anchorIndex.getSection() >= 0 && anchorIndex.getItemIndex() >= 0) {
                // The section index is converted to a flat adapter position, because
                // smoothScrollToPosition works on adapter positions.
                recyclerView.smoothScrollToPosition(galleryAdapter.getAdapterPosition(anchorIndex));
            }

            // Runs after every click, whether or not the gallery scrolled.
            gestureListener.preventHidingFastScroller();
        });

        coordinator.setGestureDetector(new GestureDetector(context, gestureListener) {
            @Override
            public boolean onTouchEvent(MotionEvent event) {
                // The listener's own onTouchEvent is tried first; only when it returns false does
                // standard GestureDetector processing run, which calls back into the same
                // listener.
                return gestureListener.onTouchEvent(event) || super.onTouchEvent(event);
            }
        });

        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(@NonNull RecyclerView recyclerView, int newState) {
                // A user drag on the gallery clears the fast-scroller flag so section-focus
                // updates resume, and turns the decorator's auto-scrolling back on.
                if (newState == RecyclerView.SCROLL_STATE_DRAGGING) {
                    didUserInteract = true;
                    fastScrollerClickInducedScroll = false;
                    fastScrollerDecorator.enableAutoScrolling();
                    fastScrollerDecorator.updateToCurrentSelection();
                }
            }
        });

        fastScroller.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(@NonNull RecyclerView recyclerView, int newState) {
                if (newState == RecyclerView.SCROLL_STATE_DRAGGING) {
                    didUserInteract = true;
                    // Auto-scrolling stays off until the next drag on the gallery re-enables it.
                    fastScrollerDecorator.disableAutoScrolling();
                    gestureListener.preventHidingFastScroller();
                }
            }
        });



        if (backPressedListenable != null) {
            backPressedListenable.pushOnBackPressedListenable(() -> {
                // With bars fully hidden (factor 1) the fast scroller is hidden and true is
                // returned; partly hidden hides it but returns false; fully shown (0) does nothing
                // and returns false.
                if (barController.getBarsHiddenFactor() == 1f) {
                    gestureListener.hideFastScrollerImmediate();
                    return true;
                } else if (barController.getBarsHiddenFactor() > 0f) {
                    gestureListener.hideFastScrollerImmediate();
                    return false;
                }
                return false;
            });
        }
    }


}
