/*
 * Keeps a local SQLite copy of jobs (stories), the files in each job, users, comments and per-job
 * and per-file notification markers, and answers typed lookups over it. One process-wide open
 * helper creates the schema and hands out a single writable connection; the constructor compiles
 * reusable insert and update statements on it. Sync code feeds server events in through updateJob,
 * update/put/remove and addComment, while readers turn uids into rowids through getJobId,
 * getFileId and getUserIdFromUid. In-memory maps cache job rowids, server mtimes and built SLFile
 * objects, and a dirty flag raised by deletions is polled and reset by callers.
 */
package no.zenvefen.android.safestorage;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteConstraintException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteStatement;
import android.support.v4.util.LruCache;
import android.util.Log;

import java.text.Normalizer;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Each instance holds its own caches and compiled statements. The connection comes from the shared
 * MetaDataOpenHelper, and sNewStories and sLocalyticsEnabledReceive are static, so every instance
 * shares them.
 */
public class MetadataDatabaseCache {
	private static final String TAG = "MetadataDatabaseCache";
	private static final String NOTIF_TAG = "StoriesNotif";

	/**
	 * When this differs from the version stored in the file, onUpgrade or onDowngrade runs. Both
	 * drop and recreate every table, so changing this number discards all cached metadata.
	 */
	private static final int DATABASE_VERSION = 20;
	private static final String DATABASE_NAME = "filemetadata.db";

	/**
	 * Capacity of mSLFileCache. LruCache's default sizeOf counts each entry as 1, so up to 500
	 * SLFile objects stay cached.
	 */
	private static int FILE_CACHE_SIZE = 500;
	

	private static final String FILE_TABLE_NAME = "files";
	private static final String JOB_TABLE_NAME = "jobs";
	private static final String USERS_TABLE_NAME = "users";
	private static final String COMMENTS_TABLE_NAME = "comments";
	private static final String FILE_NOTIFICATION_STATUS_TABLE_NAME = "file_notification_status";
	private static final String COMMENTS_NOTIFICATION_STATUS_TABLE_NAME = "comments_notification_status";

	public static final String COUNT_ALL = "count(*)";
	/**
	 * Every table here declares an INTEGER PRIMARY KEY column literally named rowid, so this name
	 * refers to the table's row key.
	 */
	public static final String KEY_ID = "rowid";
	public static final String KEY_UID = "uid";
	private static final String MIN_FILE_KEY_ID = "min_file_key_id";
	/**
	 * Expression for the smallest file rowid. It is used in GET_STORY_DATA's subquery, whose
	 * result column is named MIN_FILE_KEY_ID.
	 */
	private static final String MIN_FILE_KEY_SELCT_QUERY = "min(" + FILE_TABLE_NAME + "." + KEY_ID + ")";
	
	public static final String KEY_IS_DIR = "isdir";
	public static final String KEY_DIR = "dir";
	public static final String KEY_NAME = "name";
	/**
	 * The file name normalized to Unicode NFC. Together with jobid and dir it forms the unique
	 * index idx_files1, so lookups and conflict handling match on it instead of the raw name.
	 */
	public static final String KEY_N_NAME = "nname";
	public static final String KEY_SIZE = "size";
	public static final String KEY_MTIME = "mtime";
	public static final String KEY_OLDMTIME = "old_mtime";
	// file creation time, Unix seconds since UTC (aka UTC timestamp)
	public static final String KEY_CTIME = "ctime";
	public static final String KEY_CHECKSUM = "checksum";
	public static final String KEY_JOBID = "jobid";
	public static final String KEY_USER_ID = "userid";

	public static final String KEY_FILE_ID = "file_id";
	public static final String KEY_TEXT = "text";
	private static final String USERNAME_RESULT_COLUMN = "username";
	
	/**
	 * Notification markers kept per job for files and per file for comments. last_seen is the
	 * newest rowid marked seen, prev_last_seen holds the value it replaced, and last_dismissed is
	 * the rowid up to which notifications were dismissed.
	 */
	public static final String KEY_LAST_SEEN_FILE_ID = "last_seen_file_id";
	public static final String KEY_PREV_LAST_SEEN_FILE_ID = "prev_last_seen_file_id";
	public static final String KEY_LAST_DISMISSED_FILE_ID = "last_dismissed_file_id";
	public static final String KEY_LAST_SEEN_COMMENT_ID = "last_seen_comment_id";
	public static final String KEY_PREV_LAST_SEEN_COMMENT_ID = "prev_last_seen_comment_id";
	public static final String KEY_LAST_DISMISSED_COMMENT_ID = "last_dismissed_comment_id";
	
	/**
	 * last_serial and user_serial hold the server counters written by updateJob. The synced_
	 * columns default to -1, so a new job reads as not synced until they are set.
	 */
	public static final String KEY_LAST_SERIAL = "last_serial";
	public static final String KEY_USER_SERIAL = "user_serial";
	public static final String KEY_SYNCED_USER_SERIAL = "synced_user_serial";
	public static final String KEY_SYNCED_LAST_SERIAL = "last_serial_synced";
	public static final String KEY_TYPE = "type";
	public static final String KEY_PASSWORD = "password";
	public static final String KEY_PASSWORD_PROTECTED = "password_protected";
	public static final String KEY_JOB_APPHOST = "app_host";
	public static final String KEY_JOB_THUMBHOST = "thumb_host";
	public static final String KEY_JOB_VIDEOHOST = "video_host";
	public static final String KEY_IS_IN_STORY = "is_in_story";
	public static final String KEY_REVISION = "revision";
	public static final String KEY_TIMESTAMP = "timestamp";

	/**
	 * Values of the jobs.type column. getStoryIds and getStoryCount filter on JOB_TYPE_STORY, and
	 * insertJob records the rowids of new story jobs in sNewStories.
	 */
	public static final int JOB_TYPE_NORMAL = 0;
	public static final int JOB_TYPE_STORY = 1;
	
	// Unsynchronized mutable data
	private HashMap<String /*job uid*/, Long /*job id*/> mJobidCache;
	// Keeps track of last update mtime seen from server, to update synced_last_serial
	private HashMap<String /*job uid*/, Integer /*job db mtime*/> mMtimeCache;
	/**
	 * Maps file rowid to a built SLFile so repeated get(long) calls skip the query. purge evicts
	 * it; put and remove leave it untouched.
	 */
	private LruCache<Long /*id*/, SLFile> mSLFileCache;

	private SQLiteDatabase mDatabase;
	private MetaDataOpenHelper mOpenHelper;
	/**
	 * Set when file rows, comment tombstones or jobs are deleted. It is read through
	 * getNoficationsDirty and reset by setNotificationsClean.
	 */
	private boolean mNotificationDirty = false;
	
	
	
	/**
	 * Columns get(long) needs to build an SLFile, including dir, name and isdir for makePath.
	 */
	private static final String[] SLFILE_COLUMNS = new String[] { 
		KEY_UID, KEY_DIR, KEY_NAME, KEY_IS_DIR, KEY_MTIME, KEY_CTIME,
		KEY_CHECKSUM, KEY_SIZE, KEY_ID, KEY_JOBID, KEY_USER_ID 
	};
	
	/**
	 * String forms of type values used as bind arguments. getTimelineCursor and
	 * timelineDateGroupCount use TYPE_FILE against jobs.type (0, the same as JOB_TYPE_NORMAL) and
	 * TYPE_IMAGE against files.type. put sets files.type to 1 when SLFile.hasThumbnail is true.
	 */
	public static final String TYPE_FILE = "0";
	public static final String TYPE_IMAGE = "1";

	private static final String[] ID_ARRAY = new String[] {KEY_ID};
	

	/**
	 * Compiled once in the constructor and rebound on every call. Bindings persist between
	 * executions, so each helper binds every placeholder before it executes.
	 */
	private SQLiteStatement mInsertFileStatement;
	private SQLiteStatement mInsertJobStatement;
	private SQLiteStatement mInsertUserStatement;
	private SQLiteStatement mInsertCommentStatement;
	private SQLiteStatement mInsertCommentNotificationStatusStatement;
	private SQLiteStatement mUpdateCommentNotificationStatusSeenStatement;
	private SQLiteStatement mInsertFileNotificationStatusStatement;
	private SQLiteStatement mUpdateFileNotificationStatusSeenStatement;
	private SQLiteStatement mGetFileEntriesAfterQuery;

	/**
	 * Rowids of story jobs inserted by insertJob. The list is static, so it outlives instances;
	 * getNewStories returns a copy and clearNewStories empties it.
	 */
	private static ArrayList<Long> sNewStories = new ArrayList<Long>();
	/**
	 * uid of the self user (users rowid 1). updateSelfUser sets it, and getSelfUserUid fills it
	 * lazily otherwise.
	 */
	private String mSelfUserUid;
	/**
	 * Job uids for which put and addComment count photos and comments received from other users
	 * through LocalyticsContext. Only localyticsEnableReceive adds to it; nothing here removes
	 * entries.
	 */
	private static Set<String> sLocalyticsEnabledReceive = Collections.synchronizedSet(new HashSet<String>());

	public MetadataDatabaseCache(Context context) {
		mOpenHelper = MetaDataOpenHelper.getInstance(context);
		mDatabase = mOpenHelper.getWritableDatabase();
		
		mInsertFileStatement = mDatabase.compileStatement(
			"INSERT INTO " + FILE_TABLE_NAME + 
			" (" + 
			KEY_DIR + ", " + KEY_NAME + ", " + KEY_IS_DIR + ", " + KEY_TYPE + ", " + 
			KEY_UID + ", " + KEY_SIZE + ", " + KEY_MTIME + ", " + KEY_CTIME + ", "+
			KEY_N_NAME  + ", " + KEY_CHECKSUM  + ", " + KEY_JOBID  + ", " +  KEY_USER_ID + ", " +
			KEY_IS_IN_STORY  + ", " +  KEY_TIMESTAMP + ") " +
			"VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)"
		);
		
		mInsertJobStatement = mDatabase.compileStatement(
			"INSERT INTO " + JOB_TABLE_NAME + 
			" (" + 
			KEY_UID + ", " + KEY_NAME + ", " + 
			KEY_LAST_SERIAL + ", " + KEY_USER_SERIAL + ", " + KEY_TYPE + ", " + KEY_USER_ID + ", " + KEY_PASSWORD + ", " + KEY_PASSWORD_PROTECTED + 
			", " + KEY_JOB_APPHOST + ", " + KEY_JOB_THUMBHOST + ", " + KEY_JOB_VIDEOHOST + 
			", " + KEY_REVISION +
			") " +
			"VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)"
		);

		mInsertUserStatement = mDatabase.compileStatement(
			"INSERT INTO " + USERS_TABLE_NAME + 
			" (" + 
			KEY_UID + ", " + KEY_NAME + 
			") " +
			"VALUES (?, ?)"
		);

		mInsertCommentStatement = mDatabase.compileStatement(
			"INSERT INTO " + COMMENTS_TABLE_NAME + "(" +
			KEY_UID + ", " + KEY_FILE_ID + ", " + KEY_JOBID + ", " +
			KEY_USER_ID + ", " + KEY_TEXT + ", " + KEY_TIMESTAMP +
			") VALUES (?, ?, ?, ?, ?, ?) "
		);

		// INSERT OR REPLACE only replaces on a key conflict. This table's sole key is rowid, which
		// is never bound here, so the statement always adds a new row.
		mInsertCommentNotificationStatusStatement = mDatabase.compileStatement(
			"INSERT OR REPLACE INTO " + COMMENTS_NOTIFICATION_STATUS_TABLE_NAME + "(" +
			KEY_FILE_ID + " ," + KEY_JOBID + " ," +
			KEY_LAST_SEEN_COMMENT_ID + " ," + KEY_LAST_DISMISSED_COMMENT_ID +
			") VALUES (?, ?, ?, ?) "
		);
		
		// prev_last_seen takes the old last_seen before last_seen is overwritten, so the previous
		// marker stays one step back. The row is matched by file id only, and its jobid is
		// rewritten to the bound value.
		mUpdateCommentNotificationStatusSeenStatement = mDatabase.compileStatement(
			"UPDATE " + COMMENTS_NOTIFICATION_STATUS_TABLE_NAME + " SET " +
			KEY_PREV_LAST_SEEN_COMMENT_ID + " = " + KEY_LAST_SEEN_COMMENT_ID + ",     " +
			KEY_LAST_SEEN_COMMENT_ID + " = ?,     " +
			KEY_JOBID + " = ? " +
			"WHERE " + KEY_FILE_ID + " = ?"
		);
		
		// Plain INSERT with no uniqueness on jobid. One row per job is kept only because
		// updateFileNotification and updateFileNotificationStatusSeen try an update first.
		mInsertFileNotificationStatusStatement = mDatabase.compileStatement(
			"INSERT INTO " + FILE_NOTIFICATION_STATUS_TABLE_NAME + "(" +
			KEY_JOBID + " ," +
			KEY_LAST_SEEN_FILE_ID + " ," + KEY_LAST_DISMISSED_FILE_ID +
			") VALUES (?, ?, ?) "
		);
		
		// Shifts last_seen into prev_last_seen the same way as the comment variant, matching the
		// row by job rowid.
		mUpdateFileNotificationStatusSeenStatement = mDatabase.compileStatement(
			"UPDATE " + FILE_NOTIFICATION_STATUS_TABLE_NAME + " SET " +
			KEY_PREV_LAST_SEEN_FILE_ID + " = " + KEY_LAST_SEEN_FILE_ID + ",     " +
			KEY_LAST_SEEN_FILE_ID + " = ? " +
			"WHERE " + KEY_JOBID + " = ?"
		);
		
		mJobidCache = new HashMap<String, Long>();
		mMtimeCache = new HashMap<String, Integer>();
		mSLFileCache = new LruCache<Long, SLFile>(FILE_CACHE_SIZE);
	}

