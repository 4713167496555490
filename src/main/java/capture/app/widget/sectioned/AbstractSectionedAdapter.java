package capture.app.widget.sectioned;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import capture.app.R;
import capture.app.util.ViewUtil;
import capture.lib.logger.Logger;
import capture.lib.util.ArrayUtil;

import java.util.List;

/**
 * The adapter base class for RecyclerView which supports multiple sections.
 * Each section consists of a header item, an anchor item and its content items.
 *
 * <ul><li>Designed for sectioned data</li>
 * <li>Separate ViewHolder types and section header view types</li>
 * <li>Built in section count, section item count, and section header functionality</li>
 * </ul>
 *
 * @param <TContentHolder> The type of the ViewHolder to use for normal items to display.
 * @param <THeaderHolder>  The type of the ViewHolder to use for headers
 */
public abstract class AbstractSectionedAdapter<
        TContentHolder extends RecyclerView.ViewHolder,
        THeaderHolder extends AbstractSectionedAdapter.HeaderHolder> extends RecyclerView.Adapter {

    /**
     * Returns the adapter position of the first content item.
     */
    public int whichIsFirstAdapterPositionOfContent() {
        // Equals headerItems because the first section's header and anchor occupy positions 0 and
        // 1.
        return headerItems;
    }

    // View Types
    public static final int TYPE_HEADER = 1000;
    public static final int TYPE_UPLOAD_CARD = 1001;
    public static final int TYPE_LARGE_TITLE = 1002;
    static final int TYPE_ANCHOR = 1;
    static final int TYPE_CONTENT = 2;

    static boolean isAnchorViewType(int viewType){
        return viewType == TYPE_ANCHOR;
    }

    static boolean isContentViewType(int viewType){
        // Anything from 2 up to, but not including, 1000 counts as content, so subclasses can
        // define several content types there.
        return viewType >= TYPE_CONTENT && viewType < TYPE_HEADER;
    }

    static boolean isHeaderViewType(int viewType){
        // Upload card and large title are 1001 and 1002, so they are treated as headers as well.
        return viewType >= TYPE_HEADER; // this also covers large title
    }

    /**
     * Default view type is 2; content view types are expected to lie between 2 (inclusive)
     * and {@link #TYPE_HEADER} (exclusive).
     */
    protected int getContentViewType(SectionedIndex index) {
        return TYPE_CONTENT;
    }

    // Offset added to a header id to derive the id of the section's anchor.
    private static final int ANCHOR_BASE = -1073741824;

    /**
     * This number of header items per section (header and anchor) should match the number of
     * adjustments to index/position when the adapter subtracts or adds these items
     */
    private static final int headerItems = 2;


    /**
     * State data managed by the adapter
     */
    private int previousFoundSection;
    private int itemCount;
    // The adapter position of each section's header.
    private int[] sectionHeaderPositions;
    private boolean itemCountValid;
    /**
     * -3 never matches a real adapter position, so the first lookup always computes a fresh index.
     */
    private int previousAdapterPosition = -3;
    private SectionedIndex previousIndex = new SectionedIndex();


    /**
     * Creates the adapter. See {@link #setHasStableIds(boolean)} for more information.
     * Also registers an observer to clear the position cache as needed.
     *
     * @param hasStableIds true to indicate that item ID's are stable
     */
    protected AbstractSectionedAdapter(boolean hasStableIds) {
        setHasStableIds(hasStableIds);

        // invalidate cached positions on change
        registerAdapterDataObserver(new RecyclerView.AdapterDataObserver() {
            @Override
            public void onChanged() {
                itemCountValid = false;
                // previous item position now means something very different than it did before, so wipe stored cached info
                previousAdapterPosition = -3;
            }
        });
    }


    /**
     * From the actual adapter position, find the section.
     *
     * @param adapterPosition position of item
     * @return the section in which the item at the given position resides
     */
    public int getSectionForPosition(int adapterPosition) {
        // demand a recalculation if it hasn't been done already
        //noinspection ResultOfMethodCallIgnored
        getItemCount();

        // For optimization, start the search at the last-found index.
        this.previousFoundSection = ArrayUtil.findBucket(adapterPosition, previousFoundSection, sectionHeaderPositions);

        return previousFoundSection;
    }

    /**
     * Returns the adapter position just after the given section, i.e. the header position of the
     * next section, or the item count for the last section. Headers and anchors are included.
     */
    public int getFirstAdapterPositionAfterSection(int section) {
        int naturalEnd = getItemCount();
        // The last section has no following header, so it ends at the item count.
        if (section < getSectionCount() - 1) {
            return sectionHeaderPositions[section + 1];
        } else {
            return naturalEnd;
        }
    }

    public final SectionedIndex getIndexForAdapterPosition(int adapterPosition) {

        if (getSectionCount() == 0 || adapterPosition < 0) {
            return new SectionedIndex();
        } else if (!itemCountValid || adapterPosition != previousAdapterPosition) { // when item count is invalid, then adapter position has become something else
            int section = this.getSectionForPosition(adapterPosition);
            // Position within the section after the header and anchor: with headerPositions {0,
            // 7}, position 9 gives section 1, item 0, while position 7 gives item -2 (header) and
            // 8 gives -1 (anchor).
            int itemIndex = adapterPosition - this.sectionHeaderPositions[section] - headerItems;
            previousAdapterPosition = adapterPosition;
            previousIndex = new SectionedIndex(section, itemIndex);
        }

        return previousIndex;
    }

    public final SectionedIndex getIndexForContentPosition(int contentPosition) {

        int sectionCount = getSectionCount();
        if (sectionCount == 0 || contentPosition < 0) {
            return new SectionedIndex();
        } else {
            int section;
            int sectionStartIndex;

            // find the section and the item index within that section
            for (section = 0, sectionStartIndex = 0; section < sectionCount; section++) {
                // find the section for the given position
                int afterSectionStart = sectionStartIndex + getSectionItemCount(section);
                if (afterSectionStart > contentPosition) {
                    break;
                }

                // continue iterating if the section didn't contain the position
                sectionStartIndex = afterSectionStart;
            }

            return new SectionedIndex(section, contentPosition - sectionStartIndex);
        }

    }

    /**
     * @param sectionIndex The index of the object that needs to be located in the adapter.
     * @return -1 if not found
     */
    public int getAdapterPosition(SectionedIndex sectionIndex) {
        if (SectionedIndex.isUndefined(sectionIndex)) {
            return -1;
        } else {
            getItemCount();

            // Sections past the array, for example after the data shrank, report -1 instead of
            // indexing out of bounds.
            if (sectionIndex.getSection() >= sectionHeaderPositions.length) {
                return -1;
            }

            // We're ready to use the sectionHeaderPositions map, above.
            return sectionHeaderPositions[sectionIndex.getSection()] + sectionIndex.getItemIndex() + headerItems;
        }
    }

    /**
     * Get position of the content item (headers and anchors don't exist in the content).
     */
    public int getContentPosition(SectionedIndex sectionIndex) {
        if (SectionedIndex.isUndefined(sectionIndex)) {
            return -1;
        } else {
            getItemCount();

            // Sections past the array report -1 instead of indexing out of bounds.
            if (sectionIndex.getSection() >= sectionHeaderPositions.length) {
                return -1;
            }

            // Header positions count the header and anchor rows of every earlier section; removing
            // section * headerItems leaves the content position. With header positions {0, 7},
            // section 1 item 2 gives 7 + 2 - 2 = 7, which is 5 items from section 0 plus 2.
            int itemIndex = sectionHeaderPositions[sectionIndex.getSection()] + sectionIndex.getItemIndex();
            itemIndex -= sectionIndex.getSection() * headerItems;
            return itemIndex;
        }
    }

    public final int getItemCount() {
        if (itemCountValid) {
            return itemCount;
        }
        int numSections = getSectionCount();
        sectionHeaderPositions = new int[numSections];

        // Each section takes its item count plus a header and an anchor: item counts {5, 3} give
        // header positions {0, 7} and a total of 12.
        int count = 0;
        for (int i = 0; i < numSections; i++) {
            sectionHeaderPositions[i] = count;

            // add section item count adjusted for header
            int items = getSectionItemCount(i);
            count += items + headerItems;
        }

        itemCount = count;
        itemCountValid = true;
        return count;
    }

    protected int getHeaderSectionCount() {
        return 0;
    }

    protected abstract int getSectionCount();

    protected abstract int getSectionItemCount(int section);

    public final long getItemId(int position) {
        SectionedIndex index = getIndexForAdapterPosition(position);
        if (index.isInvalid() || index.getSection() >= getSectionCount()) {
            return RecyclerView.NO_ID;
        }

        int section = index.getSection();

        // An item index of -2 marks the section header row and -1 the anchor row, as produced by
        // getIndexForAdapterPosition.
        if (index.getItemIndex() == -2) {
            return getHeaderId(section);
        } else if (index.getItemIndex() == -1) {
            return getAnchorId(section);
        } else if (index.getItemIndex() >= getSectionItemCount(section)) {
            return RecyclerView.NO_ID;
        } else {
            return getItemId(index);
        }
    }

    /**
     * Returns the ID of for the given item.
     */
    protected long getItemId(SectionedIndex index) {
        return RecyclerView.NO_ID;
    }

    /**
     * Returns the ID of for the given header or RecyclerView.NO_ID.
     */
    protected long getHeaderId(int section) {
        return RecyclerView.NO_ID;
    }

    private long getAnchorId(int section) {
        // Anchor ids are the header id shifted by ANCHOR_BASE, so they only stay distinct from
        // other ids when header ids keep clear of that offset range.
        return getHeaderId(section) + ANCHOR_BASE;
    }

    @Override
    public final int getItemViewType(int position) {

        SectionedIndex index = getIndexForAdapterPosition(position);

        if (index.getItemIndex() == -2) {
            return getHeaderViewType(index.getSection());
        }
        if (index.getItemIndex() == -1) {
            return TYPE_ANCHOR;
        }
        // Content type is only requested for in-range indices; anything else is logged and falls
        // back to TYPE_CONTENT.
        if (index.getSection() < getSectionCount() && index.getItemIndex() < getSectionItemCount(index.getSection())) {
            try{
                return getContentViewType(index);
            }catch(IllegalArgumentException e){
                Logger.exception(e, "Failed to get content view type for index " + index.toString());
                return TYPE_CONTENT;
            }
        }

        Logger.exception(new IllegalArgumentException(),"Failed to get content view type for position " + 
                position + "\n"+
                " SectionIndex out of bounds: " + index.toString());

        // Fall back to the default content type when the index is out of bounds
        return TYPE_CONTENT;
    }

    /**
     * Returns the view type for the header of the given section.
     */
    protected int getHeaderViewType(int section) {
        // Sections before getHeaderSectionCount show an upload card in place of a normal header.
        return isBeforeHeaderSection(section) ? TYPE_UPLOAD_CARD : TYPE_HEADER;
    }

    // Translates the section of the given index into a data section by removing the header sections
    protected int getDataSection(SectionedIndex index) {
        return index.getSection() - getHeaderSectionCount();
    }

    // Offsets the given section by the number of header sections
    protected int getAdapterSection(int dataSection) {
        return dataSection - getHeaderSectionCount();
    }

    protected boolean isBeforeHeaderSection(int section) {
        return section < getHeaderSectionCount();
    }

    @Override
    public final RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        if (AbstractSectionedAdapter.isHeaderViewType(viewType)) {
            return onCreateHeaderHolder(parent, viewType);
        } else if(AbstractSectionedAdapter.isAnchorViewType(viewType)) {
            return onCreateAnchorHolder(parent);
        } else {
            return onCreateContentHolder(parent, viewType);
        }
    }

    /**
     * Creates an {@link RecyclerView.ViewHolder} for items in the given type for this adapter.
     */
    protected abstract TContentHolder onCreateContentHolder(ViewGroup parent, int viewType);

    /**
     * Creates an {@link HeaderHolder} for headers in the given type for this adapter.
     */
    protected abstract THeaderHolder onCreateHeaderHolder(ViewGroup parent, int viewType);


    @Override
    public final void onBindViewHolder(RecyclerView.ViewHolder holder, int position, List payloads) {
        // Payloads are ignored, so partial updates always cause a full rebind.
        onBindViewHolder(holder, position);
    }

    @Override
    public final void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        final SectionedIndex index = getIndexForAdapterPosition(position);
        // Anchors are checked before headers; an AnchorHolder gets no binding.
        if (holder instanceof AnchorHolder) {
            // anchors have nothing to bind
        } else if (holder instanceof HeaderHolder) {
            THeaderHolder header = (THeaderHolder) holder;
            onBindHeaderHolder(header, index.getSection());
        } else {
            onBindContentHolder((TContentHolder) holder, index.getSection(), index.getItemIndex());
        }
    }

    @Override
    public boolean onFailedToRecycleView(RecyclerView.ViewHolder holder) {
        // Returning true lets the RecyclerView recycle the holder even when it has transient
        // state.
        return true;
    }

    private AnchorHolder onCreateAnchorHolder(ViewGroup parent) {
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.view_header_anchor, parent, false);
        return new AnchorHolder(v);
    }

    /**
     * Binds the data for the normal view (be it text, image, etc.) to the view in the holder.
     *
     * @param holder       the holder to populate
     * @param section      the section in which the item falls
     * @param sectionIndex the index within the section
     */
    protected abstract void onBindContentHolder(TContentHolder holder, int section, int sectionIndex);

    /**
     * Binds the data for a section header view (be it text, image, etc.) to the view in the holder.
     *
     * @param holder  the holder to populate
     * @param section the section for which this information is being supplied
     */
    protected abstract void onBindHeaderHolder(THeaderHolder holder, int section);

    /**
     * Refreshes the given header for the given section index. This is a no-op by default.
     */
    public void refreshHeader(THeaderHolder header, SectionedIndex sectionIndex) {
    }

    /**
     * Base class for header views.
     */
    public static abstract class HeaderHolder extends RecyclerView.ViewHolder {

        protected HeaderHolder(View itemView) {
            super(itemView);
        }

        /**
         * Called when the header view's sticky state changes.
         *
         * @param sticky true if the view is stuck, false if not
         */
        public void onStickyChanged(boolean sticky) {
            ViewUtil.setInvisibleElevationInDp(itemView, sticky ? 1 : 0);
        }

        /**
         * Called when the header's position changes. This is a no-op by default.
         */
        public void onPositionChanged(int position, float fraction) {

        }
    }

    private static final class AnchorHolder extends RecyclerView.ViewHolder {
        AnchorHolder(View itemView) {
            super(itemView);
        }
    }
}
