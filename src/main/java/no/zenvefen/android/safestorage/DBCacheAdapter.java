package no.zenvefen.android.safestorage;

import android.content.Context;
import android.database.Cursor;
import android.util.Log;
import android.widget.BaseAdapter;

/**
 * A wrapper class for common code for working with SLFiles
 */
public abstract class DBCacheAdapter extends BaseAdapter implements SLCacheUpdater.ImageAdapter {
    /**
     * Backing data is either a cursor or an array of row ids; when a cursor is set it takes
     * precedence and the row id array is cleared.
     */
    private static final String TAG = "DBCacheAdapter";
    protected Context mContext;
    protected MetadataDatabaseCache mDatabase;
    protected Cursor mCursor = null;
    private long[] mRowIds;
    private long mDataVersion = 0;
    /**
     * Guards the swap of mCursor and mRowIds and every move of the shared cursor; getCount copies
     * both references under it and then works on the copies outside the lock.
     */
    private Object mLock = new Object();
    protected SLApplication mApplication;

    public DBCacheAdapter(Context context, MetadataDatabaseCache db, Cursor cursor) {
        mContext = context;
	mApplication = (SLApplication)context.getApplicationContext();
        mDatabase = db;
        if (cursor != null) setCursorInternal(cursor);
    }

    /**
     * Changes to the current time on every setRowIds or changeCursor, so callers can compare it to
     * detect that the data set was replaced.
     */
    public long getDataVersion() {
        return mDataVersion;
    }
    private void closeCursor() {
        if (mCursor != null) {
            mCursor.close();
            mCursor = null;
        }
    }
    /**
     * Closes any open cursor first, so afterwards positions and ids come only from this array.
     */
    public void setRowIds(long[] rowIds) {
        synchronized(mLock) {
            closeCursor();
            mRowIds = rowIds;
            mDataVersion = System.currentTimeMillis();
        }
    }
    /**
     * The previous cursor is closed here; callers must not keep using it after handing in a new
     * one.
     */
    public void changeCursor(Cursor cursor) {
        synchronized(mLock) {
            Log.i(TAG, "DBCacheAdapter.changeCursor");
            closeCursor();
            setCursorInternal(cursor);
            mDataVersion = System.currentTimeMillis();
        }
    }
    /**
     * The cursor must not be null, since its count is read before the lock is taken.
     */
    private void setCursorInternal(Cursor cursor){
        int cursor_count = cursor.getCount();
        Log.i(TAG, "Cursor initialized with " + cursor_count + " elements.");

        synchronized(mLock) {

            mRowIds = null;
            mCursor = cursor;
        }
    }

    /**
     * Scans backwards from the suggested position first, so an item that moved up only a few rows
     * is found quickly. A suggestion past the end is clamped to the last index, e.g. 50 with 10
     * items starts at 9. Returns -1 when the id is not present.
     */
    public int getPositionId(long id, int suggestedPosition) {
        int position;

        Log.i(TAG, "suggested position is " + suggestedPosition);
        if (suggestedPosition >= 0) {
            if (suggestedPosition >= getCount()) {
                suggestedPosition = getCount() - 1;
            }
            for (position = suggestedPosition; position >= 0; position--) {
                if (getItemId(position) == id){
                    return position;
                }
            }
        }
        Log.d(TAG, "suggested position " + suggestedPosition +" did not help");
        // Falls back to a full forward scan, which repeats the rows already checked above.
        position = -1;
        for (int p = 0; p < getCount(); p++) {
            if (getItemId(p) == id) {
                position = p;
                break;
            }
        }
        return position;
    }

    /**
     * How many items are in the data set represented by this Adapter.
     *
     * @return Count of items.
     */
    public int getCount() {
        long[] rowIds;
        Cursor c;
        synchronized(mLock) {
            rowIds = mRowIds;
            c = mCursor;
        }
        // With neither a cursor nor row ids set this throws on the null array.
        if (c != null) {
            return c.getCount();
        } else {
            return rowIds.length;
        }
    }
    private SLFile getSLFile(int position) {
        synchronized(mLock){
            Cursor cursor = mCursor;
            SLFile item;
            if (cursor != null) {
                // A failed move is only logged, and the database lookup still runs with the cursor
                // where it is.
                if (!cursor.moveToPosition(position)) {
                    Log.e(TAG, "Moving cursor to row " + position + " failed");
                }
                item = mDatabase.get(cursor);
            } else {
                item = mDatabase.get(getItemId(position));
            }
            return item;
        }
    }

    /**
     * Get the data item associated with the specified
     * position in the data set.
     *
     * @param position Position of the item whose data we want within
     *                 the adapter's data set.
     * @return An SLFile object representing the data at the
     *         specified position.
     */
    public Object getItem(int position) {
        return getSLFile(position);
    }

    /**
     * Get the row id associated with the specified position in the list.
     *
     * @param position The position of the item within the adapter's data set
     *                 whose row id we want.
     * @return The id of the item at the specified position.
     */
    public long getItemId(int position) {
        long[] rowIds;
        Cursor c;
        synchronized(mLock) {
            rowIds = mRowIds;
            c = mCursor;
            if (c != null) {
                // Moves the shared cursor, so this stays under the lock like getSLFile.
                c.moveToPosition(position);
                return c.getLong(c.getColumnIndex("rowid"));
            }
        }
        return rowIds[position];
    }

    @Override
    protected void finalize()
        throws Throwable
    {
        synchronized(mLock){
            closeCursor();
        }
        super.finalize();
    }
    public SLFile getImageSLFile(int index) {
        return getSLFile(index);
    }
    public int getImageCount() {
        return getCount();
    }

}