	/**
	 * The lock only covers reading the field. mDatabase is assigned once in the constructor and
	 * never replaced.
	 */
	private synchronized SQLiteDatabase getDatabase() {
		return mDatabase;
	}
	
	private void closeDatabase(SQLiteDatabase db) {
		// Intentionally a no-op, the shared database stays open.
	}

	/**
	 * These wrap the shared connection's transaction calls. Callers keep the usual begin,
	 * setTransactionSuccessful, end order. Ending without setTransactionSuccessful rolls back
	 * everything since begin, including writes from the compiled statements.
	 */
	public void beginTransaction() {
		mDatabase.beginTransaction();
	}

	public void endTransaction() {
		mDatabase.endTransaction();
	}

	public void setTransactionSuccessful() {
		mDatabase.setTransactionSuccessful();
	}


	/**
	 * General convenience method to get rowid longs from a table
	 * @param table Table to query
	 * @param select String for where
	 * @param selectArgs String[] for where
	 * @param orderBy Order by clause
	 * @return long[] of ids, empty array if no ids could be found
	 */
	private long[] getIds(String table, String select, String[] selectArgs, String orderBy) {
		SQLiteDatabase db = getDatabase();
		long[] result = new long[0];
		// A null orderBy leaves the row order to SQLite.
		Cursor id_cursor = db.query(table, ID_ARRAY, select, selectArgs, null, null, orderBy);
		try {
			if (id_cursor != null && id_cursor.moveToFirst()) {
				int i = 0;
				// The array is sized only after moveToFirst succeeds. An empty result returns the
				// zero-length array created above, never null.
				result = new long[id_cursor.getCount()];
				do {
					result[i++] = id_cursor.getInt(id_cursor.getColumnIndex(KEY_ID));
				} while (id_cursor.moveToNext());
			}
		} finally {
			if (id_cursor != null) {
				id_cursor.close();
			}
		}
		return result;
	}

	/**
	 * General convenience method to get rowid longs from a table
	 * @param table Table to query
	 * @param select String for where
	 * @param selectArgs String[] for where
	 * @return long[] of ids, empty array if no ids could be found
	 */
	private long[] getIds(String table, String select, String[] selectArgs) {
		return getIds(table, select, selectArgs, null);
	}

	/**
	 * General convenience method to get count of items in a table
	 * @param table Table to query
	 * @param select String for where
	 * @param selectArgs String[] for where
	 * @return count, 0 on failure
	 */
	private int getCount(String table, String select, String[] selectArgs) {
		SQLiteDatabase db = getDatabase();
		int result = 0;
		// count(*) always yields exactly one row. The column is looked up by the same expression
		// text used in the projection.
		Cursor id_cursor = db.query(table, new String[]{COUNT_ALL}, select, selectArgs, null, null, null);
		try {
			if (id_cursor != null && id_cursor.moveToFirst()) {
				result = id_cursor.getInt(id_cursor.getColumnIndex(COUNT_ALL));
			}
		} finally {
			if (id_cursor != null) {
				id_cursor.close();
			}
		}
		return result;
	}



	/**
	 * Stores one file event and returns true when the row was inserted. An unknown jobuid
	 * (getJobId gives -1) is logged and returns false, without an insert. If the unique index on
	 * (jobid, dir, nname) rejects the row, the row holding that key is removed, then the insert is
	 * retried once.
	 */
	public boolean put(String userUid, String jobuid, String id, String path, int mtime, int ctime, int timestamp, long size, String checksum, boolean isInStory) {
		boolean result = false;
		final SQLiteDatabase db = getDatabase();
		long jobid = getJobId(jobuid);
		// For a uid not yet known, getUserIdFromUid inserts a users row with an empty name; a null
		// or empty uid maps to the self user, rowid 1.
		long userid = getUserIdFromUid(userUid);
		if(-1 == jobid) {
			Log.e(TAG, "Failed insert into database(wrong jobuid): " + id + ", " + path + ", " + mtime + ", " + ctime + ", " + size + ", " + checksum + ", " + jobuid);
		} else {
			String dir = SLFile.getParent(path);
			dir = dir == "/" ? "" : dir;
			String n_name = SLFile.getName(path);
			// NFC maps composed and decomposed spellings of the same accented name to one nname.
			// Such names therefore collide under idx_files1 instead of existing side by side.
			n_name =  Normalizer.normalize(n_name, Normalizer.Form.NFC);
			long result2 = -1;
			// TODO remove this in favour of a trigger.
			Cursor old_cursor = null;
			try {
				// We hope it works, but if it doesn't we will remove conflicting rows and try again.
				result2 = populateAndExecuteInsert(userid, jobid, id, dir, SLFile.getName(path), n_name, SLFile.isDir(path)?1:0, SLFile.hasThumbnail(path, size)?1:0, mtime, ctime, timestamp, size, checksum, isInStory);
			} catch (SQLiteConstraintException e) {
				Log.w(TAG, "Constraint error for "+id+" "+dir+" "+n_name+" "+SLFile.getName(path));
				// Selects the row with this job, dir and normalized name, which is exactly the key
				// idx_files1 forbids duplicating.
				old_cursor = db.query(FILE_TABLE_NAME, new String[]{KEY_UID, KEY_DIR, KEY_NAME, KEY_IS_DIR, KEY_N_NAME}, KEY_DIR + " = ? and " + KEY_N_NAME + " = ? AND " + KEY_JOBID + " = ?", new String[]{dir, n_name, jobid+""}, null, null, null);
				if(old_cursor == null || !old_cursor.moveToFirst()) {
					Log.e(TAG, "No rows where removed. This will FAIL! "+path);
				} else {
					Log.w(TAG, "Removing existing row "+old_cursor.getString(old_cursor.getColumnIndex(KEY_UID))+" "+old_cursor.getString(old_cursor.getColumnIndex(KEY_DIR))+" "+old_cursor.getString(old_cursor.getColumnIndex(KEY_N_NAME))+" "+old_cursor.getString(old_cursor.getColumnIndex(KEY_NAME)));
					// makePath rebuilds the stored path, with a trailing slash for directory rows.
					// remove then deletes the row by uid, dir and nname, plus everything below it
					// when SLFile.isDir accepts that path. It also raises the notification dirty
					// flag.
					remove(old_cursor.getString(old_cursor.getColumnIndex(KEY_UID)), makePath(old_cursor));
				}
				if(old_cursor != null) old_cursor.close();
				// Last try after the conflicting row has been removed
				result2 = populateAndExecuteInsert(userid, jobid, id, dir, SLFile.getName(path), n_name, SLFile.isDir(path)?1:0, SLFile.hasThumbnail(path, size)?1:0, mtime, ctime, timestamp, size, checksum, isInStory);
			} finally {
				if(old_cursor != null) old_cursor.close();
			}

			// executeInsert reports -1 when SQLite inserts nothing.
			if(-1 == result2) {
				Log.e(TAG, "Failed insert into database: " + id + ", " + path + ", " + mtime + ", " + ctime + ", " + size + ", " + checksum);
			} else {
				result = true;
				//userid > 1, 1 == self user id (AKA other user string is '')
				if(userid != getMyUserId() && sLocalyticsEnabledReceive.contains(jobuid)) {
					LocalyticsContext received = LocalyticsContext.getPhotosCommentsReceived();
					received.countAttr(LocalyticsContext.AttrName.STORY_COUNT, jobuid);
					received.incAttr(LocalyticsContext.AttrName.PHOTO_COUNT, 1);
				}
			}
		}

		return result;
	}

	/**
	 * Binds all 14 placeholders in the order of mInsertFileStatement's column list and returns the
	 * new rowid. A null checksum is bound as SQL NULL. The other strings go through bindString,
	 * which rejects null.
	 */
	private long populateAndExecuteInsert(long userid, long jobid,
			String id, String dir, String name, String n_name, int is_dir,
			int filetype, int mtime, int ctime, int timestamp, long size, String checksum, boolean isInStory) {
		this.mInsertFileStatement.bindString(1, dir);
		this.mInsertFileStatement.bindString(2, name);
		this.mInsertFileStatement.bindLong(3, is_dir);
		this.mInsertFileStatement.bindLong(4, filetype);
		this.mInsertFileStatement.bindString(5, id);
		this.mInsertFileStatement.bindLong(6, size);
		this.mInsertFileStatement.bindLong(7, mtime);
		this.mInsertFileStatement.bindLong(8, ctime);
		this.mInsertFileStatement.bindString(9, n_name);
		bindStringOrNull(this.mInsertFileStatement, 10, checksum);
		this.mInsertFileStatement.bindLong(11, jobid);
		this.mInsertFileStatement.bindLong(12, userid);
		this.mInsertFileStatement.bindLong(13, isInStory ? 1 : 0);
		this.mInsertFileStatement.bindLong(14, timestamp);
		long resultId = this.mInsertFileStatement.executeInsert();
		return resultId;
	}

	/**
	 * Looks up a file rowid by its server uid and returns -1 when none matches. files.uid is not
	 * declared unique, so with several matches the first row returned wins.
	 */
	public long getFileId(String uid) {
		long rowid = -1;
		SQLiteDatabase db = getDatabase();
		Cursor cursor = null;
		try {
			cursor = db.query(FILE_TABLE_NAME, new String[]{KEY_ID}, KEY_UID + " = ?", new String[]{uid}, null, null, null);
			if (cursor != null && cursor.moveToFirst()) {
				rowid = cursor.getLong(cursor.getColumnIndex(KEY_ID));
			}
		} finally {
			if(cursor != null) {
				cursor.close();
			}
		}
		return rowid;
	}

	
	/**
	 * Counts every files row of the job, directory rows included.
	 */
	public int getPhotoCount(long jobid) {
		return getCount(FILE_TABLE_NAME, KEY_JOBID + " = ?", new String[] { String.valueOf(jobid) });
	}
	
	/**
	 * Rowids in newest-ctime-first order. getCommentCounts uses this order when its caller passes
	 * no fileIds.
	 */
	public long[] getPhotoIds(long jobid) {
		return getIds(FILE_TABLE_NAME, KEY_JOBID + " = ?", new String[] { String.valueOf(jobid) }, KEY_CTIME + " DESC");
	}

	private void bindStringOrNull(SQLiteStatement st, int position, String value) {
		if (value != null) {
			st.bindString(position, value);
		} else {
			st.bindNull(position);
		}
	}

	/**
	 * Binds all 12 placeholders in the statement's column order; null password and host strings
	 * become SQL NULL. mtime is not in the column list, so a new job starts with the column
	 * default 0.
	 */
	private long insertJob(String uid, String name, long last_serial, long last_user_serial, int type, long userid, String password, boolean password_protected, String app_host, String thumb_host,
			String video_host, int revision) {
		this.mInsertJobStatement.bindString(1, uid);
		this.mInsertJobStatement.bindString(2, name);
		this.mInsertJobStatement.bindLong(3, last_serial);
		this.mInsertJobStatement.bindLong(4, last_user_serial);
		this.mInsertJobStatement.bindLong(5, type);
		this.mInsertJobStatement.bindLong(6, userid);
		bindStringOrNull(this.mInsertJobStatement, 7, password);
		this.mInsertJobStatement.bindLong(8, password_protected ? 1 : 0);
		bindStringOrNull(this.mInsertJobStatement, 9, app_host);
		bindStringOrNull(this.mInsertJobStatement, 10, thumb_host);
		bindStringOrNull(this.mInsertJobStatement, 11, video_host);
		this.mInsertJobStatement.bindLong(12, revision);
		long resultId = this.mInsertJobStatement.executeInsert();
		// Only story-typed jobs go into sNewStories; normal jobs are not recorded.
		if (type == JOB_TYPE_STORY) {
			sNewStories.add(resultId);
		}
		return resultId;
	}
	
