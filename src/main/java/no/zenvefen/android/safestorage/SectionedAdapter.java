/*
 * Declares what a sectioned data source supplies: observer registration, section counts, row
 * counts per section, and views for rows, section headers and an optional magic header.
 */
package no.zenvefen.android.safestorage;

import android.database.DataSetObserver;
import android.view.View;
import android.view.ViewGroup;

public interface SectionedAdapter {

    public abstract void registerDataSetObserver(DataSetObserver observer);

    public abstract void unregisterDataSetObserver(DataSetObserver observer);

    public abstract int getSectionCount();

    public abstract int getSectionRowCount(int section);

    public abstract View getView(int section, int row, View view, ViewGroup viewGroup);

    public abstract View getHeaderView(int section, int row, View view, ViewGroup viewGroup);

    /**
     * Returning null means no magic header is shown.
     */
    public abstract View getMagicHeader(View convertView, ViewGroup parent);

}
