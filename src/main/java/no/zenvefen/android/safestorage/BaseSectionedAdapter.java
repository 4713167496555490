/*
 * Base for sectioned adapters that keeps its own list of data-set observers and an optional magic
 * header layout. Changing the layout notifies every observer. getMagicHeader reuses the given view
 * or inflates the layout through the activity's inflater.
 */
package no.zenvefen.android.safestorage;

import android.app.Activity;
import android.content.Context;
import android.database.DataSetObserver;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.List;

public abstract class BaseSectionedAdapter implements SectionedAdapter {

    public static final int LAYOUT_ID_NO_MAGIC_HEADER = -1;

    /**
     * A list, not a set: registering one observer twice makes it notified twice, and unregistering
     * removes only one occurrence.
     */
    private List<DataSetObserver> _observers = new ArrayList<>();
    protected int mMagicHeaderLayoutId = LAYOUT_ID_NO_MAGIC_HEADER;
    protected Activity mContext;

    @SuppressWarnings("unused")
    private BaseSectionedAdapter() {}

    protected BaseSectionedAdapter(Activity context) {
        super();
        this.mContext = context;
    }

    @Override
    public void registerDataSetObserver(DataSetObserver observer) {
        _observers.add(observer);
    }

    @Override
    public void unregisterDataSetObserver(DataSetObserver observer) {
        _observers.remove(observer);
    }

    public void notifyDataSetChanged() {
        for (DataSetObserver observer : _observers) {
            observer.onChanged();
        }
    }

    /* Magic header */
    public void setMagicHeaderLayoutId(int layoutId) {
        mMagicHeaderLayoutId = layoutId;
        notifyDataSetChanged();
    }

    @Override
    public View getMagicHeader(View view, ViewGroup parent) {
        // A view is reused only when its id equals the layout resource id. Otherwise a fresh view
        // is inflated, or null is returned when no header layout is set.
        if (view == null || view.getId() != mMagicHeaderLayoutId) {
            if (mMagicHeaderLayoutId < 0) return null;
            LayoutInflater inflater = (LayoutInflater)mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            view = inflater.inflate(mMagicHeaderLayoutId, parent, false);
        }
        return view;
    }
}