	public static void localyticsEnableReceive(String jobUid) {
		sLocalyticsEnabledReceive.add(jobUid);
	}


	/**
	 * Upserts a job by uid. Returns the mtime the row held before, 0 for a newly inserted job, or
	 * -1 when the write fails. The passed mtime is not written here. It goes into mMtimeCache and
	 * reaches the row only through setJobLastSyncedSerial. An update rewrites name, password
	 * fields, serials and revision, and leaves type, owner and the three host columns as first
	 * inserted.
	 */
	public int updateJob(String uid, String name, int mtime, int type, String ownerUid, String password, boolean password_protected, String app_host, String thumb_host, String video_host, long last_serial, long last_user_serial, int revision) {
		int oldMtime = 0;
		SQLiteDatabase db = getDatabase();
		// Cached before any query, so getJobServerMtime and setJobLastSyncedSerial see the value
		// even when the write below fails.
		mMtimeCache.put(uid, Integer.valueOf(mtime));

		// Update or insert job
		Cursor cursor = db.query(JOB_TABLE_NAME, new String[]{KEY_MTIME}, KEY_UID + " = ?", new String[]{uid}, null, null, null);
		try {
			if(cursor != null && cursor.moveToFirst()) {
				oldMtime = cursor.getInt(cursor.getColumnIndex(KEY_MTIME));
				ContentValues cv = new ContentValues();
				cv.put(KEY_NAME, name);
				cv.put(KEY_PASSWORD, password);
				cv.put(KEY_PASSWORD_PROTECTED, password_protected);

				cv.put(KEY_LAST_SERIAL, last_serial);
				cv.put(KEY_USER_SERIAL, last_user_serial);

				cv.put(KEY_REVISION, revision);

				if(db.update(JOB_TABLE_NAME, cv, KEY_UID + " = ?", new String[]{uid}) <= 0) {
					return -1;
				}
				Log.d(TAG, "Job updated: " + uid + ", "+ name + ", " + mtime + ", " + (password != null?"*****":password));
			} else {
				// The owner uid is resolved through getUserIdFromUid, which can insert a users row
				// as a side effect.
				if(-1 == insertJob(uid, name, last_serial, last_user_serial, type, getUserIdFromUid(ownerUid), password, password_protected, app_host, thumb_host, video_host, revision)) {
					return -1;
				}
				Log.d(TAG, "Job inserted: " + uid + ", "+ name + ", " + mtime + ", " + (password != null?"*****":password));

			}
		} finally {
			if(cursor != null) {
				cursor.close();
			}
		}
		return oldMtime;
	}

	/**
	 * Remove jobs not included in the most recent revision
	 * @param revision Revision to keep
	 * @return Number of jobs removed
	 */
	public int removeJobsNotInRevision(int revision) {
		final SQLiteDatabase db = getDatabase();
		// Deletes every job whose revision differs from the one given. Example: revision 7 with
		// jobs at 6, 7 and 7 deletes one job and returns 1. With foreign_keys on, ON DELETE
		// CASCADE also removes those jobs' files and notification status rows, and through the
		// files their comments.
		final int number_of_removed_jobs = db.delete(JOB_TABLE_NAME, KEY_REVISION + " != ?", new String[]{String.valueOf(revision)});
		if(number_of_removed_jobs > 0) {
			// mJobidCache is cleared, so deleted job uids no longer map to stale rowids through
			// getJobId.
			mJobidCache.clear();
			mNotificationDirty = true;
		}
		return number_of_removed_jobs;
	}

	/**
	 * Resolves a job uid to its rowid and caches only hits. An unknown uid is queried again on
	 * each call and yields -1.
	 */
	public long getJobId(String uid) {
		long resultId = -1;
		if(mJobidCache.containsKey(uid)) {
			resultId = mJobidCache.get(uid);
		} else {
			SQLiteDatabase db = getDatabase();
			Cursor cursor = db.query(JOB_TABLE_NAME, new String[]{KEY_ID}, KEY_UID + " = ?", new String[]{uid}, null, null, null);
			if(cursor != null && cursor.moveToFirst()) {
				resultId = cursor.getLong(cursor.getColumnIndex(KEY_ID));
				mJobidCache.put(uid, resultId);
			}
			if(cursor != null) {
				cursor.close();
			}
		}
		return resultId;
	}

	/**
	 * Reverse of getJobId, not cached. Returns null when no job has that rowid.
	 */
	public String getJobUid(long internalJobId) {
		final SQLiteDatabase db = getDatabase();
		String result = null;
		Cursor cursor = db.query(JOB_TABLE_NAME, new String[]{KEY_UID}, KEY_ID + " = ?", new String[]{String.valueOf(internalJobId)}, null, null, null);
		if(cursor != null && cursor.moveToFirst()) {
			result = cursor.getString(cursor.getColumnIndex(KEY_UID));
		}
		if(cursor != null) {
			cursor.close();
		}
		return result;
	}

	/**
	 * The argument is matched against the uid column. Returns -1 when no job has it.
	 */
	public long getJobLastSerial(String jobid) {
		final SQLiteDatabase db = getDatabase();
		Cursor cursor = db.query(JOB_TABLE_NAME, new String[] { KEY_LAST_SERIAL }, KEY_UID + " = ?", new String[] { jobid }, null, null, null);
		long resultId = -1;
		if (cursor != null) {
			try {
				if (cursor.moveToFirst()) {
					resultId = cursor.getLong(cursor.getColumnIndex(KEY_LAST_SERIAL));
				}
			} finally {
				cursor.close();
			}
		}
		return resultId;
	}
	
	/**
	 * Returns -1 both for a job never marked synced (the column default) and for a missing job.
	 */
	public long getJobLastSyncedSerial(String jobid) {
		final SQLiteDatabase db = getDatabase();
		Cursor cursor = db.query(JOB_TABLE_NAME, new String[] { KEY_SYNCED_LAST_SERIAL }, KEY_UID + " = ?", new String[] { jobid }, null, null, null);
		long resultId = -1;
		if (cursor != null) {
			try {
				if (cursor.moveToFirst()) {
					resultId = cursor.getLong(cursor.getColumnIndex(KEY_SYNCED_LAST_SERIAL));
				}
			} finally {
				cursor.close();
			}
		}
		return resultId;
	}

	/**
	 * Records sync progress for the job. In the same update it writes the server mtime that
	 * updateJob cached in mMtimeCache into the row's mtime, which is the only place that column
	 * changes after insert. Returns true when a row matched.
	 */
	public boolean setJobLastSyncedSerial(String jobid, long lastSerial) {
		final SQLiteDatabase db = getDatabase();
		final ContentValues values = new ContentValues();
		values.put(KEY_SYNCED_LAST_SERIAL, lastSerial);
		// Hackish, but we keep track of db job mtime in memory
		values.put(KEY_MTIME, mMtimeCache.get(jobid));
		return db.update(JOB_TABLE_NAME, values, KEY_UID + " = ?", new String[] { jobid }) > 0;
	}

	/**
	 * Returns the mtime persisted by setJobLastSyncedSerial: 0 for a job inserted but never
	 * synced, -1 when the job is missing.
	 */
	public int getJobDBMtime(String jobid) {
		final SQLiteDatabase db = getDatabase();
		Cursor cursor = db.query(JOB_TABLE_NAME, new String[] { KEY_MTIME }, KEY_UID + " = ?", new String[] { jobid }, null, null, null);
		int mtime = -1;
		if (cursor != null) {
			try {
				if (cursor.moveToFirst()) {
					mtime = cursor.getInt(cursor.getColumnIndex(KEY_MTIME));
				}
			} finally {
				cursor.close();
			}
		}
		return mtime;
	}
	
	/**
	 * Server mtime as last passed to updateJob, kept in memory.
	 * Using correct mtime enables correct setting of synced last serial
	 */
	public int getJobServerMtime(String jobid) {
		// Unboxes the cached value, so the uid must have gone through updateJob on this instance
		// first; otherwise get returns null and unboxing throws NullPointerException.
		return mMtimeCache.get(jobid).intValue();
	}
	
	public String getJobName(String jobid) {
		final SQLiteDatabase db = getDatabase();
		Cursor cursor = db.query(JOB_TABLE_NAME, new String[]{KEY_NAME}, KEY_UID + " = ?", new String[]{jobid}, null, null, null);
		String result = null;
		if(cursor != null) {
			try {
				if(cursor.moveToFirst()) {
					result = cursor.getString(cursor.getColumnIndex(KEY_NAME));
				}
			} finally {
				cursor.close();
			}
		}
		return result;
	}
	
	/**
	 * Returns -1 when no job has this uid, which matches neither JOB_TYPE_NORMAL nor
	 * JOB_TYPE_STORY.
	 */
	public int getJobType(String jobid) {
		final SQLiteDatabase db = getDatabase();
		Cursor cursor = db.query(JOB_TABLE_NAME, new String[]{KEY_TYPE}, KEY_UID + " = ?", new String[]{jobid}, null, null, null);
		int result = -1;
		if(cursor != null) {
			try {
				if(cursor.moveToFirst()) {
					result = cursor.getInt(cursor.getColumnIndex(KEY_TYPE));
				}
			} finally {
				cursor.close();
			}
		}
		return result;
	}
	
	/**
	 * Compares the owner rowid with the self user id 1. A missing job reads as 0 and so returns
	 * false.
	 */
	public boolean getIsMyJob(String jobid) {
		final SQLiteDatabase db = getDatabase();
		Cursor cursor = db.query(JOB_TABLE_NAME, new String[]{KEY_USER_ID}, KEY_UID + " = ?", new String[]{jobid}, null, null, null);
		int result = 0;
		if(cursor != null) {
			try {
				if(cursor.moveToFirst()) {
					result = cursor.getInt(cursor.getColumnIndex(KEY_USER_ID));
				}
			} finally {
				cursor.close();
			}
		}
		return result == getMyUserId();
	}
	
	public List<Long> getNewStories() {
		return new ArrayList<Long>(sNewStories);
	}
	
	public void clearNewStories() {
		sNewStories.clear();
	}
	
	/**
	 * The self user is fixed at rowid 1. createSchema seeds that row with an empty name, and
	 * getUserIdFromUid maps a null or empty uid to it.
	 */
	public long getMyUserId() {
		return 1;
	}

	/**
	 * True while user_serial and synced_user_serial differ. A fresh job holds 0 and -1, so it
	 * needs an update until setUpdatedUserListSerial stores the serial. A missing job leaves both
	 * at 0 and returns false.
	 */
	public boolean getUserListNeedsUpdate(String jobid) {
		final SQLiteDatabase db = getDatabase();
		Cursor cursor = db.query(JOB_TABLE_NAME, new String[]{KEY_USER_SERIAL, KEY_SYNCED_USER_SERIAL}, KEY_UID + " = ?", new String[]{jobid}, null, null, null);
		long user_serial = 0;
		long user_sync_serial = 0;
		if(cursor != null) {
			try {
				if(cursor.moveToFirst()) {
					user_serial = cursor.getLong(cursor.getColumnIndex(KEY_USER_SERIAL));
					user_sync_serial = cursor.getLong(cursor.getColumnIndex(KEY_SYNCED_USER_SERIAL));
				}
			} finally {
				cursor.close();
			}
		}
		return user_serial != user_sync_serial;
	}

	/**
	 * @param storyid
	 * @return can be empty "" if no password have been set
	 */
	public String getStoryPassword(long storyid) {
		final SQLiteDatabase db = getDatabase();
		Cursor cursor = db.query(JOB_TABLE_NAME, new String[]{KEY_PASSWORD}, KEY_ID + " = ?", new String[]{String.valueOf(storyid)}, null, null, null);
		String result = "";
		if(cursor != null) {
			try {
				if(cursor.moveToFirst()) {
					result = cursor.getString(cursor.getColumnIndex(KEY_PASSWORD));
				}
			} finally {
				cursor.close();
			}
		}
		return result;
	}

	/**
	 * An empty newPassword, as judged by SLUtil.isEmpty, stores ""; otherwise the stored value is
	 * what SMLib.makeSecretPassword returns for the password and job uid. Returns true when a job
	 * row matched.
	 */
	public boolean setStoryPassword(String jobuid, String newPassword) {
		final SQLiteDatabase db = getDatabase();
		final ContentValues cv = new ContentValues();
		cv.put(KEY_PASSWORD, SLUtil.isEmpty(newPassword)?"":SMLib.makeSecretPassword(newPassword, jobuid));
		return db.update(JOB_TABLE_NAME, cv, KEY_UID + " = ?", new String[]{jobuid}) > 0;
	}

