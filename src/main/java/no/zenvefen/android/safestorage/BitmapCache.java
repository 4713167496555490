package no.zenvefen.android.safestorage;

import android.graphics.Bitmap;
import android.support.v4.util.LruCache;
import android.util.Log;

/**
 * Sizes are in bytes of bitmap memory. The working capacity starts at the minimum and grows toward
 * the maximum when the device has spare memory, shrinking again through trim().
 */
public class BitmapCache extends LruCache<Long, Bitmap> {

    private static final String TAG = "BitmapCache";

    /** Guaranteed capacity at all times */
    private int mMinCapacity;
    /** Max capacity. If mMinCapacity != mMaxCapacity, we increase capacity when there's room */
    private int mMaxCapacity;
    /** If mMinCapacity != mMaxCapacity, we increase capacity when there's room */
    private int mCapacity;
    /** If mMinCapacity != mMaxCapacity, we increase capacity when there's room.
     *  Dynamic capacity adjustment is done in fixed steps. */
    private int mSizeStep;

    private final static int SPACE_TO_LEAVE_FREE = 8*1024*1024;

    public BitmapCache(int capacity) {
        this(capacity, capacity);
    }

    public BitmapCache(int minCapacity, int maxCapacity) {
        super(maxCapacity);
        this.mMinCapacity = minCapacity;
        this.mMaxCapacity = maxCapacity;
        mCapacity = minCapacity;
        // Growth and shrink happen in quarters of the span; for example a min of 8 MB and max of
        // 24 MB gives 4 MB steps. Equal min and max give a step of zero.
        mSizeStep = (mMaxCapacity - mMinCapacity)/4;

        Log.d(TAG, "Creating BitmapCache minCapacity=" + SLUtil.readableByteSize(minCapacity) + " maxCapacity=" + SLUtil.readableByteSize(maxCapacity));
    }

    public boolean containsKey(long id) {
        return get(id) != null;
    }

    public void put(Long id, Bitmap bitmap, int systemMemoryAvailableBytes){
        // Parent LruCache is built with the maximum, so the real limit is enforced by the
        // trimToSize call below.
        if (mCapacity < mMaxCapacity) {
            int oldSize   = sizeOf(id, bitmap);
            int extraSize = oldSize;
            int bytesAvailableInCache = mCapacity - size();

            // If new image will not fit into the current cache size, increase the cache size until the image fits
            if (oldSize > bytesAvailableInCache) {
                // Grows by up to three times the new image's size, but never into the last 8 MB of
                // reported free system memory; a non-positive result leaves capacity unchanged.
                extraSize = Math.min(systemMemoryAvailableBytes - SPACE_TO_LEAVE_FREE, oldSize*3);
                if (extraSize > 0)
                    mCapacity = Math.min(mMaxCapacity, size() + extraSize);
            }
        }

        put(id, bitmap);

        // Evicts least recently used entries until the total fits the current capacity, which may
        // be below the parent's maximum.
        trimToSize(mCapacity);
    }

    @Override
    protected int sizeOf(Long  pGalleryId, Bitmap pBitmap) {
        return pBitmap.getByteCount();
    }

    @Override
    protected void entryRemoved(boolean evicted, Long pId, Bitmap pOldValue, Bitmap pNewValue) {
        // LruCache may attempt to trim the cache on its own. We need to control the cache size ourselves.
        // This happens because LruCache remembers the cache size from before it was trimmed by us
        // So we don't care about it removing images automatically.
    }

    public synchronized boolean trim() {
        // Returns false once contents are already within the guaranteed minimum, letting callers
        // stop trimming.
        if (size() <= mMinCapacity)
            return false;
        else {
            int newSize = Math.max(mMinCapacity, mCapacity - mSizeStep);
            Log.d(TAG, "Trimming cache to size " + SLUtil.readableByteSize(newSize));
            mCapacity = newSize;
            trimToSize(mCapacity);
            return true;
        }
    }
}
