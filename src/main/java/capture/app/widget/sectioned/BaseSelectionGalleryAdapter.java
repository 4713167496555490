/*
 * Adapts a FileGrouping.Grouping of FileObjects into a sectioned RecyclerView, with one date
 * header per group and square cells chosen by asset and group type. SectionedIndex sections are
 * data group indices shifted by getHeaderSectionCount(), and getDataSection/getAdapterSection turn
 * them back into group indices before the grouping is read. The grouping is swapped whole through
 * setGrouping, which rebinds everything. The RecyclerView is captured in onAttachedToRecyclerView
 * and must be present before the scrolling and visible-range methods run. The binder is handed to
 * each holder when that holder is created.
 */
package capture.app.widget.sectioned;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import capture.app.R;
import capture.app.util.ViewUtil;
import capture.app.widget.DateHeaderHolder;
import capture.app.widget.ImageWithOverlayHolder;
import capture.app.widget.VideoWithOverlayHolder;
import capture.lib.logger.Logger;
import capture.lib.objectstore.objects.FileObject;
import capture.lib.state.derived.FastScrollerLocationSelector;
import capture.lib.state.derived.FileGrouping;
import capture.lib.views.photos.GalleryBinder;

import java.util.ArrayList;
import java.util.List;

public abstract class BaseSelectionGalleryAdapter extends AbstractSectionedAdapter<ImageWithOverlayHolder, AbstractSectionedAdapter.HeaderHolder> {

    protected final LayoutInflater inflater;

    /**
     * Starts as an empty grouping, so every count is zero until setGrouping supplies data.
     */
    protected FileGrouping.Grouping grouping = new FileGrouping.Grouping();

    /**
     * Must differ from the plain image type 2 so that onCreateContentHolder can pick a distinct
     * layout for each type.
     */
    private static final int TYPE_VIDEO = 3;
    private static final int TYPE_BURST = 4;
    private static final int TYPE_LIVE = 5;

    protected RecyclerView recyclerView;
    protected GalleryBinder binder;

    public BaseSelectionGalleryAdapter(LayoutInflater inflater) {
        super(true);
        this.inflater = inflater;
    }

    @Override protected long getHeaderId(int section) {
        // The header id is the negated group key, so section 3 with key 7 gives -7; a section
        // outside the groups gives -1. Here the section is used directly as a group index, with no
        // header offset.
        long r = section >= 0 && section < grouping.groupCount() ?
                -grouping.groupAtIndex(section).key :
                -1;
        return r;
    }

    public void setBinder(GalleryBinder binder) {
        this.binder = binder;
    }

    public GalleryBinder getBinder() {
        return binder;
    }

    public void onFastscrollerShownChanged(boolean enabled, boolean animate) {
        if (binder == null) return;
        binder.onFastScrollerShownChanged(enabled, animate);
    }

    public FileObject getEntryAt(SectionedIndex index) {
        // Returns null for a null index, a header or undefined index, or an index outside the
        // grouping; the last case is also logged.
        if (index == null || !index.isItem() || SectionedIndex.isUndefined(index)) return null;
        try {
            return grouping.groupAtIndex(getDataSection(index)).get(index.getItemIndex());
        } catch (IndexOutOfBoundsException e) {
            Logger.exception(e, "Failed to get entry from sectioned index " + index);
            return null;
        }
    }

    /**
     * Scans linearly and stops at the first file with a matching id. It returns UNDEFINED when no
     * file matches, or when the built index is not an item.
     */
    public SectionedIndex indexOfEntryWithId(long id) {
        for (int i = 0; i < grouping.groupCount(); i++) {
            List<FileObject> group = grouping.groupAtIndex(i);
            for (int j = 0; j < group.size(); j++) {
                if (group.get(j).id != id) continue;

                SectionedIndex r = new SectionedIndex(i + getHeaderSectionCount(), j);
                return r.isItem() ?
                        r :
                        SectionedIndex.UNDEFINED;
            }
        }
        return SectionedIndex.UNDEFINED;
    }

    /**
     * Counts items only and skips headers. With groups of sizes 3 and 2, the second item of the
     * second group gives 4; a missing id gives -1.
     */
    public int getPositionOfItemWithId(long id) {
        {
            int i = 0;
            for (int j = 0; j < grouping.groupCount(); j++) {
                List<FileObject> group = grouping.groupAtIndex(j);
                for (int k = 0; k < group.size(); k++) {
                    long groupId = group.get(k).id;
                    if (groupId == id) {
                        return i;
                    } else i++;
                }
            }
            return -1;
        }
    }