	/**
	 * Let's hope that nobody deletes the job uid between the query inside this method...
	 * @param storyid
	 * @param newPassword
	 */
	public boolean setStoryPassword(long storyid, String newPassword) {
		String jobuid = getJobUid(storyid);
		return setStoryPassword(jobuid, newPassword);
	}
	
	/**
	 * GET_FRIENDS_COUNT counts the distinct user rowids that posted files or comments in the
	 * story, and one is taken off for the current user. Example: files by users 1 and 3 and a
	 * comment by user 4 count 3, so 2 is returned. Results of 0 or below return 0.
	 */
	public int getStoryFriendsCount(long storyId) {
		final SQLiteDatabase db = getDatabase();
		int count = 0;
		Cursor cursor = db.rawQuery(MetaDataOpenHelper.GET_FRIENDS_COUNT, new String[] {String.valueOf(storyId), String.valueOf(storyId)});
		if (cursor != null) {
			try {
				if (cursor.moveToFirst()) {
					count = cursor.getInt(0);
					count--; // Don't include the user her/himself
				}
			} finally {
				cursor.close();
			}
		}
		return count <= 0 ? 0 : count;
	}

	public boolean setUpdatedUserListSerial(String jobid, long serial) {
		final SQLiteDatabase db = getDatabase();
		final ContentValues cv = new ContentValues();
		cv.put(KEY_SYNCED_USER_SERIAL, serial);
		return db.update(JOB_TABLE_NAME, cv, KEY_UID + " = ?", new String[]{jobid}) > 0;
	}

	// job ids from uids
	public String[] getJobs() {
		final SQLiteDatabase db = getDatabase();
		Cursor cursor = db.query(JOB_TABLE_NAME, new String[] { KEY_UID }, null, null, null, null, null);
		String[] result = null;
		if(cursor != null) {
			try {
				if(cursor.moveToFirst()) {
					Log.i(TAG, "Found "+cursor.getCount()+" jobs");
					result = new String[cursor.getCount()];
					int c = 0;
					do {
						result[c++] = cursor.getString(cursor.getColumnIndex(KEY_UID));
					} while (cursor.moveToNext());
				}
			} finally {
				cursor.close();
			}
		}
		return result;
	}
	
	
	/**
	 * Get story
	 * @param id
	 * @return can return null if none found
	 */
	public Story getStory(long id) {
		final SQLiteDatabase db = getDatabase();
		Story story = null;
		final Cursor cursor = db.rawQuery(
			MetaDataOpenHelper.GET_STORY_DATA, 
			new String[] { String.valueOf(id), String.valueOf(id) }
		);
		if (cursor != null) {
			try {
				if (cursor.moveToFirst()) {
					String name = cursor.getString(cursor.getColumnIndex(KEY_NAME));
					String user = cursor.getString(cursor.getColumnIndex(USERNAME_RESULT_COLUMN));
					String uid = cursor.getString(cursor.getColumnIndex(KEY_UID));
					String password = cursor.getString(cursor.getColumnIndex(KEY_PASSWORD));
					boolean password_protected = cursor.getLong(cursor.getColumnIndex(KEY_PASSWORD_PROTECTED)) == 1;
					String app_host = cursor.getString(cursor.getColumnIndex(KEY_JOB_APPHOST));
					String thumb_host = cursor.getString(cursor.getColumnIndex(KEY_JOB_THUMBHOST));
					String video_host = cursor.getString(cursor.getColumnIndex(KEY_JOB_VIDEOHOST));
					// Compared with 1 directly, the same value getMyUserId returns.
					boolean is_own = cursor.getLong(cursor.getColumnIndex(KEY_USER_ID)) == 1;
					long min_file_key_id = cursor.getLong(cursor.getColumnIndex(MIN_FILE_KEY_ID));

					story = new Story(id, name, user, uid, password, password_protected, app_host, thumb_host, video_host, is_own, min_file_key_id);
				}
			} finally {
				cursor.close();
			}
		}
		return story;
	}

	/**
	 * Story rowids, newest job mtime first. A job's mtime changes only through
	 * setJobLastSyncedSerial.
	 */
	public long[] getStoryIds() {
		return getIds(JOB_TABLE_NAME, KEY_TYPE + " = ?", new String[] { String.valueOf(JOB_TYPE_STORY) }, KEY_MTIME + " DESC" );
	}

	public int getStoryCount() {
		return getCount(JOB_TABLE_NAME, KEY_TYPE + " = ?", new String[] { String.valueOf(JOB_TYPE_STORY) } );
	}


	/**
	 * Remove "path", which could be both a file and directory from
	 * the database metadata
	 * Side effect: Database update notification
	 * @param uid
	 * @param path
	 */
	private void remove(String uid, String path) {
		
		// this action can remove a whole folder
		// so need to clear all files recursively
		if (SLFile.isDir(path)) {
			// For a directory, deletes every file whose dir begins with path, in any job that
			// holds a file with this uid. LIKE treats % and _ inside path as wildcards and ignores
			// ASCII case.
			int result = remove(KEY_JOBID + " in (select " + KEY_JOBID + " from " + FILE_TABLE_NAME + " where " + KEY_UID + " = ?) and " + KEY_DIR + " like ? || '%'", new String[] { uid, path } );
			Log.i(TAG, "Removed " + result + " files in " + path);
		}
		// Then deletes the entry itself by uid, dir and normalized name, the same key put
		// computes. The logs report whether zero, one or several rows went.
		String selectQuery = KEY_UID + " = ? and " + KEY_DIR + " = ? and " + KEY_N_NAME + " = ?";
		String dir = SLFile.getParent(path);
		dir = dir == "/" ? "" : dir;
		String n_name = SLFile.getName(path);
		n_name =  Normalizer.normalize(n_name, Normalizer.Form.NFC);
		int count = remove(selectQuery, new String[] { uid, dir, n_name} );
		if(count == 0) {
			Log.w(TAG, "Remove called on allready removed row? ("+uid+", "+path+")");
		} else if(count > 1) {
			Log.w(TAG, "Remove called with result of "+count+" rows deleted??("+uid+", "+path+")");
		}
		else {
			Log.i(TAG, uid + " " + path + " removed successfully");
		}
	}


	/**
	 * Remove rows from files table
	 * @param selection String With KEY_* stuff of columns. With '?'-bindaded entries.
	 * @param selectionArgs The values that should be used with selection. Excludes values in selection thus.
	 * @return Count of rows removed
	 */
	public int remove(String selection, String[] selectionArgs) {
		final SQLiteDatabase db = getDatabase();
		mNotificationDirty = true;
		return db.delete(FILE_TABLE_NAME, selection, selectionArgs);
	}

	/**
	 * Dispatches one server change event by type. 0 stores the file through put, 1 removes it by
	 * uid and path, and 2 and 11 are accepted without change. Any other type is logged and returns
	 * false. npth is only logged.
	 */
	public boolean update(String userid, String jobuid, String id, String pth, String npth, int mtime, int ctime, int timestamp, int type, long size, String checksum, boolean isInStory) {
		boolean result;
		switch (type) {
		case 0:
			result = put(userid, jobuid, id, pth, mtime, ctime, timestamp, size, checksum, isInStory);
			break;
		case 1:
			remove(id, pth);
			result = true;
			break;
		case 2:
		case 11:
			// Do nothing
			Log.i(TAG, "Got dummy event");
			result = true;
			break;
		default:
			Log.e(TAG, "Unknown type "+type+" for "+id+", "+pth+", "+npth+", "+mtime+", "+ctime+", "+size+", "+checksum+", "+isInStory);
			result = false;
			break;
		}
		return result;
	}

	/**
	 * Caller needs to close cursor
	 * Can return null
	 * @param where
	 * @param args
	 * @param groupBy
	 * @param having
	 * @param orderBy
	 */
	public Cursor getWhere(String where, String[] args, String groupBy, String having, String orderBy) {
		// Projects rowids only. Pass each row to get(Cursor) for the full SLFile.
		SQLiteDatabase db = getDatabase();
		Cursor cursor = db.query(FILE_TABLE_NAME, ID_ARRAY, where, args, groupBy, having, orderBy);
		return cursor;
	}


	/**
	 * Concatenates dir and name with no separator inserted, then adds "/" when isdir is 1. The
	 * cursor must project dir, name and isdir.
	 */
	public static String makePath(Cursor cursor) {
		return cursor.getString(cursor.getColumnIndex(MetadataDatabaseCache.KEY_DIR)) +
			cursor.getString(cursor.getColumnIndex(MetadataDatabaseCache.KEY_NAME)) + 
			(cursor.getInt(cursor.getColumnIndex(MetadataDatabaseCache.KEY_IS_DIR))==1 ? "/" : "");
	}

	/**
	 * Reads the rowid at the cursor's current position; a null cursor gives null.
	 */
	public SLFile get(Cursor id_cursor) {
		return id_cursor != null ? get(id_cursor.getLong(id_cursor.getColumnIndex(KEY_ID))) : null;
	}

	/**
	 * Serves from mSLFileCache when possible. Otherwise it builds the SLFile from the row and
	 * caches it, or returns null without caching when the rowid is absent, so misses are queried
	 * again.
	 */
	public SLFile get(long id) {
		SLFile result = null;
		result = mSLFileCache.get(id);
		if(result == null) {
			SQLiteDatabase db = getDatabase();
			Cursor cursor = db.query(FILE_TABLE_NAME, SLFILE_COLUMNS, KEY_ID + " = ?", new String[]{id+""}, null, null, null);
			if(cursor != null) {
				try {
					if(cursor.moveToFirst()) {
						result = new SLFile(
								cursor.getString(cursor.getColumnIndex(KEY_UID)), 
								makePath(cursor), 
								cursor.getInt(cursor.getColumnIndex(KEY_MTIME)),
								cursor.getInt(cursor.getColumnIndex(KEY_CTIME)),
								cursor.getLong(cursor.getColumnIndex(KEY_SIZE)),
								cursor.getString(cursor.getColumnIndex(KEY_CHECKSUM)),
								cursor.getLong(cursor.getColumnIndex(KEY_ID)),
								cursor.getLong(cursor.getColumnIndex(KEY_JOBID)),
								cursor.getLong(cursor.getColumnIndex(KEY_USER_ID)),
								this
						);
						mSLFileCache.put(id, result);
					}
				} finally {
					cursor.close();
				}
			}
		}
		return result;
	}


	/**
	 * Builds a comma list of the rowids of jobs with type 0, then returns the image files in those
	 * jobs, newest ctime first. The list holds only longs read from the database. With no such job
	 * it is empty, and SQLite's "in ()" matches nothing, giving an empty cursor. The caller closes
	 * the returned cursor.
	 */
	public Cursor getTimelineCursor() {
		SQLiteDatabase db = getDatabase();
		Cursor cursor = db.query(JOB_TABLE_NAME, new String[]{KEY_ID}, KEY_TYPE + " = ?", new String[]{TYPE_FILE}, null, null, null);
		StringBuilder jobids = new StringBuilder();
		if(cursor != null) {
			try {
				if(cursor.moveToFirst()) {
					jobids.append(cursor.getLong(cursor.getColumnIndex(KEY_ID)));
					while(cursor.moveToNext()) {
						jobids.append(", ");
						jobids.append(cursor.getLong(cursor.getColumnIndex(KEY_ID)));
					}
				}
			} finally {
				cursor.close();
			}
		}
		return getWhere(
				KEY_TYPE + " = ? and " + KEY_JOBID + " in (" + jobids.toString() + ")",
				new String [] { TYPE_IMAGE }, 
				null, 
				null, 
				KEY_CTIME + " DESC"
		);
	}

	/**
	 * Uses the same job list as getTimelineCursor but groups image files by the year and month of
	 * ctime. ctime is read as Unix seconds and shown in the device's local time zone. Each row
	 * holds the month key and its count of images, newest month first.
	 */
	public Cursor timelineDateGroupCount() {
		SQLiteDatabase db = getDatabase();
		Cursor cursor = db.query(JOB_TABLE_NAME, new String[]{KEY_ID}, KEY_TYPE + " = ?", new String[]{TYPE_FILE}, null, null, null);
		StringBuilder jobids = new StringBuilder();
		if(cursor != null) {
			try {
				if(cursor.moveToFirst()) {
					jobids.append(cursor.getLong(cursor.getColumnIndex(KEY_ID)));
					while(cursor.moveToNext()) {
						jobids.append(", ");
						jobids.append(cursor.getLong(cursor.getColumnIndex(KEY_ID)));
					}
				}
			} finally {
				cursor.close();
			}
		}
		String key = "strftime('%Y-%m', "+KEY_CTIME+", 'unixepoch', 'localtime')";
		return db.query(
			FILE_TABLE_NAME, 
			new String[]{key, COUNT_ALL}, 
			KEY_TYPE + " = ? and " + KEY_JOBID + " in (" + jobids.toString() + ")", 
			new String[]{TYPE_IMAGE}, 
			key, 
			null, 
			key + " DESC");
	}
	
