/*
 * Stores objects as rows of one SQLite table named object, each with a type, a parent id, an
 * optional owner, an optional 128-bit remote id split into two longs, flags, a base cache key and
 * a data blob. Schema creation and upgrades run through migrateDatabase, which falls through
 * version cases and hands data rewrites to a MigrationDelegate. Frequently used queries are
 * prepared lazily into fields, bound and stepped per call, and reset in a finally block so the
 * next call can rebind them; closeStatements closes them all when the database closes. Rarer
 * queries are prepared and closed within a single call. Row reads go through loadObjectRow, and id
 * lists through loadLongArray.
 */
package capture.lib.objectstore.database;

import capture.lib.logger.Logger;
import capture.lib.platform.PlatformDelegate;
import capture.lib.sqlite.AbstractDatabase;
import capture.lib.sqlite.SqliteHandleFactory;
import capture.lib.sqlite.SqliteStmt;
import capture.lib.util.ExpandingArray;

import java.util.Arrays;
import java.util.UUID;

public class ObjectDatabase extends AbstractDatabase {

    /**
     * Receives rows one at a time from the callback-based selects. Those selects pass the same
     * ObjectRow instance for every row and overwrite it before each call, so a handler that keeps
     * a row must copy its fields.
     */
    public interface RowCallback {

        void handleRow(ObjectRow row);

    }

    /**
     * Performs data rewrites during an upgrade that this class does not do in SQL itself.
     * migrateDatabase calls changeAllLocalAssetTypesToUnknown when leaving version 44 and
     * rewriteFileObjectPendingCreationFlags when leaving version 45, in that order.
     */
    public interface MigrationDelegate {

        void changeAllLocalAssetTypesToUnknown();

        void rewriteFileObjectPendingCreationFlags();

    }

    /**
     * No-op delegate used when the constructor receives null, so upgrades still advance the
     * version without rewriting any rows.
     */
    private class EmptyMigrationDelegate implements MigrationDelegate {

        @Override
        public void changeAllLocalAssetTypesToUnknown() {
        }

        @Override
        public void rewriteFileObjectPendingCreationFlags() {
        }

    }

    private final MigrationDelegate migrationDelegate;

    /**
     * Lazily prepared statements reused across calls. Each stays null until its getter first runs,
     * and closeStatements closes it and sets it back to null, so a reopened database prepares
     * fresh ones.
     */
    private SqliteStmt insertObjectStmt;
    private SqliteStmt updateObjectStmt;
    private SqliteStmt selectObjectByIdStmt;
    private SqliteStmt selectObjectIdByRemoteIdStmt;
    private SqliteStmt selectObjectsOfTypeUnderParentStmt;
    private SqliteStmt selectObjectsOfTypeUnderGrandparentStmt;
    private SqliteStmt selectObjectIdForChildOfTypeUnderParentStmt;
    private SqliteStmt selectChildrenStmt;
    private SqliteStmt selectHighestObjectIdStmt;
    private SqliteStmt deleteObjectStmt;
    private SqliteStmt selectObjectCountStmt;

    public ObjectDatabase(String name, int version, SqliteHandleFactory handleFactory, MigrationDelegate migrationDelegate, PlatformDelegate platformDelegate) {
        super(name, version, handleFactory, platformDelegate);
        this.migrationDelegate = migrationDelegate != null ? migrationDelegate : new EmptyMigrationDelegate();
        Logger.debug("Created object database instance on executor: " + platformDelegate.getCurrentExecutorName());
    }

    @Override
    protected void onAfterOpen() {
        // With foreign key enforcement off, the REFERENCES ... ON DELETE RESTRICT clauses on
        // parent and owner are not checked. A row can therefore name a parent that does not exist
        // yet, and deleteObject can remove an object that still has children.
        db.execute("PRAGMA foreign_keys = OFF");
    }

    @Override
    protected void onBeforeClose() {
        // Runs before the handle closes so no prepared statement outlives its connection.
        closeStatements();
    }

