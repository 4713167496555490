package no.zenvefen.android.safestorage;

import android.content.Context;
import android.database.DataSetObserver;
import android.os.Handler;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewPropertyAnimator;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ListView;

/**
 * Wraps a ListView and layers on top of it a floating copy of the current section header and an
 * optional magic header that slides away while scrolling.
 */
public class SectionedListView extends FrameLayout
{
    private static final String TAG = "SectionedListView";

    private ListView mRealList;
    private LinearLayout mFloatingContainer;    // Contains the floating header
    private SectionedAdapter mSectionedAdapter;
    private AdapterAdapter mAdapter;
    private MyDataSetObserver mObserver;
    private AbsListView.OnScrollListener mOnScrollListener;

    private View mMagicHeader;      // The magic header view, if there is one
    private int mMagicOffset;
    private View mHiddenHeader;     // The list header hidden while the floating header covers it
    /**
     * -1 until the first floating header is created.
     */
    private int mFloatingTopPad = -1;    // The standard amount of padding pushed down a floating header
    private int mFirstVisiblePosition;
    private int mActiveHeaderPosition;
    private int mAnimationTime;

    /**
     * Target list position of an animated section jump, or -1 when no jump is in progress.
     */
    private int mScrollingToPosition = -1;
    private int mScrollingToOffset;
    private boolean mScrollingUpwards;
    private long mLastScrollTime;
    private Handler mHandler = new Handler();

    private View.OnClickListener mOnMagicHeaderClickListener;


    // Pixels are assumed to be following each other vertically on the same list item if differences in
    // bottoms and in tops are the same between the two
    private View mTrackedChild;     // The child we base the scroll on
    private int mTrackedChildPrevTop;

    /**
     * Milliseconds without scroll events before the watcher treats the scroll as stalled.
     */
    private static final long SCROLL_PATIENCE = 100;
    /**
     * Polls an animated jump: corrects overshoot, and once the target row is within 5 pixels of
     * its offset, stops and moves the magic header.
     */
    private Runnable mScrollWatcher = new Runnable() {
        @Override
        public void run() {
            long now = System.currentTimeMillis();
            // A negative position means no jump is in progress, so the watcher stops rescheduling
            // itself.
            if (mScrollingToPosition >= 0) {
                if (now > mLastScrollTime + SCROLL_PATIENCE) {
                    int fvp = mRealList.getFirstVisiblePosition();
                    // Downwards the target may legitimately be one row below the first visible
                    // position, hence the -1.
                    if (fvp > mScrollingToPosition && mScrollingUpwards || fvp < mScrollingToPosition - 1 && !mScrollingUpwards) {
                        // If we have scrolled past the position in the wrong direction, do a new jump
                        mRealList.setSelectionFromTop(mScrollingToPosition, mScrollingToOffset);
                    } else {
                        // We are almost there. Check that we are within the negative offset of the correct position
                        // that gives us enough time to animate magic header
                        int childIndex = mScrollingToPosition - fvp;
                        if (childIndex >= 0 && childIndex < mRealList.getChildCount()) {
                            View view = mRealList.getChildAt(childIndex);
                            if (Math.abs(view.getTop() - mScrollingToOffset) <= 5) {
                                mScrollingToPosition = -1;
                                // Now we have reached close enough to the right position, so
                                // Simulate scrolling to drive the magic header out of the way
                                if (mScrollingUpwards) {
                                    // Twice the header height saturates onScrollDelta, which
                                    // halves the delta and clamps, so the header ends fully shown
                                    // or fully hidden.
                                    onScrollDelta(2*getMagicHeaderHeight(mMagicHeader));
                                } else {
                                    onScrollDelta(-2*getMagicHeaderHeight(mMagicHeader));
                                }
                                // Forget the tracked child so the jump's movement is not later
                                // read as a user scroll.
                                mTrackedChild = null;
                                return;
                            }
                        }
                        // Repeat setting the selection to the target position
                        mRealList.setSelectionFromTop(mScrollingToPosition, mScrollingToOffset);
                    }
                }
                mHandler.postDelayed(mScrollWatcher, SCROLL_PATIENCE);
            }
        }
    };