	private long insertUser(String uid, String name) {
		this.mInsertUserStatement.bindString(1, uid);
		this.mInsertUserStatement.bindString(2, name);
		return this.mInsertUserStatement.executeInsert();
	}

	/**
	 * select is a column name pasted into the where clause; the public overloads only pass KEY_UID
	 * or KEY_ID.
	 */
	private String getUserName(String select, String selectArg) {
		final SQLiteDatabase db = getDatabase();
		Cursor cursor = db.query(USERS_TABLE_NAME, new String[]{KEY_NAME}, select + " = ?", new String[]{selectArg}, null, null, null);
		String result = null;
		if(cursor != null) {
			try {
				if(cursor.moveToFirst()) {
					result = cursor.getString(cursor.getColumnIndex(KEY_NAME));
				}
			} finally {
				cursor.close();
			}
		}
		return result;
	}
	
	public String getUserName(String uid) {
		return getUserName(KEY_UID, uid);
	}

	public String getUserName(long rowId) {
		return getUserName(KEY_ID, String.valueOf(rowId));
	}

	/**
	 * Builds a User even when no users row exists; the name is then null.
	 */
	public User getUser(long rowid) {
		return new User(rowid, getUserName(rowid), rowid == getMyUserId());
	}
	
	/**
	 * Updates the local db with the name of the self user.
	 * @param uid
	 * @param name
	 */
	public void updateSelfUser(String uid, String name) {
		final SQLiteDatabase db = getDatabase();
		final ContentValues cv = new ContentValues();
		cv.put(KEY_NAME, name);
		cv.put(KEY_UID, uid);
		// Cached before the write, so the field holds uid even if the update below throws.
		mSelfUserUid = uid;
		int affected_rows = 0;
		try {
			affected_rows = db.update(USERS_TABLE_NAME, cv, KEY_ID + " = ?", new String[]{""+getMyUserId()});
		} catch (SQLiteConstraintException e) {
			Log.e(TAG, "Self user allready in another row than it should be. Fixing.");
			// Delete (multiple) conflicting uids (Should only be 1 row, but...)
			db.delete(USERS_TABLE_NAME, KEY_UID + " = ?", new String[]{uid});
			affected_rows = db.update(USERS_TABLE_NAME, cv, KEY_ID + " = ?", new String[]{""+getMyUserId()});
		}
		if(affected_rows != 1) {
			throw new RuntimeException("Self user should ALWAYS exist!");
		}
	}

	/**
	 * Reads row 1's uid once and caches it. While the seeded row still has no uid, this returns
	 * null and queries again on each call.
	 */
	public String getSelfUserUid() {
		if(mSelfUserUid == null) {
			final SQLiteDatabase db = getDatabase();
			Cursor cursor = db.query(USERS_TABLE_NAME, new String[]{KEY_UID}, KEY_ID + " = ?", new String[]{""+getMyUserId()}, null, null, null);
			if(cursor != null) {
				try {
					if(cursor.moveToFirst()) {
						mSelfUserUid = cursor.getString(cursor.getColumnIndex(KEY_UID));
					}
				} finally {
					cursor.close();
				}
			}
		}
		return mSelfUserUid;
	}

	/**
	 * uid must be non-null because equals is called on it. The self user is skipped here, so its
	 * name changes only through updateSelfUser. For others, an update by uid runs first, and a row
	 * is inserted only when nothing matched.
	 */
	public boolean updateUser(String uid, String name) {
		boolean result = false;
		if(!uid.equals(getSelfUserUid())) {
			final SQLiteDatabase db = getDatabase();
			ContentValues cv = new ContentValues();
			cv.put(KEY_NAME, name);
			// If we could update, return true. Else insert and return true if that succeeded.
			if(db.update(USERS_TABLE_NAME, cv, KEY_UID + " = ?", new String[]{uid}) > 0 || insertUser(uid, name) > 0) {
				result = true;
			}
		} else {
			// The self user is updated through updateSelfUser.
			result = true;
		}
		return result;
	}
	
	/**
	 * Returns the users rowid for uid. When none exists it inserts a row with an empty name, so
	 * callers get a usable id. 0 serves as not found because AUTOINCREMENT rowids start at 1.
	 */
	private long getUserIdFromUid(String uid) {
		long resultId = 0;
		if(uid != null && !uid.equals("")) {
			final SQLiteDatabase db = getDatabase();
			Cursor cursor = db.query(USERS_TABLE_NAME, new String[]{KEY_ID}, KEY_UID + " = ?", new String[]{uid}, null, null, null);
			if(cursor != null) {
				try {
					if(cursor.moveToFirst()) {
						resultId = cursor.getInt(cursor.getColumnIndex(KEY_ID));
					}
				} finally {
					cursor.close();
				}
			}
			if(resultId == 0) {
				resultId = insertUser(uid, "");
			}
		} else {
			resultId = getMyUserId();
		}
		return resultId;
	}
	
	/**
	 * Binds all six placeholders in the statement's column order and returns the new comment
	 * rowid.
	 */
	private long insertComment(long fileid, long jobid, long userid, String text, String uid, int timestamp) {
		this.mInsertCommentStatement.bindString(1, uid);
		this.mInsertCommentStatement.bindLong(2, fileid);
		this.mInsertCommentStatement.bindLong(3, jobid);
		this.mInsertCommentStatement.bindLong(4, userid);
		this.mInsertCommentStatement.bindString(5, text);
		this.mInsertCommentStatement.bindLong(6, timestamp);
		return this.mInsertCommentStatement.executeInsert();
	}
	
	/**
	 * Applies one server comment event, keyed by the comment uid. Empty or null text deletes the
	 * comment and raises the dirty flag. Otherwise an existing comment gets the new text, or a new
	 * one is inserted with rowids resolved from the job, file and user uids. An unknown file uid
	 * gives file rowid -1, which the foreign key on comments.file_id rejects. The
	 * SQLiteConstraintException is caught and logged, and the comment is dropped.
	 */
	public void addComment(String file_uid, String jobid, String userid, String text, String uid, int timestamp) {
		final SQLiteDatabase db = getDatabase();
		final ContentValues cv = new ContentValues();
		cv.put(KEY_TEXT, text);
		try {
			// Empty (or null) text string should be regarded as a delete (tombstone).
			if(text == null || text.equals("")) {
				db.delete(COMMENTS_TABLE_NAME, KEY_UID + " = ?", new String[]{uid});
				mNotificationDirty = true;
			} else {
				// Only the text changes on update; author, timestamp, file and job of an existing
				// comment stay as first inserted.
				if(db.update(COMMENTS_TABLE_NAME, cv, KEY_UID + " = ?", new String[]{uid}) <= 0) {
					long jobrowid = getJobId(jobid);
					long filerowid = getFileId(file_uid);
					long userrowid = getUserIdFromUid(userid);
					insertComment(filerowid, jobrowid, userrowid, text, uid, timestamp);
					// Localytics part
					//userid > 1, 1 == self user id (AKA other user string is '')
					if(userrowid != getMyUserId() && sLocalyticsEnabledReceive.contains(jobid)) {
						LocalyticsContext received = LocalyticsContext.getPhotosCommentsReceived();
						received.countAttr(LocalyticsContext.AttrName.STORY_COUNT, jobid);
						received.incAttr(LocalyticsContext.AttrName.COMMENT_COUNT, 1);
					}
				}
			}
		} catch (SQLiteConstraintException e) {
			Log.e(TAG, "Database constraint problem (probable attempt to add comment on photo that doesn't exist)"+e.getMessage());
		}
	}
	
	/**
	 * Returns counts aligned with fileIds: ret[i] is the number of the job's comments on
	 * fileIds[i]. A null fileIds falls back to getPhotoIds, newest ctime first. Example: fileIds
	 * {5, 9} with comments on files 9, 9 and 7 gives {0, 2}. File 7 is not listed and is ignored.
	 */
	public int[] getCommentCounts(long jobId, long[] fileIds) {
		if (fileIds == null) {
			fileIds = getPhotoIds(jobId);
		}
		final int[] ret = new int[fileIds.length];
		final SQLiteDatabase db = getDatabase();
		Cursor cursor = db.query(
				COMMENTS_TABLE_NAME, 
				new String [] {KEY_FILE_ID}, 
				KEY_JOBID + " = ?", 
				new String[] { String.valueOf(jobId) }, 
				null, 
				null, 
				null
		);
		if (cursor != null) {
			try {
				if (cursor.moveToFirst()) {
					do {
						long fileId = cursor.getLong(0);
						for (int i = 0; i < fileIds.length; i++) {
							// Stops at the first match, so a file id listed twice in fileIds only
							// counts in its first slot.
							if (fileIds[i] == fileId) {
								ret[i]++;
								break;
							}
						}
					} while (cursor.moveToNext());
				}
			} finally {
				cursor.close();
			}
		}
		return ret;
	}
	
	public int getCommentCountForStory(long jobid) {
		return getCount(COMMENTS_TABLE_NAME, KEY_JOBID + " = ?", new String[] { String.valueOf(jobid) });
	}
	
	public int getCommentCountForFile(long fileid) {
		return getCount(COMMENTS_TABLE_NAME, KEY_FILE_ID + " = ?", new String[] { String.valueOf(fileid) });
	}
	
	public long[] getCommentsForFile(long fileid) {
		return getIds(COMMENTS_TABLE_NAME, KEY_FILE_ID + " = ?", new String[] { String.valueOf(fileid) });
	}
	
	/**
	 * Resolves the author's name with a second query through getUserName(long). Returns null when
	 * no comment has that rowid.
	 */
	public StoryComment getComment(long commentId) {
		final SQLiteDatabase db = getDatabase();
		Cursor cursor = db.query(
				COMMENTS_TABLE_NAME, 
				new String [] {KEY_USER_ID, KEY_TEXT, KEY_TIMESTAMP}, 
				KEY_ID + " = ?", 
				new String[] { String.valueOf(commentId) }, 
				null, 
				null, 
				null
		);
		StoryComment comment = null;
		if (cursor != null) {
			try {
				if (cursor.moveToFirst()) {
					comment = new StoryComment(
							getUserName(cursor.getLong(cursor.getColumnIndex(KEY_USER_ID))), 
							cursor.getString(cursor.getColumnIndex(KEY_TEXT)), 
							cursor.getInt(cursor.getColumnIndex(KEY_TIMESTAMP))
					);
				}
			} finally {
				cursor.close();
			}
		}
		return comment;
	}

	/**
	 * Binding follows the statement's column list, file id first, not this method's parameter
	 * order.
	 */
	private long insertCommentNotificationStatus(long jobid, long fileid, long last_seen_comment_id, long last_dismissed_comment_id) {
		final SQLiteStatement st = this.mInsertCommentNotificationStatusStatement;
		st.bindLong(1, fileid);
		st.bindLong(2, jobid);
		st.bindLong(3, last_seen_comment_id);
		st.bindLong(4, last_dismissed_comment_id);
		return st.executeInsert();
	}
	
	/**
	 * Sets one marker column on the row for this file and job. When no row matches, a new row is
	 * inserted with the given value in that column and 0 in the other. Example: dismissing up to
	 * 42 on a file with no row inserts last_seen 0 and last_dismissed 42.
	 */
	private void updateCommentNotification(long jobid, long fileid, long last, String updateKey) {
		final SQLiteDatabase db = getDatabase();
		final ContentValues cv = new ContentValues();
		cv.put(updateKey, last);
		if(db.update(COMMENTS_NOTIFICATION_STATUS_TABLE_NAME, cv, KEY_FILE_ID + " = ? and " + KEY_JOBID + " = ?", new String[] {String.valueOf(fileid), String.valueOf(jobid)}) <= 0) {
			insertCommentNotificationStatus(jobid, fileid, updateKey.equals(KEY_LAST_SEEN_COMMENT_ID)? last : 0, updateKey.equals(KEY_LAST_DISMISSED_COMMENT_ID)?last:0);
		}
	}
	
	/**
	 * Matches the row by file id only and moves it to jobId. With no row, a new one gets last_seen
	 * = lastSeenId and dismissed 0, and prev_last_seen stays NULL.
	 */
	public void updateCommentNotificationStatusSeen(long jobId, long fileId, long lastSeenId) {
		final SQLiteStatement st = this.mUpdateCommentNotificationStatusSeenStatement;
		st.bindLong(1, lastSeenId);
		st.bindLong(2, jobId);
		st.bindLong(3, fileId);
		int updateCount = st.executeUpdateDelete();
		if (updateCount <= 0) {
			insertCommentNotificationStatus(jobId, fileId, lastSeenId, 0);
		}
	}
	
