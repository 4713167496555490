package capture.lib.sqlite;

/**
 * A handle to a Sqlite database.
 */
public interface SqliteHandle {
    /**
     * Prepares a statement and returns it. The statement can be executed
     * multiple times.
     *
     * @param statement the sql statement to prepare.
     * @return the statement.
     */
    SqliteStmt prepare(String statement);

    /**
     * Prepares a statement, stores it in the cache (if it is not already there)
     * and returns it.
     * <p>
     * The cache stores {@code size} statements but a statement which is in use
     * is not reused and it is therefore possible for a statement to be prepared
     * multiple times.
     * <p>
     * When evicted statements are automatically closed by the implementation.
     *
     * @param statement the sql statement to prepare.
     * @param cacheCapacity the size of the cache.
     * @return the statement.
     */
    SqliteStmt prepare(String statement, int cacheCapacity);

    /**
     * Closes the database and all open statements.
     */
    void close();

    /**
     * Executes the statements in the {@code statements} string. The statements
     * must be separated by ';'.
     *
     * @param statements the statements to execute.
     */
    void execute(String statements);

    /**
     * Turns on transaction mode.
     */
    void beginTransaction();

    /**
     * Marks all operations in the transaction as successful. The transaction
     * will be committed when {@code endTransaction} is called.
     */
    void setTransactionSuccessful();

    /**
     * Ends transaction mode. If there no failing calls to
     * {@code setTransactionSuccessful} the transaction is committed otherwise
     * it is rolled back.
     */
    void endTransaction();
}
