/*
 * An ArrayList of layer settings whose for-each loops use iterators from one static pool shared by
 * every list. obtainIterator hands out a pooled, recycled iterator rebound to this list, or a new
 * one if none is found. An iterator goes back into the pool on its own the first time hasNext
 * reports false, so only loops that run to the end return it.
 */
package ly.img.android.pesdk.backend.model.state.manager;

import java.util.ArrayList;
import java.util.Iterator;

import ly.img.android.pesdk.backend.model.state.AbsLayerSettings;
import ly.img.android.pesdk.backend.model.state.LayerListSettings;

/**
 * List of layer settings; iterators are pooled and reused.
 */
public final class LayerList extends ArrayList<AbsLayerSettings> {
    private static final int REUSE_COUNT = 1000;

    public LayerList(LayerListSettings layerListSettings) {

    }

    /**
     * @return top index from layers
     */
    public int topLayerIndex() {
        // An empty list gives -1.
        return super.size() - 1;
    }

    @Override
    public Iterator<AbsLayerSettings> iterator() {
        return obtainIterator();
    }

    private static final Itr[] reusePool = new Itr[REUSE_COUNT];

    public Itr obtainIterator() {
        // Locks the same array as recycle, so taking and returning iterators never overlap.
        synchronized (reusePool) {
            for (int i = 0; i < REUSE_COUNT; i++) {
                Itr itr = reusePool[i];
                if (itr != null) {
                    // The slot is cleared before the check, so no two callers get the same
                    // iterator.
                    reusePool[i] = null;
                    if (itr.isRecycled) {
                        itr.init(this);
                        return itr;
                    }
                }
            }
        }

        return new Itr(this);
    }

    private static class Itr implements Iterator<AbsLayerSettings> {
        private volatile boolean isRecycled = false;
        private LayerList layerList = null;
        private int limit = 0;
        private int cursor = 0;

        Itr(LayerList layerList) {
            init(layerList);

        }

        public void init(LayerList layerList) {
            this.layerList = layerList;
            // The size is read once here, so layers added during the loop are not visited.
            limit = layerList.size();
            cursor = 0;
        }

        @Override
        public boolean hasNext() {
            if (cursor < limit) {
                return true;
            } else {
                // With two layers, the third hasNext call returns false and pools the iterator.
                recycle();
                return false;
            }
        }

        public void recycle() {
            if (!isRecycled) {
                synchronized (reusePool) {
                    isRecycled = true;
                    layerList = null;
                    // If all 1000 slots are full, this iterator is not pooled.
                    for (int i = 0; i < REUSE_COUNT; i++) {
                        if (reusePool[i] == null) {
                            reusePool[i] = this;
                            return;
                        }
                    }
                }
            }
        }

        @Override
        public AbsLayerSettings next() {
            // After recycling, layerList is null, so next returns null instead of reading the
            // list.
            return layerList != null ? layerList.get(cursor++) : null;
        }
    }
}
