/*
 * Runs one SQL string for the handle that prepared it. Bindings collect in a list and are applied
 * only at the first step: query statements open a cursor through a factory that binds them, and
 * other statements are compiled, bound and executed once. The column getters read the cursor's
 * current row, so they need a query statement whose last step returned true. reset() closes the
 * cursor and allows execution again; close() also removes the statement from the handle's set of
 * open statements.
 */
package capture.app.libimpl.sqlite;

import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteCursor;
import android.database.sqlite.SQLiteStatement;

import capture.lib.sqlite.SqliteStmt;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * A lib SqliteStmt on an android.database.sqlite connection. The bound values are kept here and
 * bound when the statement runs: a statement that gives rows (SELECT, WITH, VALUES, a PRAGMA that
 * reads) is stepped through a cursor, any other runs once on the first step, which then returns
 * false and records the row id / change count. Values stay bound across reset, as in sqlite.
 */
public class SqliteStmtImpl implements SqliteStmt {
    private final SqliteHandleImpl handle;
    private final String sql;
    private final boolean isQuery;
    private final String firstWord;
    private final List<Object> bindings = new ArrayList<>();
    private Cursor cursor;
    private boolean executed;
    private long lastRowId;
    private int lastChangeCount;

    SqliteStmtImpl(SqliteHandleImpl handle, String sql) {
        this.handle = handle;
        this.sql = sql;
        // The first word is the run of letters after trimming and uppercasing, e.g. "  select *"
        // gives "SELECT".
        String trimmed = sql.trim().toUpperCase(Locale.ROOT);
        int end = 0;
        while (end < trimmed.length() && Character.isLetter(trimmed.charAt(end))) {
            end++;
        }
        firstWord = trimmed.substring(0, end);
        isQuery = firstWord.equals("SELECT") || firstWord.equals("WITH") || firstWord.equals("VALUES")
                || firstWord.equals("EXPLAIN") || (firstWord.equals("PRAGMA") && !trimmed.contains("="));
    }

    private void bind(int param, Object value) {
        // Parameters are 1-based and gaps are filled with null. For example, binding only 3 into
        // an empty list gives [null, null, value]. Parameter 0 makes set(-1) throw.
        while (bindings.size() < param) {
            bindings.add(null);
        }
        bindings.set(param - 1, value);
    }

    @Override
    public void bindNull(int param) {
        bind(param, null);
    }

    @Override
    public void bindInt(int param, int i) {
        // Ints are widened to Long, so step only ever sees three kinds of value: null, Long and
        // byte[].
        bind(param, (long) i);
    }

    @Override
    public void bindLong(int param, long l) {
        bind(param, l);
    }

    @Override
    public void bindBlob(int param, byte[] blob) {
        bind(param, blob);
    }

    @Override
    public boolean step() {
        try {
            if (isQuery) {
                if (cursor == null) {
                    // Bindings are applied inside the factory because no selection args are
                    // passed. The cursor is opened once, so bind calls after the first step have
                    // no effect until reset().
                    cursor = handle.getDatabase().rawQueryWithFactory((db, masterQuery, editTable, query) -> {
                        for (int i = 0; i < bindings.size(); i++) {
                            Object value = bindings.get(i);
                            if (value == null) {
                                query.bindNull(i + 1);
                            } else if (value instanceof Long) {
                                query.bindLong(i + 1, (Long) value);
                            } else {
                                query.bindBlob(i + 1, (byte[]) value);
                            }
                        }
                        return new SQLiteCursor(masterQuery, editTable, query);
                    }, sql, null, null);
                }
                // Each step moves to the next row and returns false once the rows run out.
                return cursor.moveToNext();
            }
            // A non-query runs on its first step only; later steps return false without running it
            // again until reset() clears the flag.
            if (!executed) {
                executed = true;
                try (SQLiteStatement statement = handle.getDatabase().compileStatement(sql)) {
                    for (int i = 0; i < bindings.size(); i++) {
                        Object value = bindings.get(i);
                        if (value == null) {
                            statement.bindNull(i + 1);
                        } else if (value instanceof Long) {
                            statement.bindLong(i + 1, (Long) value);
                        } else {
                            statement.bindBlob(i + 1, (byte[]) value);
                        }
                    }
                    if (firstWord.equals("INSERT") || firstWord.equals("REPLACE")) {
                        lastRowId = statement.executeInsert();
                        // executeInsert returns -1 when no row was inserted, which sets the change
                        // count to 0; otherwise the count is 1.
                        lastChangeCount = lastRowId != -1 ? 1 : 0;
                    } else if (firstWord.equals("UPDATE") || firstWord.equals("DELETE")) {
                        lastChangeCount = statement.executeUpdateDelete();
                    } else {
                        statement.execute();
                    }
                }
            }
            return false;
        } catch (SQLException e) {
            throw SqliteHandleImpl.convert(e);
        }
    }

    @Override
    public byte[] getBlob(int index) {
        // Every getter reads from the cursor, which is null before the first step and always null
        // for a non-query.
        return cursor.getBlob(index);
    }

    @Override
    public String getText(int index) {
        return cursor.getString(index);
    }

    @Override
    public int getInt(int index) {
        return cursor.getInt(index);
    }

    @Override
    public long getLong(int index) {
        return cursor.getLong(index);
    }

    @Override
    public boolean isInteger(int index) {
        return cursor.getType(index) == Cursor.FIELD_TYPE_INTEGER;
    }

    @Override
    public long getLastRowId() {
        return lastRowId;
    }

    @Override
    public int getLastChangeCount() {
        return lastChangeCount;
    }

    @Override
    public void reset() {
        // Bindings are kept, so the next step runs with the same values unless they are rebound.
        if (cursor != null) {
            cursor.close();
            cursor = null;
        }
        executed = false;
    }

    @Override
    public void close() {
        reset();
        // Removing itself from the handle's open set keeps the handle's close() from closing this
        // statement a second time.
        handle.onStatementClosed(this);
    }
}
