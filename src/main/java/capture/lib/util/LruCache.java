/*
 * Bounded key-value cache with two recency lists: a new key enters singleUse, and a later put or
 * get moves it to the tail of multiUse. When the cache is full, the oldest singleUse entry is
 * evicted if that list holds at least maxSingleUse entries; otherwise the oldest multiUse entry
 * goes. Keys used repeatedly are thus shielded from a burst of one-off keys. Every public method
 * locks on the cache instance.
 */
package capture.lib.util;

import java.util.HashMap;

public class LruCache<K, V> {
    private final HashMap entries = new HashMap();
    private final IntrusiveList singleUse;
    private final IntrusiveList multiUse;
    private final int maxSize;
    private final int maxSingleUse;

    public LruCache(int maxSize, float singleUseFraction) {
        this.maxSize = maxSize;
        // For example, maxSize 10 and fraction 0.3 give maxSingleUse 3; a fraction of 0 or 1
        // merges the two lists into a plain LRU.
        this.maxSingleUse = Math.round(maxSize * singleUseFraction);
        this.singleUse = new IntrusiveList();

        // if maxSingleUse is 0 or maxSize, then singleUse and multiUse can be the same list
        if (maxSingleUse <= 0 || maxSingleUse >= maxSize)
            this.multiUse = singleUse;
        else
            this.multiUse = new IntrusiveList();
    }

    synchronized public void clear() {
        entries.clear();
        singleUse.clear();
        multiUse.clear();
    }

    public synchronized void put(K key, V value) {
        Entry entry = (Entry)entries.get(key);
        if (entry == null) {
            if (entries.size() == maxSize) {
                // cache is full - discard oldest entry
                IntrusiveList list = (singleUse.size() >= maxSingleUse) ? singleUse : multiUse;
                // first() is the least recently touched entry of the chosen list.
                Entry toDiscard = (Entry)list.first();
                entries.remove(toDiscard.key);
                toDiscard.unlink();
            }

            entry = new Entry(key);
            entries.put(key, entry);
            singleUse.addLast(entry);
        } else {
            entry.unlink();
            multiUse.addLast(entry);
        }

        // The value is replaced both for a new entry and for an existing key.
        entry.value = value;
    }

    @SuppressWarnings("unchecked")
    public synchronized V get(K key) {
        Entry entry = (Entry)entries.get(key);
        if (entry != null) {
            entry.unlink();
            multiUse.addLast(entry);
            return (V) entry.value;
        } else {
            return null;
        }
    }

    @SuppressWarnings("unchecked")
    public synchronized V remove(K key) {
        Entry entry = (Entry)entries.remove(key);
        if (entry != null) {
            entry.unlink();
            return (V) entry.value;
        } else {
            return null;
        }
    }

    private static class Entry extends IntrusiveList.Link {
        final Object key;
        Object value;

        Entry(Object key) {
            this.key = key;
        }
    }
}
