/*
 * Presents a raw list plus a fixed block of extra items as one read-only list. Reads, searches,
 * sublists and iterators all go through get, which either wraps a raw item on demand or returns a
 * prebuilt extra item. Wrappers are keyed by raw item in a weak map until releaseWrapperCache
 * disposes of them and empties it, so the next access wraps again.
 */
package ly.img.android.pesdk.backend.model

import java.util.WeakHashMap

import ly.img.android.pesdk.backend.model.chunk.Recyclable
import ly.img.android.pesdk.backend.model.chunk.Releasable
import ly.img.android.pesdk.backend.model.chunk.Resettable
import ly.img.android.pesdk.utils.DataSourceArrayList
import ly.img.android.pesdk.utils.IDataSource

/**
 * Read-only list view that lazily wraps the items of [list] with [wrap] (caching the wrappers),
 * followed by optional extra end items. Data source callbacks are forwarded to [list].
 */
open class DelegateWrapperList<RawType, WrapperType>(
    val list: List<RawType>,
    indexToExtraItem: ((index: Int) -> WrapperType)? = null,
    private val extraEndItemCount: Int = 0,
    val wrap: RawType.() -> WrapperType,
    val useEqualsInsteadOfSame: Boolean = true,
) : List<WrapperType>, IDataSource {
    /**
     * WeakHashMap matches keys by equals and hashCode, so equal raw items share one wrapper, and
     * an entry drops once its key is no longer strongly reachable.
     */
    private val wrapperValueCache = WeakHashMap<RawType, WrapperType?>()

    /**
     * Extra items are built once, here, for indices 0 until extraEndItemCount.
     */
    private val extraItems: List<WrapperType> = if (indexToExtraItem != null) {
        List(extraEndItemCount) {
            indexToExtraItem(it)
        }
    } else {
        ArrayList()
    }

    override val size: Int get() = list.size + extraEndItemCount

    /**
     * Indices past the raw list map into the extra items: with 3 raw items, index 4 returns
     * extraItems[1]; a negative index also lands here and throws.
     */
    override operator fun get(index: Int): WrapperType {
        val size = list.size
        return when {
            index in 0 until size -> {
                val rawType = list[index]
                itemCache(index, rawType)
            }
            else -> {
                extraItems[index - size]
            }
        }
    }

    /**
     * Only the first matching branch runs per wrapper (recycle before release before reset), then
     * all entries are cleared.
     */
    fun releaseWrapperCache() {
        wrapperValueCache.forEach {
            val value = it.value
            when (value) {
                is Recyclable -> value.recycle()
                is Releasable -> value.release()
                is Resettable -> value.reset()
            }
        }

        wrapperValueCache.clear()
    }

    /**
     * A cached null is treated as a miss, so wrap runs again for that item.
     */
    private fun itemCache(i: Int, o: RawType) = wrapperValueCache[o] ?: o.wrap().also {
        wrapperValueCache[o] = it
    }

    override fun isEmpty(): Boolean {
        return size < 1
    }

    /**
     * Copies into a new ArrayList, so the result is a snapshot rather than a view; (1, 3) yields
     * items 1 and 2, and toIndex below fromIndex fails on the negative capacity.
     */
    override fun subList(fromIndex: Int, toIndex: Int): List<WrapperType> {
        val es = ArrayList<WrapperType>(toIndex - fromIndex)
        for (i in 0 until toIndex - fromIndex) {
            es.add(get(fromIndex + i))
        }
        return es
    }

    /**
     * Comparing through get wraps and caches every raw item visited during the search.
     */
    override fun indexOf(element: WrapperType): Int {
        for (i in 0 until this.size) {
            if (get(i) == element) return i
        }
        return -1
    }

    override fun lastIndexOf(element: WrapperType): Int {
        for (i in this.size - 1 downTo 0) {
            if (get(i) == element) return i
        }
        return -1
    }

    override fun contains(element: WrapperType): Boolean = indexOf(element) != -1

    override fun containsAll(elements: Collection<WrapperType>): Boolean = elements.all(this::contains)

    override fun iterator(): ListIterator<WrapperType> = listIterator()

    override fun listIterator(): ListIterator<WrapperType> = listIterator(0)

    /**
     * The iterator does no bounds checks of its own; stepping past either end throws from get.
     */
    override fun listIterator(index: Int): ListIterator<WrapperType> =
        object : ListIterator<WrapperType> {
            private var currentIndex = index

            override fun next(): WrapperType = get(currentIndex++)

            override fun hasNext(): Boolean = size > currentIndex

            override fun nextIndex(): Int = currentIndex

            override fun previous(): WrapperType = get(--currentIndex)

            override fun hasPrevious(): Boolean = currentIndex > 0

            override fun previousIndex(): Int = currentIndex - 1
        }

    /**
     * Callbacks are forwarded only when the backing list is itself an IDataSource; otherwise both
     * calls do nothing.
     */
    override fun removeCallback(callback: DataSourceArrayList.Callback) {
        if (list is IDataSource) list.removeCallback(callback)
    }

    override fun addCallback(callback: DataSourceArrayList.Callback) {
        if (list is IDataSource) list.addCallback(callback)
    }
}
