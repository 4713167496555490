/*
 * Feeds a sectioned list that shows timeline items as a grid. Each section is one date group from
 * the database cache, and each list row holds mColumns thumbnail cells. onChanged rebuilds the
 * group keys, the running item counts and the row-id array from two cursors, and all section,
 * grid-position and row mappings are computed from those arrays. getView and updateAtGridPosition
 * bind cells to grid positions and draw cached thumbnails with selection or video overlays, while
 * selections are held as row ids. A remembered item path lets the list keep its place when the
 * column count changes.
 */
package no.zenvefen.android.safestorage;

import android.app.Activity;
import android.content.Context;
import android.database.Cursor;
import android.graphics.drawable.Drawable;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.comoyo.capture.R;

import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.Iterator;
import java.util.LinkedHashSet;

public class SectionedTimelineAdapter extends BaseSectionedAdapter {
	private static final String TAG = "SectionedTimelineAdapter";

	/**
	 * Month name tables filled once by initWithContext. The label helpers index them by month
	 * number minus one, so initWithContext has to run before any header text is built.
	 */
	private static String[] sLongMonths = new String[0];
	private static String[] sShortMonths = new String[0];

	/**
	 * Shared formatter for per-day header text; it is fed ctime values in seconds scaled to
	 * milliseconds.
	 */
	static SimpleDateFormat sLongDateFormat = new SimpleDateFormat("d. MMMM yyyy");

	/**
	 * Wall-clock time of the last onChanged, which lets callers detect that the arrays below were
	 * rebuilt.
	 */
	private long mDataVersion;
	private Cursor mCursor;
	private int mColumns;
	/**
	 * Row ids in timeline-cursor order. A grid position is an index into this array, and click
	 * callbacks, selections and the thumbnail cache all use the id found there.
	 */
	private long[] mRowIds;
	private MetadataDatabaseCache mDatabase;

	/**
	 * Parallel arrays built by onChanged: mDates[i] is the group key of section i, and mIndexes[i]
	 * is the running item total through section i, which is the exclusive end grid position of
	 * that section. For group sizes 3 and 5 this gives mIndexes {3, 8}.
	 */
	protected String[] mDates;
	protected int[] mIndexes;

	private int mCellSize;
	private int mCellSpace;

	private AdapterView.OnItemClickListener mOnItemClickListener;
	private AdapterView.OnItemLongClickListener mOnItemLongClickListener;

	private SLApplication mApplication;

	/**
	 * Selected items by row id rather than grid position, so a selection still names the same item
	 * after onChanged reorders the rows; insertion order is kept for the getters.
	 */
	LinkedHashSet<Long> mSelectedList;

	Drawable mDefaultImage;

	Drawable mCheckedImage;

	Drawable mCheckedVideoImage;

	Drawable mVideoOverlay;

	/**
	 * First item of the row that was in view before a column change, stored as section and item
	 * index; Undefined means nothing is remembered.
	 */
	private ItemPath mRotateItemPath = ItemPath.Undefined;


	public SectionedTimelineAdapter(Activity context, MetadataDatabaseCache database) {
		super(context);

		mColumns = 1;
		mDatabase = database;
		mApplication = (SLApplication) context.getApplicationContext();
		mSelectedList = new LinkedHashSet<Long>();
		mDefaultImage = mContext.getResources()
		.getDrawable(R.drawable.image_placeholder);
		
		mCheckedImage = mContext.getResources()
				.getDrawable(R.drawable.selection_overlay2x);

		mCheckedVideoImage = mContext.getResources()
				.getDrawable(R.drawable.selection_overlay_video);
		mVideoOverlay = mContext.getResources()
				.getDrawable(R.drawable.video_overlay);

		// Loads the arrays and cursor up front, so every mapping method has data from construction
		// on.
		onChanged();
	}

	public int getColumns() {
		return mColumns;
	}

	/**
	 * Row counts and cell layouts depend on the column count, so a change forces a full rebind;
	 * setting the same value does nothing.
	 */
	public void setColumns(int columns) {
		if (mColumns == columns)
			return;

		mColumns = columns;
		notifyDataSetChanged();
	}

	public int getCellSize() {
		return mCellSize;
	}

	public void setCellSize(int size) {
		mCellSize = size;
	}

	public int getCellSpace() {
		return mCellSpace;
	}

	public void setCellSpace(int space) {
		mCellSpace = space;
	}

