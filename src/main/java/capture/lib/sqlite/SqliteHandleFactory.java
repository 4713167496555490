package capture.lib.sqlite;

/**
 * A factory for {@link SqliteHandle}s.
 */
public interface SqliteHandleFactory {
    /**
     * Creates a Sqlite handle.
     *
     * @param file the file to open.
     * @param flags the flags for the open call.
     * @return the newly created handle.
     */
    SqliteHandle createSqliteHandle(String file, int flags);
}
