/*
 * Shows one blend mode entry as a text label. Selection is marked by toggling the content holder's
 * selected flag and by scaling the whole item view. A click on the content holder dispatches
 * selection first and then the item click.
 */
package ly.img.android.pesdk.ui.viewholder;

import android.view.View;
import android.widget.TextView;

import androidx.annotation.Keep;

import ly.img.android.pesdk.ui.R;
import ly.img.android.pesdk.ui.adapter.DataSourceListAdapter;
import ly.img.android.pesdk.ui.panels.item.AbstractItem;

@Keep
public class BlendModeViewHolder
        extends DataSourceListAdapter.DataSourceViewHolder<AbstractItem, Void>
        implements View.OnClickListener {
    /**
     * These fields are public and not final, so other code can change the scales; a new value
     * applies at the next setSelectedState call.
     */
    public static float DESELECTED_SCALE_VALUE = 0.7777778f;
    /**
     * Evaluates to 1, so a selected item is drawn at full size.
     */
    public static float SELECTED_SCALE_VALUE = 9f / 9f;

    private final TextView textView;
    public final View contentHolder;

    @Keep
    public BlendModeViewHolder(View view) {
        super(view);
        textView = view.findViewById(R.id.label);
        contentHolder = view.findViewById(R.id.contentHolder);
        contentHolder.setOnClickListener(this);
    }

    @Override
    protected void bindData(AbstractItem dataSource) {
        itemView.setContentDescription(dataSource.getName());
        // The label view is optional in the layout. The content holder has no such check, so a
        // layout without it makes the constructor throw.
        if (textView != null) {
            textView.setText(dataSource.getName());
        }
    }

    @Override
    public void setSelectedState(boolean selectedState) {
        contentHolder.setSelected(selectedState);
        float scale = selectedState ? SELECTED_SCALE_VALUE : DESELECTED_SCALE_VALUE;
        itemView.setScaleX(scale);
        itemView.setScaleY(scale);
    }

    @Override
    public void onClick(View v) {
        dispatchSelection();
        dispatchOnItemClick();
    }
}
