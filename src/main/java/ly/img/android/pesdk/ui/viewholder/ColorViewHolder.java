/*
 * Shows one color swatch with an optional label and option icon, and keeps a selected pipette item
 * in step with the shared ColorPipetteState. bindData stores the bound item so the two event
 * handlers can reach it. The handlers act only while the content holder is selected and the holder
 * is attached, and only when that item is a ColorPipetteItem. The position handler copies the
 * pipette coordinates into the item. The color handler copies the smoothed color and then
 * dispatches an invalidate.
 */
package ly.img.android.pesdk.ui.viewholder;

import android.view.View;
import android.widget.TextView;

import androidx.annotation.Keep;

import ly.img.android.pesdk.annotations.OnEvent;
import ly.img.android.pesdk.backend.model.state.ColorPipetteState;
import ly.img.android.pesdk.ui.R;
import ly.img.android.pesdk.ui.adapter.DataSourceListAdapter;
import ly.img.android.pesdk.ui.panels.item.ColorItem;
import ly.img.android.pesdk.ui.panels.item.ColorPipetteItem;

@Keep
public class ColorViewHolder
        extends DataSourceListAdapter.DataSourceViewHolder<ColorItem, Void>
        implements View.OnClickListener {
    private final TextView textView;
    private final View colorView;

    public final View contentHolder;
    private final View itemOptionIcon;

    /**
     * Holds the item from the latest bindData. Before the first bind it is null, which fails the
     * instanceof checks in both handlers.
     */
    private ColorItem currentItem;

    /**
     * Field initializers run right after super(view), so the state handler is read once per
     * holder, before the constructor body.
     */
    private ColorPipetteState colorPipetteState = getStateHandler().getStateModel(ColorPipetteState.class);

    @Keep
    public ColorViewHolder(View view) {
        super(view);
        textView = view.findViewById(R.id.label);
        colorView = view.findViewById(R.id.colorView);
        contentHolder = view.findViewById(R.id.contentHolder);
        itemOptionIcon = view.findViewById(R.id.itemOptionIcon);
        contentHolder.setOnClickListener(this);
    }

    @Override
    protected void bindData(ColorItem dataSource) {
        currentItem = dataSource;
        itemView.setContentDescription(dataSource.getName());
        if (textView != null) {
            textView.setText(dataSource.getName());
        }
        if (colorView != null) {
            colorView.setBackgroundColor(dataSource.getData().getColor());
        }
    }

    @Override
    public void setSelectedState(boolean selectedState) {
        if (itemOptionIcon != null) {
            // The option icon shows only on the selected item and takes no layout space otherwise.
            itemOptionIcon.setVisibility(selectedState ? View.VISIBLE : View.GONE);
        }
        contentHolder.setSelected(selectedState);
    }

    @OnEvent("ColorPipetteState.POSITION")
    protected void onPositionChanged() {
        if (contentHolder.isSelected() && isAttached) {
            if (currentItem instanceof ColorPipetteItem) {
                ColorPipetteItem pipetteItem = ((ColorPipetteItem) currentItem);
                pipetteItem.setPipettePositionX(colorPipetteState.getPositionX());
                pipetteItem.setPipettePositionY(colorPipetteState.getPositionY());
            }
        }
    }

    @OnEvent("ColorPipetteState.SMOOTH_COLOR")
    protected void onColorValueChanged() {
        if (contentHolder.isSelected() && isAttached) {
            if (currentItem instanceof ColorPipetteItem) {
                ColorPipetteItem pipetteItem = ((ColorPipetteItem) currentItem);
                pipetteItem.setColor(colorPipetteState.getSmoothColor());

                // Only the color handler dispatches an invalidate; a position change updates the
                // item without one.
                dispatchInvalidate();
            }
        }
    }

    @Override
    public void onClick(View v) {
        dispatchSelection();
        dispatchOnItemClick();
    }
}
