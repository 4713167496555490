/*
 * Stores binary cache values under long keys in a SQLite file, on top of AbstractDatabase.
 * migrateDatabase creates the cache table and, from version 2, a stats table whose cache_count row
 * is kept current by insert and delete triggers, so selectValueCount reads a counter instead of
 * scanning rows. Each query method first checks that it runs on the database thread and prepares
 * its statement in try-with-resources. Most of them treat a SqliteException as an empty result
 * when isDbMissing finds the cache table gone. performGarbageCollection copies the keys to keep
 * into a temporary table and deletes every cache row not listed there.
 */
package capture.lib.services.cache;

import capture.lib.logger.Logger;
import capture.lib.platform.PlatformDelegate;
import capture.lib.sqlite.AbstractDatabase;
import capture.lib.sqlite.SqliteException;
import capture.lib.sqlite.SqliteHandleFactory;
import capture.lib.sqlite.SqliteStmt;
import lombok.SneakyThrows;

import java.util.HashSet;

public class CacheDatabase extends AbstractDatabase {


    CacheDatabase(String dbPath, int connectionCount, SqliteHandleFactory sqliteHandleFactory, PlatformDelegate platformDelegate) {
        super(dbPath, connectionCount, sqliteHandleFactory, platformDelegate);
        Logger.debug("Created cache database instance on executor: " + platformDelegate.getCurrentExecutorName());
    }


    @Override
    protected void onAfterOpen() {
        // Temporary tables, such as liveKeys during garbage collection, are kept in memory rather
        // than in a temporary file.
        db.execute("PRAGMA temp_store = MEMORY");
        // Lets the row an INSERT OR REPLACE overwrites fire the delete trigger too.
        db.execute("PRAGMA recursive_triggers = ON");
    }


    @Override
    @SneakyThrows
    protected void migrateDatabase(int oldVersion, int targetVersion) {
        // The cases fall through, so a fresh database (old version 0) runs every step up to the
        // target. For example, 0 to 2 creates cache, then stats and its triggers, while 1 to 2
        // starts directly at case 1.
        if (oldVersion != targetVersion) {
            Logger.info("Migrating cache database, old version: " + oldVersion + ", target version: " + targetVersion);

            switch (oldVersion) {
                case 0: {
                    Logger.info("Creating initial cache database version at version 1.");

                    db.execute("CREATE TABLE cache (key INTEGER PRIMARY KEY," +
                                                    "data BLOB NOT NULL)");
                } // fall through

                case 1: {
                    // A target of 1 stops after the cache table and leaves out the stats schema.
                    if (targetVersion == 1) {
                        break;
                    }

                    Logger.info("Creating stats table + triggers count for cache database version 2.");

                    db.execute("CREATE TABLE stats (key TEXT PRIMARY KEY, value INTEGER NOT NULL)");

                    // Each row change moves cache_count by one. Because recursive_triggers is on,
                    // INSERT OR REPLACE on an existing key fires this delete trigger for the old
                    // row and the insert trigger for the new one, so the count stays unchanged.
                    db.execute("CREATE TRIGGER stats_delete_cache BEFORE DELETE ON 'cache' FOR EACH ROW BEGIN " +
                                          "UPDATE stats SET value=value-1 WHERE key='cache_count'; END");

                    db.execute("CREATE TRIGGER stats_insert_cache BEFORE INSERT ON 'cache' FOR EACH ROW BEGIN " +
                                          "UPDATE stats SET value=value+1 WHERE key='cache_count'; END");

                    // Seeds the counter with the rows already present, so an upgrade from version
                    // 1 starts correct; the triggers only track changes made afterwards.
                    db.execute("INSERT INTO stats (key, value) VALUES ('cache_count', (SELECT count(ROWID) FROM cache))");

                    // Only version 2 is handled past this point, so any larger target is rejected
                    // after the version 2 schema is created.
                    if (targetVersion != getCurrentVersion()) {
                        throw new RuntimeException("unrecognized target version: " + targetVersion);
                    }

                    break;
                }

                // Any old version other than 0 or 1 has no migration path and is rejected.
                default: {
                    throw new AbstractDatabase.UnknownOldVersionException(oldVersion);
                }
            }
        }
    }


    /**
     * Returns the boxed Long keys of every cached value, or an empty set when the cache table is
     * missing. CacheService compares these keys against image keys.
     */
    HashSet selectKeys() {
        throwIfNotDbThread();


        try (SqliteStmt selectKeys = db.prepare("SELECT key FROM cache")) {
            HashSet keys = new HashSet();

            while (selectKeys.step()) {
                keys.add(selectKeys.getLong(0));
            }
            
            return keys;
        }
        catch (SqliteException e) {
            // A failure is reported as empty only when the cache table is absent; every other
            // error is rethrown.
            if (isDbMissing(e)) {
                return new HashSet();
            }
            
            throw e;
        }
    }


