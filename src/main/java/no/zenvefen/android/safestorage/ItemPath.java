/*
 * Identifies an item by a month index and an item index within that month, with value equality and
 * an order by month first, then item; (-1, -1) marks an undefined path.
 */
package no.zenvefen.android.safestorage;

public class ItemPath implements Comparable<ItemPath> {
    public static final ItemPath Undefined = new ItemPath(-1, -1);
    public int monthIndex;
    public int itemIndex;

    public ItemPath() {
        this(-1, -1);
    }

    public ItemPath(int monthIndex, int itemIndex) {
        this.monthIndex = monthIndex;
        this.itemIndex = itemIndex;
    }

    @Override
    public int compareTo(ItemPath other) {
        // Months are compared first and items only on a tie, e.g. (2, 5) before (3, 0) gives -1,
        // and (2, 5) against (2, 1) gives 1.
        return ((monthIndex < other.monthIndex) ? -1 :
            (monthIndex > other.monthIndex) ? 1 :
                ((itemIndex < other.itemIndex ? -1 :
                        (itemIndex > other.itemIndex ? 1 : 0))));
    }

    @Override
    public String toString() {
        return String.format("ItemPath(%d, %d)", monthIndex, itemIndex);
    }

    @Override
    public boolean equals(Object o) {
        // The instanceof test already rejects null, so any non-ItemPath or null argument returns
        // false.
        if (o == null || !(o instanceof ItemPath)) {
            return false;
        }
        ItemPath other = (ItemPath)o;
        return this.monthIndex == other.monthIndex && this.itemIndex == other.itemIndex;
    }

    @Override
    public int hashCode() {
        // Equal paths always hash equally; e.g. (1, 2) hashes to 104731.
        return monthIndex * 104729 /* prime */ + itemIndex;
    }
}