    @Override
    protected void migrateDatabase(int oldVersion, int newVersion) {
        if (oldVersion == newVersion) {
            return;
        }
        Logger.info("Migrating object database, old version: " + oldVersion + ", target version: " + newVersion);
        // Each case falls through to the next, so an upgrade runs every step from oldVersion
        // onward and stops at the break for newVersion. Example: oldVersion 44 with newVersion 46
        // passes the 44 check, calls changeAllLocalAssetTypesToUnknown, passes the 45 check, calls
        // rewriteFileObjectPendingCreationFlags and breaks after confirming 46. Any oldVersion
        // without a case, including 46 itself when newVersion differs, throws
        // UnknownOldVersionException.
        switch (oldVersion) {
            case 0:
                Logger.info("Creating initial object database version at version 43.");
                // A fresh database starts directly at the version 43 schema and then falls into
                // case 43, so it also receives the later rewrites when newVersion is higher.
                db.execute("CREATE TABLE object (" +
                        "type INTEGER NOT NULL," +
                        "parent INTEGER NOT NULL REFERENCES object (id) ON DELETE RESTRICT," +
                        "owner INTEGER REFERENCES object (id) ON DELETE RESTRICT," +
                        "id INTEGER PRIMARY KEY AUTOINCREMENT," +
                        "remoteIdHi INTEGER," +
                        "remoteIdLo INTEGER," +
                        "flags INTEGER NOT NULL," +
                        "baseCacheKey INTEGER NOT NULL," +
                        "data BLOB NOT NULL)");
                db.execute("CREATE INDEX objectParentTypeIndex ON object (parent, type)");
                // The index is unique on the pair, yet rows without a remote id store NULL in both
                // columns. SQLite treats NULLs as distinct in unique indexes, so any number of
                // such rows can coexist.
                db.execute("CREATE UNIQUE INDEX objectRemoteIdIndex ON object (remoteIdHi, remoteIdLo)");
            case 43:
                if (newVersion == 43) {
                    break;
                }
            case 44:
                if (newVersion == 44) {
                    break;
                }
                Logger.info("Rewriting FileObject asset types for version 45.");
                migrationDelegate.changeAllLocalAssetTypesToUnknown();
            case 45:
                if (newVersion == 45) {
                    break;
                }
                // anything between here, and target version
                // should be upgraded *after* the lines preceeding it
                Logger.info("Rewriting FileObject flags for version 46.");
                migrationDelegate.rewriteFileObjectPendingCreationFlags();

                // Reached only after all rewrites have run, so a target above 46, for example 50,
                // has already had every step applied before this throws.
                if (newVersion != getCurrentVersion()) {
                    throw new RuntimeException("unrecognized target version: " + newVersion);
                }
                break;
            default:
                throw new UnknownOldVersionException(oldVersion);
        }
    }

    @Override
    protected int getCurrentVersion() {
        // Highest schema version; the final migration step accepts only this target.
        return 46;
    }

    private void closeStatements() {
        if (insertObjectStmt != null) {
            insertObjectStmt.close();
            insertObjectStmt = null;
        }
        if (deleteObjectStmt != null) {
            deleteObjectStmt.close();
            deleteObjectStmt = null;
        }
        if (updateObjectStmt != null) {
            updateObjectStmt.close();
            updateObjectStmt = null;
        }
        if (selectObjectCountStmt != null) {
            selectObjectCountStmt.close();
            selectObjectCountStmt = null;
        }
        if (selectObjectByIdStmt != null) {
            selectObjectByIdStmt.close();
            selectObjectByIdStmt = null;
        }
        if (selectObjectIdByRemoteIdStmt != null) {
            selectObjectIdByRemoteIdStmt.close();
            selectObjectIdByRemoteIdStmt = null;
        }
        if (selectObjectIdForChildOfTypeUnderParentStmt != null) {
            selectObjectIdForChildOfTypeUnderParentStmt.close();
            selectObjectIdForChildOfTypeUnderParentStmt = null;
        }
        if (selectObjectsOfTypeUnderParentStmt != null) {
            selectObjectsOfTypeUnderParentStmt.close();
            selectObjectsOfTypeUnderParentStmt = null;
        }
        if (selectObjectsOfTypeUnderGrandparentStmt != null) {
            selectObjectsOfTypeUnderGrandparentStmt.close();
            selectObjectsOfTypeUnderGrandparentStmt = null;
        }
        if (selectChildrenStmt != null) {
            selectChildrenStmt.close();
            selectChildrenStmt = null;
        }
        if(selectHighestObjectIdStmt != null){
            selectHighestObjectIdStmt.close();
            selectHighestObjectIdStmt = null;
        }

    }

