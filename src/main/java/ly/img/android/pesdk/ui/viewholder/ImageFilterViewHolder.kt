/*
 * Binds a filter list item to a row that shows the filter's name, a rendered preview of the
 * filter, and an intensity value. The value is visible only while the row is selected and the
 * filter supports intensity. bindData looks up the filter asset, renders the preview and records
 * in showValue whether the filter is an intensity filter. setSelectedState reads that flag, so
 * bindData must run before it. The value text is refreshed from FilterSettings when the intensity
 * event fires.
 */
package ly.img.android.pesdk.ui.viewholder

import android.view.View
import android.widget.TextView

import androidx.annotation.Keep

import ly.img.android.PESDK
import ly.img.android.pesdk.annotations.OnEvent
import ly.img.android.pesdk.backend.filter.FilterAsset
import ly.img.android.pesdk.backend.model.state.AssetConfig
import ly.img.android.pesdk.backend.model.state.FilterSettings
import ly.img.android.pesdk.ui.adapter.DataSourceListAdapter
import ly.img.android.pesdk.ui.filter.R
import ly.img.android.pesdk.ui.panels.FilterPreviewView
import ly.img.android.pesdk.ui.panels.item.FilterItem

@Keep
open class ImageFilterViewHolder @Keep constructor(v: View) :
        DataSourceListAdapter.DataSourceViewHolder<FilterItem, Void>(v),
        View.OnClickListener {

    protected val contentHolder: View = v.findViewById(R.id.contentHolder)
    protected val labelTextView: TextView? = v.findViewById(R.id.label)
    protected val valueTextView: TextView? = v.findViewById(R.id.value)
    protected val filterPreviewView: FilterPreviewView? = v.findViewById(R.id.filterPreview)
    private val assetConfig = stateHandler.getSettingsModel(AssetConfig::class.java)
    /**
     * Written by bindData and read by setSelectedState; it is false until the first bind.
     */
    private var showValue = false

    init {
        contentHolder.setOnClickListener(this)
    }

    override fun bindData(data: FilterItem) {
        labelTextView?.text = data.getName()
        // When no asset matches, this block is skipped and the preview keeps whatever filter it
        // showed before.
        data.getData(assetConfig.getAssetMap(FilterAsset::class.java))?.also {
            filterPreviewView?.also { filterPreviewView ->
                filterPreviewView.filter = it
                filterPreviewView.render()
            }
        }

        // A missing asset gives null, which fails the type check, so the value stays hidden.
        showValue = data.getData(assetConfig.getAssetMap(FilterAsset::class.java)) is
                FilterAsset.FilterConfigIntensity
    }

    override fun setSelectedState(isSelected: Boolean) {
        valueTextView?.also {
            valueTextView.visibility =
                    if (isSelected && showValue) View.VISIBLE else View.INVISIBLE
        }
        contentHolder.setSelected(isSelected)
    }

    override fun onClick(v: View) {
        dispatchSelection()
        dispatchOnItemClick()
    }

    @OnEvent("FilterSettings.INTENSITY")
    open fun onValueChanged(filterSettings: FilterSettings) {
        valueTextView?.also {
            val string = PESDK.getAppResource().getString(R.string.pesdk_filter_text_intensityValue,
                    Math.round(filterSettings.intensity * 100))
            valueTextView.text = string
        }
    }
}
