/*
 * Adapts a sectioned photo gallery by placing two fixed header sections before the date groups: a
 * large title at section 0 and an upload card at section 1. Each group of the grouping then gets a
 * date header. Header view types tell these apart: 1002 for the title, 1001 plus an optional
 * card-type offset for the card, and 1000 for date headers. onCreateHeaderHolder strips that
 * offset again before choosing a holder. Date headers bind by month or by day depending on the
 * day-groups flag, and setBinder has to run before a card header binds, because binding uses the
 * stored PhotosBinder.
 */
package capture.app.photos;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.cardview.widget.CardView;
import androidx.recyclerview.widget.RecyclerView;

import capture.app.R;
import capture.app.cards.CardHolder;
import capture.app.util.ViewUtil;
import capture.app.widget.DateHeaderHolder;
import capture.app.widget.sectioned.AbstractSectionedAdapter;
import capture.app.widget.sectioned.BaseSelectionGalleryAdapter;
import capture.app.widget.sectioned.SectionedIndex;
import capture.app.widget.sectioned.SectionedLayoutManager;
import capture.lib.logger.Logger;
import capture.lib.state.derived.FileGrouping;
import capture.lib.state.derived.cards.CardEntry;
import capture.lib.views.photos.PhotosBinder;

public class PhotosAdapter extends BaseSelectionGalleryAdapter {


    /**
     * Stable header ids are the section plus this base, so section 0 gets 2000 and section 1 gets
     * 2001.
     */
    private static final int HEADER_ID_BASE = 2000;

    // added to the card view type so that each card type gets its own view type
    private static final int HEADER_TYPE_OFFSET = 100_000;
    /**
     * Card shown in the upload card header; while null, the card header uses plain view type 1001
     * and holders are created with card type 4.
     */
    private CardEntry lastUploadCardEntry;

    /**
     * Adapter position used both to rebind the upload card and to find its view for restyling.
     */
    static final int UPLOAD_CARD_ITEM_POSITION = 2;

    private PhotosBinder photosBinder;

    private boolean isUsingDayGroups;

    PhotosAdapter(Context context) {
        super(LayoutInflater.from(context));
    }

    @Override
    public void onAttachedToRecyclerView(RecyclerView recyclerView) {
        super.onAttachedToRecyclerView(recyclerView);
        // A pool size of zero keeps no spare holders of plain type 1001, so such a card holder is
        // never reused from the pool.
        recyclerView.getRecycledViewPool().setMaxRecycledViews(1001, 0);
    }

    public void setBinder(PhotosBinder photosBinder) {
        // The base adapter gets only the gallery binder, while the full binder is kept to build
        // upload card binders.
        super.setBinder(photosBinder.galleryBinder);
        this.photosBinder = photosBinder;
    }

    void setUseDayGroups(boolean b) {
        if (isUsingDayGroups == b) {
            return; // prevent unnecessary re-binding
        }
        isUsingDayGroups = b;
        // A full refresh is needed because every date header switches between month and day
        // binding.
        notifyDataSetChanged();
    }

    /**
     * Works only on a laid-out view at position 0; if it is absent, the title is not changed. The
     * equality check avoids a delayed rebind when the text is already current.
     */
    void setLargeTitleText(String title) {
        SectionedLayoutManager layoutManager = (SectionedLayoutManager) recyclerView.getLayoutManager();
        if (layoutManager != null) {
            View child0 = layoutManager.findViewByPosition(0);
            if (child0 != null) {
                View largeTitle = child0.findViewById(R.id.large_title);
                if (largeTitle instanceof TextView) {
                    TextView textView = (TextView) largeTitle;
                    if (!title.equals(textView.getText().toString())) {
                        textView.setText(title);
                        recyclerView.postDelayed(() -> {
                            notifyItemChanged(0);
                        }, 50);
                    }
                }
            }
        }
    }

    void setLargeTitleVisibility(boolean b) {
        SectionedLayoutManager layoutManager = (SectionedLayoutManager) recyclerView.getLayoutManager();
        if (layoutManager != null) {
            View child0 = layoutManager.findViewByPosition(0);
            // Acts only when the current visibility differs from the requested one.
            if (child0 != null && (child0.getVisibility() == View.VISIBLE) != b) {
                ViewUtil.setVisible(child0, b);
                ViewGroup.LayoutParams params = child0.getLayoutParams();
                if (b) {
                    params.height = ViewGroup.LayoutParams.WRAP_CONTENT;
                } else {
                    // A hidden title is collapsed to a height of 1 pixel, and visible titles go
                    // back to wrapping their content.
                    params.height = 1;
                }
                child0.setLayoutParams(params);
            }
        }
    }

    void setUploadCardEntry(CardEntry uploadCardEntry) {
        this.lastUploadCardEntry = uploadCardEntry;
        notifyItemChanged(UPLOAD_CARD_ITEM_POSITION);
    }

    @Override
    public void onFastscrollerShownChanged(boolean shown, boolean wasAlreadyShown) {
        super.onFastscrollerShownChanged(shown, wasAlreadyShown);

        // The large title is hidden while the fast scroller is shown and shown again when it
        // hides.
        setLargeTitleVisibility(!shown);
    }