    private SqliteStmt getInsertObjectStmt() {
        if (insertObjectStmt == null) {
            // Binds all nine columns positionally in table order, including an explicit id.
            insertObjectStmt = db.prepare("INSERT INTO object VALUES(?,?,?,?,?,?,?,?,?)");
        }
        return insertObjectStmt;
    }

    private SqliteStmt getDeleteObjectStmt() {
        if (deleteObjectStmt == null) {
            deleteObjectStmt = db.prepare("DELETE FROM object WHERE id = ?");
        }
        return deleteObjectStmt;
    }

    private SqliteStmt getUpdateObjectStmt() {
        if (updateObjectStmt == null) {
            updateObjectStmt = db.prepare("UPDATE object SET remoteIdHi = ?, remoteIdLo = ?, flags = ?, baseCacheKey = ?, data = ? WHERE id = ?");
        }
        return updateObjectStmt;
    }

    private SqliteStmt getSelectObjectByIdStmt() {
        if (selectObjectByIdStmt == null) {
            selectObjectByIdStmt = db.prepare("SELECT * FROM object WHERE id = ?");
        }
        return selectObjectByIdStmt;
    }

    private SqliteStmt getSelectObjectIdByRemoteIdStmt() {
        if (selectObjectIdByRemoteIdStmt == null) {
            selectObjectIdByRemoteIdStmt = db.prepare("SELECT id FROM object WHERE remoteIdHi = ? AND remoteIdLo = ? LIMIT 1", 1);
        }
        return selectObjectIdByRemoteIdStmt;
    }

    private SqliteStmt getSelectObjectIdForChildOfTypeUnderParentStmt() {
        if (selectObjectIdForChildOfTypeUnderParentStmt == null) {
            selectObjectIdForChildOfTypeUnderParentStmt = db.prepare("SELECT id FROM object WHERE parent = ? AND type = ? LIMIT 1", 1);
        }
        return selectObjectIdForChildOfTypeUnderParentStmt;
    }

    private SqliteStmt getSelectObjectsOfTypeUnderParentStmt() {
        if (selectObjectsOfTypeUnderParentStmt == null) {
            selectObjectsOfTypeUnderParentStmt = db.prepare("SELECT id FROM object WHERE parent = ? AND type = ? ORDER BY id");
        }
        return selectObjectsOfTypeUnderParentStmt;
    }

    /**
     * Recursive CTE that collects every descendant of the bound id. The base step takes direct
     * children, and the recursive step adds children of ids already found. UNION drops duplicates,
     * and the final filter leaves id 1 out. This statement is stored in
     * selectObjectsOfTypeUnderGrandparentStmt and the grandparent query in selectChildrenStmt;
     * closeStatements closes both fields.
     */
    private SqliteStmt getSelectChildrenStmt() {
        if (selectObjectsOfTypeUnderGrandparentStmt == null) {
            selectObjectsOfTypeUnderGrandparentStmt = db.prepare("WITH RECURSIVE children AS " +
                    " (SELECT id FROM object WHERE parent = ? " +
                    "  UNION SELECT o.id " +
                    "   FROM children AS c " +
                    "    JOIN object o ON o.parent = c.id) SELECT id FROM children WHERE id > 1 ORDER BY id");
        }
        return selectObjectsOfTypeUnderGrandparentStmt;
    }

