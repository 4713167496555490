/*
 * Maps text keys to text values in a single SQLite table with a one-step schema. selectAll loads
 * the whole table into a HashMap and returns an empty map when the table is missing.
 * throwIfNotDbThread is overridden to do nothing, so the methods can be called from any thread;
 * TextCacheService orders access through its own lock instead.
 */
package capture.lib.services.cache;

import capture.lib.logger.Logger;
import capture.lib.platform.PlatformDelegate;
import capture.lib.sqlite.AbstractDatabase;
import capture.lib.sqlite.SqliteException;
import capture.lib.sqlite.SqliteHandleFactory;
import capture.lib.sqlite.SqliteStmt;
import lombok.SneakyThrows;

import java.util.HashMap;

public class TextCacheDatabase extends AbstractDatabase {


    TextCacheDatabase(String dbPath, int connectionCount, SqliteHandleFactory sqliteHandleFactory, PlatformDelegate platformDelegate) {
        super(dbPath, connectionCount, sqliteHandleFactory, platformDelegate);
        Logger.debug("Created text cache database instance on executor: " + platformDelegate.getCurrentExecutorName());
    }


    @Override
    @SneakyThrows
    protected void migrateDatabase(int oldVersion, int targetVersion) {
        if (oldVersion != targetVersion) {
            Logger.info("Migrating textCache database, old version: " + oldVersion + ", target version: " + targetVersion);

            switch (oldVersion) {
                case 0: {
                    Logger.info("Creating initial text cache database version at version 1.");

                    db.execute("CREATE TABLE textCache (key TEXT PRIMARY KEY," +
                            "data TEXT NOT NULL)");


                    // Only version 1 exists, so any other target is rejected after the table is
                    // created.
                    if (targetVersion != getCurrentVersion()) {
                        throw new RuntimeException("unrecognized target version: " + targetVersion);
                    }

                    break;
                }

                default: {
                    throw new AbstractDatabase.UnknownOldVersionException(oldVersion);
                }
            }
        }
    }


    /**
     * Keys are unique because key is the primary key, so each row becomes exactly one map entry.
     */
    HashMap selectAll() {
        final HashMap rows = new HashMap();

        try (SqliteStmt select = db.prepare("SELECT key, data FROM textCache")) {
            while (select.step()) {
                rows.put(select.getText(0), select.getText(1));
            }
        }
        catch (SqliteException e) {
            if (isDbMissing(e)) {
                return new HashMap();
            }

            throw e;
        }

        return rows;
    }


    boolean isDbMissing(SqliteException e) {
        return ((e.code != 0) && !cacheDbExists());
    }


    private boolean cacheDbExists() {
        // The statement is closed in the finally block, so it is released whether the step
        // succeeds or fails. A failed lookup is logged and counted as a missing table.
        SqliteStmt cacheExists = db.prepare("SELECT EXISTS(SELECT name FROM sqlite_master WHERE type='table' AND name='textCache')");
        try {
            return cacheExists.step() && (cacheExists.getInt(0) == 1);
        }
        catch (SqliteException e) {
            Logger.error("Unable to look for textCache table: " + e.getMessage());
            return false;
        }
        finally {
            cacheExists.close();
        }
    }


    @Override
    protected int getCurrentVersion() {
        return 1;
    }

    /**
     * The empty body turns off the database-thread check for this class.
     */
    @Override
    public void throwIfNotDbThread() {
    }
}
