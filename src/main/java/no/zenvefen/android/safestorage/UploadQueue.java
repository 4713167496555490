/*
 * Keeps a persistent SQLite queue of files to upload, plus a history table of every source file,
 * folder and job that was ever queued, so that automatic uploads are not queued twice. Callers add
 * rows with put, addFromCursor or addFromAccount and take the next due row with next(). They then
 * report on that row through the returned QueueRow: setSize and setChecksum push its time forward,
 * setFailed backs it off or marks it failed, and setProcessed or delete removes it and updates its
 * history status. A static Counters object caches per-type counts of runnable rows and a count of
 * all rows, is adjusted by most writes while its monitor is held, and reports to LocalyticsHelper.
 * Localytics contexts for the auto, story and timeline categories are entered when uploads are
 * accepted and left when that category's runnable rows run out.
 */
package no.zenvefen.android.safestorage;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import com.crashlytics.android.Crashlytics;

import java.util.ArrayList;
import java.util.Arrays;

public class UploadQueue {
	/**
	 * Handle to one queue row, found by its _id. The source file, job, folder and type are copied
	 * when the handle is created, while size, checksum, fail data and timestamp are read from the
	 * database on every getter call. Setters stage values in mRowData and write them with
	 * commit(), which also resets the staging state.
	 */
	public static class QueueRow {
		private UploadQueue mUploadQueue;
		private String mSourceFile;
		private String mJobid;
		private String mFolder;
		private int mUploadType;
		private long mId;
		/**
		 * Pending column values for the next commit(); cleared after every commit attempt, whether
		 * it succeeds or not.
		 */
		private ContentValues mRowData;
		/**
		 * Milliseconds added to the current time when commit() writes the timestamp; next() will
		 * not hand out the row before that time. Reset to 0 after every commit.
		 */
		private int mTimestampDelay = 0;

		QueueRow(UploadQueue uploadQueue, long id, String sourcefile, String jobid, String folder,
				int uploadType) {
			mUploadQueue = uploadQueue;
			mId = id;
			mSourceFile = sourcefile;
			mJobid = jobid;
			mFolder = folder;
			mUploadType = uploadType;
			mRowData = new ContentValues();
		}

		public String getSourceFile() {
			return mSourceFile;
		}

		public String getJobId() {
			return mJobid;
		}

		public String getFolder() {
			return mFolder;
		}

		public int getUploadType() {
			return mUploadType;
		}

		/**
		 * Selects only the given columns of this row, bound by id; the caller must close the
		 * cursor.
		 */
		private Cursor getCursorById(String[] fields) {
			SQLiteDatabase db = mUploadQueue.getDatabase();
			return db.query(QUEUE_TABLE_NAME, fields, KEY_ID + " = ?",
					new String[]{Long.toString(mId)}, null, null, null);
		}

		/**
		 * Returns defaultValue when the row no longer exists, for example after setProcessed or
		 * delete has removed it.
		 */
		private long getLongField(String field, long defaultValue) {
			Cursor cursor = null;
			try {
				cursor = getCursorById(new String[]{field});
				if (null == cursor || !cursor.moveToFirst()) {
					return defaultValue;
				}
				return cursor.getLong(cursor.getColumnIndex(field));
			} finally {
				if (null != cursor && !cursor.isClosed()) {
					cursor.close();
				}
			}
		}

		private String getStringField(String field, String defaultValue) {
			Cursor cursor = null;
			try {
				cursor = getCursorById(new String[]{field});
				if (null == cursor || !cursor.moveToFirst()) {
					return defaultValue;
				}
				return cursor.getString(cursor.getColumnIndex(field));
			} finally {
				if (null != cursor && !cursor.isClosed()) {
					cursor.close();
				}
			}
		}

		/**
		 * Writes the staged values plus a new timestamp of now plus mTimestampDelay; for example,
		 * a delay of 5000 after setSize makes the row wait five seconds. Returns false unless
		 * exactly one row was updated, and in that case the transaction is not marked successful
		 * and rolls back. When called inside a caller's transaction, as in setFailed, this is a
		 * nested transaction and its outcome also depends on the outer one.
		 */
		private boolean commit() {
			SQLiteDatabase db = mUploadQueue.getDatabase();
			db.beginTransaction();
			try {
				mRowData.put(KEY_TIMESTAMP, System.currentTimeMillis() + mTimestampDelay);
				if (1 != db.update(QUEUE_TABLE_NAME, mRowData, KEY_ID + " = " + mId, null)) {
					return false;
				}

				db.setTransactionSuccessful();
			} finally {
				// Clearing here, and not only on success, keeps a failed commit's values from
				// leaking into the next one.
				db.endTransaction();
				mRowData = new ContentValues();
				mTimestampDelay = 0;
			}

			return true;
		}

		public long getSize() {
			return getLongField(KEY_SIZE, 0);
		}

		public long getFailes() {
			return getLongField(KEY_FAIL_COUNT, 0);
		}

		/**
		 * Falls back to the current time when the row is gone.
		 */
		public long getTimestamp() {
			return getLongField(KEY_TIMESTAMP, System.currentTimeMillis());
		}

		public String getChecksum() {
			return getStringField(KEY_CHECKSUM, "");
		}

		public String getFailedMessage() {
			return getStringField(KEY_FAIL_MESSAGE, "");
		}

