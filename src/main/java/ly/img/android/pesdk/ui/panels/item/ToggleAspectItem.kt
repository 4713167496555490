/*
 * Groups several crop aspect items behind one list entry that cycles through them. currentIndex
 * selects the active item, and the name, id, data and current item all delegate to it. next()
 * advances it with wraparound, and setById jumps to a known id. idIndexMap is built lazily from
 * items on first use. The item list is parceled after the superclass fields and rebuilt from the
 * Parcel.
 */
package ly.img.android.pesdk.ui.panels.item

import android.os.Parcel
import android.os.Parcelable
import ly.img.android.pesdk.backend.model.config.AbstractAsset
import ly.img.android.pesdk.backend.model.config.CropAspectAsset
import ly.img.android.pesdk.linker.ConfigMap
import ly.img.android.pesdk.ui.adapter.DataSourceListAdapter
import ly.img.android.pesdk.ui.transform.R
import ly.img.android.pesdk.ui.viewholder.CropViewHolder
import ly.img.android.pesdk.utils.DataSourceArrayList.Companion.createTypedDataSourceArrayList

open class ToggleAspectItem : CropAspectItem, ToggleableItem<CropAspectItem> {

    private var currentIndex = 0
    /**
     * Maps each item id to its index. With duplicate ids the later index wins, because the loop
     * overwrites the earlier entry.
     */
    private val idIndexMap: HashMap<String, Int> by lazy {
        val map = hashMapOf<String, Int>()
        for ((i, item) in items.withIndex()) {
            map[item.id] = i
        }
        map
    }

    override fun getIds(): Set<String> = idIndexMap.keys

    /**
     * An id not in the map leaves currentIndex unchanged.
     */
    override fun setById(id: String) {
        val index = idIndexMap[id]
        if (index != null) {
            currentIndex = index
        }
    }

    override fun includesId(id: String?) = idIndexMap.containsKey(id)

    @JvmField
    internal val items: List<CropAspectItem>

    constructor(vararg items: CropAspectItem) : this(items.toList())

    /**
     * currentIndex is not parceled, so a restored item starts at the first entry.
     */
    protected constructor(parcel: Parcel) : super(parcel) {
        items = parcel.createTypedDataSourceArrayList(CropAspectItem::class.java.classLoader)
    }

    /**
     * items[0] must exist, so an empty list throws here. The superclass gets the first item's id,
     * which matches the starting currentIndex of 0.
     */
    protected constructor(items: List<CropAspectItem>) : super(items[0].id) {
        this.items = items
    }

    override fun getLayout(): Int {
        return R.layout.imgly_list_item_crop_toggle
    }

    override fun getName(cropAspectMap: ConfigMap<CropAspectAsset>): String? {
        // Builds a "width : height" name from the current asset only when no name is set yet. The
        // final call then returns the current item's name.
        if (getName() == null) {
            // Only the current item receives the built name. For example, an asset with cropWidth
            // 16 and cropHeight 9 gives "16 : 9".
            getData(cropAspectMap)?.let { assetAspect ->
                items[currentIndex].setName("${assetAspect.cropWidth} : ${assetAspect.cropHeight}")
            }
        }
        return getName()
    }

    override fun next() {
        // With 3 items the index runs 0, 1, 2 and then back to 0.
        currentIndex = (currentIndex + 1) % items.size
    }

    override fun getName(): String? {
        return items[currentIndex].getName()
    }

    override fun <T : AbstractAsset> getData(map: ConfigMap<T>?) = items[currentIndex].getData(map)

    override fun getCurrentItem(): CropAspectItem {
        return items[currentIndex]
    }

    override fun getId(): String {
        return items[currentIndex].id
    }

    override fun writeToParcel(dest: Parcel, flags: Int) {
        super.writeToParcel(dest, flags)
        dest.writeList(items)
    }

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (javaClass != other?.javaClass) return false
        if (!super.equals(other)) return false

        other as ToggleAspectItem

        if (items != other.items) return false

        return true
    }

    override fun hashCode(): Int {
        var result = super.hashCode()
        result = 31 * result + items.hashCode()
        return result
    }

    override fun describeContents(): Int = 0


    override fun isSelectable() = true
    override fun getViewHolderClass(): Class<out DataSourceListAdapter.DataSourceViewHolder<*, *>> = CropViewHolder::class.java

    companion object CREATOR : Parcelable.Creator<ToggleAspectItem> {
        override fun createFromParcel(parcel: Parcel): ToggleAspectItem {
            return ToggleAspectItem(parcel)
        }

        override fun newArray(size: Int): Array<ToggleAspectItem?> {
            return arrayOfNulls(size)
        }
    }

}