    private SqliteStmt getSelectObjectsOfTypeUnderGrandparentStmt() {
        if (selectChildrenStmt == null) {
            selectChildrenStmt = db.prepare("SELECT object.id FROM " +
                    " (SELECT id FROM object WHERE parent = ?) AS parent, object WHERE object.type = ? AND object.parent = parent.id ORDER BY object.parent");
        }
        return selectChildrenStmt;
    }

    private SqliteStmt getSelectHighestObjectIdStmt(){
        if(selectHighestObjectIdStmt == null){
            // AUTOINCREMENT makes SQLite keep the largest id ever used in sqlite_sequence,
            // including explicit ids inserted above it. That value does not drop when rows are
            // deleted.
            selectHighestObjectIdStmt = db.prepare("SELECT seq FROM sqlite_sequence WHERE name = 'object'", 1);
        }
        return selectHighestObjectIdStmt;
    }

    /**
     * Requires a caller-chosen positive id. An owner of 0 or less is stored as NULL, and a remote
     * id of 0/0 as two NULLs, which loadObjectRow turns back into 0. Returns the new rowid, which
     * equals row.id because an INTEGER PRIMARY KEY column is the rowid.
     */
    public long insertObject(ObjectRow row) {
        throwIfNotDbThread();
        if (row.id <= 0) {
            throw new IllegalArgumentException("object id must be greater than 0");
        }
        SqliteStmt stmt = getInsertObjectStmt();
        try {
            stmt.bindInt(1, row.type);
            stmt.bindLong(2, row.parent);
            if (row.owner > 0) {
                stmt.bindLong(3, row.owner);
            } else {
                stmt.bindNull(3);
            }
            stmt.bindLong(4, row.id);
            if (row.remoteIdHi != 0l || row.remoteIdLo != 0l) {
                stmt.bindLong(5, row.remoteIdHi);
                stmt.bindLong(6, row.remoteIdLo);
            } else {
                stmt.bindNull(5);
                stmt.bindNull(6);
            }
            stmt.bindInt(7, row.flags);
            stmt.bindLong(8, row.baseCacheKey);
            stmt.bindBlob(9, row.data);
            stmt.step();
            return stmt.getLastRowId();
        } finally {
            stmt.reset();
        }
    }

    /**
     * Ids 0 and 1 are rejected, so the object with id 1 cannot be deleted through this method.
     * With foreign keys off, the delete does not check for children.
     */
    public void deleteObject(long objectId) {
        throwIfNotDbThread();
        if (objectId <= 1) {
            throw new IllegalArgumentException("object id must be greater than 1");
        }
        SqliteStmt stmt = getDeleteObjectStmt();
        try {
            stmt.bindLong(1, objectId);
            stmt.step();
        } finally {
            stmt.reset();
        }
    }

    public void updateObject(ObjectRow row) {
        updateObject(row.id, row.remoteIdHi, row.remoteIdLo, row.flags, row.baseCacheKey, row.data);
    }

    /**
     * Overwrites remote id, flags, cache key and data, but not type, parent or owner. An id
     * matching no row changes nothing and raises no error. Id 1 is rejected, as in deleteObject.
     */
    public void updateObject(long objectId, long remoteIdHi, long remoteIdLo, int flags, long baseCacheKey, byte[] data) {
        throwIfNotDbThread();
        if (objectId <= 1) {
            throw new IllegalArgumentException("object id must be greater than 1");
        }
        SqliteStmt stmt = getUpdateObjectStmt();
        try {
            if (remoteIdHi != 0L || remoteIdLo != 0L) {
                stmt.bindLong(1, remoteIdHi);
                stmt.bindLong(2, remoteIdLo);
            } else {
                stmt.bindNull(1);
                stmt.bindNull(2);
            }
            stmt.bindInt(3, flags);
            stmt.bindLong(4, baseCacheKey);
            stmt.bindBlob(5, data);
            stmt.bindLong(6, objectId);
            stmt.step();
        } finally {
            stmt.reset();
        }
    }