		/**
		 * Updates every history row for this source, folder and job, and succeeds if at least one
		 * matched. addFromCursor with the manual type inserts a new history row even when one
		 * exists, so several rows can match.
		 */
		private boolean setStatus(SQLiteDatabase writableDB, int state) {
			final ContentValues cv = new ContentValues();
			cv.put(KEY_STATUS, state);
			return 1 <= writableDB.update(HISTORY_TABLE_NAME, cv,
					KEY_SOURCEFILE + " = ? and " + KEY_DEST_FOLDER + " = ? and " + KEY_DEST_JOBID + " = ?",
					new String[]{mSourceFile, mFolder, mJobid});
		}

		/**
		 * The queue delete and the history update run in the caller's transaction. Counters are
		 * decremented before localyticsMaybeLeave, so its runnable counts already exclude this
		 * row. On failure it returns false and leaves the caller's transaction unmarked, so both
		 * changes roll back.
		 */
		private boolean setStatusAndDelete(SQLiteDatabase writableDB, int state) {
			if (1 == writableDB.delete(QUEUE_TABLE_NAME, KEY_ID + " = " + mId, null) &&
					setStatus(writableDB, state)) {
				sCounters.entryDeleted(mUploadType, state);
				mUploadQueue.localyticsUploadDone(this);
				mUploadQueue.localyticsMaybeLeave(mJobid);
			} else {
				Log.e(TAG, "Delete of queueitem " + mId + " failed");
				return false;
			}

			return true;
		}

		/**
		 * Records a failed attempt. Returns true only when this failure reaches
		 * TOLERATED_FAILCOUNT (57) and the row is marked failed: it stays in the queue, but is
		 * excluded from next() and from the runnable counts, and its history status becomes
		 * STATUS_FAILED. Otherwise the row is rescheduled with a backoff delay and false is
		 * returned.
		 */
		public boolean setFailed(final String failMessage) {
			// If the row has vanished, the default of 55 gives 1 + 55 = 56, which is below 57, so
			// the reschedule path runs and its commit updates nothing.
			final long failCount = getLongField(KEY_FAIL_COUNT, TOLERATED_FAILCOUNT - 2);

			// Example: a stored count of 56 becomes 57, which equals TOLERATED_FAILCOUNT, so the
			// row is marked failed.
			if (1 + failCount >= TOLERATED_FAILCOUNT) {
				final SQLiteDatabase db = mUploadQueue.getDatabase();
				// Holding the sCounters monitor across the transaction keeps the counter change in
				// step with the database change, as the other writers do.
				synchronized (sCounters) {
					db.beginTransaction();
					boolean statusSet = false;
					try {
						mRowData.put(KEY_FAIL_COUNT, 1 + failCount);
						mRowData.put(KEY_FAIL_MESSAGE, failMessage);
						if (commit() && setStatus(db, STATUS_FAILED)) {
							db.setTransactionSuccessful();
							sCounters.entryFailed(mUploadType);
							mUploadQueue.localyticsMaybeLeave(mJobid);
							statusSet = true;
						}
					} finally {
						db.endTransaction();
					}
					if (statusSet) {
						return true;
					}
				}
				// Status update failed: fall back to rescheduling the row
			}

			// Backoff is chosen by the previous failure count: 0 gives 1 second, 3 gives 30
			// seconds, and 9 or more use the last entry, 60 minutes. The delay must be set here
			// again because the commit in the failed path reset it.
			if (failCount < BACKOFF_TIMES.length) {
				mTimestampDelay = BACKOFF_TIMES[((int) failCount)];
			} else {
				mTimestampDelay = BACKOFF_TIMES[BACKOFF_TIMES.length - 1];
			}

			// Any earlier commit in the failed path also reset mRowData, so both values are staged
			// again.
			mRowData.put(KEY_FAIL_COUNT, 1 + failCount);
			mRowData.put(KEY_FAIL_MESSAGE, failMessage);
			// The result of commit is not reported; the method returns false for every reschedule.
			commit();
			return false;
		}

		/**
		 * Removes a finished row and marks its history as STATUS_PROCESSED; the history row
		 * remains, so automatic uploads of the same file are still skipped.
		 */
		public boolean setProcessed() {
			final SQLiteDatabase db = mUploadQueue.getDatabase();
			synchronized (sCounters) {
				db.beginTransaction();
				try {
					if (!setStatusAndDelete(db, STATUS_PROCESSED)) {
						return false;
					}
					db.setTransactionSuccessful();
				} finally {
					db.endTransaction();
				}
			}
			return true;
		}

		/**
		 * Removes the row but resets its history to STATUS_UNPROCESSED; the history row stays, so
		 * put with UPLOAD_TYPE_AUTO still refuses the file.
		 */
		public boolean delete() {
			final SQLiteDatabase db = mUploadQueue.getDatabase();
			synchronized (sCounters) {
				db.beginTransaction();
				try {
					if (!setStatusAndDelete(db, STATUS_UNPROCESSED)) {
						return false;
					}
					db.setTransactionSuccessful();
				} finally {
					db.endTransaction();
				}
			}
			return true;
		}

		/**
		 * Stores the file size and delays the row by SIZE_DELAY (5 seconds) before next() can
		 * return it again.
		 */
		public boolean setSize(long fileSize) {
			mTimestampDelay = SIZE_DELAY;
			mRowData.put(KEY_SIZE, fileSize);
			return commit();
		}

		/**
		 * Makes a failed row runnable again: a count at or above 57 is lowered to 56, so one more
		 * failure marks it failed again. The commit also sets its timestamp to now.
		 */
		public boolean queueForRetry() {
			if (getFailes() >= TOLERATED_FAILCOUNT) {
				mRowData.put(KEY_FAIL_COUNT, TOLERATED_FAILCOUNT - 1);
			}
			return commit();
		}