    /**
     * Like the other constructors this one runs init, here without attributes.
     */
    public SectionedListView(Context context) {
        super(context);
        init(null);
    }

    public SectionedListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(attrs);
    }

    public SectionedListView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(attrs);
    }

    public ListView getRealList() {
        return mRealList;
    }

    public void setOnScrollListener(AbsListView.OnScrollListener l) {
        mOnScrollListener = l;
    }

    public SectionedAdapter getSectionedAdapter() {
        return mSectionedAdapter;
    }

    public void setSectionedAdapter(SectionedAdapter sa) {
        // Setting the same adapter again is a no-op; setting null unregisters but leaves the old
        // AdapterAdapter on the list.
        if (sa != mSectionedAdapter) {
            if (mSectionedAdapter != null)
                mSectionedAdapter.unregisterDataSetObserver(mObserver);
            mSectionedAdapter = sa;
            if (sa != null) {
                sa.registerDataSetObserver(mObserver);
                mAdapter = new AdapterAdapter(mSectionedAdapter);
                mRealList.setAdapter(mAdapter);
            }
        }
    }

    /**
     * Forwards adapter changes to the list view.
     */
    class MyDataSetObserver extends DataSetObserver {
        private SectionedListView _listView;

        MyDataSetObserver(SectionedListView listView) {
            super();
            _listView = listView;
        }

        @Override
        public void onChanged() {
            super.onChanged();
            _listView.dataSetChanged();
        }
    }

    /**
     * Flattens sections into ListView positions: each section takes one position for its header
     * followed by its rows.
     */
    class AdapterAdapter extends BaseAdapter {
        private SectionedAdapter _sectionedAdapter;
        /**
         * Taken from the first header produced, so later headers reuse it even after their padding
         * was changed here.
         */
        private int mStandardPaddingTop = -1;   // The desired standard padding top for section headers in this list

        AdapterAdapter(SectionedAdapter sectionedAdapter) {
            super();
            _sectionedAdapter = sectionedAdapter;
        }

        @Override
        public int getCount() {
            int count = 0;
            // Example: sections with 2 and 0 rows give 1+2 + 1+0 = 4 positions.
            for (int i = 0; i < _sectionedAdapter.getSectionCount(); i++) {
                count++;        // The section
                count += _sectionedAdapter.getSectionRowCount(i);
            }
            return count;
        }

        @Override
        public Object getItem(int position) {
            return SectionedUtil.indexFromPosition(_sectionedAdapter, position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public int getViewTypeCount()
        {
            return VIEW_TYPE_COUNT;
        }

        @Override
        public int getItemViewType(int position)
        {
            SectionedIndex si = (SectionedIndex) getItem(position);
            return si.row == SectionedIndex.Header ? VIEW_TYPE_HEADER : VIEW_TYPE_NORMAL;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // A recycled view that was the tracked child now shows other content, so its previous
            // top no longer applies.
            if (convertView == mTrackedChild)
                mTrackedChild = null;   // New stuff in this one, so don't track it

            SectionedIndex si = (SectionedIndex)getItem(position);
            View result;
            if (si.row == SectionedIndex.Header) {
                result = _sectionedAdapter.getHeaderView(si.section, 0, convertView, parent);
                if (mStandardPaddingTop < 0)
                    mStandardPaddingTop = result.getPaddingTop();

                View magicHeader = _sectionedAdapter.getMagicHeader(mMagicHeader, SectionedListView.this);
                // The first section header gets extra top padding equal to the magic header
                // height, so the magic header does not cover it.
                if (si.section == 0 && magicHeader != null) {
                    int magicHeight = getMagicHeaderHeight(magicHeader);
                    result.setPadding(result.getPaddingLeft(), mStandardPaddingTop + magicHeight, result.getPaddingRight(), result.getPaddingBottom());
                } else {
                    // Padding is always reset, as recycled header views may carry the enlarged
                    // padding of section 0.
                    result.setPadding(result.getPaddingLeft(), mStandardPaddingTop, result.getPaddingRight(), result.getPaddingBottom());
                }
            } else {
                result = _sectionedAdapter.getView(si.section, si.row, convertView, parent);
            }
            return result;
        }
    }

    public void scrollToSection(int section) {
        if (mSectionedAdapter != null) {
            int newPos = SectionedUtil.positionFromIndex(mSectionedAdapter, new SectionedIndex(section));
            int diff = newPos - mRealList.getFirstVisiblePosition();
            int offset = 0;
            Log.d(TAG, "scrollToSection newPos=" + newPos);
            // Upwards the target is placed lower by the magic header height, as the magic header
            // will reappear above it.
            if (diff < 0) {
                // When we scroll upwards we may have to relax the position of the item
                // because the header may extend higher
                offset = getMagicHeaderHeight(mMagicHeader);
            }
            // Short jumps animate and are watched; long jumps move directly since smooth scrolling
            // would be slow.
            if (Math.abs(diff) < 30) {
                mScrollingToPosition = newPos;  // To say we are animating
                mScrollingUpwards = diff < 0;
                // The watcher monitors progress and moves the magic header
                // out of the way when close to the right position.
                if (mMagicHeader != null) {
                    ViewPropertyAnimator animator = mMagicHeader.animate();
                    if (mScrollingUpwards) {
                        animator.translationY(0);
                    } else {
                        int mhh = getMagicHeaderHeight(mMagicHeader);
                        mMagicOffset = mhh;
                        animator.translationY(-mhh);
                    }
                    animator.setDuration(mAnimationTime);
                    animator.start();
                }
                mRealList.smoothScrollToPositionFromTop(newPos, offset);
                mScrollingToOffset = offset;
                // The first check waits twice as long, giving the smooth scroll time to start.
                mHandler.postDelayed(mScrollWatcher, 2*SCROLL_PATIENCE);
            } else {
                mRealList.setSelectionFromTop(newPos, offset);
            }
        }
    }

    void doRefreshMagicHeader() {
        if (mSectionedAdapter != null) {
            // Passing the current header lets the adapter keep it; a different instance replaces
            // it.
            View newMagicHeader = mSectionedAdapter.getMagicHeader(mMagicHeader, this);
            if (newMagicHeader != mMagicHeader) {
                if (mMagicHeader != null) {
                    removeView(mMagicHeader);
                }
                if (newMagicHeader != null) {
                    // First remove any parent that already exists
                    ViewGroup.LayoutParams existingLayoutParams = newMagicHeader.getLayoutParams();
                    ViewGroup parent = (ViewGroup) newMagicHeader.getParent();
                    if (parent != null) {
                        parent.removeView(newMagicHeader);
                        parent.requestLayout();
                    }

                    // A view can only have one parent, so it was detached above; its width and
                    // height, when it has any, are copied into this layout's parameters.
                    LayoutParams myLayout = existingLayoutParams != null
                            ? new LayoutParams(existingLayoutParams.width, existingLayoutParams.height)
                            : new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
                    newMagicHeader.setVisibility(View.VISIBLE);
                    addView(newMagicHeader, myLayout);
                    newMagicHeader.setTranslationY(-mMagicOffset);
                    newMagicHeader.setOnClickListener(new OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            if (mOnMagicHeaderClickListener != null)
                                mOnMagicHeaderClickListener.onClick(v);
                        }
                    });
                }

                mMagicHeader = newMagicHeader;
                if (mMagicHeader != null) {
                    // Keep a hidden header fully hidden at its new height; a visible one stays at
                    // offset 0.
                    if (mMagicOffset > 0) {
                        mMagicOffset = getMagicHeaderHeight(mMagicHeader);
                    }
                    mMagicHeader.setTranslationY(-mMagicOffset);
                }

                // Reposition the floating header for the new magic header
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        onNormalScroll(mRealList, mRealList.getFirstVisiblePosition(), mRealList.getChildCount(), mRealList.getCount());
                    }
                });
            }
        }
    }

    void doRefreshFloatingContent()
    {
        if (mSectionedAdapter != null) {
            // Find the first previous section header, or the first visible if that is a header
            int pos = mFirstVisiblePosition;    // The position in the list to search from
            // Walk back from the first visible position to the nearest header; -1 means no header
            // precedes it.
            while (pos >= 0) {
                if (mAdapter.getItemViewType(pos) == VIEW_TYPE_HEADER)
                    break;
                pos--;
            }
            mActiveHeaderPosition = mFirstVisiblePosition;

            View subView;
            if (pos >= 0) {
                // The header view is requested for the first visible item itself, with its own
                // row, not for the header found above.
                SectionedIndex si = (SectionedIndex) mAdapter.getItem(mFirstVisiblePosition);
                subView = mSectionedAdapter.getHeaderView(si.section, si.row, mFloatingConvertView, mFloatingContainer);
                mFloatingTopPad = subView.getPaddingTop();  // Default value for padding we will be using over this row
                // Only replace the container's child when the adapter returned a new view instead
                // of reusing the old one.
                if (subView != mFloatingConvertView) {
                    mFloatingContainer.removeAllViews();
                    LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                    mFloatingContainer.addView(subView, lp);
                    mFloatingConvertView = subView;
                }

            } else {
                // Nothing to show
                mFloatingConvertView = null;
                mFloatingContainer.removeAllViews();
            }
        }
    }

    void setFloatingTranslationY(float ty) {
        mFloatingContainer.setTranslationY(ty);
    }

    void refreshFloatingContent() {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                doRefreshFloatingContent();
            }
        });
    }

    /**
     * Runs synchronously for the list and magic header; the floating content is refreshed later
     * through the handler.
     */
    void dataSetChanged() {
        if (mAdapter != null) {
            mAdapter.notifyDataSetChanged();
        }
        doRefreshMagicHeader();
        refreshFloatingContent();
    }

    private void init(AttributeSet attrs) {
        // Half of the platform's short animation time, in milliseconds.
        mAnimationTime = getContext().getResources().getInteger(android.R.integer.config_shortAnimTime) / 2;
        mObserver = new MyDataSetObserver(this);
        // The same attributes configure the inner ListView; the floating container is added after
        // it so it draws on top.
        mRealList = new ListView(getContext(), attrs);
        addView(mRealList);
        mFloatingContainer = new LinearLayout(getContext());
        mFloatingContainer.setOrientation(LinearLayout.VERTICAL);
        LayoutParams myLayout = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        addView(mFloatingContainer, myLayout);

        // Set a scroll listener that moves the magic header and adjusts the floating header view
        mRealList.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                if (mOnScrollListener != null)
                    mOnScrollListener.onScrollStateChanged(view, scrollState);
                // A touch scroll cancels any animated jump, which also stops the watcher.
                if (scrollState == SCROLL_STATE_TOUCH_SCROLL) {
                    // Scrolling by hand if we go here, so disable the watcher
                    mScrollingToPosition = -1;
                }
            }

            @Override
            public void onScroll(final AbsListView listView, final int firstVisibleItem, final int visibleItemCount, final int totalItemCount) {
                onNormalScroll(listView, firstVisibleItem, visibleItemCount, totalItemCount);

                if (mOnScrollListener != null) {
                    mOnScrollListener.onScroll(listView, firstVisibleItem, visibleItemCount, totalItemCount);
                }
            }
        });
    }

    /**
     * Moves the magic header according to how far the content moved, then places the floating
     * header and hides the list header it covers.
     */
    void onNormalScroll(final AbsListView listView, final int firstVisibleItem, final int visibleItemCount, final int totalItemCount) {
        int deltaFirstVis = firstVisibleItem - mFirstVisiblePosition;
        if (mFirstVisiblePosition != firstVisibleItem) {
            mFirstVisiblePosition = firstVisibleItem;
        }

        // Positions past the end, as with no sections, hide the floating header.
        if (mAdapter == null || mFirstVisiblePosition >= mAdapter.getCount()) {
            // No list items. Probably reached when there are no sections at all.
            mFloatingContainer.setVisibility(View.INVISIBLE);
            return; // None of the list items
        }

        // If the list is not animating to magic header position, update speed of magic header
        // according to deltas of height of any child
        if (mScrollingToPosition < 0) {
            // We must base scrolling on one particular child view. Keep track of its latest top.
            int childCount = listView.getChildCount();
            View middleView = null;
            if (childCount > 0) {
                middleView = listView.getChildAt(childCount / 2);    // The one close to the centre. Well, its all heuristics and there may be no one correct way.
            }

            if (mTrackedChild != null) {
                int trackedTop = mTrackedChild.getTop();
                int deltaY = trackedTop - mTrackedChildPrevTop;
                // With jumps of more than two rows the tracked child may be off screen or
                // recycled, so movement is estimated from row height.
                if (deltaFirstVis > 2 || deltaFirstVis < -2) {
                    // When skipping more than two items, we don't have control over the height so simulate that the items are of equal height
                    deltaY = -mTrackedChild.getHeight() * deltaFirstVis;
                }
                onScrollDelta(deltaY);
            } else if (deltaFirstVis > 2 || deltaFirstVis < -2) {
                // Assumes children exist when the first visible position changes by more than two.
                int deltaY = -middleView.getHeight() * deltaFirstVis;
                onScrollDelta(deltaY);
            }

            // Use the view we have settled for as the tracked child in the future
            mTrackedChild = middleView;
            if (mTrackedChild != null)
                mTrackedChildPrevTop = mTrackedChild.getTop();  // Set top for later comparison against final position
        } else {
            // While a jump animates, only record activity so the watcher waits for the scroll to
            // settle.
            mLastScrollTime = System.currentTimeMillis();
        }

        int magicPad = 0;   // Height of part of magic header that we can suppose is not visible
        if (mMagicHeader != null) {
            // Height of the part of the magic header still visible over the list.
            magicPad = mMagicHeader.getHeight() - mMagicOffset;
        }

        int firstVisibleChildIndex = 0;

        View firstVisibleView = mRealList.getChildAt(firstVisibleChildIndex);
        if (firstVisibleView != null) {
            int firstVisibleBottom = firstVisibleView.getHeight() + firstVisibleView.getTop();
            // The first child is entirely under the magic header, so the next child is used as the
            // first visible one.
            if (magicPad >= firstVisibleBottom) {
                // We can assume that the first list item is not visible, so use the next for positioning
                firstVisibleChildIndex++;
                firstVisibleView = mRealList.getChildAt(firstVisibleChildIndex);
                mFirstVisiblePosition++;
            }

            // Calculate where to put the sticky header. Make sure it does not get to high if the magic
            // header appears or disappears. Note that mFloatingContainer is translated from its
            // non-translated coordinate system, i.e. the coordinate system as if the magic header was always displayed.
            int topLimit = -mFloatingTopPad + magicPad;
            mFloatingContainer.setVisibility(View.VISIBLE);
            if (mAdapter.getItemViewType(mFirstVisiblePosition) == VIEW_TYPE_HEADER)
            // If there are no child views present, assume that there are no
            // rows and hence the first visible position is the last in the list
            {
                // We will position the header where the header would have been shown
                if (firstVisibleView == null) {
                    // No more children visible, so remove the floating header
                    setFloatingTranslationY(-mFloatingContainer.getHeight());

                    ClearHiddenHeader();
                } else {
                    if (mFirstVisiblePosition != mActiveHeaderPosition) {
                        // First we have to update the header
                        doRefreshFloatingContent();
                    }

                    // A normal section header, which should be vanished when completely shown as an ordinary header
                    int padDiff = firstVisibleView.getPaddingTop() - mFloatingTopPad;
                    setFloatingTranslationY(Math.max(topLimit, firstVisibleView.getTop() + padDiff));
                    // Once the real header reaches the floating one, it is hidden and the floating
                    // one stands in until it scrolls back down.
                    if ((firstVisibleView.getTop() + padDiff <= topLimit)) {
                        firstVisibleView.setVisibility(View.INVISIBLE);
                        mHiddenHeader = firstVisibleView;
                    } else {
                        mFloatingContainer.setVisibility(View.INVISIBLE);

                        ClearHiddenHeader();
                    }
                }
            } else {
                ClearHiddenHeader();

                // A normal row, so show a section header. Show the cached normal header
                if (mFirstVisiblePosition != mActiveHeaderPosition) {
                    // First we have to update the header
                    doRefreshFloatingContent();
                }

                // Take normal scrolling for the floating header, meaning follow down as we scroll up, but hide it when it reaches the top
                int svp = mFirstVisiblePosition + 1;
                if (svp < mAdapter.getCount() && mAdapter.getItemViewType(svp) == VIEW_TYPE_HEADER) {
                    // Push the floating header up when the next item is a header
                    View viewBelow = mRealList.getChildAt(firstVisibleChildIndex+1);
                    // Assumes the child below is laid out whenever the next position exists.
                    int top = viewBelow.getTop() - mFloatingContainer.getHeight();
                    setFloatingTranslationY(Math.min(topLimit, top));
                } else {
                    setFloatingTranslationY(topLimit);
                }
            }
        }
    }

    /**
     * Positive deltaY means content moved down, which brings the magic header back in; the offset
     * stays between 0 and the header height.
     */
    void onScrollDelta(int deltaY) {
        // Scroll the magic header
        if (mMagicHeader != null) {
            int limit = mMagicHeader.getHeight();   // Remove magic header completely

            // To make certain the user can also stop the scrolling, do half the speed
            int newOffset = Math.max(0, mMagicOffset - (deltaY / 2));    // Scrolling up, we want to increase the offset until limit is reached
            newOffset = Math.min(newOffset, limit);

            if (newOffset != mMagicOffset) {    // Avoid unnecessary UI updates
                mMagicHeader.setTranslationY(-newOffset);
                mMagicOffset = newOffset;
            }
        }
    }

    protected void ClearHiddenHeader() {
        if (mHiddenHeader != null) {
            mHiddenHeader.setVisibility(View.VISIBLE);    // Have to clean up after ourselves
            mHiddenHeader = null;
        }
    }

    /**
     * Falls back to the layout height, then to an unspecified measure, so a header not yet laid
     * out still gives a height; null gives 0.
     */
    int getMagicHeaderHeight(View magicHeader) {
        int magicHeight = 0;
        if (magicHeader != null) {
            magicHeight = magicHeader.getHeight();
            if (magicHeight == 0) {
                // No height has yet been assigned. If the layout parameters specify a height, use it
                ViewGroup.LayoutParams layoutParams = magicHeader.getLayoutParams();
                if (layoutParams != null && layoutParams.height > 0) {
                    magicHeight = layoutParams.height;
                }
            }
            if (magicHeight == 0) {
                // Has not been laid out, and no explicit height specified. So measure it and use that
                magicHeader.measure(0, 0);
                magicHeight = magicHeader.getMeasuredHeight();
            }
        }
        return magicHeight;
    }

    public static final int VIEW_TYPE_NORMAL = 0;
    public static final int VIEW_TYPE_HEADER = 1;
    public static final int VIEW_TYPE_COUNT = 2;

    private View mFloatingConvertView;

    public void setOnMagicHeaderClickListener(OnClickListener onClickListener) {
        mOnMagicHeaderClickListener = onClickListener;
    }
}