    /**
     * Returns 0 when the cache_count row does not exist, or when the query fails and the cache
     * table is missing.
     */
    int selectValueCount() {
        throwIfNotDbThread();


        try (SqliteStmt selectValueCount = db.prepare("SELECT value FROM stats WHERE key = 'cache_count'")) {
            if (selectValueCount.step()) {
                return selectValueCount.getInt(0);
            }
            else {
                return 0;
            }
        }
        catch (SqliteException e) {
            if (isDbMissing(e)) {
                return 0;
            }
            
            throw e;
        }
    }


    /**
     * Returns null both when the key has no row and when the cache table is missing.
     */
    byte[] selectCachedValue(long key) {
        throwIfNotDbThread();


        try (SqliteStmt selectCachedValue = db.prepare("SELECT data FROM cache WHERE key = ?")) {
            selectCachedValue.bindLong(1, key);
            
            if (selectCachedValue.step()) {
                return selectCachedValue.getBlob(0);
            }
            else {
                return null;
            }
        }
        catch (SqliteException e) {
            if (isDbMissing(e)) {
                return null;
            }
            
            throw e;
        }
    }


    /**
     * There is no catch here, so a missing-table error reaches the caller;
     * CacheService.insertValue relies on this to reinitialize and retry. An existing value for the
     * same key is overwritten.
     */
    void insertCachedValue(long key, byte[] data) {
        throwIfNotDbThread();


        try (SqliteStmt insertCachedValue = db.prepare("INSERT OR REPLACE INTO cache (key, data) VALUES (?, ?)")) {
            insertCachedValue.bindLong(1, key);
            insertCachedValue.bindBlob(2, data);
            insertCachedValue.step();
        }
    }


    /**
     * Deleting a key that has no row changes nothing, and a missing cache table is ignored.
     */
    void removeCachedValue(long key) {
        throwIfNotDbThread();


        try (SqliteStmt removeCachedValue = db.prepare("DELETE FROM cache WHERE key = ?")) {
            removeCachedValue.bindLong(1, key);
            removeCachedValue.step();
        }
        catch (SqliteException e) {
            if (isDbMissing(e)) {
                return;
            }
            
            throw e;
        }
    }


    /**
     * Returns the number of rows deleted. Example: the cache holds keys 1, 2 and 3 and liveKeys is
     * {2, 2, 5}. The temporary table gets {2, 5}, since the duplicate is ignored, and the delete
     * removes 1 and 3, returning 2.
     */
    int performGarbageCollection(long[] liveKeys) {
        throwIfNotDbThread();


        if (!cacheDbExists()) {
            // Nothing to collect without a cache table.
            return 0;
        }


        // If an earlier run threw before its final DROP, a leftover liveKeys table would still
        // exist; dropping it first ensures only this call's keys are kept.
        db.execute("DROP TABLE IF EXISTS liveKeys");
        db.execute("CREATE TEMPORARY TABLE IF NOT EXISTS liveKeys (key INTEGER PRIMARY KEY)");

        try (SqliteStmt insertLiveKeys = db.prepare("INSERT OR IGNORE INTO liveKeys (key) VALUES (?)")) {
            for (long key : liveKeys) {
                // One prepared statement is reused for every key, so it is reset before each new
                // binding.
                insertLiveKeys.reset();
                insertLiveKeys.bindLong(1, key);
                insertLiveKeys.step();
            }
        }


        int changedCount;
        try (SqliteStmt deleteCache = db.prepare("DELETE FROM cache WHERE key NOT IN (SELECT key FROM liveKeys)")) {
            deleteCache.step();
            // The change count is read right after the delete step, before any other statement
            // runs on the connection.
            changedCount = deleteCache.getLastChangeCount();
        }

        db.execute("DROP TABLE liveKeys");
        return changedCount;
    }


    /**
     * A missing database here means a nonzero error code while the cache table cannot be found. If
     * that existence check fails itself, it also reports the table as missing.
     */
    boolean isDbMissing(SqliteException e) {
        return ((e.code != 0) && !cacheDbExists());
    }


    /**
     * Failures of the lookup are logged and answered with false, which makes isDbMissing treat the
     * database as missing.
     */
    private boolean cacheDbExists() {
        try (SqliteStmt cacheExists = db.prepare("SELECT EXISTS(SELECT name FROM sqlite_master WHERE type='table' AND name='cache')")) {
            return cacheExists.step() && (cacheExists.getInt(0) == 1);
        }
        catch (SqliteException e) {
            Logger.error("Unable to look for cache table: " + e.getMessage());
        }
        
        return false;
    }


    @Override
    protected int getCurrentVersion() {
        // This must equal the highest version that migrateDatabase can reach.
        return 2;
    }
}
