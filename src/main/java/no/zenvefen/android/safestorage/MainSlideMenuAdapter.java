/*
 * A list adapter for the side menu. It shows one TextView per string and marks chosen positions as
 * disabled. Disabled positions use a separate layout and view type, so the list never recycles an
 * enabled row's view for a disabled row or the other way round.
 */
package no.zenvefen.android.safestorage;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.comoyo.capture.R;

import java.util.HashSet;

public class MainSlideMenuAdapter extends BaseAdapter {

	private Context mContext;
	/**
	 * Holds the caller's array directly, so setItem changes that same array.
	 */
	private String[] mItems;
	private HashSet<Integer> mDisabledItems;
	
	/**
	 * Each entry in disabled_items is a position to disable. Duplicates collapse in the set.
	 */
	public MainSlideMenuAdapter(Context c, String[] items, int[] disabled_items) {
		mContext = c;
		mItems = items;
		mDisabledItems = new HashSet<Integer>();
		for(int di : disabled_items) {
			mDisabledItems.add(di);
		}
	}
	public MainSlideMenuAdapter(Context c, String[] items) {
		mContext = c;
		mItems = items;
		mDisabledItems = new HashSet<Integer>();
	}
	
	@Override
	public int getCount() {
		return mItems.length;
	}
	/**
	 * Does not notify observers, so a visible list shows the new text only after it redraws, for
	 * example after notifyDataSetChanged.
	 */
	public void setItem(String text, int itemIndex)
	{
		mItems[itemIndex] = text;
	}


	@Override
	public Object getItem(int location) {
		return mItems[location];
	}

	@Override
	public int getItemViewType(int position) {
		//Return one of the two view_types
		return isEnabled(position) ? 0 : 1;	
	}
	@Override
	public int getViewTypeCount() {
		// Two kinds of items, enabled and disabled
		return 2;
	}
	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		TextView view;
		// A recycled view already has the right layout for this position's type; only its text is
		// replaced.
		if(convertView != null)
			view = (TextView) convertView;
		else
		{
			LayoutInflater vi = (LayoutInflater)mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			if(isEnabled(position))
				view = (TextView) vi.inflate(R.layout.left_menu_item,parent,false);
			else
				view = (TextView) vi.inflate(R.layout.left_menu_item_disabled,parent,false);
		}
		view.setText((String) getItem(position));
		return view;
	}
	@Override
	public boolean isEnabled(int position) {
		return !mDisabledItems.contains(position);
	}
	
}