	public void updateCommentNotificationStatusDismissed(long jobid, long fileid, long lastDismissed) {
		updateCommentNotification(jobid, fileid, lastDismissed, KEY_LAST_DISMISSED_COMMENT_ID);
	}
	
	/**
	 * Binds job rowid, last seen and last dismissed file rowids in the statement's column order.
	 */
	private long insertFileNotificationStatus(long jobid, long lastSeenFileIx, long lastDismissedFileIx) {
		final SQLiteStatement st = this.mInsertFileNotificationStatusStatement;
		st.bindLong(1, jobid);
		st.bindLong(2, lastSeenFileIx);
		st.bindLong(3, lastDismissedFileIx);
		return st.executeInsert();
	}
	
	/**
	 * Per-job form of updateCommentNotification. Example: dismissing up to file rowid 100 for a
	 * job with no row inserts seen 0 and dismissed 100.
	 */
	private void updateFileNotification(long jobid, long last, String updateKey) {
		final SQLiteDatabase db = getDatabase();
		final ContentValues cv = new ContentValues();
		cv.put(updateKey, last);
		if(db.update(FILE_NOTIFICATION_STATUS_TABLE_NAME, cv, KEY_JOBID + " = ?", new String[] {String.valueOf(jobid)}) <= 0) {
			insertFileNotificationStatus(jobid, updateKey.equals(KEY_LAST_SEEN_FILE_ID)? last : 0, updateKey.equals(KEY_LAST_DISMISSED_FILE_ID)?last:0);
		}
	}
	
	/**
	 * When no status row exists for the job, inserts one with last_seen = lastSeenIx and dismissed
	 * 0.
	 */
	public void updateFileNotificationStatusSeen(long jobId, long lastSeenIx) {
		final SQLiteStatement st = this.mUpdateFileNotificationStatusSeenStatement;
		st.bindLong(1, lastSeenIx);
		st.bindLong(2, jobId);
		int updateCount = st.executeUpdateDelete();
		if (updateCount <= 0) {
			insertFileNotificationStatus(jobId, lastSeenIx, 0);
		}
	}
	
	public void updateFileNotificationStatusDismissed(long jobid, long lastDismissedFileIx) {
		updateFileNotification(jobid, lastDismissedFileIx, KEY_LAST_DISMISSED_FILE_ID);
	}
	
	public boolean isOpen() {
		return mDatabase.isOpen();
	}


	/**
	 * Drops and recreates all tables in one transaction, so a failure leaves the old schema. The
	 * in-memory job id and file caches are cleared, the mtime cache is kept.
	 */
	public void purge() {
		Log.i(TAG, "Purging metadatabase started.");
		SQLiteDatabase db = getDatabase();
		db.beginTransaction();
		try {
			MetaDataOpenHelper.dropSchema(db);
			MetaDataOpenHelper.createSchema(db);
			db.setTransactionSuccessful();
			// The caches are cleared only after the schema calls succeed. If one throws, the
			// caches keep their entries and the rollback restores the old rows. sNewStories and
			// the dirty flag are left as they are.
			mJobidCache.clear();
			mSLFileCache.evictAll();
		} finally {
			db.endTransaction();
			closeDatabase(db);
			Log.i(TAG, "Purging metadatabase ended.");
		}
	}

	/**
	 * True when a file with this checksum exists outside stories (is_in_story = 0). The lookup can
	 * use idx_files_csum.
	 */
	public boolean hasFile(String checksum) {
		boolean result = false;
		SQLiteDatabase db = getDatabase();
		Cursor cursor = db.query(FILE_TABLE_NAME, ID_ARRAY, KEY_CHECKSUM+" = ? and "+KEY_IS_IN_STORY + " = 0", new String[]{checksum}, null, null, null);
		if(cursor != null) {
			result = cursor.moveToFirst();
			cursor.close();
		}
		return result;
	}

	public boolean hasFile(long id) {
		boolean result = false;
		SQLiteDatabase db = getDatabase();
		Cursor cursor = db.query(FILE_TABLE_NAME, ID_ARRAY, KEY_ID+" = ?", new String[] {id+""}, null, null, null);
		if(cursor != null) {
			result = cursor.moveToFirst();
			cursor.close();
		}
		return result;
	}

	/**
	 * Collects file entries with rowid above fileEntryId, and comments with rowid above commentId,
	 * that can still notify. Both come only from users other than rowid 1; file entries also need
	 * is_in_story set. Each row must lie above the dismissed marker of its job (files) or file
	 * (comments), or have no status row. Rows come in ascending rowid order, so mMaxFileId and
	 * mMaxCommentId end at the largest rowid returned, or 0 when none.
	 */
	public NotificationEvents getNotificationEventsAfter(long fileEntryId, long commentId) {
		Log.v(NOTIF_TAG, "getNotificationEventsAfter: fileId=" + fileEntryId + " commentId=" + commentId);
		SQLiteDatabase db = getDatabase();
		NotificationEvents ret = new NotificationEvents();
		Cursor cursor = null;
		try {
			cursor = db.rawQuery(
				MetaDataOpenHelper.GET_FILE_ENTRIES_AFTER_QUERY, 
				new String[] {String.valueOf(fileEntryId)}
				);
			if(cursor != null && cursor.moveToFirst()) {
				do {
					// Columns in GET_FILE_ENTRIES_AFTER_QUERY order: rowid, jobid, userid,
					// timestamp, last_seen, prev_last_seen. Status columns that are NULL because
					// the left join found no row read as 0.
					long rowid = cursor.getLong(0);
					FileEntryNotificationEvent e = new FileEntryNotificationEvent(
						rowid, 
						cursor.getLong(1), 
						cursor.getLong(2), 
						cursor.getLong(3), 
						cursor.getLong(4), 
						cursor.getLong(5)
					);
					ret.mFileEvents.add(e);
					// Overwritten on each row; since rows are ordered by rowid, the last one holds
					// the maximum.
					ret.mMaxFileId = rowid;
					Log.i(NOTIF_TAG, "FileNota: " + e);
				} while(cursor.moveToNext());
			}
			// The first cursor is closed here before the variable is reused; the finally block
			// only sees the second.
			if(cursor != null)
				cursor.close();
			
			cursor = db.rawQuery(
				MetaDataOpenHelper.GET_COMMENTS_AFTER_QUERY,
					
				new String[] {String.valueOf(commentId)}
				);
			if(cursor != null && cursor.moveToFirst()) {
				do {
					long rowid = cursor.getLong(0);
					CommentNotificationEvent e = new CommentNotificationEvent(
						rowid, 
						cursor.getLong(1), 
						cursor.getLong(2), 
						cursor.getLong(3), 
						cursor.getLong(4), 
						cursor.getLong(5), 
						cursor.getLong(6)
					);
					ret.mCommentEvents.add(e);
					ret.mMaxCommentId = rowid;
					Log.i(NOTIF_TAG, "CommentNota: " + e);
				} while(cursor.moveToNext());
			}
		} finally {
			if(cursor != null)
				cursor.close();
		}
		return ret;
	}
	
	/**
	 * Convenience wrapper for updating the DB with notification status
	 * @param storyId Id of the story
	 * @param fileId Id of the file in the story
	 * @param commentId Comment identifier
	 * @param mark What to set the notification status for the comment to
	 * @return true if value was set successfully
	 */
	public boolean markCommentNotification(long storyId, long fileId, long commentId, Mark mark) {
		boolean ret = false;
		try {
			if (mark == Mark.SEEN) {
				updateCommentNotificationStatusSeen(
					storyId, 
					fileId, 
					commentId
				);
			} else {
				Log.v(NOTIF_TAG, "Dismissing notification for commentId=" + commentId);
				updateCommentNotificationStatusDismissed(
					storyId, 
					fileId, 
					commentId
				);
			}
			ret = true;
		} catch (SQLiteConstraintException e) {
			Log.w(TAG, e.getMessage());
		}
		return ret;
	}
	
	/**
	 * Convenience wrapper for updating the DB with notification status
	 * @param storyId Id of the story
	 * @param fileIx Index of the file that is being marked. Need latest fileix, the function will mark till here
	 * @param mark What to set the notification status for the file entry to
	 * @return true if value was set successfully
	 */
	public boolean markFileEntryNotification(long storyId, long fileIx, Mark mark) {
		boolean ret = false;
		try {
			if (mark == Mark.SEEN) {
				updateFileNotificationStatusSeen(
					storyId, 
					fileIx
				);
			} else {
				updateFileNotificationStatusDismissed(
					storyId, 
					fileIx
				);
			}
			ret = true;
		} catch (SQLiteConstraintException e) {
			Log.w(TAG, e.getMessage());
		}
		return ret;
	}
	
	/**
	 * getNotificationEventsAfter(0, 0) yields the newest notifiable file and comment rowids. Every
	 * story's file marker is then set to that file rowid, and every commented file's comment
	 * marker to that comment rowid. The markers are compared with global rowids, so one value
	 * serves all stories. With no candidates both markers are set to 0.
	 */
	public void setNotificationsDismissed() {
		NotificationEvents events = getNotificationEventsAfter(0, 0);
		for (long storyId : getStoryIds()) {
			markFileEntryNotification(storyId, events.mMaxFileId, Mark.DISMISSED);
		}
		Log.v(NOTIF_TAG, "Dismissing file notifications using fileId=" + events.mMaxFileId);
		
		Cursor cursor = null;
		try {
			cursor = mDatabase.rawQuery(MetaDataOpenHelper.GET_COMMENTED_FILES, null);
			if(cursor != null && cursor.moveToFirst()) {
				do {
					long storyId = cursor.getLong(0);
					long fileId = cursor.getLong(1);
					markCommentNotification(storyId, fileId, events.mMaxCommentId, Mark.DISMISSED);
				} while(cursor.moveToNext());
			}
			Log.v(NOTIF_TAG, "Dismissing comment notifications using commentId=" + events.mMaxCommentId);
		} finally {
			if(cursor != null)
				cursor.close();
		}
	}
	
	public boolean getNoficationsDirty() {
		return mNotificationDirty;
	}
	
	public void setNotificationsClean() {
		mNotificationDirty = false;
	}
	
	/**
	 * MAX over an empty table returns one NULL row, which getLong reads as 0. files uses
	 * AUTOINCREMENT, so rowids are not reused while the table exists.
	 */
	public long getMaxFileId() {
		SQLiteDatabase db = getDatabase();
		Cursor cursor = null;
		long ret = 0;
		try {
			cursor = db.rawQuery("SELECT MAX("+KEY_ID+") FROM "+FILE_TABLE_NAME, new String[]{});
			if(cursor != null && cursor.moveToFirst()) {
				ret = cursor.getLong(0);
				Log.v(NOTIF_TAG, "Max file id: " + ret);
			}
		} finally {
			if(cursor != null)
				cursor.close();
		}
		return ret;
	}
	
	/**
	 * Same as getMaxFileId for the comments table, which also uses AUTOINCREMENT.
	 */
	public long getMaxCommentId() {
		SQLiteDatabase db = getDatabase();
		Cursor cursor = null;
		long ret = 0;
		try {
			cursor = db.rawQuery("SELECT MAX("+KEY_ID+") FROM "+COMMENTS_TABLE_NAME, new String[]{});
			if(cursor != null && cursor.moveToFirst()) {
				ret = cursor.getLong(0);
				Log.v(NOTIF_TAG, "Max comment id: " + ret);
			}
		} finally {
			if(cursor != null)
				cursor.close();
		}
		return ret;
	}
	
	/**
	 * SEEN moves the last-seen markers (keeping the previous one); DISMISSED sets the
	 * last-dismissed markers that the after-queries filter on.
	 */
	public static enum Mark {
		SEEN,
		DISMISSED
	}


    /**
     * Holds all schema and query SQL, and its single static instance opens the one database file.
     * Any version change, in either direction, drops and recreates every table instead of
     * migrating.
     */
    private static class MetaDataOpenHelper extends SQLiteOpenHelper{
    	
    	private static final String DROP_TABLE_STATEMENT = "DROP TABLE IF EXISTS ";
    	
