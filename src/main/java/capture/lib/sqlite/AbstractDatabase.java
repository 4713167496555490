package capture.lib.sqlite;

import capture.lib.platform.PlatformDelegate;
import lombok.SneakyThrows;

import java.util.Objects;
import java.util.concurrent.Callable;

/**
 * Base of the sqlite databases: opens and closes the connection, keeps the schema version in the
 * database (PRAGMA user_version) and hands the upgrade from the stored version to
 * {@link #getCurrentVersion()} to {@link #migrateDatabase(int, int)}. A database belongs to the
 * executor it was created on.
 */
public abstract class AbstractDatabase {

    /**
     * Thrown by {@link #migrateDatabase(int, int)} for a stored version it cannot upgrade from.
     */
    public static class UnknownOldVersionException extends RuntimeException {
        public final int oldVersion;

        public UnknownOldVersionException(int oldVersion) {
            super("unknown old database version: " + oldVersion);
            this.oldVersion = oldVersion;
        }
    }

    /**
     * The version of the sqlite library behind a connection.
     */
    public static final class SqliteVersion {
        private final int major;
        private final int minor;
        private final int patch;

        SqliteVersion(String version) {
            String[] parts = version.split("\\.");
            // Missing parts count as 0, so "3.8" reads as 3.8.0. A part that is not a number, such
            // as "3a", throws NumberFormatException.
            major = parts.length > 0 ? Integer.parseInt(parts[0]) : 0;
            minor = parts.length > 1 ? Integer.parseInt(parts[1]) : 0;
            patch = parts.length > 2 ? Integer.parseInt(parts[2]) : 0;
        }

        /** Common table expressions (WITH RECURSIVE) came with sqlite 3.8.3. */
        public boolean hasCteSupport() {
            // For example 3.8.2 gives false, while 3.8.3, 3.9.0 and 4.0.0 give true.
            return major > 3 || (major == 3 && (minor > 8 || (minor == 8 && patch >= 3)));
        }
    }

    private final String path;
    private final int flags;
    private final SqliteHandleFactory handleFactory;
    private final PlatformDelegate platformDelegate;
    private final String executorName;

    /** The open connection, or null while the database is closed. */
    protected SqliteHandle db;
    /** The sqlite version of the open connection. */
    protected SqliteVersion sqliteVersion;

    protected AbstractDatabase(String path, int flags, SqliteHandleFactory handleFactory, PlatformDelegate platformDelegate) {
        this.path = path;
        this.flags = flags;
        this.handleFactory = handleFactory;
        this.platformDelegate = platformDelegate;
        // The creating executor is captured here, and throwIfNotDbThread compares against it.
        this.executorName = platformDelegate.getCurrentExecutorName();
    }

    /**
     * Upgrades the schema from {@code oldVersion} (0 for a new database) to {@code newVersion}.
     */
    protected abstract void migrateDatabase(int oldVersion, int newVersion);

    protected abstract int getCurrentVersion();

    /** Called after the connection is opened. */
    protected void onAfterOpen() {
    }

    /** Called before the connection is closed. */
    protected void onBeforeClose() {
    }

    /**
     * Opens the connection if it is closed.
     */
    public void open() {
        // A second open does nothing: the version read and onAfterOpen are not repeated.
        if (db != null) {
            return;
        }
        db = handleFactory.createSqliteHandle(path, flags);
        // The version is read before onAfterOpen, so subclasses can already use sqliteVersion
        // there.
        try (SqliteStmt stmt = db.prepare("SELECT sqlite_version()")) {
            stmt.step();
            sqliteVersion = new SqliteVersion(stmt.getText(0));
        }
        onAfterOpen();
    }

    /**
     * Opens the database and runs {@code init} on it, returning what it returns.
     */
    @SneakyThrows
    public <T> T initialize(Callable<T> init) {
        open();
        // @SneakyThrows lets a checked exception from init pass through undeclared.
        return init.call();
    }

    /**
     * Runs {@link #migrateDatabase(int, int)} from the stored version to the current one and
     * stores the new version. Callers wrap it in a transaction.
     */
    public void migrateToCurrentVersion() {
        int oldVersion;
        try (SqliteStmt stmt = db.prepare("PRAGMA user_version")) {
            // No row reads as version 0, the same as a new database.
            oldVersion = stmt.step() ? stmt.getInt(0) : 0;
        }
        int newVersion = getCurrentVersion();
        // Runs even when the versions are equal, so migrateDatabase must treat oldVersion ==
        // newVersion as nothing to do.
        migrateDatabase(oldVersion, newVersion);
        // The version is written only after migrateDatabase returns. If it throws, the old version
        // stays stored.
        if (oldVersion != newVersion) {
            // PRAGMA takes no bound parameters; the version is an int from getCurrentVersion().
            db.execute("PRAGMA user_version = " + newVersion);
        }
    }

    public SqliteHandle getHandle() {
        return db;
    }

    public boolean isClosed() {
        return db == null;
    }

    /**
     * Closes the connection; the database counts as closed afterwards even if closing fails.
     */
    public void close() {
        if (db == null) {
            return;
        }
        try {
            onBeforeClose();
        } finally {
            // db is cleared before handle.close(), so isClosed() is true even if close throws. A
            // throwing onBeforeClose still reaches this close.
            SqliteHandle handle = db;
            db = null;
            handle.close();
        }
    }

    /**
     * Throws unless called on the executor the database was created on.
     */
    public void throwIfNotDbThread() {
        String current = platformDelegate.getCurrentExecutorName();
        // Objects.equals, so a null executor name on both sides counts as the same executor.
        if (!Objects.equals(current, executorName)) {
            throw new IllegalStateException("database " + path + " belongs to executor " + executorName + ", used on " + current);
        }
    }
}
