package capture.lib.sqlite;

/**
 * A sqlite prepared statement that can be executed and bound to parameters.
 * There is usually no implicit binding to any database so no error will result
 * if the same statement is used on different databases. Create the statement
 * with the database you would like to execute the statement on.
 * <br>
 * When binding to the statement, bind params start on 1.
 * <br>
 * Binding a statement is done like:
 * <code>
 * SqliteStmt stmt = db.prepare("...");
 * stmt.bindInt(1, 1);
 * </code>
 * <br>
 * Executing a statement is done like:
 * <code>
 * SqliteStmt stmt = db.prepare("...");
 * while (stmt.step()) {
 *     // do something
 * }
 * stmt.reset();
 * </code>
 * <br>
 * Extracting data from a statement is done like this:
 * <code>
 * SqliteStmt stmt = db.prepare("...");
 * while(stmt.step()) {
 *     int id = stmt.getInt(0);
 * }
 * stmt.close();
 * </code>
 */
public interface SqliteStmt extends AutoCloseable {
    /**
     * Binds the null value to the n-th parameter of the statement.
     *
     * @param param the parameter index.
     */
    void bindNull(int param);

    /**
     * Binds the integer value to the n-th parameter of the statement.
     *
     * @param param the parameter index.
     * @param i the integer to bind.
     */
    void bindInt(int param, int i);

    /**
     * Binds the long value to the n-th parameter of the statement.
     *
     * @param param the parameter index.
     * @param l the long to bind.
     */
    void bindLong(int param, long l);

    /**
     * Binds the byte array to the n-th parameter of the statement.
     *
     * @param param the parameter index.
     * @param blob the blob to bind.
     */
    void bindBlob(int param, byte[] blob);

    /**
     * Executes the prepared statement one step. The returned value indicates if
     * there was a new row.<br>
     * When step returns {@code true} you can call {@code getInt},
     * {@code getLong} and {@code getBlob} to get values from the newly fetched
     * row.
     * <p>
     * To execute the statement completely you could do the following:
     * <code>
     * while (stmt.step()) {
     * }
     * stmt.reset();
     * </code>
     * </p>
     * <p>INSERT, UPDATE and DELETE statements need to be executed by
     * calling step once and then retrieving the changes using
     * {@link #getLastRowId()} or {@link #getLastChangeCount()}.</p>
     *
     * @return whether the statement wants to be stepped again.
     */
    boolean step();

    /**
     * Gets the blob value from the n-th column of the last step of the
     * statement.
     *
     * @param index the column index.
     * @return the blob value.
     */
    byte[] getBlob(int index);

    /**
     * Gets the text value from the n-th column of the last step of the
     * statement.
     *
     * @param index the column index.
     * @return the text value.
     */
    String getText(int index);

    /**
     * Gets the value of the n-th column of the last step as an int.
     *
     * @param index the column index.
     * @return the int value.
     */
    int getInt(int index);

    /**
     * Gets the value of the n-th column of the last step as a long.
     *
     * @param index the column index.
     * @return the long value.
     */
    long getLong(int index);

    /**
     * Checks if the n-th column of the last step is an integer.
     *
     * @param index the column index.
     * @return {@code true} if the column is an integer otherwise
     *         {@code false}.
     */
    boolean isInteger(int index);

    /**
     * Gets the id of the last modified row. Only works on INSERT, UPDATE and
     * DELETE statements.
     *
     * @return the id of the last modified row.
     */
    long getLastRowId();

    /**
     * Gets the number of modified rows. Only works on INSERT, UPDATE and DELETE
     * statements.
     *
     * @return the number of modified rows.
     */
    int getLastChangeCount();

    /**
     * Resets the prepared statement to its initial state (just after creation).
     * Executing {@link #reset()} makes it possible to step from the start.
     */
    void reset();

    /**
     * Closes the prepared statement.
     */
    @Override
    void close();
}
