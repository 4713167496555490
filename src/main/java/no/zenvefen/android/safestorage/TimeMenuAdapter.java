package no.zenvefen.android.safestorage;

import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.comoyo.capture.R;

import java.util.ArrayList;
import java.util.Collections;

/**
 * 
 * Adapter for menu time navigator panel
 * 
 */
public class TimeMenuAdapter extends BaseAdapter {

	private static final String TAG = "TimeMenuAdapter";
	
	// list for months
	private ArrayList<String> mMonths;
	// list for years
	private ArrayList<String> mYears;

	// indexes of months
	private ArrayList<Integer> mMonthIndexes;

	// indexes of years
	private ArrayList<Integer> mYearIndexes;

	private Context mContext;

	// index of selected position, -1 when nothing is selected
	private int mSelectedIndex=-1;

	// color for selected month
	private int mSelectedColor;
	

	/**
	 * Month and year menu 
	 */
	public TimeMenuAdapter(Context context,String[] sectionName) {
		mContext=context;
		mSelectedColor=mContext.getResources().getColor(R.color.select_color);
		initData(sectionName);
	}

	/**
	 * Builds one flat list where each year header comes before its months. Sections must arrive
	 * grouped by year, because a year that appears again later gets a second header. For example,
	 * Jan 2012, Feb 2012, Jan 2013 give 0 = 2012, 1 = Jan, 2 = Feb, 3 = 2013, 4 = Jan.
	 */
	public void initData(String[] sectionNames) {
		// initialize arrays
		mMonths = new ArrayList<String>();
		mYears = new ArrayList<String>();
		mMonthIndexes = new ArrayList<Integer>();
		mYearIndexes = new ArrayList<Integer>();

		// generate the arrays
		int idx=0;
		String currentYear = "";
		for (int i = 0; i < sectionNames.length; i++) {
			
			String[] yearAndMonth=SectionedTimelineAdapter.getFormatedLabelnamesShortMonths(sectionNames[i]);

			// new year
			if (!yearAndMonth[0].equals(currentYear)) {
				mYears.add(yearAndMonth[0]);
				// Here size()+i equals idx, the header's own position. For the third section
				// starting 2013, one earlier header gives 1+2 = 3.
				mYearIndexes.add(mYearIndexes.size()+i);
				currentYear = yearAndMonth[0];
				idx++;
			}

			// add month
			mMonths.add(yearAndMonth[1]);
			mMonthIndexes.add(idx++);
		}

	}

	/**
	 * Returns index of the specified section name based on given position of
	 * history menu item
	 */
	public int getSectionForPosition(int position) {

		// The search needs mYearIndexes sorted, which holds because positions are added in
		// increasing order. A header returns its year index. A month returns the insertion point,
		// which is the number of headers before it.
		int pos = Collections.binarySearch(mYearIndexes, new Integer(position));

		// if position does not exist in array
		if (pos < 0)
			pos = -pos - 1;

		return pos;

	}
	
	/**
	 * Returns position of month (position in view list)
	 * 
	 * @param index
	 *            index of name (0-based)
	 * @return position of name
	 */
	public int getPositionForMonth(int index) {
		return mMonthIndexes.get(index);
	}

	@Override
	public int getCount() {
		return mMonths.size() + mYears.size();
	}

	/**
	 * Subtracting the headers before a month gives its month index. Position 4 has two headers
	 * before it, so it is month 2.
	 */
	public int getSectionNameIndex(int position) {
		return position - getSectionForPosition(position);
	}

	@Override
	public Object getItem(int position) {
		return (isSeparator(position)) ? mYears.get(getSectionForPosition(position)) : mMonths.get(getSectionNameIndex(position));
	}

	private boolean isSeparator(int position) {
		return (Collections.binarySearch(mYearIndexes,
				new Integer(position)) > -1);
	}

	@Override
	public int getItemViewType(int position) {
		return isSeparator(position) ? 1 : 0;
	}

	@Override
	public int getViewTypeCount() {
		return 2;
	}

	@Override
	public boolean isEnabled(int position) {
		return !isSeparator(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	/**
	 * Set the position as selected
	 */
	public boolean setSelected(int position) {
		if (mSelectedIndex==position) {
			return false;
		}
		else {
			mSelectedIndex=position;
			return true;
		}
	}

	@Override
	public View getView(int position, View v, ViewGroup parent) {

		TextView textview = null;

		String label = (String)getItem(position);

		// A recycled view already has the right layout because getItemViewType keeps headers and
		// months apart.
		if (v != null)
			textview = (TextView)v;

		else {

			LayoutInflater vi = (LayoutInflater)mContext
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

			// year
			if (isSeparator(position))
				textview = (TextView)vi.inflate(
						R.layout.time_menu_year_item, parent, false);

			// month
			else
				textview = (TextView) vi.inflate(
						R.layout.time_menu_month_item, parent, false);
		}

		textview.setText(label);
		
		if (mSelectedIndex==position) {
			textview.setBackgroundColor(mSelectedColor);
			Log.d(TAG, "generated selected view for "+position);
		}
		else {
			// Clears the background so a recycled view does not keep the selected color.
			textview.setBackgroundColor(0);
		}

		return textview;

	}

}