		/**
		 * Applies the same five-second delay as setSize.
		 */
		public boolean setChecksum(String checksum) {
			mTimestampDelay = CHECKSUM_DELAY;
			mRowData.put(KEY_CHECKSUM, checksum);
			return commit();
		}
	}

	/**
	 * Single shared helper that creates and upgrades the two-table schema at DATABASE_VERSION 6.
	 */
	private static class UploadDataOpenHelper extends SQLiteOpenHelper {
		/**
		 * In queue rows, failcount, size, checksum and fail_message start at their defaults, and
		 * timestamp holds the earliest time next() may return the row.
		 */
		private static final String QUEUE_TABLE_CREATE =
				"CREATE TABLE " + QUEUE_TABLE_NAME + " (" +
						KEY_ID + " INTEGER PRIMARY KEY AUTOINCREMENT," +
						KEY_SOURCEFILE + " TEXT, " +
						KEY_TIMESTAMP + " INTEGER, " +
						KEY_CHECKSUM + " TEXT DEFAULT '', " +
						KEY_SIZE + " INTEGER DEFAULT 0, " +
						KEY_FAIL_COUNT + " INTEGER DEFAULT 0, " +
						KEY_DEST_JOBID + " TEXT, " +
						KEY_DEST_FOLDER + " TEXT, " +
						KEY_FAIL_MESSAGE + " TEXT DEFAULT '', " +
						KEY_UPLOAD_TYPE + " INTEGER DEFAULT 0" + ");";
		/**
		 * History rows carry source file, job and folder with no uniqueness constraint; status
		 * takes the STATUS_* values.
		 */
		private static final String HISTORY_TABLE_CREATE =
				"CREATE TABLE " + HISTORY_TABLE_NAME + " (" +
						KEY_SOURCEFILE + " TEXT, " +
						KEY_DEST_JOBID + " TEXT, " +
						KEY_DEST_FOLDER + " TEXT, " +
						KEY_TIMESTAMP + " INTEGER DEFAULT 0, " +
						KEY_STATUS + " INTEGER" + ");";
		private static UploadDataOpenHelper mSingleton = null;

		UploadDataOpenHelper(Context context) {
			super(context, DATABASE_NAME, null, DATABASE_VERSION);
		}

		/**
		 * Synchronized so that concurrent first calls create only one helper; using the
		 * application context keeps it from holding a shorter-lived context.
		 */
		public static synchronized UploadDataOpenHelper getInstance(Context context) {
			if (null == mSingleton) {
				mSingleton = new UploadDataOpenHelper(context.getApplicationContext());
			}
			return mSingleton;
		}

		@Override
		public void onCreate(SQLiteDatabase db) {
			Log.w(TAG, "Making new database schema");
			db.execSQL(QUEUE_TABLE_CREATE);
			db.execSQL(HISTORY_TABLE_CREATE);
		}

		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			Log.w(TAG, "Upgrading database from version " + oldVersion + " to " + newVersion);

			// For versions 4 and 5, the queue table is dropped and recreated, losing its rows,
			// unless upload_type and fail_message both exist and no column has the name
			// FAILED_COLUMN.
			if (oldVersion == 4 || oldVersion == 5) {
				Log.w(TAG, "Check if we need to repair fail on fresh instalations with db version 4 or 5");
				Cursor cursor = db.rawQuery("pragma table_info(" + QUEUE_TABLE_NAME + ");", null);
				ArrayList<String> column_names = new ArrayList<String>();
				if (cursor != null) {
					if (cursor.moveToFirst()) {
						do {
							String name = cursor.getString(1);
							column_names.add(name);
						} while (cursor.moveToNext());
					}
					cursor.close();
				}

				final String FAILED_COLUMN = KEY_UPLOAD_TYPE + "INTEGER";
				if (!column_names.contains(FAILED_COLUMN) && column_names.contains(KEY_UPLOAD_TYPE) && column_names.contains(KEY_FAIL_MESSAGE)) {
					// All is ok
				} else {
					Log.w(TAG, "Recreating table " + QUEUE_TABLE_NAME);
					db.execSQL("DROP TABLE " + QUEUE_TABLE_NAME + ";");
					db.execSQL(QUEUE_TABLE_CREATE);
				}

			}

