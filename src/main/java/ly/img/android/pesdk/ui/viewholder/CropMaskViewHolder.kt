package ly.img.android.pesdk.ui.viewholder

import android.graphics.Bitmap
import android.view.View
import android.widget.TextView
import androidx.annotation.Keep
import ly.img.android.pesdk.backend.model.config.CropAspectAsset
import ly.img.android.pesdk.backend.model.state.AssetConfig
import ly.img.android.pesdk.linker.ConfigMap
import ly.img.android.pesdk.ui.adapter.DataSourceListAdapter
import ly.img.android.pesdk.ui.panels.item.CropAspectItem
import ly.img.android.pesdk.ui.panels.item.CropMaskItem
import ly.img.android.pesdk.ui.transform.R
import ly.img.android.pesdk.ui.view.CropMaskView
import kotlin.math.roundToInt

/**
 * Binds a crop mask item to a list row showing its name and a CropMaskView preview. Selection
 * state is shown on the content holder. A click raises selection first, then the item click.
 */
@Keep
open class CropMaskViewHolder @Keep constructor(v: View) :
    DataSourceListAdapter.DataSourceViewHolder<CropAspectItem, Bitmap>(v),
    View.OnClickListener {

    /**
     * The layout must provide R.id.contentHolder, since it is stored as non-null and gets the
     * click listener.
     */
    val contentHolder: View
    private val textView: TextView?
    private val maskImage: CropMaskView?

    private val assetConfig: AssetConfig = stateHandler.getSettingsModel(AssetConfig::class.java)
    private val cropAspectAssets: ConfigMap<CropAspectAsset> = assetConfig.getAssetMap(CropAspectAsset::class.java)

    init {
        contentHolder = v.findViewById(R.id.contentHolder)
        contentHolder.setOnClickListener(this)

        textView = v.findViewById(R.id.label)
        maskImage = v.findViewById(R.id.aspectImage)
    }

    override fun setSelectedState(isSelected: Boolean) {
        contentHolder.isSelected = isSelected
    }

    override fun onClick(v: View) {
        dispatchSelection()
        dispatchOnItemClick()
    }

    private var currentItemData: CropAspectItem? = null


    override fun createAsyncData(item: CropAspectItem?): Bitmap? {
        // Returns a 64 dp thumbnail, or null when there is no item.
        return item?.getThumbnailBitmap((64 * uiDensity).roundToInt())
    }


    override fun bindData(rawItem: CropAspectItem) {
        currentItemData = rawItem
        // Items that are not CropMaskItem leave the label text null.
        val item = rawItem as? CropMaskItem

        textView?.text = item?.getName(cropAspectAssets)
        maskImage?.visibility = View.VISIBLE
    }
}
