package capture.app.widget.sectioned;

import android.database.DataSetObserver;
import android.view.View;
import android.view.ViewGroup;

public interface SectionedAdapter {

	int getSectionCount();

	/**
	 *
	 * @return The number of items in the section. >= 0;
	 */
	int getSectionItemCount(int section);

	/**
	 *
	 * @return The id of the section.
	 */
	int getSectionId(int section);

	/**
	 * Get the adapter item for the specific section and item position.
	 *
	 * @param position of the medias within the section. 0 <= position < getSectionItemCount(section)
	 * @return View corresponding to the data at the specified position.
	 */
	View getView(int section, int position, View convertView, ViewGroup parent);

	/**
	 *
	 * @param position 0 <= position < getSectionItemCount(section)
	 */
	long getItemId(int section, int position);

	/**
	 * Returns ids for count consecutive items of a section starting at position.
	 */
	long[] getItemIds(int section, int position, int count);

	void registerDataSetObserver(DataSetObserver observer);
	void unregisterDataSetObserver(DataSetObserver observer);

	/**
	 * Supplies the header view drawn for a section.
	 */
	View getHeaderView(int section, int position, View convertView, ViewGroup parent);
}
