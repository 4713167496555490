/*
 * A placeholder holder for divider rows: it binds no data, ignores selection and sets no click
 * listener.
 */
package ly.img.android.pesdk.ui.viewholder;

import android.view.View;

import androidx.annotation.Keep;

import ly.img.android.pesdk.ui.adapter.DataSourceListAdapter;

@Keep
public class DividerViewHolder
        extends DataSourceListAdapter.DataSourceViewHolder<Object, Void>{
    @Keep
    public DividerViewHolder(View view) {
        super(view);
    }

    @Override
    public void setSelectedState(boolean selected) {
        /* Divider is no selectable item*/
    }

    /**
     * The Object type parameter lets any data source be bound, because bindData never reads it.
     */
    @Override
    protected void bindData(Object dataSource) {
        /* Divider has no Data */
    }
}