    /**
     * Fills the caller's row and returns true when the id exists. Otherwise it leaves the row
     * untouched and returns false.
     */
    public boolean selectObjectById(long objectId, ObjectRow row) {
        throwIfNotDbThread();
        if (objectId <= 0) {
            throw new IllegalArgumentException("object id must be greater than 0");
        }
        SqliteStmt stmt = getSelectObjectByIdStmt();
        try {
            stmt.bindLong(1, objectId);
            if (stmt.step()) {
                loadObjectRow(stmt, row);
                return true;
            }
        } finally {
            stmt.reset();
        }
        return false;
    }

    /**
     * Splits the UUID into its high and low 64 bits to match remoteIdHi and remoteIdLo. Returns 0
     * when no row has that pair.
     */
    public long selectObjectIdByRemoteId(UUID remoteId) {
        throwIfNotDbThread();
        if (remoteId != null) {
            SqliteStmt stmt = getSelectObjectIdByRemoteIdStmt();
            try {
                stmt.bindLong(1, remoteId.getMostSignificantBits());
                stmt.bindLong(2, remoteId.getLeastSignificantBits());
                if (stmt.step()) {
                    return stmt.getLong(0);
                }
            } finally {
                stmt.reset();
            }
            return 0l;
        } else {
            throw new NullPointerException("remoteId was null");
        }
    }

    public long[] selectObjectsOfTypeUnderParent(int type, long parent) {
        throwIfNotDbThread();
        SqliteStmt stmt = getSelectObjectsOfTypeUnderParentStmt();
        try {
            stmt.bindLong(1, parent);
            stmt.bindInt(2, type);
            return loadLongArray(stmt);
        } finally {
            stmt.reset();
        }
    }

    /**
     * Prepares a SELECT * per call and closes it on exit. The single ObjectRow is refilled for
     * each row, in id order.
     */
    public void selectObjectsOfTypeUnderParent(int type, long parent, RowCallback callback) {
        throwIfNotDbThread();
        try (SqliteStmt stmt = db.prepare("SELECT * FROM object WHERE (parent = ? AND type = ?) ORDER BY id")) {
            stmt.bindLong(1, parent);
            stmt.bindInt(2, type);
            ObjectRow row = new ObjectRow();

            while (stmt.step()) {
                loadObjectRow(stmt, row);
                callback.handleRow(row);
            }
        }
    }

    public long[] selectIdsForObjectsOfType(int type) {
        throwIfNotDbThread();
        try (SqliteStmt stmt = db.prepare("SELECT id FROM object WHERE type = ? ORDER BY id")) {
            stmt.bindInt(1, type);
            return loadLongArray(stmt);
        }
    }

    /**
     * Finds the smallest id other than oid that shares baseCacheKey, or 0 if there is none.
     */
    public long selectObjectIdForBaseCacheKey(long baseCacheKey, long oid) {
        throwIfNotDbThread();
        try (SqliteStmt stmt = db.prepare("SELECT id FROM object WHERE baseCacheKey == ? AND id != ? ORDER BY id")) {
            stmt.bindLong(1, baseCacheKey);
            stmt.bindLong(2, oid);

            if (stmt.step()) {
                return stmt.getLong(0);
            }
        }
        return 0l;
    }

    /**
     * Returns a flat array of pairs. For rows with types t1, t2 and keys k1, k2, the result is
     * [t1, k1, t2, k2], with the int type widened to long. Row order is whatever SQLite returns,
     * since the query has no ORDER BY.
     */
    public long[] selectCacheRootTypesAndBaseKeys() {
        throwIfNotDbThread();
        try (SqliteStmt stmt = db.prepare("SELECT type, baseCacheKey FROM object WHERE baseCacheKey != 0")) {
            ExpandingArray array = new ExpandingArray();
            while (stmt.step()) {
                array.addElement(stmt.getInt(0));
                array.addElement(stmt.getLong(1));
            }
            return array.getArray();
        }
    }