	/**
	 * Section 0 starts at grid position 0, and section s starts at the running total of the
	 * sections before it. With mIndexes {3, 8}, section 2 maps to 8 (the total count) and section
	 * 3 maps to -1.
	 */
	public int getGridPositionForSection(int section) {
		return (section == 0 ? 0
				: section > mIndexes.length ? -1 : mIndexes[section - 1]);
	}

	/**
	 * An exact hit means the position is the first item of the next section, hence index + 1;
	 * otherwise the insertion point is the section. With mIndexes {3, 8}, position 2 gives 0,
	 * position 3 gives 1, and position 4 has insertion point 1, so it also gives section 1.
	 */
	public int getSectionForGridPosition(int gridPosition) {
		int index = Arrays.binarySearch(mIndexes, gridPosition);
		return (index >= 0 ? index + 1 : -index - 1);
	}

	/**
	 * Converts a grid position to its section and to the row inside that section; with 4 columns,
	 * item index 6 of a section is in row 1.
	 */
	public SectionedIndex getSectionedIndexForGridPosition(int gridPosition) {
		int section = getSectionForGridPosition(gridPosition);
		int baseGridPosition = getGridPositionForSection(section);
		int itemIndex = gridPosition - baseGridPosition;
		return new SectionedIndex(section, itemIndex / mColumns);
	}

	@Override
	public int getSectionCount() {
		return mDates.length;
	}

	/**
	 * Rows per section round the item count up to whole rows: 5 items in 4 columns need (5 + 3) /
	 * 4 = 2 rows. The cursor count stands in for the end when the next section lies past the
	 * table.
	 */
	@Override
	public int getSectionRowCount(int section) {
		int gridPos = getGridPositionForSection(section);
		int nextGridPos = getGridPositionForSection(section + 1);
		if (nextGridPos < 0)
			nextGridPos = mCursor.getCount();
		return (nextGridPos - gridPos + mColumns - 1) / mColumns;
	}

	/**
	 * Same end rule as getSectionRowCount, but the result is counted in items.
	 */
	public int getSectionItemCount(int section) {
		int gridPos = getGridPositionForSection(section);
		int nextGridPos = getGridPositionForSection(section + 1);
		if (nextGridPos < 0)
			nextGridPos = mCursor.getCount();
		return nextGridPos - gridPos;
	}

	/**
	 * Binds one list row of a section. A recycled row keeps its cell children unless the column
	 * count changed; in that case the cells are rebuilt with the current cell size and left
	 * margin, and each gets a Holder tag. Cells past the section's last item are made invisible
	 * and their holder is reset to -1, which updateAtGridPosition treats as nothing to draw.
	 */
	@Override
	public View getView(final int section, int rowIndex, View convertView,
			ViewGroup parent) {
		int viewId = R.layout.timeline_row;
		if (convertView == null || viewId != convertView.getId()) {
			convertView = mContext.getLayoutInflater().inflate(viewId, null);
		}

		LinearLayout cellGroup = (LinearLayout) convertView
				.findViewById(R.id.Cells);
		if (cellGroup.getChildCount() != mColumns) {
			cellGroup.removeAllViews();

			int resource = R.layout.timeline_grid_item;
			String inflater = Context.LAYOUT_INFLATER_SERVICE;

			LayoutInflater vi = (LayoutInflater) mContext
					.getSystemService(inflater);

			for (int i = 0; i < mColumns; ++i) {
				View imageItem = vi.inflate(resource, parent, false);
				LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
						mCellSize, mCellSize);
				layoutParams.setMargins(mCellSpace, 0, 0, 0);
				cellGroup.addView(imageItem, i, layoutParams);

				Holder holder = new Holder();
				holder.image = (ImageView) imageItem
						.findViewById(R.id.thumbImage);
				holder.overlay = (ImageView) imageItem
						.findViewById(R.id.thumbOverlay);

				imageItem.setTag(holder);
			}
		}

