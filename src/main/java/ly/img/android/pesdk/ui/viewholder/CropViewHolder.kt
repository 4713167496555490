/*
 * Binds a crop-aspect list item to its row and picks one of three visuals: a static icon, a
 * thumbnail bitmap built on demand, or a drawn aspect shape. The single-argument bindData stores
 * the item for later clicks, resolves toggle items to their current variant, and sets the label
 * and visibility of each view. createAsyncData builds a bitmap only when the item has no static
 * thumbnail, and the two-argument bindData then puts that bitmap into the icon. Clicks on
 * contentHolder go through onClick, which can advance a toggle before reporting the selection and
 * the click.
 */
package ly.img.android.pesdk.ui.viewholder

import android.graphics.Bitmap
import android.view.View
import android.widget.TextView

import androidx.annotation.Keep

import kotlin.math.roundToInt

import ly.img.android.pesdk.backend.model.config.CropAspectAsset
import ly.img.android.pesdk.backend.model.state.AssetConfig
import ly.img.android.pesdk.linker.ConfigMap
import ly.img.android.pesdk.ui.adapter.DataSourceListAdapter
import ly.img.android.pesdk.ui.panels.item.CropAspectItem
import ly.img.android.pesdk.ui.panels.item.ToggleAspectItem
import ly.img.android.pesdk.ui.transform.R
import ly.img.android.pesdk.ui.view.CropAspectView
import ly.img.android.pesdk.ui.widgets.ImageSourceView

@Keep
open class CropViewHolder @Keep constructor(v: View) :

    DataSourceListAdapter.DataSourceViewHolder<CropAspectItem, Bitmap>(v),
    View.OnClickListener {

    val contentHolder: View = v.findViewById<View>(R.id.contentHolder).apply {
        setOnClickListener(this@CropViewHolder)
    }

    private val textView: TextView? = v.findViewById(R.id.label)
    private val iconView: ImageSourceView? = v.findViewById(R.id.icon)
    private val aspectImage: CropAspectView? = v.findViewById(R.id.aspectImage)

    private val assetConfig =
        stateHandler.getSettingsModel(AssetConfig::class.java)
    private val cropAspectAssets: ConfigMap<CropAspectAsset> = assetConfig.getAssetMap(CropAspectAsset::class.java)

    /**
     * Set by bindData so onClick can see which item this row shows; it stays null until the first
     * bind.
     */
    private var currentItemData: CropAspectItem? = null

    override fun setSelectedState(isSelected: Boolean) {
        contentHolder.setSelected(isSelected)
    }

    override fun onClick(v: View) {
        // Only a row that is already selected advances its toggle, so a first click just selects
        // the row.
        if (contentHolder.isSelected) {
            val data = currentItemData
            // A second click on a selected toggle item switches it to its next state
            if (data is ToggleAspectItem) {
                data.next()
                dispatchInvalidate()
            }
        }

        dispatchSelection()
        dispatchOnItemClick()
    }

    /**
     * Generates the thumbnail bitmap for items without a static thumbnail, otherwise returns null.
     */
    override fun createAsyncData(
        item: CropAspectItem
    ): Bitmap? {

        if (!item.hasStaticThumbnail()) {
            // The pixel size scales 64 by the display density, so a density of 2.0 gives 128 and
            // 1.5 gives 96.
            return item.getThumbnailBitmap((64 * uiDensity).roundToInt())
        }
        return null
    }

    override fun bindData(rawItem: CropAspectItem) {
        currentItemData = rawItem
        // For a toggle item, the label and visuals follow the variant returned by getCurrentItem,
        // not the toggle wrapper itself.
        val item = if (rawItem is ToggleAspectItem) rawItem.getCurrentItem() else rawItem

        textView?.text = item.getName(cropAspectAssets)

        if (item.hasStaticThumbnail()) {
            iconView?.visibility = View.VISIBLE
            iconView?.setImageSource(item.getThumbnailSource())
            aspectImage?.visibility = View.INVISIBLE
        } else {
            iconView?.visibility = View.INVISIBLE
            aspectImage?.also {
                // If no matching asset is found, FREE_CROP is used instead, which hides the aspect
                // shape.
                val data = item.getData(cropAspectAssets) ?: CropAspectAsset.FREE_CROP
                if (data.isFreeCrop) {
                    // Free crop has no fixed ratio to draw, so the shape view is hidden rather
                    // than showing a stale aspect.
                    aspectImage.visibility = View.INVISIBLE
                } else {

                    aspectImage.aspect = data.aspect.toFloat()
                    aspectImage.visibility = View.VISIBLE
                }
            }
        }
    }


    override fun bindData(item: CropAspectItem, bitmap: Bitmap) {
        iconView?.setImageBitmap(bitmap)
    }

}