    /**
     * Returns flat triples [type, baseCacheKey, id] for rows that have an id above minId, a remote
     * id, a nonzero cache key, and either type 7 or type 4 with flags & 7 equal to 0. A missing
     * remote id is stored as NULL, and NULL != 0 is not true, so such rows drop out. GROUP BY
     * keeps one triple per distinct baseCacheKey.
     */
    public long[] selectCacheRootTypesAndBaseKeysAndObjectIdsForRemoteFilesAndUsers(long minId) {
        throwIfNotDbThread();
        try (SqliteStmt stmt = db.prepare("SELECT type, baseCacheKey, id FROM object " +
                "WHERE id > ? AND (remoteIdHi != 0 OR remoteIdLo != 0) AND baseCacheKey != 0 AND (type = 7 OR (type = 4 AND (flags & 7) == 0)) " +
                "GROUP BY baseCacheKey ORDER BY parent ASC, id DESC")) {
            stmt.bindLong(1, minId);
            ExpandingArray array = new ExpandingArray();
            while (stmt.step()) {
                array.addElement(stmt.getInt(0));
                array.addElement(stmt.getLong(1));
                array.addElement(stmt.getLong(2));
            }
            return array.getArray();
        }
    }

    /**
     * Returns the lowest id of a type 4 row under parent whose flags share no bit with
     * DELETED_FLAGS.
     */
    public long selectMinNonDeletedFileIdUnderParent(long parent) {
        throwIfNotDbThread();
        final int FILE_TYPE = 4;
        final long DELETED_FLAGS = 1073741832L;
        try (SqliteStmt stmt = db.prepare("SELECT min(id) FROM object WHERE type = ? AND parent = ? AND (flags & ?) == 0")) {
            stmt.bindInt(1, FILE_TYPE);
            stmt.bindLong(2, parent);
            stmt.bindLong(3, DELETED_FLAGS);
            if (stmt.step()) {
                return stmt.getLong(0);
            }
        }
        return 0l;
    }

    /**
     * Both paths return all descendants of objectId in ascending id order, without id 1. The CTE
     * path sorts in SQL, while the fallback collects ids by recursion and sorts them afterward.
     */
    public long[] selectChildrenRecursive(long objectId) {
        throwIfNotDbThread();
        if (objectId > 0) {
            if(sqliteVersion.hasCteSupport()) {
                return selectChildrenRecursiveWithCte(objectId);
            }else{
                ExpandingArray array = new ExpandingArray();
                selectChildrenRecursiveWithoutCte(objectId, array);
                long[] results = array.getArray();
                Arrays.sort(results);
                return results;
            }
        } else {
            throw new IllegalArgumentException("object id must be greater than 0");
        }
    }

    /**
     * Depth-first traversal: each child's descendants are added before the child itself, with one
     * query per visited object. Skipping id 1 keeps it out of the result, like the CTE's id > 1
     * filter, and keeps the recursion from re-entering it.
     */
    private void selectChildrenRecursiveWithoutCte(long parent, ExpandingArray result){
        try (SqliteStmt stmt = db.prepare("SELECT id FROM object WHERE parent = ? ORDER BY id")) {
            stmt.bindLong(1, parent);
            long[] ids = loadLongArray(stmt);
            for(long id : ids) {
                if(id != 1L) {
                    selectChildrenRecursiveWithoutCte(id, result);
                    result.addElement(id);
                }
            }
        }
    }

    private long[] selectChildrenRecursiveWithCte(long objectId){
        SqliteStmt stmt = getSelectChildrenStmt();
        try {
            stmt.bindLong(1, objectId);
            return loadLongArray(stmt);
        } finally {
            stmt.reset();
        }
    }