        /**
         * uid is UNIQUE, so inserting a known uid fails; updateJob queries first to avoid that.
         * rowid has no AUTOINCREMENT, so SQLite may hand a deleted job's rowid to a later job.
         */
        private static final String JOB_TABLE_CREATE = "CREATE TABLE " +
			JOB_TABLE_NAME + " (" + 
			KEY_ID + " INTEGER PRIMARY KEY, " +
			KEY_UID + " TEXT NOT NULL UNIQUE, " +
			KEY_NAME + " TEXT NOT NULL COLLATE LOCALIZED, " +
			KEY_MTIME + " INTEGER DEFAULT 0, " +
			KEY_LAST_SERIAL + " INTEGER DEFAULT 0, " +
			KEY_SYNCED_LAST_SERIAL + " INTEGER DEFAULT -1, " +
			KEY_USER_SERIAL + " INTEGER DEFAULT 0, " +
			KEY_SYNCED_USER_SERIAL + " INTEGER DEFAULT -1, " +
			KEY_TYPE + " INTEGER NOT NULL, " +
			KEY_USER_ID + " INTEGER NOT NULL, " +
			KEY_PASSWORD + " TEXT, " +
			KEY_PASSWORD_PROTECTED + " INTEGER DEFAULT 0, " +
			KEY_JOB_APPHOST + " TEXT, " +
			KEY_JOB_THUMBHOST + " TEXT, " +
			KEY_JOB_VIDEOHOST + " TEXT, " +
			KEY_REVISION + " INTEGER" +
			");";

        /**
         * jobid references jobs with ON DELETE CASCADE, which only acts while foreign_keys is on.
         * userid has no foreign key. COLLATE LOCALIZED is Android's locale-aware collation, used
         * when sorting by name.
         */
        private static final String FILE_TABLE_CREATE = "CREATE TABLE " +
			FILE_TABLE_NAME + " (" + 
			KEY_ID + " INTEGER PRIMARY KEY AUTOINCREMENT," +
			KEY_DIR + " TEXT NOT NULL, " +
			KEY_NAME + " TEXT NOT NULL COLLATE LOCALIZED, " +
			KEY_IS_DIR + " INTEGER NOT NULL, " +
			KEY_TYPE + " INTEGER NOT NULL, " +
			KEY_UID + " TEXT NOT NULL, " +
			KEY_SIZE + " INTEGER NOT NULL, " +
			KEY_MTIME + " INTEGER NOT NULL, " +
			KEY_CTIME + " INTEGER NOT NULL, " +
			KEY_N_NAME + " TEXT NOT NULL," +
			KEY_CHECKSUM + " TEXT, " +
			KEY_JOBID + " INTEGER REFERENCES " + JOB_TABLE_NAME + "(" + KEY_ID + ") ON DELETE CASCADE," +
			KEY_USER_ID + " INTEGER NOT NULL, " +
			KEY_IS_IN_STORY + " INTEGER DEFAULT 0, " +
			KEY_TIMESTAMP + " INTEGER NOT NULL " +
			");";

        /**
         * Allows one row per (jobid, dir, nname). This is the conflict put resolves by removing
         * the old row and retrying.
         */
        private static final String FILE_DIR_NNAME_INDEX_CREATE = "CREATE UNIQUE INDEX IF NOT EXISTS idx_files1 ON " +
			FILE_TABLE_NAME + " (" + 
			KEY_JOBID + ", " +
			KEY_DIR + ", " +
			KEY_N_NAME +
			");";
        private static final String FILE_CHECKSUM_INDEX_CREATE = "CREATE INDEX IF NOT EXISTS idx_files_csum ON " +
    			FILE_TABLE_NAME + "(" +
    			KEY_CHECKSUM +
    			");";
        
        private static MetaDataOpenHelper sInstance;
        
        /**
         * Seeds the self user at rowid 1 with an empty name and a NULL uid; OR IGNORE keeps an
         * existing row 1.
         */
        private static final String USERS_INIT_DEFAULT_USER = "INSERT OR IGNORE INTO " +
        		USERS_TABLE_NAME +
    			"(" +
    			KEY_ID + ", " +
    			KEY_NAME +
    			") VALUES" +
    			"(" +
    			"1, " +
    			"''" +
    			");";
	
        /**
         * uid is UNIQUE but nullable, which the seeded row 1 relies on until updateSelfUser stores
         * a uid.
         */
        private static final String USERS_TABLE_CREATE = "CREATE TABLE IF NOT EXISTS " +
            USERS_TABLE_NAME + " (" + 
			KEY_ID + " INTEGER PRIMARY KEY AUTOINCREMENT," +
			KEY_UID + " TEXT UNIQUE," +
			KEY_NAME + " TEXT NOT NULL" +
			");";

        /**
         * file_id references files with cascade, so deleting a file deletes its comments. jobid
         * and userid are plain integers with no foreign key and are not checked.
         */
        private static final String COMMENTS_TABLE_CREATE = "CREATE TABLE IF NOT EXISTS " +
            COMMENTS_TABLE_NAME + "(" + 
			KEY_ID + " INTEGER PRIMARY KEY AUTOINCREMENT," +
			KEY_UID + " TEXT NOT NULL UNIQUE, " +
			KEY_FILE_ID + " INTEGER NOT NULL REFERENCES " + FILE_TABLE_NAME + " (" + KEY_ID + ") ON DELETE CASCADE," +
			KEY_JOBID + " INTEGER NOT NULL," +
			KEY_USER_ID + " INTEGER NOT NULL," +
			KEY_TEXT + " TEXT NOT NULL," +
			KEY_TIMESTAMP + " INTEGER NOT NULL" +
			");";
        
        /**
         * rowid alone is already unique, so this index serves lookups and counts by file_id.
         */
        private static final String COMMENTS_FILE_ID_ID_INDEX_CREATE = "CREATE UNIQUE INDEX IF NOT EXISTS idx_comments_fileix_id ON " +
			COMMENTS_TABLE_NAME + " (" + 
			KEY_FILE_ID + ", " +
			KEY_ID +
			");";
        
		/**
		 * Both foreign keys cascade. Nothing makes file_id unique; one row per file is kept only
		 * by the update-first helpers.
		 */
		private static final String COMMENTS_NOTIFICATION_STATUS_TABLE_CREATE = "CREATE TABLE IF NOT EXISTS " +
            COMMENTS_NOTIFICATION_STATUS_TABLE_NAME + " (" + 
			KEY_ID + " INTEGER PRIMARY KEY AUTOINCREMENT," +
			KEY_FILE_ID + " INTEGER NOT NULL REFERENCES " + 
				FILE_TABLE_NAME + " (" + KEY_ID + ") ON DELETE CASCADE," +
			KEY_JOBID + " INTEGER NOT NULL REFERENCES " +
				JOB_TABLE_NAME + " (" + KEY_ID + ") ON DELETE CASCADE," +
			KEY_LAST_SEEN_COMMENT_ID + " INTEGER," +
			KEY_PREV_LAST_SEEN_COMMENT_ID + " INTEGER," +
			KEY_LAST_DISMISSED_COMMENT_ID + " INTEGER" +
			");";
		
		/**
		 * Cascades with its job. One row per job is kept only by the update-first helpers, not by
		 * a constraint.
		 */
		private static final String FILE_NOTIFICATION_STATUS_TABLE_CREATE = "CREATE TABLE IF NOT EXISTS " +
            FILE_NOTIFICATION_STATUS_TABLE_NAME + " (" + 
			KEY_ID + " INTEGER PRIMARY KEY AUTOINCREMENT," +
			KEY_JOBID + " INTEGER NOT NULL REFERENCES " +
				JOB_TABLE_NAME + " (" + KEY_ID + ") ON DELETE CASCADE," +
			KEY_LAST_SEEN_FILE_ID + " INTEGER," +
			KEY_PREV_LAST_SEEN_FILE_ID + " INTEGER," +
			KEY_LAST_DISMISSED_FILE_ID + " INTEGER" +
			");";

		/**
		 * synchronous OFF lets SQLite go on without waiting for data to reach storage, so an OS
		 * crash or power loss can lose recent commits. fullfsync only has an effect on Apple
		 * platforms. count_changes OFF stops INSERT, UPDATE and DELETE from returning a row count.
		 * foreign_keys ON enables every ON DELETE CASCADE above.
		 */
		private static final String PRAGMA_SYNCHRONOUS_OFF = "PRAGMA synchronous = OFF;";
		private static final String PRAGMA_FULLFSYNC_OFF = "PRAGMA fullfsync = OFF;";
		private static final String PRAGMA_COUNT_CHANGES_OFF = "PRAGMA count_changes = OFF;";
		private static final String PRAGMA_FOREIGN_KEYS_ON = "PRAGMA foreign_keys = ON;";

		private static final String JOB_INSERT_STATEMENT = 
			"INSERT INTO " + JOB_TABLE_NAME + 
			" (" + 
			KEY_UID + ", " + KEY_NAME + ", " + 
			KEY_LAST_SERIAL + ", " + KEY_USER_SERIAL + ", " + KEY_TYPE + ", " + KEY_USER_ID + ", " + KEY_PASSWORD + ", " + KEY_PASSWORD_PROTECTED + 
			", " + KEY_JOB_APPHOST + ", " + KEY_JOB_THUMBHOST + ", " + KEY_JOB_VIDEOHOST + 
			", " + KEY_REVISION +
			") " +
			"VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)";
		
        private static final String FILE_INSERT_STATEMENT = 
        	"INSERT INTO " + FILE_TABLE_NAME + 
            " (" + 
            KEY_DIR + ", " + KEY_NAME + ", " + KEY_IS_DIR + ", " + KEY_TYPE + ", " + 
            KEY_UID + ", " + KEY_SIZE + ", " + KEY_MTIME + ", " + KEY_CTIME + ", "+
            KEY_N_NAME  + ", " + KEY_CHECKSUM  + ", " + KEY_JOBID  + ", " +  KEY_USER_ID + ", " +
            KEY_IS_IN_STORY  + ", " +  KEY_TIMESTAMP + ") " +
            "VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)";
        
        private static final String USERS_INSERT_STATEMENT = 
        	"INSERT INTO " + USERS_TABLE_NAME + 
            " (" + 
            KEY_UID + ", " + KEY_NAME + 
            ") " +
            "VALUES (?, ?)";
        
        private static final String COMMENTS_INSERT_STATEMENT = 
        	"INSERT INTO " + COMMENTS_TABLE_NAME + "(" +
            KEY_UID + ", " + KEY_FILE_ID + ", " + KEY_JOBID + ", " +
            KEY_USER_ID + ", " + KEY_TEXT + ", " + KEY_TIMESTAMP +
            ") VALUES (?, ?, ?, ?, ?, ?) ";
        
        private static final String COMMENTS_NOTIFICATION_STATUS_INSERT_STATEMENT = 
        	"INSERT OR REPLACE INTO " + COMMENTS_NOTIFICATION_STATUS_TABLE_NAME + "(" +
              KEY_FILE_ID + " ," + KEY_JOBID + " ," +
              KEY_LAST_SEEN_COMMENT_ID + " ," + KEY_LAST_DISMISSED_COMMENT_ID +
            ") VALUES (?, ?, ?, ?) ";
        
        private static final String COMMENT_NOTIFICATION_STATUS_UPDATE_SEEN =
        	"UPDATE " + COMMENTS_NOTIFICATION_STATUS_TABLE_NAME + " SET "+
        	KEY_PREV_LAST_SEEN_COMMENT_ID + " = " + KEY_LAST_SEEN_COMMENT_ID + ",     " +
        	KEY_LAST_SEEN_COMMENT_ID + " = ?,     " + 
        	KEY_JOBID + " = ? " +
        	"WHERE " + KEY_FILE_ID + " = ?";
        
        private static final String FILE_NOTIFICATION_STATUS_INSERT_STATEMENT = 
        	"INSERT INTO " + FILE_NOTIFICATION_STATUS_TABLE_NAME + "(" +
              KEY_JOBID + " ," +
              KEY_LAST_SEEN_FILE_ID + " ," + KEY_LAST_DISMISSED_FILE_ID +
            ") VALUES (?, ?, ?) ";
        
        private static final String FILE_NOTIFICATION_STATUS_UPDATE_SEEN =
        	"UPDATE " + FILE_NOTIFICATION_STATUS_TABLE_NAME + " SET "+
        	KEY_PREV_LAST_SEEN_FILE_ID + " = " + KEY_LAST_SEEN_FILE_ID + ",     " +
        	KEY_LAST_SEEN_FILE_ID + " = ? " + 
        	"WHERE " + KEY_JOBID + " = ?";
        
