/*
 * Previews a font by drawing the shared preview text in that font above the item's name. The item
 * is resolved to a FontAsset through the asset map from AssetConfig. For local fonts, bindData
 * applies the typeface at once. createAsyncData loads the typeface, and the two-argument bindData
 * applies it. A click dispatches the item click before selection, which is the reverse of the
 * blend mode, color and default holders.
 */
package ly.img.android.pesdk.ui.viewholder;

import android.graphics.Typeface;
import android.view.View;
import android.widget.TextView;

import androidx.annotation.Keep;

import ly.img.android.pesdk.backend.model.config.FontAsset;
import ly.img.android.pesdk.backend.model.state.AssetConfig;
import ly.img.android.pesdk.ui.adapter.DataSourceListAdapter;
import ly.img.android.pesdk.ui.panels.item.FontPreviewItem;
import ly.img.android.pesdk.ui.text.R;

@Keep
public class FontPreviewViewHolder
        extends DataSourceListAdapter.DataSourceViewHolder<FontPreviewItem, Typeface>
        implements View.OnClickListener {
    private final TextView textView;
    private final TextView labelView;
    private final View contentHolder;
    private AssetConfig assetConfig;

    @Keep
    public FontPreviewViewHolder(View view) {
        super(view);
        textView = view.findViewById(R.id.text);
        labelView = view.findViewById(R.id.label);
        contentHolder = view.findViewById(R.id.contentHolder);
        contentHolder.setOnClickListener(this);

        // Read once in the constructor from the inherited stateHandler. Both the async step and
        // bindData look up fonts through this config.
        assetConfig = stateHandler.getSettingsModel(AssetConfig.class);
    }

    @Override
    protected Typeface createAsyncData(FontPreviewItem dataSource) {
        FontAsset fontAsset = dataSource
                .getData(assetConfig.getAssetMap(FontAsset.class));
        return fontAsset.getTypeface();
    }

    @Override
    protected void bindData(FontPreviewItem dataSource) {
        FontAsset fontAsset = dataSource
                .getData(assetConfig.getAssetMap(FontAsset.class));
        if (fontAsset.isLocalAsset()) {
            textView.setTypeface(fontAsset.getTypeface());
        }

        // currentPreviewText is a static field on FontAsset, so every font row shows the same
        // text.
        textView.setText(FontAsset.currentPreviewText);
        labelView.setText(dataSource.getName());
    }

    @Override
    protected void bindData(FontPreviewItem dataSource, Typeface data) {
        super.bindData(dataSource, data);

        textView.setTypeface(data);
    }

    @Override
    public void setSelectedState(boolean selectedState) {
        contentHolder.setSelected(selectedState);
    }

    @Override
    public void onClick(View v) {
        dispatchOnItemClick();
        dispatchSelection();
    }
}