    @Override
    protected AbstractSectionedAdapter.HeaderHolder onCreateHeaderHolder(ViewGroup parent, int viewType) {
        // Undoes the offset from getHeaderViewType. For example, with card type 3 the view type is
        // 101004, and subtracting 100000 + 3 gives 1001.
        if (lastUploadCardEntry != null && viewType > HEADER_TYPE_OFFSET) {
            viewType -= HEADER_TYPE_OFFSET + lastUploadCardEntry.type;
        }

        if (viewType == 1001) {
            return CardHolder.create(null, lastUploadCardEntry != null ? lastUploadCardEntry.type : 4, inflater, parent);
        }
        if (viewType == 1002) {
            return LargeTitleHolder.create(inflater, parent);
        }

        return super.onCreateHeaderHolder(parent, viewType);
    }

    @Override
    protected void onBindHeaderHolder(AbstractSectionedAdapter.HeaderHolder headerHolder, int section) {
        if (headerHolder instanceof DateHeaderHolder) {
            DateHeaderHolder dateHeaderHolder = (DateHeaderHolder) headerHolder;
            // Converts the layout section into an index in the grouping before looking up the
            // group.
            int groupSection = this.getAdapterSection(section);
            FileGrouping.Group group = grouping.groupAtIndex(groupSection);
            if (isUsingDayGroups) {
                // A fresh bind in day mode starts from item index 0 of the group.
                dateHeaderHolder.bindDay(group, groupSection, 0);
            } else {
                dateHeaderHolder.bindMonth(group, groupSection);
            }
        } else if (headerHolder instanceof CardHolder) {
            CardEntry card = lastUploadCardEntry;
            CardHolder cardHolder = (CardHolder) headerHolder;
            // The card header is bound from the last stored entry through a binder created for
            // this holder.
            photosBinder.createUploadCardBinder(cardHolder).bindItem(card);
        }
    }

    @Override
    public void refreshHeader(AbstractSectionedAdapter.HeaderHolder holder, SectionedIndex sectionedIndex) {
        // An invalid index is logged and ignored, leaving the header as it was.
        if (sectionedIndex.isInvalid()) {
            Logger.error("Trying to refresh header for invalid sectionedIndex");
            return;
        }

        if (holder instanceof DateHeaderHolder) {
            DateHeaderHolder dateHeaderHolder = (DateHeaderHolder) holder;
            int groupSection = this.getAdapterSection(sectionedIndex.getSection());
            int itemIndex = sectionedIndex.getItemIndex();
            if (itemIndex < 0) {
                itemIndex = 0; // fall back to the first item
            }
            // In month mode, any item in the same section counts as the same header. With day
            // groups, the item index has to match too.
            boolean isTheSameHeader = dateHeaderHolder.getSection() == groupSection && (dateHeaderHolder.getItemIndex() == itemIndex || !isUsingDayGroups);
            if (isTheSameHeader) {
                return;
            }
            FileGrouping.Group group = grouping.groupAtIndex(groupSection);
            if (isUsingDayGroups) {
                dateHeaderHolder.bindDay(group, groupSection, itemIndex);
            } else {
                dateHeaderHolder.bindMonth(group, groupSection);
            }
        }
    }

    @Override
    public int getFastScrollerSectionForGallerySection(int guessedSection) {
        int section = getAdapterSection(guessedSection);
        if (section < 0) {
            return -1;
        }
        FileGrouping.Group group = grouping.groupAtIndex(section);
        int ymKey = FileGrouping.toYearMonthKey(group.key);
        return binder.getMonthIndexForYearMonthKey(ymKey);
    }

    @Override
    protected int getSectionCount() {
        // Two header sections come before one section per group, so 5 groups give 7 sections.
        return getHeaderSectionCount() + grouping.groupCount();
    }

    @Override
    public void onViewAttachedToWindow(RecyclerView.ViewHolder holder) {
        super.onViewAttachedToWindow(holder);
        removeRoundedCornersOfCard(); // reapplied every time a view is attached
    }

    @Override
    protected int getHeaderViewType(int section) {
        // Section 0 is the large title and the other header section is the upload card; every
        // later section is a date header of type 1000.
        if (isBeforeHeaderSection(section)) {
            if (section == 0) {
                return 1002;

            } else {
                int cardTypeOffset = lastUploadCardEntry == null ? 0 : lastUploadCardEntry.type + HEADER_TYPE_OFFSET;
                return 1001 + cardTypeOffset;
            }
        } else {
            return 1000;
        }
    }

    /**
     * Sets the corner radius of the view at the upload card position to 2 if that view is a
     * CardView; otherwise it does nothing.
     */
    private void removeRoundedCornersOfCard() {
        SectionedLayoutManager layoutManager = (SectionedLayoutManager) recyclerView.getLayoutManager();
        if (layoutManager != null) {
            View child = layoutManager.findViewByPosition(UPLOAD_CARD_ITEM_POSITION);
            if (child instanceof CardView) {
                ((CardView) child).setRadius(2.0F);
            }
        }
    }

    @Override
    protected long getHeaderId(int section) {
        return section + HEADER_ID_BASE;
    }

    @Override
    protected int getHeaderSectionCount() {
        // Matches the two header cases in getHeaderViewType, and getSectionCount adds this to the
        // group count.
        return 2; // upload card and large title
    }

    @Override
    public int whichIsFirstAdapterPositionOfContent() {
        return 6;
    }

    /**
     * Holds the inflated large title layout. onBindHeaderHolder binds nothing for it, so its text
     * changes only through setLargeTitleText.
     */
    private static class LargeTitleHolder extends AbstractSectionedAdapter.HeaderHolder {
        public LargeTitleHolder(View itemView) {
            super(itemView);
        }

        public static LargeTitleHolder create(LayoutInflater inflater, ViewGroup parent) {
            View view = inflater.inflate(R.layout.view_photos_large_title, parent, false);
            return new LargeTitleHolder(view);
        }
    }

}