        /**
         * Implicit join of jobs and users on the owner rowid. Unprefixed columns resolve because
         * only jobs has them. The subquery placeholder comes before the job placeholder.
         */
        private static final String GET_STORY_DATA = 
           	"SELECT " + JOB_TABLE_NAME + "." + KEY_UID + ", " + JOB_TABLE_NAME + "." + KEY_NAME + ", " + KEY_PASSWORD + 
           	", " + KEY_PASSWORD_PROTECTED + ", " + KEY_JOB_APPHOST + ", " + KEY_JOB_THUMBHOST + ", " + KEY_JOB_VIDEOHOST +
        	", " + KEY_USER_ID + ", " + USERS_TABLE_NAME + "." + KEY_NAME + " as " + USERNAME_RESULT_COLUMN +
        	", (SELECT " + MIN_FILE_KEY_SELCT_QUERY + " FROM " + FILE_TABLE_NAME + " WHERE " + KEY_JOBID + " = ?) as " + MIN_FILE_KEY_ID +
        	" FROM " + JOB_TABLE_NAME + ", " + USERS_TABLE_NAME + 
        	" WHERE " + JOB_TABLE_NAME + "." + KEY_ID + " = ? AND " + USERS_TABLE_NAME + "." + KEY_ID + " = " + KEY_USER_ID;
        
        private static final String GET_COMMENT_QUERY = 
    		"SELECT " + KEY_NAME + ", " + KEY_TEXT + ", " + KEY_TIMESTAMP +
    		" FROM " + USERS_TABLE_NAME + ", " + COMMENTS_TABLE_NAME +
    		" WHERE " + KEY_ID + " = ? and " + USERS_TABLE_NAME + "." + KEY_ID + " = " + KEY_USER_ID;
    	
        /**
         * UNION removes duplicates across both halves, so a user who posted both files and
         * comments counts once.
         */
        private static final String GET_FRIENDS_COUNT =
        	"SELECT count(*) FROM " +
        	"(SELECT DISTINCT " + KEY_USER_ID + " FROM " + FILE_TABLE_NAME + " WHERE " + KEY_JOBID + " = ? " +
        	"UNION " +
        	"SELECT DISTINCT " + KEY_USER_ID + " FROM " + COMMENTS_TABLE_NAME + " WHERE " +  KEY_JOBID + " = ?)";
        
        private static final String GET_COMMENTS_AFTER_QUERY;
        private static final String GET_FILE_ENTRIES_AFTER_QUERY;
        
        private static final String GET_COMMENTED_FILES;
        
        static {
        	// The format arguments fill the placeholders in order. The left join on file_id leaves
        	// the status columns NULL for files without a status row, and the IS NULL branch lets
        	// those comments through.
        	GET_COMMENTS_AFTER_QUERY = String.format(
                "SELECT c.%s, c.%s, c.%s, c.%s, c.%s," +
                "       s.%s, s.%s " +
                "FROM %s as c " +
                "LEFT JOIN %s as s ON c.%s = s.%s " +
                "WHERE c.%s > ? AND c.%s > 1 AND " +
                "      (c.%s > s.%s OR s.%s IS NULL) " +
                "ORDER BY c.%s",
      
                // SELECT clause
                KEY_ID,
                KEY_FILE_ID,
                KEY_JOBID,
                KEY_USER_ID,
                KEY_TIMESTAMP,
                KEY_LAST_SEEN_COMMENT_ID,
                KEY_PREV_LAST_SEEN_COMMENT_ID,   
                
                // FROM and JOIN clause
                COMMENTS_TABLE_NAME,
                COMMENTS_NOTIFICATION_STATUS_TABLE_NAME,
                KEY_FILE_ID,
                KEY_FILE_ID,
                
                // WHERE clause
                KEY_ID,
                KEY_USER_ID,
                KEY_ID,
                KEY_LAST_DISMISSED_COMMENT_ID,
                KEY_LAST_DISMISSED_COMMENT_ID,
                
                // ORDER BY clause
                KEY_ID
            );
        
        	// Joins on jobid, so each file is compared with its own job's dismissed marker.
        	// is_in_story != 0 and userid > 1 keep only story files from users other than the self
        	// user.
        	GET_FILE_ENTRIES_AFTER_QUERY = String.format(
                "SELECT f.%s, f.%s, f.%s, f.%s, " +
                "s.%s, s.%s " +
                "FROM %s AS f " +
                "LEFT JOIN %s AS s " +
                "ON f.%s = s.%s " +
                "WHERE f.%s > ? " +
                "AND f.%s != 0 " +
                "AND f.%s > 1 " +
                "AND (f.%s > s.%s OR s.%s IS NULL) " +
                "ORDER BY f.%s",
      
                // SELECT clause
                KEY_ID,
                KEY_JOBID,
                KEY_USER_ID,
                KEY_TIMESTAMP,
                KEY_LAST_SEEN_FILE_ID,
                KEY_PREV_LAST_SEEN_FILE_ID,   
                
                // FROM and JOIN clause
                FILE_TABLE_NAME,
                FILE_NOTIFICATION_STATUS_TABLE_NAME,
                KEY_JOBID,
                KEY_JOBID,
                
                // WHERE clause
                KEY_ID,
                KEY_IS_IN_STORY,
                KEY_USER_ID,
                KEY_ID,
                KEY_LAST_DISMISSED_FILE_ID,
                KEY_LAST_DISMISSED_FILE_ID,
                
                // ORDER BY clause
                KEY_ID
            );
        	
        	// Get all story ids and file ids that have comments
        	GET_COMMENTED_FILES = String.format(
                "SELECT DISTINCT %s, %s FROM %s",
      
                // SELECT clause
                KEY_JOBID,
                KEY_FILE_ID,
                COMMENTS_TABLE_NAME
            );
        	
        }
        
       
	    MetaDataOpenHelper(Context context) {
	        super(context, DATABASE_NAME, null, DATABASE_VERSION);
	    }

	    /**
	     * Returns a singleton OpenHelper, so that getWritableDatabase() can be called
	     * from as many classes as needed.
	     * The application context is used so callers' contexts are not kept.
	     */
	    private synchronized static MetaDataOpenHelper getInstance(Context applicationContext) {
	    	// Synchronized on the class, so concurrent first calls create only one helper.
	    	if(sInstance == null) {
	    		sInstance = new MetaDataOpenHelper(applicationContext.getApplicationContext());
	    	}
	    	return sInstance;
	    }
	    
        @Override
        public void onOpen(SQLiteDatabase db) {
            super.onOpen(db);
			pragmas(db);
        }

		public void pragmas(SQLiteDatabase db) {
		    Log.i(TAG, "Pragmas started");
		    db.execSQL(PRAGMA_SYNCHRONOUS_OFF );
		    db.execSQL(PRAGMA_FULLFSYNC_OFF , new Object[] {});

		    db.execSQL(PRAGMA_COUNT_CHANGES_OFF, new Object[] {});
		    
		    db.execSQL(PRAGMA_FOREIGN_KEYS_ON, new Object[] {});
		    
			Log.i(TAG, "Pragmas ended");
		}
		
		/**
		 * Creates the six tables, seeds the self user right after the users table, then builds the
		 * indexes on files and comments.
		 */
		public static void createSchema(SQLiteDatabase db) {
            db.execSQL(JOB_TABLE_CREATE);
            db.execSQL(FILE_TABLE_CREATE);
            db.execSQL(USERS_TABLE_CREATE);
            db.execSQL(USERS_INIT_DEFAULT_USER);
            db.execSQL(COMMENTS_TABLE_CREATE);
            db.execSQL(COMMENTS_NOTIFICATION_STATUS_TABLE_CREATE);
            db.execSQL(FILE_NOTIFICATION_STATUS_TABLE_CREATE);
            db.execSQL(FILE_DIR_NNAME_INDEX_CREATE);
            db.execSQL(FILE_CHECKSUM_INDEX_CREATE);
            db.execSQL(COMMENTS_FILE_ID_ID_INDEX_CREATE);
		}
		
		/**
		 * Child tables go first. Dropping files and jobs, which with foreign_keys on first deletes
		 * their rows, then finds no referencing rows left to cascade to. Indexes other than
		 * idx_files1 disappear with their tables.
		 */
		public static void dropSchema(SQLiteDatabase db) {
            db.execSQL(DROP_TABLE_STATEMENT + COMMENTS_TABLE_NAME);
            db.execSQL(DROP_TABLE_STATEMENT + COMMENTS_NOTIFICATION_STATUS_TABLE_NAME);
            db.execSQL(DROP_TABLE_STATEMENT + FILE_NOTIFICATION_STATUS_TABLE_NAME);
            db.execSQL("DROP INDEX IF EXISTS idx_files1");
            db.execSQL(DROP_TABLE_STATEMENT + FILE_TABLE_NAME);
            db.execSQL(DROP_TABLE_STATEMENT + JOB_TABLE_NAME);
            db.execSQL(DROP_TABLE_STATEMENT + USERS_TABLE_NAME);
		}

    	@Override
        public void onCreate(SQLiteDatabase db) {
            final String MESSAGE = "Making new database schema";
            Log.w(TAG, MESSAGE);
            createSchema(db);
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            final String MESSAGE = "Upgrading database from version " + oldVersion + " to " + newVersion;
            Log.w(TAG, MESSAGE);
            dropSchema(db);
            createSchema(db);
        }
        
	    @Override
	    public void onDowngrade(SQLiteDatabase db, int oldVersion, int newVersion) {
	        final String MESSAGE = "Downgrading database from version "
	                + oldVersion + " to " + newVersion;
	        Log.w(TAG, MESSAGE);
            dropSchema(db);
            createSchema(db);
	    }

    }
    
	/**
	 * Container for the most relevant comment entry fields
	 */
	public static class CommentNotificationEvent {
		private long mCommentId;
		private long mFileId;
		private long mJobId;
		private long mUserId;
		private long mTimestamp;
		private long mLastSeenCommentId;
		private long mPrevLastSeenCommentId;

		public CommentNotificationEvent(long commentId, long fileId, long jobId,
				long userId, long timestamp, long lastSeenCommentId,
				long prevLastSeenCommentId) {
			mCommentId = commentId;
			mFileId = fileId;
			mJobId = jobId;
			mUserId = userId;
			mTimestamp = timestamp;
			mLastSeenCommentId = lastSeenCommentId;
			mPrevLastSeenCommentId = prevLastSeenCommentId;
		}

		public long getCommentId() {
			return mCommentId;
		}

		public long getFileId() {
			return mFileId;
		}


		public long getJobId() {
			return mJobId;
		}


		public long getUserId() {
			return mUserId;
		}

		public long getTimestamp() {
			return mTimestamp;
		}

		public long getLastSeenCommentId() {
			return mLastSeenCommentId;
		}

		public long getPrevLastSeenCommentId() {
			return mPrevLastSeenCommentId;
		}

		@Override
		public String toString() {
			return "{mCommentId=" + mCommentId + ", fileId=" + mFileId
					+ ", jobId=" + mJobId + ", userId=" + mUserId
					+ ", timestamp=" + mTimestamp + ", lastSeenCommentId="
					+ mLastSeenCommentId + ", prevLastSeenCommentId="
					+ mPrevLastSeenCommentId + "}";
		}
	}

	/**
	 * Container for the most relevant file entries fields
	 */
	public static class FileEntryNotificationEvent {
		private long mFileId;
		private long mJobId;
		private long mUserId;
		private long mTimestamp;
		private long mLastSeenFileId;
		private long mPrevLastSeenFileId;

		public FileEntryNotificationEvent(long fileIx, long jobId,
				long userId, long timestamp, long lastSeenFileIx,
				long prevLastSeenFileIx) {
			mFileId = fileIx;
			mJobId = jobId;
			mUserId = userId;
			mTimestamp = timestamp;
			mLastSeenFileId = lastSeenFileIx;
			mPrevLastSeenFileId = prevLastSeenFileIx;
		}

		public long getFileId() {
			return mFileId;
		}


		public long getJobId() {
			return mJobId;
		}


		public long getUserId() {
			return mUserId;
		}

		public long getTimestamp() {
			return mTimestamp;
		}

		public long getLastSeenFileId() {
			return mLastSeenFileId;
		}

		public long getPrevLastSeenFileId() {
			return mPrevLastSeenFileId;
		}

		@Override
		public String toString() {
			return "{fileId=" + mFileId + ", jobId=" + mJobId + ", userId="
					+ mUserId + ", timestamp=" + mTimestamp
					+ ", lastSeenFileIx=" + mLastSeenFileId
					+ ", prevLastSeenFileIx=" + mPrevLastSeenFileId
					+ "}";
		}
	}

	/**
	 * Notification events for a specified commentId and fileIx
	 */
	public static class NotificationEvents {
		public long mMaxFileId;
		public long mMaxCommentId;
		public List<FileEntryNotificationEvent> mFileEvents = new ArrayList<MetadataDatabaseCache.FileEntryNotificationEvent>();
		public List<CommentNotificationEvent> mCommentEvents = new ArrayList<MetadataDatabaseCache.CommentNotificationEvent>();
	}
	
}