			// The cases fall through: version 2 adds upload_type and then fail_message, while
			// version 3 adds only fail_message.
			switch (oldVersion) {
				case 2:
					// Upgrade from version 2
					db.execSQL("ALTER TABLE " + QUEUE_TABLE_NAME + " ADD COLUMN " + KEY_UPLOAD_TYPE + " INTEGER DEFAULT 0;");
				case 3:
					// Upgrade from version 3
					db.execSQL("ALTER TABLE " + QUEUE_TABLE_NAME + " ADD COLUMN " + KEY_FAIL_MESSAGE + " TEXT DEFAULT '';");
			}
		}
	}

	public static final int SECOND = 1000;
	public static final int MINUTE = 60*SECOND;
	public static final int SIZE_DELAY = 5*SECOND;
	public static final int CHECKSUM_DELAY = SIZE_DELAY;
	/**
	 * Longest single sleep in next() before it queries again: 5 seconds.
	 */
	public static final long MAX_WAIT_FOR_NEXT = SIZE_DELAY;
	public static final int UPLOAD_TYPE_AUTO = 0;
	public static final int UPLOAD_TYPE_MANUAL = 1;
	public static final int UPLOAD_TYPE_OLD = 2;
	public static final int UPLOAD_TYPE_FROM_ACCOUNT_DEDUP = 3;

	/**
	 * Delay applied after a failure, indexed by the fail count before that failure; see setFailed.
	 */
	public static final int[] BACKOFF_TIMES = {
			SECOND,
			5*SECOND,
			10*SECOND,
			30*SECOND,
			MINUTE,
			5*MINUTE,
			10*MINUTE,
			30*MINUTE,
			60*MINUTE,
	};
	/**
	 * 9 + 48 = 57; rows whose failcount is at or above this are failed and no longer runnable.
	 */
	public static final int TOLERATED_FAILCOUNT = BACKOFF_TIMES.length + 48;

	private static final String TAG = "UploadQueueData";
	private static final String DATABASE_NAME = "uploadqueuedata.db";
	private static final int DATABASE_VERSION = 6;
	private static final String QUEUE_TABLE_NAME = "queue";
	private static final String KEY_ID = "_id";
	private static final String KEY_SOURCEFILE = "sourcefile";
	private static final String KEY_TIMESTAMP = "timestamp";
	private static final String KEY_CHECKSUM = "checksum";
	private static final String KEY_SIZE = "size";
	private static final String KEY_FAIL_COUNT = "failcount";
	private static final String KEY_DEST_JOBID = "jobid";
	private static final String KEY_DEST_FOLDER = "folder";
	private static final String KEY_FAIL_MESSAGE = "fail_message";
	private static final String KEY_UPLOAD_TYPE = "upload_type";

	private static final String HISTORY_TABLE_NAME = "history";
	private static final String KEY_STATUS = "status";

	/**
	 * Used both as the selected expression and as the result column name in getCountPerJob.
	 */
	private static final String COUNT_STATEMENT = "count(*)";
	/**
	 * Cached counts are read again from the table once they are older than one minute.
	 */
	private static final long COUNTER_UPDATE_INTERVAL = MINUTE;
	/**
	 * Shared by all UploadQueue instances; its monitor also serializes the transactional writers.
	 */
	private static final Counters sCounters = new Counters();
	private static final int STATUS_UNPROCESSED = 0;
	private static final int STATUS_PROCESSED = 1;
	private static final int STATUS_FAILED = 2;

	private UploadDataOpenHelper mOpenHelper;
	private SQLiteDatabase mDatabase;
	private LocalyticsContext mTimelineUploadCompleted;
	private LocalyticsContext mAutoUploadCompleted;

	/**
	 * Opening the writable database here means later calls reuse one connection.
	 * updateRunnableCounts queries the table on the first call, because its last update time
	 * starts at 0.
	 */
	public UploadQueue(Context context) {
		mOpenHelper = UploadDataOpenHelper.getInstance(context);
		mDatabase = mOpenHelper.getWritableDatabase();
		mTimelineUploadCompleted = LocalyticsContext.createTimelineUploadCompleted();
		mAutoUploadCompleted = LocalyticsContext.createAutoUploadCompleted();
		sCounters.updateRunnableCounts(mDatabase);
	}

	private synchronized SQLiteDatabase getDatabase() {
		return mDatabase;
	}

	/**
	 * Cached count of all rows, failed ones included; the add and delete paths keep it current,
	 * and it is read again from the table at most once a minute.
	 */
	public int size() {
		return sCounters.getTotalCount(mDatabase);
	}

	/**
	 * Counts runnable manual and account rows for one job; auto and old rows are not counted.
	 */
	private int numOfNonAutoElementsByJob(final String jobId) {
		int retVal = 0;
		SQLiteDatabase db = getDatabase();
		Cursor cursor = null;

		try {
			cursor = db.rawQuery("SELECT " + COUNT_STATEMENT + " from " +
					QUEUE_TABLE_NAME + " where " + KEY_FAIL_COUNT + " < " +
					TOLERATED_FAILCOUNT + " AND " + KEY_DEST_JOBID + " = ?" +
					" AND " + KEY_UPLOAD_TYPE + " IN (" + UPLOAD_TYPE_MANUAL + ", " +
					UPLOAD_TYPE_FROM_ACCOUNT_DEDUP + ")",
					new String[]{String.valueOf(jobId)});
			if (null != cursor && cursor.moveToFirst()) {
				retVal = cursor.getInt(0);
			}
		} finally {
			if (null != cursor && !cursor.isClosed()) {
				cursor.close();
			}
		}
		return retVal;
	}

	public int numOfRunnableElementsByType(int type) {
		return sCounters.getRunnableCountByType(mDatabase, type);
	}

	public int numOfRunnableElements() {
		return sCounters.getTotalRunnableCount(mDatabase);
	}

	/**
	 * Queues one row per cursor item, reading the path from pathColumn. Manual uploads are always
	 * queued, while other types skip files already in history. Returns the number of rows queued,
	 * which is 0 for an empty cursor.
	 */
	public int addFromCursor(Cursor itemCursor, String jobid, String folder, int pathColumn, int uploadType) {
		int rowCounter = 0;
		SQLiteDatabase db = getDatabase();
		synchronized (sCounters) {
			db.beginTransaction();
			try {
				if (itemCursor.moveToFirst()) {
					do {
						final String sourcefile = itemCursor.getString(pathColumn);
						if (uploadType == UPLOAD_TYPE_MANUAL || !existsInHistory(db, sourcefile, folder, jobid)) {
							ContentValues cv = new ContentValues();
							cv.put(KEY_SOURCEFILE, sourcefile);
							cv.put(KEY_TIMESTAMP, System.currentTimeMillis());
							cv.put(KEY_DEST_JOBID, jobid);
							cv.put(KEY_DEST_FOLDER, folder);
							cv.put(KEY_UPLOAD_TYPE, uploadType);
							long newId = db.insert(QUEUE_TABLE_NAME, null, cv);
							// Throwing leaves the transaction unmarked, so every row added by this
							// call is rolled back.
							if (-1 == newId) {
								throw new RuntimeException("Could not insert " + sourcefile + " into upload queue");
							}

							// The history table has no upload_type column, so the same values are
							// reused without that key.
							cv.remove(KEY_UPLOAD_TYPE);
							long historyId = db.insert(HISTORY_TABLE_NAME, null, cv);
							if (-1 == historyId) {
								throw new RuntimeException("Could not insert " + sourcefile + " into upload queue history");
							}
							rowCounter++;
						}
					} while (itemCursor.moveToNext());

					Log.i(TAG, "Added " + rowCounter + " cursor items to upload queue");
					// Counters and Localytics are updated only once all rows are in, and this
					// happens even when every item was skipped and rowCounter is 0.
					db.setTransactionSuccessful();
					localyticsUploadsAccepted(jobid, uploadType, rowCounter);
					sCounters.entriesAdded(uploadType, rowCounter);
				}
			} finally {
				db.endTransaction();
			}
		}
		return rowCounter;
	}

	/**
	 * Queues each id as a source file with folder "/" and the account type, without a history
	 * check; the TEXT column stores the id as text. An empty array commits an empty transaction
	 * and adds 0 to the counters.
	 */
	public void addFromAccount(long[] internalIdds, String jobid) {
		SQLiteDatabase db = getDatabase();
		synchronized(sCounters) {
			db.beginTransaction();
			try {
				for (long id : internalIdds) {
					ContentValues cv = new ContentValues();
					cv.put(KEY_SOURCEFILE, id);
					cv.put(KEY_TIMESTAMP, System.currentTimeMillis());
					cv.put(KEY_DEST_JOBID, jobid);
					cv.put(KEY_DEST_FOLDER, "/");
					cv.put(KEY_UPLOAD_TYPE, UploadQueue.UPLOAD_TYPE_FROM_ACCOUNT_DEDUP);
					long newId = db.insert(QUEUE_TABLE_NAME, null, cv);
					if (-1 == newId) {
						throw new RuntimeException("Could not insert " + id + " into upload queue");
					}

					cv.remove(KEY_UPLOAD_TYPE);
					long historyId = db.insert(HISTORY_TABLE_NAME, null, cv);
					if (-1 == historyId) {
						throw new RuntimeException("Could not insert " + id + " into upload queue history");
					}
				}

				db.setTransactionSuccessful();
				localyticsUploadsAccepted(jobid, UPLOAD_TYPE_FROM_ACCOUNT_DEDUP, internalIdds.length);
				sCounters.entriesAdded(UPLOAD_TYPE_FROM_ACCOUNT_DEDUP, internalIdds.length);
			} finally {
				db.endTransaction();
			}
		}
	}

	/**
	 * Returns true when at least one history row matches the source, folder and job; the limit of
	 * 1 stops the query at the first match.
	 */
	private boolean existsInHistory(SQLiteDatabase db, String sourcefile, String folder, String jobid) {
		String[] returnColumns = {KEY_SOURCEFILE, KEY_TIMESTAMP, KEY_STATUS};
		Cursor cursor = db.query(
				HISTORY_TABLE_NAME,
				returnColumns,
				KEY_SOURCEFILE + " = ? and " + KEY_DEST_FOLDER + " = ? and " + KEY_DEST_JOBID + " = ?",
				new String[]{sourcefile, folder, jobid},
				null,
				null,
				null,
				"1");
		Log.d(TAG, "put: history cursor " + cursor);

		boolean retVal = false;
		if (null != cursor) {
			retVal = cursor.moveToFirst();
			cursor.close();
		}

		return retVal;
	}

	/**
	 * Queues one file. Auto uploads already in history are refused, while other types are queued
	 * again and reuse the existing history row. Returns true only if every needed insert succeeds;
	 * otherwise the transaction rolls back and false is returned.
	 */
	public boolean put(String jobid, String folder, String sourcefile, int uploadType) {
		SQLiteDatabase db = getDatabase();
		synchronized (sCounters) {
			db.beginTransaction();
			Cursor cursor = null;
			try {
				boolean historyExist = existsInHistory(db, sourcefile, folder, jobid);
				if (historyExist && uploadType == UPLOAD_TYPE_AUTO) {
					Log.d(TAG, "put: file exists in history");
					return false;
				}

				ContentValues cv = new ContentValues();
				cv.put(KEY_SOURCEFILE, sourcefile);
				cv.put(KEY_TIMESTAMP, System.currentTimeMillis());
				cv.put(KEY_DEST_JOBID, jobid);
				cv.put(KEY_DEST_FOLDER, folder);
				cv.put(KEY_UPLOAD_TYPE, uploadType);
				long newId = db.insert(QUEUE_TABLE_NAME, null, cv);

				if (-1 != newId) {
					if (!historyExist) {
						cv.remove(KEY_UPLOAD_TYPE);
						newId = db.insert(HISTORY_TABLE_NAME, null, cv);
					}

					if (-1 != newId) {
						db.setTransactionSuccessful();
						sCounters.entriesAdded(uploadType, 1);
						localyticsUploadsAccepted(jobid, uploadType, 1);
						return true;
					}
				}

				Log.d(TAG, "put: one of the inserts failed");
			} finally {
				db.endTransaction();
				if (null != cursor && !cursor.isClosed()) {
					cursor.close();
				}
			}

			return false;
		}
	}

	/**
	 * Returns the next due runnable row, blocking until that row is due, or null when no row has a
	 * failcount below 57.
	 */
	public QueueRow next() {
		SQLiteDatabase db = getDatabase();
		Cursor cursor = null;
		// Among rows with equal fail counts, account rows come first, then manual, auto and old.
		String priority = "case " + KEY_UPLOAD_TYPE + " "
				+ "when " + UPLOAD_TYPE_FROM_ACCOUNT_DEDUP + " then 0 "
				+ "when " + UPLOAD_TYPE_MANUAL + " then 1 "
				+ "when " + UPLOAD_TYPE_AUTO + " then 2 "
				+ "when " + UPLOAD_TYPE_OLD + " then 3 "
				+ "end as sort_type";
		String[] returnColumns = {priority, KEY_ID, KEY_SOURCEFILE, KEY_DEST_JOBID, KEY_DEST_FOLDER, KEY_UPLOAD_TYPE, KEY_TIMESTAMP};

		try {
			while (true) {
				// Rows with the fewest failures come first, then by type priority, then by
				// earliest timestamp, so a row that has never failed goes before a retried one
				// even if it is due later.
				cursor = db.query(
						QUEUE_TABLE_NAME,
						returnColumns,
						KEY_FAIL_COUNT + " < ?",
						new String[]{"" + TOLERATED_FAILCOUNT},
						null,
						null,
						KEY_FAIL_COUNT + " ASC, sort_type ASC, " + KEY_TIMESTAMP + " ASC",
						"1");

				if (null != cursor && cursor.moveToFirst()) {
					final long timestamp = cursor.getLong(cursor.getColumnIndex(KEY_TIMESTAMP));
					final long now = System.currentTimeMillis();
					final long timediff = timestamp - now;

					if (timediff <= 0) {
						break;
					}

					try {
						// Long waits sleep 5 seconds and then query again, so rows added or
						// changed in the meantime are considered. Example: a row due in 12 s
						// causes a sleep of 5, another sleep of 5, then the remaining 2 s, after
						// which that row is returned.
						if (timediff >= MAX_WAIT_FOR_NEXT) {
							Thread.sleep(MAX_WAIT_FOR_NEXT);
							// The cursor is closed before the next query replaces it.
							cursor.close();
						} else {
							Thread.sleep(timediff);
							break;
						}
					} catch (InterruptedException e) {
						e.printStackTrace();
						// On interruption, the row is returned even if it is not yet due.
						break;
					}
				} else {
					return null;
				}
			}

			// The cursor still points at the row chosen by the last query.
			return new QueueRow(this, cursor.getLong(cursor.getColumnIndex(KEY_ID)),
								cursor.getString(cursor.getColumnIndex(KEY_SOURCEFILE)), 
								cursor.getString(cursor.getColumnIndex(KEY_DEST_JOBID)), 
								cursor.getString(cursor.getColumnIndex(KEY_DEST_FOLDER)),
								cursor.getInt(cursor.getColumnIndex(KEY_UPLOAD_TYPE)));
		} finally {
			if (null != cursor && !cursor.isClosed()) {
				cursor.close();
			}
		}
	}

	/**
	 * Counts every queued row for the job, failed ones included.
	 */
	public int getCountPerJob(String jobid) {
		SQLiteDatabase db = getDatabase();
		int retval = 0;
		Cursor cursor = null;
		try {
			String[] returnColumns = { COUNT_STATEMENT };
			cursor = db.query(QUEUE_TABLE_NAME, returnColumns, KEY_DEST_JOBID + " = ?",
							  new String[]{jobid}, null, null, null, null);

			if (null != cursor && cursor.moveToFirst()) {
				retval = cursor.getInt(cursor.getColumnIndex(COUNT_STATEMENT));
			}
		} finally {
			if (null != cursor && !cursor.isClosed()) {
				cursor.close();
			}
		}
		return retval;
	}

	/**
	 * Returns all rows, failed ones included, oldest timestamp first, or null rather than an empty
	 * list when the queue is empty.
	 */
	public ArrayList<QueueRow> all() {
		SQLiteDatabase db = getDatabase();
		Cursor cursor = null;
		ArrayList<QueueRow> list = null;
		try {
			String[] returnColumns = { KEY_ID, KEY_SOURCEFILE, KEY_DEST_JOBID, KEY_DEST_FOLDER, KEY_UPLOAD_TYPE, KEY_TIMESTAMP };
			cursor = db.query(QUEUE_TABLE_NAME, returnColumns, null, null, null, null, KEY_TIMESTAMP + " ASC", "");

			if (null != cursor && cursor.moveToFirst()) {
				list = new ArrayList<QueueRow>();
				do {
					list.add(new QueueRow(this, cursor.getLong(cursor.getColumnIndex(KEY_ID)),
											cursor.getString(cursor.getColumnIndex(KEY_SOURCEFILE)),
											cursor.getString(cursor.getColumnIndex(KEY_DEST_JOBID)),
											cursor.getString(cursor.getColumnIndex(KEY_DEST_FOLDER)),
											cursor.getInt(cursor.getColumnIndex(KEY_UPLOAD_TYPE))));
				} while (cursor.moveToNext());
			}
		} finally {
			if (null != cursor && !cursor.isClosed()) {
				cursor.close();
			}
		}

		return list;
	}

	/**
	 * Empties the queue and removes the matching history rows, so those files can be queued
	 * automatically again. The counters are read again afterwards because the incremental updates
	 * do not cover this path.
	 */
	public void clearAllCurrent() {
		SQLiteDatabase db = getDatabase();
		Cursor cursor = null;

		db.beginTransaction();
		try {
			String[] returnColumns = { KEY_SOURCEFILE, KEY_DEST_JOBID, KEY_DEST_FOLDER };
			cursor = db.query(QUEUE_TABLE_NAME, returnColumns, null, null, null, null, KEY_TIMESTAMP + " ASC", "");

			if (null != cursor && cursor.moveToFirst()) {
				do {
					db.delete(HISTORY_TABLE_NAME,
						KEY_SOURCEFILE + " = ? and " + KEY_DEST_JOBID + " =  ? and " + KEY_DEST_FOLDER + " = ?",
						new String[] {cursor.getString(cursor.getColumnIndex(KEY_SOURCEFILE)),
									  cursor.getString(cursor.getColumnIndex(KEY_DEST_JOBID)),
									  cursor.getString(cursor.getColumnIndex(KEY_DEST_FOLDER))});
				} while (cursor.moveToNext());
			}
			db.delete(QUEUE_TABLE_NAME, null, null);
			db.setTransactionSuccessful();
		} finally {
			db.endTransaction();
			if (null != cursor && !cursor.isClosed()) {
				cursor.close();
			}
		}
		sCounters.forceUpdate(db);
	}

	/**
	 * Deletes history rows whose insertion timestamp is older than ageMillis; for example, 60000
	 * keeps only rows added in the last minute. Purged files can then be queued automatically
	 * again.
	 */
	public void purgeOldHistory(long ageMillis) {
		SQLiteDatabase db = getDatabase();
		db.beginTransaction();
		try {
			long cutoff = System.currentTimeMillis() - ageMillis;
			db.delete(HISTORY_TABLE_NAME, KEY_TIMESTAMP + " < " + cutoff, null);
			db.setTransactionSuccessful();
		} finally {
			db.endTransaction();
		}
	}

	/**
	 * Drops and recreates both tables, deleting all data, then zeroes the counters; their update
	 * times of 0 make the next read query the table.
	 */
	public void purgeAll() {
		SQLiteDatabase db = getDatabase();
		synchronized (sCounters) {
			db.beginTransaction();
			try {
				db.execSQL("DROP TABLE IF EXISTS " + QUEUE_TABLE_NAME);
				db.execSQL("DROP TABLE IF EXISTS " + HISTORY_TABLE_NAME);
				db.execSQL(UploadDataOpenHelper.QUEUE_TABLE_CREATE);
				db.execSQL(UploadDataOpenHelper.HISTORY_TABLE_CREATE);
				db.setTransactionSuccessful();
			} finally {
				db.endTransaction();
			}
			sCounters.reset();
		}
	}

	/**
	 * Cached row counts. runnableCounts is indexed by the upload type value, 0 to 3, and counts
	 * rows with a failcount below 57, while totalCount counts all rows. Writers adjust the counts
	 * incrementally, and getters read the table again after COUNTER_UPDATE_INTERVAL. Changes are
	 * reported to Localytics together with the sum of the runnable counts.
	 */
	private static class Counters {
		private int[] runnableCounts = new int[4]; // See UploadQueue.UPLOAD_TYPE_* defines
		private int totalCount;
		private long lastTotalCounterUpdate;
		private long lastRunnableCounterUpdate;

		/**
		 * A removed row leaves both counts; Localytics records one finished upload only for
		 * STATUS_PROCESSED.
		 */
		synchronized void entryDeleted(int type, int status) {
			--runnableCounts[type];
			--totalCount;
			updateLocalytics(STATUS_PROCESSED == status ? 1 : 0);
		}

		/**
		 * A failed row stays in the table, so only the runnable count drops.
		 */
		synchronized void entryFailed(int type) {
			--runnableCounts[type];
			updateLocalytics(0);
		}

		synchronized void entriesAdded(int type, int count) {
			runnableCounts[type] += count;
			totalCount += count;
			updateLocalytics(0);
		}

		/**
		 * Reads the table again when the last successful read is more than a minute old; a failed
		 * read is logged and the cached value is returned.
		 */
		synchronized int getTotalCount(SQLiteDatabase db) {
			if (System.currentTimeMillis() - COUNTER_UPDATE_INTERVAL > lastTotalCounterUpdate) {
				try {
					doUpdateTotalCount(db);
				} catch(Exception e) {
					Crashlytics.logException(e);
					Log.e(TAG, "update total count failed", e);
				}
			}
			return totalCount;
		}

		synchronized int getRunnableCountByType(SQLiteDatabase db, int type) {
			updateRunnableCounts(db);
			return runnableCounts[type];
		}

		synchronized int getTotalRunnableCount(SQLiteDatabase db) {
			updateRunnableCounts(db);
			return sumRunnableCounts();
		}

		synchronized void updateRunnableCounts(SQLiteDatabase db) {
			if (System.currentTimeMillis() - COUNTER_UPDATE_INTERVAL > lastRunnableCounterUpdate) {
				try {
					doUpdateRunnableCounts(db);
				} catch (Exception e) {
					Crashlytics.logException(e);
					Log.e(TAG, "update runnable counts failed", e);
				}
			}
		}

		/**
		 * Reads both counts regardless of their age.
		 */
		synchronized void forceUpdate(SQLiteDatabase db) {
			try {
				doUpdateTotalCount(db);
				doUpdateRunnableCounts(db);
			} catch(Exception e) {
				Crashlytics.logException(e);
				Log.e(TAG, "force update failed", e);
			}
		}

		synchronized void reset() {
			runnableCounts = new int[4];
			totalCount = 0;
			lastTotalCounterUpdate = 0;
			lastRunnableCounterUpdate = 0;
		}

		private void doUpdateTotalCount(SQLiteDatabase db) {
			Cursor cursor = null;
			try {
				cursor = db.rawQuery("SELECT " + COUNT_STATEMENT + " from " + QUEUE_TABLE_NAME, null);

				if (null != cursor && cursor.moveToFirst()) {
					totalCount = cursor.getInt(0);
					lastTotalCounterUpdate = System.currentTimeMillis();
					Log.d(TAG, "Updated total counter to " + totalCount);
				} else {
					totalCount = 0;
				}
			} finally {
				if (null != cursor && !cursor.isClosed()) {
					cursor.close();
				}
			}
		}

		/**
		 * Counts runnable rows per type. The update time and Localytics are refreshed only on the
		 * first read or when the counts changed, so identical counts leave the time unchanged and
		 * the next call queries again.
		 */
		private void doUpdateRunnableCounts(SQLiteDatabase db) {
			Cursor cursor = null;
			try {
				int[] newCounts = new int[4];

				cursor = db.rawQuery("SELECT " + KEY_UPLOAD_TYPE + ", " + COUNT_STATEMENT + " from " +
						QUEUE_TABLE_NAME + " where " + KEY_FAIL_COUNT + " < " +
						TOLERATED_FAILCOUNT + " GROUP BY " + KEY_UPLOAD_TYPE,
						null);

				if (null != cursor && cursor.moveToFirst()) {
					do {
						// The type value that was read is used directly as the array index.
						newCounts[cursor.getInt(0)] = cursor.getInt(1);
					} while (cursor.moveToNext());
				}

				if (0 == lastRunnableCounterUpdate || !Arrays.equals(runnableCounts, newCounts)) {
					lastRunnableCounterUpdate = System.currentTimeMillis();
					runnableCounts = newCounts;
					updateLocalytics(0);
					Log.d(TAG, "Updated runnable counters to " + newCounts);
				}
			} finally {
				if (null != cursor && !cursor.isClosed()) {
					cursor.close();
				}
			}
		}

		private int sumRunnableCounts() {
			int sum = 0;
			for (int c: runnableCounts) {
				sum += c;
			}
			return sum;
		}

		private void updateLocalytics(int finishedIncrement) {
			LocalyticsHelper.getInstance().uploadUpdate(finishedIncrement, sumRunnableCounts());
		}
	}

	/**
	 * Counts one completed file on the auto, story or timeline context, using the same category
	 * test as localyticsUploadsAccepted.
	 */
	private void localyticsUploadDone(QueueRow job) {
		int uploadType = job.getUploadType();
		if (uploadType == UPLOAD_TYPE_AUTO) {
			mAutoUploadCompleted.incAttr(LocalyticsContext.AttrName.NUMBER_OF_FILES, 1);
		} else {
			if (isStory(uploadType, job.getJobId())) {
				LocalyticsContext.getStoryUploadCompleted(job.getJobId()).incAttr(LocalyticsContext.AttrName.NUMBER_OF_FILES, 1);
			} else {
				mTimelineUploadCompleted.incAttr(LocalyticsContext.AttrName.NUMBER_OF_FILES, 1);
			}
		}
	}

	/**
	 * Any job other than the app's default job counts as a story.
	 */
	private boolean isStory(String jobId) {
		String defJobId = SLApplication.getApp().getDefaultJobId();
		return !SLUtil.equals(jobId, defJobId);
	}

	private boolean isStory(int uploadType, String jobId) {
		return uploadType == UPLOAD_TYPE_FROM_ACCOUNT_DEDUP || isStory(jobId);
	}

	/**
	 * Enters the context for the accepted uploads' category; the story and timeline contexts also
	 * get their destination attribute.
	 */
	private void localyticsUploadsAccepted(String jobId, int uploadType, int count) {
		if (uploadType == UPLOAD_TYPE_AUTO) {
			mAutoUploadCompleted.enter();
		} else {
			if (isStory(uploadType, jobId)) {
				LocalyticsContext storyContext = LocalyticsContext.getStoryUploadCompleted(jobId);
				storyContext.enter();
				storyContext.setAttr(LocalyticsContext.AttrName.DESTINATION, "Story");
			} else {
				mTimelineUploadCompleted.enter();
				mTimelineUploadCompleted.setAttr(LocalyticsContext.AttrName.DESTINATION, "Timeline");
			}
		}
	}

	/**
	 * Ends the auto context when no runnable auto rows remain, and ends the job's story or
	 * timeline context when that job has no runnable manual or account rows left. Callers run it
	 * after the counters have been updated for the current row.
	 */
	private void localyticsMaybeLeave(String jobId) {
		if (numOfRunnableElementsByType(UPLOAD_TYPE_AUTO) == 0) {
			mAutoUploadCompleted.setTimeTaken();
			mAutoUploadCompleted.leave();
		}

		if (numOfNonAutoElementsByJob(jobId) <= 0) {
			LocalyticsContext lc;
			if (isStory(jobId)) {
				lc = LocalyticsContext.getStoryUploadCompleted(jobId);
			} else {
				lc = mTimelineUploadCompleted;
			}
			lc.setTimeTaken();
			lc.leave();
		}
	}

}