		// Row r of a section covers item indexes r * mColumns up to the start of the next row.
		int baseIndex = mColumns * rowIndex;
		final int baseGridPos = getGridPositionForSection(section);
		for (int i = 0; i < mColumns; ++i) {
			int itemIndex = baseIndex + i;
			int itemCount = getSectionItemCount(section);

			View imageItem = cellGroup.getChildAt(i);

			Holder holder = (Holder) imageItem.getTag();
			if (itemIndex < itemCount) {
				imageItem.setVisibility(View.VISIBLE);

				holder.itemPath.monthIndex = section;
				holder.itemPath.itemIndex = itemIndex;

				final int gridPosition = baseGridPos + itemIndex;
				holder.gridPosition = gridPosition;

				// Cleared before binding, so a thumbnail already in the cache is shown without the
				// fade-in that is reserved for replacing a placeholder.
				holder.defaultImage = false;
				updateAtGridPosition(gridPosition, imageItem);

				// The listeners capture this cell's grid position and report it together with its
				// row id; the adapter view argument is passed as null.
				imageItem.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						if (mOnItemClickListener != null) {
							mOnItemClickListener.onItemClick(null, v,
									gridPosition, mRowIds[gridPosition]);
						}
					}
				});
				imageItem.setOnLongClickListener(new View.OnLongClickListener() {
					
					@Override
					public boolean onLongClick(View v) {
						return mOnItemLongClickListener != null ? mOnItemLongClickListener.onItemLongClick(null,
								v, gridPosition, mRowIds[gridPosition]) : false;
					}
				});
			} else {
				imageItem.setVisibility(View.INVISIBLE);

				holder.itemPath.monthIndex = -1;
				holder.itemPath.itemIndex = -1;
				holder.gridPosition = -1;

				imageItem.setOnClickListener(null);
			}
		}

		return convertView;
	}

	@Override
	public View getHeaderView(int section, int row, View convertView,
			ViewGroup parent) {
		int viewId = R.layout.timeline_header_row;
		if (convertView == null)
			convertView = mContext.getLayoutInflater().inflate(
					viewId, null);

		TextView textView = (TextView) convertView.findViewById(R.id.text);
		textView.setText(getHeaderTextForMonth(section, row));
		convertView.setVisibility(View.VISIBLE);
		return convertView;
	}

	/**
	 * Remembers where the list is, but only if nothing is remembered yet, by looking up the list
	 * position one past the given one. A header maps to its section's first row. The row is stored
	 * as its first item index, so with 4 columns row 3 becomes item 12, a value that stays
	 * meaningful for any column count.
	 */
	public void calcActiveItemPath(int position) {
		SectionedIndex index = SectionedUtil.indexFromPosition(this, position + 1);
		if (mRotateItemPath.equals(ItemPath.Undefined)) {
			if (index.isHeader())
				index.row = 0;
			mRotateItemPath = new ItemPath(index.section, index.row
					* mColumns);
		}
	}

	public void clearActiveItemPath() {
		mRotateItemPath = ItemPath.Undefined;
	}

	/**
	 * Turns the remembered item back into a list position using the current column count: item 12
	 * with 3 columns lands on row 4. Row 0 is swapped for the header so the section title stays in
	 * view; when nothing is remembered the result is position 0.
	 */
	public int positionOfActiveItemPath() {
		if (mRotateItemPath.equals(ItemPath.Undefined))
			return 0;
		SectionedIndex index = new SectionedIndex(
				mRotateItemPath.monthIndex,
				mRotateItemPath.itemIndex / mColumns);
		if (index.row == 0)
			index.row = -1;
		return SectionedUtil.positionFromIndex(this, index);
	}

	/**
	 * Row indexes below 1, and every row of a section with at most 9 items, get the month label:
	 * the long month name picked by the group key's second dash-separated field, then its first
	 * field, upper-cased. Other rows of larger sections get the full date of the file in their
	 * first cell.
	 */
	public String getHeaderTextForMonth(int monthIndex, int rowIndex) {
		String s;
		if (rowIndex < 1 || this.getSectionItemCount(monthIndex) <= 9) {
			String date = mDates[monthIndex].toString();
			String dateLabel[] = getFormatedLabelnamesLongMonths(date);

			s = (new StringBuilder(dateLabel[1]).append(" ").append(dateLabel[0])).toString().toUpperCase();

		} else {

			int itemIndex = mColumns * rowIndex;
			int baseGridPos = getGridPositionForSection(monthIndex);
			int gridPosition = baseGridPos + itemIndex;
			SLFile f = getFileAt(gridPosition);

			Log.d(TAG, "ctime " + f.getCtime());
			// ctime is in seconds, while Date needs milliseconds.
			s = sLongDateFormat.format(new Date(f.getCtime() * 1000L))
					.toUpperCase();
		}

		return s;
	}

	public long getDataVersion() {
		return mDataVersion;
	}

	public int getSectionForPosition(int position) {
		SectionedIndex si = SectionedUtil.indexFromPosition(this, position);
		return si.section;
	}

	public long[] getRowIds() {
		return mRowIds;
	}

	/**
	 * Looks the item up in the database cache by the row id at that grid position.
	 */
	public SLFile getFileAt(int gridPosition) {
		return mDatabase.get(mRowIds[gridPosition]);
	}

	/**
	 * Rebuilds all derived state. The group cursor supplies one row per section, with its key in
	 * column 0 and its size in the count(*) column, and the sizes are summed into mIndexes. The
	 * old timeline cursor is closed before a new one replaces it, column 0 of every row is copied
	 * into mRowIds, and the cursor is left on its first row.
	 */
	public void onChanged() {
		Cursor hits = mDatabase.timelineDateGroupCount();
		mDates = new String[hits.getCount()];
		mIndexes = new int[hits.getCount()];
		int newIndex = 0;

		if (hits != null) {
			for (int i = 0; i < hits.getCount(); i++) {
				hits.moveToPosition(i);
				mDates[i] = hits.getString(0);

				newIndex += hits.getInt(hits
						.getColumnIndex("count(*)"));
				mIndexes[i] = newIndex;
			}
			hits.close();
		}

		if (mCursor != null)
			mCursor.close();
		mCursor = mDatabase.getTimelineCursor();
		this.mRowIds = new long[mCursor.getCount()];
		int k = 0;
		while (mCursor.moveToNext()) {
			mRowIds[k++] = mCursor.getLong(0);
		}
		mCursor.moveToFirst();

		// A fresh timestamp marks this rebuild for getDataVersion callers.
		mDataVersion = System.currentTimeMillis();
		notifyDataSetChanged();
	}

	public String[] getSectionNames() {
		return mDates;
	}

	/**
	 * Exposes items to the cache updater by grid position and always asks for small thumbnails,
	 * the same kind updateAtGridPosition reads from the cache.
	 */
	private SLCacheUpdater.ImageAdapter mCacheAdapter = new SLCacheUpdater.ImageAdapter() {

		@Override
		public SLFile getImageSLFile(int imageNumber) {
			return getFileAt(imageNumber);
		}

		@Override
		public int getImageCount() {
			return mCursor.getCount();
		}

		@Override
		public SLCacheUpdater.ThumbType getWantedThumbType(int imageNumber) {
			return SLCacheUpdater.ThumbType.SMALL;
		}

	};

	public SLCacheUpdater.ImageAdapter getCacheAdapter() {
		return mCacheAdapter;
	}

	/**
	 * Refresh the cell thumbnail view at the given grid position, if its row
	 * is currently visible in the list
	 * 
	 * @param gridPosition
	 *            the grid position of the cell
	 * @param listView
	 *            the list showing the grid rows
	 */
	public void updateAtGridPosition(final int gridPosition,
			AbsListView listView) {
		// Finds the list position of the row that holds this grid position, then that row's child
		// among the visible rows. Rows off screen are skipped, because getView binds them again
		// when they are shown.
		int section = getSectionForGridPosition(gridPosition);
		int baseGridPosition = getGridPositionForSection(section);
		int itemIndex = gridPosition - baseGridPosition;
		SectionedIndex si = new SectionedIndex(section, itemIndex / mColumns);
		final int row = SectionedUtil.positionFromIndex(
				this, si);

		int childIndex = row - listView.getFirstVisiblePosition();
		if (childIndex < 0) {
			Log.i(TAG, "View scrolled out on top? updateAtGridPosition "
					+ gridPosition);
			return;
		}
		if (childIndex >= listView.getChildCount()) {
			Log.i(TAG, "View scrolled out at the bottom? updateAtGridPosition "
					+ gridPosition);
			return;
		}

		ViewGroup cells = (ViewGroup) listView.getChildAt(childIndex)
				.findViewById(R.id.Cells);
		if (cells == null) {
			// Check if for some reason the list is out of sync with with view
			// model?
			Log.w(TAG, "ViewModel and View out of sync? updateAtGridPosition "
					+ gridPosition);
			return;
		}

		// The cell sits at column itemIndex % mColumns: with 3 columns, item index 7 is in row 2,
		// cell 1.
		updateAtGridPosition(gridPosition, cells.getChildAt(itemIndex
				% mColumns));
	}

	/**
	 * Draws one cell. Negative positions are the empty cells that getView hid.
	 */
	public void updateAtGridPosition(final int gridPosition, View imageItem) {
		if (gridPosition < 0)
			return;

		Log.d(TAG, "updateAtGridPosition " + gridPosition);

		Holder holder = (Holder) imageItem.getTag();
		

		SLFile file = getFileAt(gridPosition);

		Drawable draw = mApplication.getSmallThumbFromCache(mRowIds[gridPosition]);
		// Without a cached thumbnail, the placeholder shows and the holder is flagged. A later
		// call that finds the thumbnail then fades it in over 200 ms instead of swapping it
		// abruptly.
		if (draw == null) {
			holder.image.setImageDrawable(mDefaultImage);
			holder.defaultImage = true;
		} else {
			holder.image.setImageDrawable(draw);

			if (holder.defaultImage) {
				Animation anim = new AlphaAnimation(0.0f, 1.0f);
				anim.setFillAfter(true);
				anim.setDuration(200);

				holder.image.startAnimation(anim);
				holder.defaultImage = false;
			}
		}

		// Selected items get the checked overlay, in its video variant for videos; unselected
		// videos get the video overlay, and other items get none.
		if (mSelectedList.contains(mRowIds[gridPosition])) {
			
			if (file != null && file.isVideo()) {
				holder.overlay.setImageDrawable(mCheckedVideoImage);
			} else {
				holder.overlay.setImageDrawable(mCheckedImage);
			}
		} else {
			if (file != null && file.isVideo()) {
				holder.overlay.setImageDrawable(mVideoOverlay);
			} else {
				holder.overlay.setImageDrawable(null);			
			}
		}
	}

	public void setOnItemClickListener(
			AdapterView.OnItemClickListener onItemClickListener) {
		mOnItemClickListener = onItemClickListener;
	}

	public void setOnItemLongClickListener(
			AdapterView.OnItemLongClickListener onItemLongClickListener) {
		mOnItemLongClickListener = onItemLongClickListener;
	}

	/**
	 * Per-cell tag written by getView. A gridPosition and itemPath of -1 mark a hidden cell, and
	 * defaultImage records whether the placeholder is showing.
	 */
	class Holder {
		ItemPath itemPath = new ItemPath();
		boolean defaultImage;
		ImageView image;
		ImageView overlay;
		int gridPosition;
	}

	/*
	 * Selections
	 */
	public void toggleSelectedGridPosition(int gridPosition) {

		// Only the set changes here; the caller has to redraw the cell, for example through
		// updateAtGridPosition, for the overlay to follow.
		if (mSelectedList.contains(mRowIds[gridPosition])) {
			mSelectedList.remove(mRowIds[gridPosition]);
		} else {
			mSelectedList.add(mRowIds[gridPosition]);
		}
	}

	public int selectedCount() {
		return mSelectedList.size();
	}

	/**
	 * Overlays already drawn keep showing the selection until their cells are bound again.
	 */
	public void removeSelects() {

		mSelectedList = new LinkedHashSet<Long>();

	}

	/**
	 * Results follow the order in which items were selected and are resolved through the database
	 * cache.
	 */
	public SLFile[] getSelectedItems() {
		SLFile[] r = new SLFile[mSelectedList.size()];

		Iterator<Long> selectedIt = mSelectedList.iterator();
		for (int i = 0; i < mSelectedList.size(); i++) {
			r[i] = mDatabase.get(selectedIt.next());
		}

		return r;
	}

	public long[] getSelectedItemIds() {
		long[] r = new long[mSelectedList.size()];

		Iterator<Long> selectedIt = mSelectedList.iterator();
		for (int i = 0; i < mSelectedList.size(); i++) {
			r[i] = selectedIt.next();
		}

		return r;
	}

	/**
	 * Each month table is loaded only while it is still empty, so repeat calls keep the first
	 * load.
	 */
	public static void initWithContext(Context context) {
		synchronized (sLongMonths) {
			if (sLongMonths.length == 0) {
				sLongMonths = context.getResources().getStringArray(
						R.array.long_month_names);
			}
		}
		synchronized (sShortMonths) {
			if (sShortMonths.length == 0) {
				sShortMonths = context.getResources().getStringArray(
						R.array.short_month_names);
			}
		}
	}

	/**
	 * Splits a group key on dashes and returns its first field together with the long month name
	 * for its second field; a second field of 03 selects index 2. A key without a second field, or
	 * with a month outside 1 to 12, throws.
	 */
	public static String[] getFormatedLabelnamesLongMonths(String idx) {
		String date[] = idx.split("-");
		int month = Integer.parseInt(date[1]);
		return new String[] { date[0], sLongMonths[month - 1] };
	}

	/**
	 * Uses the same split as the long form, but picks from the short month names.
	 */
	public static String[] getFormatedLabelnamesShortMonths(String idx) {
		String date[] = idx.split("-");
		int month = Integer.parseInt(date[1]);
		return new String[] { date[0], sShortMonths[month - 1] };
	}

}