    public void smoothScrollerToNodeWithOffset(FastScrollerLocationSelector.FastScrollerLocationNode targetNode, FastScrollerLocationSelector.FastScrollerLocationNode endNode, double offsetAsPercentage) {
        // With 10 photos between the nodes and an offset of 0.35, this gives ceil(3.5) - 1 = 3,
        // and it never goes below 0.
        int totalCountFromNode = (int) Math.max(Math.ceil(grouping.getPhotoCountFromGroup(targetNode, endNode) * offsetAsPercentage) - 1, 0);// -1 necessary to make sure we are in correct month
        int targetMonth = targetNode.parseKeyToYearMonthKey();
        if (targetNode.isLocationNode()) {
            // For a location node, the photos in the month from the node's end time onward are
            // added to the count, so the count begins at that location rather than at the start of
            // the month.
            totalCountFromNode += grouping.countOfPhotosWithinMonthFromTimeToEnd(targetNode.parseKeyToEndTimestamp(), targetNode.parseKeyToYearMonthKey());
        }

        int positionForNode = -1;

        // loopIteration advances only inside groups of the target month, so it counts items across
        // those groups alone. If the count is larger than their total, no scroll happens.
        for (int i = 0, loopIteration = 0; i < grouping.groupCount(); i++) {
            FileGrouping.Group group = grouping.groupAtIndex(i);
            if (FileGrouping.toYearMonthKey(group.key) != targetMonth) continue;
            for (int j = 0; j < group.size(); j++, loopIteration++) {
                if (totalCountFromNode == loopIteration) {
                    positionForNode = getAdapterPosition(new SectionedIndex(i + getHeaderSectionCount(), j));
                    // This jumps at once, with no animation.
                    recyclerView.scrollToPosition(positionForNode);
                    return;
                }
            }
        }
    }

    public void notifyVisibleRangeChanged() {
        if (getItemCount() == 0) return;
        // Throws if the layout manager is not a SectionedLayoutManager.
        SectionedLayoutManager layout = (SectionedLayoutManager) recyclerView.getLayoutManager();
        int firstVisible = layout.getFirstAdapterPositionOfContent();
        int childCount = layout.getChildCount();

        // Rebinds about one screen above and one below the first visible position. For example,
        // first 20 with 8 children gives start 12 and count min(itemCount, 36) - 12 = 24.
        int rangeStart = Math.max(0, firstVisible - childCount);
        int rangeCount = Math.min(getItemCount(), firstVisible + childCount * 2) - rangeStart;
        notifyItemRangeChanged(rangeStart, rangeCount);

        int section = getSectionForPosition(firstVisible);
        // Item index -2 of the first visible section gives the position that is also notified, so
        // that position is rebound along with the range.
        int stickyHeaderPosition = getAdapterPosition(new SectionedIndex(section, -2));
        notifyItemChanged(stickyHeaderPosition);
    }

    @Override public void onAttachedToRecyclerView(RecyclerView recyclerView) {
        // This is stored before super runs, so the reference already exists for anything the base
        // class does on attach.
        this.recyclerView = recyclerView;
        super.onAttachedToRecyclerView(recyclerView);
    }

    @Override protected HeaderHolder onCreateHeaderHolder(ViewGroup parent, int viewType) {
        View view = inflater.inflate(R.layout.view_photos_header, parent, false);
        ViewUtil.setInvisibleElevationInDp(view, 1);
        // The binder as it stands at creation time is passed to the header holder.
        return new DateHeaderHolder(view, binder);
    }

    @Override protected int getContentViewType(SectionedIndex index) {
        int s = getDataSection(index);
        int i = index.getItemIndex();
        int sectionCount = getSectionCount();
        int itemCount = getSectionItemCount(index.getSection());
        // Bounds checks both the group and the item; an index out of range falls through to the
        // plain type.
        if (s < sectionCount && i < itemCount) {
            FileObject file = grouping.groupAtIndex(s).get(i);
            // Asset type 2 is checked first, so a video never gets a burst or live layout.
            if (file.getAssetType() == 2) return TYPE_VIDEO;
            int group = file.getGroupType();
            // 2 is the plain image type
            if (binder != null && binder.areMandatoryGroupPartsMissing(file)) return 2;
            else if (group == 1) return TYPE_BURST;
            else if (group == 2 || group == 3) return TYPE_LIVE;
            else return 2;
        }

        return 2;
    }

    @Override protected ImageWithOverlayHolder onCreateContentHolder(ViewGroup parent, int viewType) {
        int layout;
        // Only videos get their own holder class; burst, live and plain cells share
        // ImageWithOverlayHolder and differ only in layout. Unknown types get the plain square
        // layout.
        if (viewType == TYPE_VIDEO) {
            layout = R.layout.view_gallery_square_video;
            View view = inflater.inflate(layout, parent, false);
            return new VideoWithOverlayHolder(view, binder);
        } else if (viewType == TYPE_BURST) {
            layout = R.layout.view_gallery_square_burst;
        } else if (viewType == TYPE_LIVE) {
            layout = R.layout.view_gallery_square_live;
        } else {
            layout = R.layout.view_gallery_square;
        }

        View view = inflater.inflate(layout, parent, false);
        return new ImageWithOverlayHolder(view, binder);
    }

    @Override public void onViewRecycled(RecyclerView.ViewHolder holder) {
        super.onViewRecycled(holder);
        // Video holders are returned as ImageWithOverlayHolder, so this instanceof check also
        // clears their image.
        if (holder instanceof ImageWithOverlayHolder) {
            ((ImageWithOverlayHolder) holder).clearImage();
        }
    }

