package ly.img.android.pesdk.ui.panels.item

import android.os.Parcel
import android.os.Parcelable
import ly.img.android.pesdk.ui.R
import ly.img.android.pesdk.ui.adapter.DataSourceListAdapter
import ly.img.android.pesdk.ui.viewholder.SpaceFillViewHolder

/**
 * Option without an icon, title or any click event. These items are used to hole table in an option
 * grid.
 */
class SpaceFillItem : SpaceItem {

    var weight: Int = 1
        private set
    private var allWeights: Int = 1
    private var spaceRemaining: Int = 0

    /**
     * Creates a new SpaceFillItem that has no icon or title or any other listener.
     *
     * @param weight The weight of the addition systemSpace. This space can be spread across multiple items.
     */
    constructor(weight: Int) : super(-1) {
        this.weight = weight
    }

    // Share of the remaining space, by weight.
    override fun getSize(): Int {
        // Integer division truncates. For example, 100 px remaining split by weights 1 and 2 gives
        // 100*1/3=33 and 100*2/3=66, so 1 px is lost. allWeights must not be 0.
        return spaceRemaining * weight / allWeights
    }

    /**
     * Return the empty item layout.
     *
     * @return The empty item layout resource.
     */
    override fun getLayout(): Int {
        return R.layout.imgly_list_item_space
    }

    /**
     * Reset all space fill to default
     */
    fun reset() {
        weight = 1
        allWeights = 1
        // After a reset, getSize returns 0 until setSpaceRemaining is called again.
        spaceRemaining = 0
    }

    /**
     * To set the remaining space
     * @param spaceRemaining The remaining space
     * @param allWeights The sum of all weights
     */
    fun setSpaceRemaining(spaceRemaining: Int, allWeights: Int) {
        this.spaceRemaining = spaceRemaining
        this.allWeights = allWeights
    }

    override fun hashCode(): Int {
        var result = super.hashCode()
        result = 31 * result + weight
        result = 31 * result + allWeights
        result = 31 * result + spaceRemaining
        return result
    }

    override fun equals(other: Any?): Boolean {
        // Identity equality, so two fillers with the same sizes are still distinct list entries.
        return this === other
    }

    override fun getViewHolderClass(): Class<out DataSourceListAdapter.DataSourceViewHolder<*, *>> {
        return SpaceFillViewHolder::class.java
    }

    /**
     * This item is never selectable.
     *
     * @return Always false.
     */
    override fun isSelectable(): Boolean {
        return false
    }

    /**
     * The constructor to initialize this component from a Parcel. This is for
     * component to component data transfer and saving the instance state.
     *
     * @param parcel The Parcel to init the instance with.
     */
    protected constructor(parcel: Parcel) : super(parcel) {
        // The weight and the layout share are not parcelled. A restored item has weight 1 and no
        // remaining space until setSpaceRemaining is called.
        allWeights = 1
        weight = allWeights
    }

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<SpaceFillItem> = object : Parcelable.Creator<SpaceFillItem> {
            override fun newArray(size: Int): Array<SpaceFillItem?> = arrayOfNulls(size)

            override fun createFromParcel(source: Parcel): SpaceFillItem {
                return SpaceFillItem(source)
            }
        }
    }
}
