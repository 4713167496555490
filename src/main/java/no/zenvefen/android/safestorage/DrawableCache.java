package no.zenvefen.android.safestorage;

import android.graphics.drawable.Drawable;
import android.support.v4.util.LruCache;

/**
 * A simple storage for Drawables, extends LruCache
 */
public class DrawableCache extends LruCache<Long, Drawable> {
    public DrawableCache(int maxSize) {
        super(maxSize);
    }

    /**
     * Check if a drawable is cached for the key
     */
    public boolean containsKey(long key) {
        return get(key) != null;
    }

    @Override
    protected void entryRemoved(boolean evicted, Long key, Drawable oldValue, Drawable newValue) {
    }

    /**
     * Evicts the least recently used entry, one at a time. Returns false when the cache is already
     * empty.
     */
    public synchronized boolean popOld() {
        boolean shrinked = false;
        if (size() > 0) {
            trimToSize(size() - 1);
            shrinked = true;
        }
        return shrinked;
    }
}