    public void setGrouping(FileGrouping.Grouping grouping) {
        this.grouping = grouping;
        // There is no diffing here, so every position is rebound after the swap.
        notifyDataSetChanged();
    }

    public FileGrouping.Grouping getGrouping() {
        return grouping;
    }

    @Override protected void onBindHeaderHolder(HeaderHolder baseHolder, int section) {
        DateHeaderHolder holder = (DateHeaderHolder) baseHolder;
        holder.bindMonth(grouping.groupAtIndex(getAdapterSection(section)), section);
    }

    @Override protected void onBindContentHolder(ImageWithOverlayHolder holder, int section, int index) {
        {
            int adapterSection = getAdapterSection(section);
            // An out-of-range section or item is logged, and the holder is left unbound with
            // whatever it showed before.
            if (adapterSection >= grouping.groupCount()) {
                Logger.error("Attempted to bind item from section " + section + " of " + grouping.groupCount());
                return;
            }
            List<FileObject> group = grouping.groupAtIndex(adapterSection);
            if (index >= group.size()) {
                Logger.error("Attempted to bind item " + index + " of " + group.size());
                return;
            }
            holder.bind(group.get(index));
        }
    }

    @Override public void refreshHeader(HeaderHolder header, SectionedIndex forIndex) {
        // An undefined index is rejected before getDataSection can read the grouping. Only
        // DateHeaderHolder instances are rebound.
        if (SectionedIndex.isUndefined(forIndex)) {
            Logger.warning("Can't rebind undefined section.");
            return;
        }

        if (header instanceof DateHeaderHolder) {
            ((DateHeaderHolder) header).bindMonth(grouping.groupAtIndex(getDataSection(forIndex)), forIndex.getSection());
        }
    }

    @Override protected int getSectionItemCount(int section) {
        try {
            // Sections before the header sections hold no items; an unexpected out-of-range group
            // is logged and counted as empty.
            return isBeforeHeaderSection(section) ?
                    0 :
                    grouping.groupAtIndex(getAdapterSection(section)).size();
        } catch (IndexOutOfBoundsException e) {
            Logger.exception(e, "should not happen...");
            return 0;
        }
    }

    @Override protected long getItemId(SectionedIndex index) {
        // The FileObject id serves as the item id; an index outside the grouping throws.
        return grouping.groupAtIndex(getDataSection(index)).get(index.getItemIndex()).id;
    }

    @Override protected int getSectionCount() {
        return grouping.groupCount();
    }

    public double getTimeStampOfItemAt(SectionedIndex index) {
        FileObject entry = grouping.groupAtIndex(getDataSection(index)).get(index.getItemIndex());
        return entry.getTimeStamp();
    }

    public SectionedIndex getAnchorIndexFromFastScrollerLocationNode(FastScrollerLocationSelector.FastScrollerLocationNode fastScrollerLocationNode) {
        if (!fastScrollerLocationNode.isLocationNode()) {
            // A time node anchors at item 0 of the first group whose year-month matches.
            for (int i = 0, timeKey = fastScrollerLocationNode.parseKeyToYearMonthKey(); i < grouping.groupCount(); i++) {
                if (FileGrouping.toYearMonthKey(grouping.groupAtIndex(i).key) == timeKey)
                    return new SectionedIndex(i + getHeaderSectionCount(), 0);
            }
        }

        // A location node, or a time node with no matching group, reaches this loop. It picks the
        // first item whose timestamp is less than the node's end timestamp plus 1. A time node
        // with no match finds no sections here.
        ArrayList<Integer> sections = getSectionsFromFastScrollerLocationNode(fastScrollerLocationNode);
        for (int j = 0; j < sections.size(); j++) {
            int section = sections.get(j);
            for (int i = 0; i < grouping.groupAtIndex(section).size(); i++) {
                SectionedIndex index = new SectionedIndex(getHeaderSectionCount() + section, i);
                double timeDiff = getEntryAt(index).getTimeStamp() - fastScrollerLocationNode.parseKeyToEndTimestamp();
                if (timeDiff < 1) return index;
            }
        }
        // The fallback is the first item of the first data section.
        return new SectionedIndex(getHeaderSectionCount(), 0);
    }

    private ArrayList<Integer> getSectionsFromFastScrollerLocationNode(FastScrollerLocationSelector.FastScrollerLocationNode fastScrollerLocationNode) {
        int timeKey = fastScrollerLocationNode.parseKeyToYearMonthKey();
        ArrayList<Integer> sectionIndices = new ArrayList<>();
        for (int i = 0; i < grouping.groupCount(); i++) {
            if (FileGrouping.toYearMonthKey(grouping.groupAtIndex(i).key) == timeKey)
                sectionIndices.add(i);
        }
        return sectionIndices;
    }

    /**
     * Gallery sections map to fast scroller sections one to one unless a subclass overrides this.
     */
    public int getFastScrollerSectionForGallerySection(int section) {return section;}
}