    /**
     * Returns ids of objects of the given type whose parent is a direct child of grandparent,
     * ordered by that parent id. The query does not set the order among siblings under one parent.
     */
    public long[] selectObjectsOfTypeUnderGrandparent(int type, long grandparent) {
        throwIfNotDbThread();
        SqliteStmt stmt = getSelectObjectsOfTypeUnderGrandparentStmt();
        try {
            stmt.bindLong(1, grandparent);
            stmt.bindInt(2, type);
            return loadLongArray(stmt);
        } finally {
            stmt.reset();
        }
    }

    /**
     * Returns 0 when sqlite_sequence has no row for object, as before any insert.
     */
    public long selectHighestObjectId() {
            throwIfNotDbThread();
            SqliteStmt stmt = getSelectHighestObjectIdStmt();
            try {
                if(stmt.step()){
                    return stmt.getLong(0);
                }
            } finally {
                stmt.reset();
            }
            return 0;
        }

    /** Returns the id after the highest one used so far, but never less than 1000000. */
    public long getNextUnusedObjectId(){
        // Example: a stored sequence of 42 gives 43, which is raised to 1000000; a sequence of
        // 1000005 gives 1000006.
        long nextId = selectHighestObjectId()+1l;
        if(nextId < 1000000L){
            return 1000000L;
        }
        return nextId;
    }

    /**
     * Returns the id of one child of that type under parent, or 0 if none exists. Which child is
     * returned is not fixed, since the query has no ORDER BY.
     */
    public long selectObjectIdForChildOfTypeUnderParent(int type, long parent) {
        throwIfNotDbThread();
        SqliteStmt stmt = getSelectObjectIdForChildOfTypeUnderParentStmt();
        try {
            stmt.bindLong(1, parent);
            stmt.bindInt(2, type);
            if (stmt.step()) {
                return stmt.getLong(0);
            }
        } finally {
            stmt.reset();
        }
        return 0;
    }

    /**
     * Streams, in id order, rows of type 4 under parent 2 plus any row with a flag bit in the
     * bound mask. Any exception is logged and swallowed, so the caller may have received some rows
     * and gets no signal that loading stopped.
     */
    public void selectObjectsForInitialLoad(RowCallback callback) {
        throwIfNotDbThread();
        try (SqliteStmt stmt = db.prepare("SELECT * FROM object WHERE (type = ? AND parent = ?) OR (flags & ?) != 0 ORDER BY id")) {
            ObjectRow row = new ObjectRow();

            stmt.bindInt(1, 4);
            stmt.bindLong(2, 2L);

            stmt.bindInt(3, 1946157056);

            while (stmt.step()) {
                loadObjectRow(stmt, row);
                callback.handleRow(row);
            }
        } catch (Exception e) {
            Logger.exception(e, "Failed to load objects for initial load");
        }
    }

    /**
     * Reads columns by position in the table's declared order: type, parent, owner, id,
     * remoteIdHi, remoteIdLo, flags, baseCacheKey, data. A NULL owner becomes 0. Only remoteIdHi
     * is tested for NULL because insertObject and updateObject store both halves or neither.
     */
    private void loadObjectRow(SqliteStmt stmt, ObjectRow row) {
        row.type = stmt.getInt(0);
        row.parent = stmt.getLong(1);
        if (stmt.isInteger(2)) {
            row.owner = stmt.getLong(2);
        } else {
            row.owner = 0;
        }
        row.id = stmt.getLong(3);
        if (stmt.isInteger(4)) {
            row.remoteIdHi = stmt.getLong(4);
            row.remoteIdLo = stmt.getLong(5);
        } else {
            row.remoteIdHi = 0L;
            row.remoteIdLo = 0L;
        }
        row.flags = stmt.getInt(6);
        row.baseCacheKey = stmt.getLong(7);
        row.data = stmt.getBlob(8);
    }

    /**
     * Collects column 0 of every remaining row; the caller resets or closes the statement.
     */
    private static long[] loadLongArray(SqliteStmt stmt) {
        ExpandingArray array = new ExpandingArray();
        while (stmt.step()) {
            array.addElement(stmt.getLong(0));
        }
        return array.getArray();
    }
}
