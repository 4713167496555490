package ly.img.android.pesdk.ui.panels.item

import android.os.Parcel
import android.os.Parcelable
import kotlin.math.roundToInt
import ly.img.android.PESDK
import ly.img.android.pesdk.ui.R
import ly.img.android.pesdk.ui.adapter.DataSourceListAdapter
import ly.img.android.pesdk.ui.viewholder.SpaceFillViewHolder
import ly.img.android.pesdk.utils.DataSourceArrayList

/**
 * Option without an icon, title or any click event. These items are used to hole table in an option grid.
 */
open class SpaceItem : OptionItem {

    /**
     * The density is read when the item is constructed and stays fixed for the item's lifetime.
     */
    private val uiDensity: Float = PESDK.getAppResource().displayMetrics.density

    /**
     * The size of the empty item in density independent pixel.
     */
    var sizeInDp: Int = 1

    /**
     * Return the empty item layout.
     * @return The empty item layout resource.
     */
    override fun getLayout(): Int = R.layout.imgly_list_item_space

    /**
     * Creates a new SpaceItem that has no icon or title or any other listener.
     * @param sizeInDp The size of the item, in density independent pixel.
     */
    constructor(sizeInDp: Int = DEFAULT_SPACE_ITEM_SIZE_IN_DP) : super(-1) {
        this.sizeInDp = sizeInDp
    }

    /**
     * Converts dp to px. For example, 48 dp at density 2.75 gives 132 px.
     */
    open fun getSize(): Int = (sizeInDp * uiDensity).roundToInt()

    override fun hashCode(): Int {
        var result = sizeInDp.hashCode()
        // The hash includes density, so the same dp size hashes differently on different screens.
        result = 31 * result + uiDensity.hashCode()
        return result
    }

    override fun writeToParcel(dest: Parcel, flags: Int) {
        super.writeToParcel(dest, flags)
        dest.writeInt(sizeInDp)
    }

    override fun equals(other: Any?): Boolean {
        return this === other
    }

    override fun getViewHolderClass(): Class<out DataSourceListAdapter.DataSourceViewHolder<*, *>> {
        return SpaceFillViewHolder::class.java
    }

    /**
     * This item is never selectable.
     * @return Always false.
     */
    override fun isSelectable(): Boolean = false

    /**
     * The constructor to initialize this component from a Parcel. This is for
     * component to component data transfer and saving the instance state.
     * @param parcel The Parcel to init the instance with.
     */
    protected constructor(parcel: Parcel) : super(parcel) {
        // Reads the size after super(parcel), matching the write order in writeToParcel.
        sizeInDp = parcel.readInt()
    }

    companion object {
        @JvmField
        var DEFAULT_SPACE_ITEM_SIZE_IN_DP = 48

        @JvmField
        val CREATOR: Parcelable.Creator<SpaceItem> = object : Parcelable.Creator<SpaceItem> {
            override fun newArray(size: Int): Array<SpaceItem?> = arrayOfNulls(size)

            override fun createFromParcel(source: Parcel): SpaceItem {
                return SpaceItem(source)
            }
        }

        /**
         * Fills [list] with the items of [groups], pads shorter groups with [SpaceItem]s
         * and separates the groups with [SpaceFillItem]s.
         */
        fun <T : AbstractItem> fillListSpacedByGroups(
            itemSystemSize: Int = DEFAULT_SPACE_ITEM_SIZE_IN_DP,
            list: DataSourceArrayList<T>,
            groups: List<List<T>>) {

            var maxGroupSize = 0
            for (subList in groups) maxGroupSize = Math.max(maxGroupSize, subList.size)

            // This is the middle group index and may be fractional. For example, 4 groups give
            // 1.5, so no group matches it exactly.
            val lastIndex: Float = (groups.size - 1) / 2f
            list.clear()

            @Suppress("UNCHECKED_CAST")
            val dest = list as DataSourceArrayList<AbstractItem>

            for ((index, subList) in groups.withIndex()) {
                // This is the padding needed to match the longest group. For example, max 5 and
                // size 3 with 48 gives 96.
                var sizeDiff: Int = (maxGroupSize - subList.size) * itemSystemSize
                if (sizeDiff >= 1) {
                    when (index.toFloat()) {
                        // The exact middle group splits its padding into halves on both sides.
                        // Groups after the middle pad before their items, and groups before the
                        // middle pad after them.
                        lastIndex -> {
                            sizeDiff /= 2
                            dest.add(SpaceItem(sizeDiff))
                        }
                        in lastIndex..Float.POSITIVE_INFINITY -> if (sizeDiff >= 1) {
                            dest.add(SpaceItem(sizeDiff))
                        }
                    }
                }
                for (item in subList) {
                    // A null entry is drawn as an empty slot with the size of a single item.
                    if (item != null) dest += item
                    else dest += SpaceItem(itemSystemSize)
                }
                if (sizeDiff >= 1) {
                    when (index.toFloat()) {
                        lastIndex -> dest.add(SpaceItem(sizeDiff))
                        in Float.NEGATIVE_INFINITY..lastIndex -> if (sizeDiff >= 1) {
                            dest.add(SpaceItem(sizeDiff))
                        }
                    }
                }
                if (index < groups.size - 1) {
                    // Flexible fillers go only between groups, never after the last group.
                    dest += SpaceFillItem(1)
                }
            }
        }
    }
}
