package capture.app.libimpl.sqlite;

import android.database.SQLException;
import android.database.sqlite.SQLiteCantOpenDatabaseException;
import android.database.sqlite.SQLiteConstraintException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteDatabaseCorruptException;
import android.database.sqlite.SQLiteDatabaseLockedException;
import android.database.sqlite.SQLiteFullException;

import capture.lib.sqlite.SqliteException;
import capture.lib.sqlite.SqliteHandle;
import capture.lib.sqlite.SqliteStmt;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * A lib SqliteHandle on android.database.sqlite. Open flags: 4 opens read-write and creates the
 * file when missing (the write connections pass 5), otherwise the file is opened read-only (the
 * read connections pass 3). ":memory:" gives an in-memory database.
 */
public class SqliteHandleImpl implements SqliteHandle {
    private static final int FLAG_CREATE = 4;

    private final SQLiteDatabase db;
    private final Set<SqliteStmtImpl> openStatements = ConcurrentHashMap.newKeySet();

    private SqliteHandleImpl(SQLiteDatabase db) {
        this.db = db;
    }

    public static SqliteHandle createSqliteHandle(String file, int flags) {
        try {
            if (":memory:".equals(file)) {
                return new SqliteHandleImpl(SQLiteDatabase.create(null));
            }
            int openFlags = (flags & FLAG_CREATE) != 0
                    ? SQLiteDatabase.OPEN_READWRITE | SQLiteDatabase.CREATE_IF_NECESSARY
                    : SQLiteDatabase.OPEN_READONLY;
            return new SqliteHandleImpl(SQLiteDatabase.openDatabase(file, null, openFlags | SQLiteDatabase.NO_LOCALIZED_COLLATORS));
        } catch (SQLException e) {
            throw convert(e);
        }
    }

    SQLiteDatabase getDatabase() {
        return db;
    }

    void onStatementClosed(SqliteStmtImpl stmt) {
        openStatements.remove(stmt);
    }

    @Override
    public SqliteStmt prepare(String statement) {
        SqliteStmtImpl stmt = new SqliteStmtImpl(this, statement);
        openStatements.add(stmt);
        return stmt;
    }

    /**
     * Android's connection keeps its own cache of compiled statements, so each call gets a new
     * statement object on top of it; none is shared between users.
     */
    @Override
    public SqliteStmt prepare(String statement, int cacheCapacity) {
        return prepare(statement);
    }

    @Override
    public void close() {
        for (SqliteStmtImpl stmt : new ArrayList<>(openStatements)) {
            stmt.close();
        }
        db.close();
    }

    @Override
    public void execute(String statements) {
        try {
            for (String statement : splitStatements(statements)) {
                db.execSQL(statement);
            }
        } catch (SQLException e) {
            throw convert(e);
        }
    }

    @Override
    public void beginTransaction() {
        try {
            db.beginTransaction();
        } catch (SQLException e) {
            throw convert(e);
        }
    }

    @Override
    public void setTransactionSuccessful() {
        db.setTransactionSuccessful();
    }

    @Override
    public void endTransaction() {
        try {
            db.endTransaction();
        } catch (SQLException e) {
            throw convert(e);
        }
    }

    /**
     * Splits at the ';' that end statements: not inside quotes or '--' line comments (which are
     * dropped), nor inside a BEGIN ... END trigger body or a CASE ... END expression. Empty pieces
     * are dropped.
     */
    static List<String> splitStatements(String sql) {
        List<String> result = new ArrayList<>();
        StringBuilder current = new StringBuilder();
        int depth = 0;
        char quote = 0;
        int i = 0;
        while (i < sql.length()) {
            char c = sql.charAt(i);
            if (quote != 0) {
                current.append(c);
                if (c == quote) {
                    quote = 0;
                }
                i++;
            } else if (c == '-' && sql.startsWith("--", i)) {
                // A line comment runs to the end of the line and is left out.
                while (i < sql.length() && sql.charAt(i) != '\n') {
                    i++;
                }
            } else if (c == '\'' || c == '"' || c == '`') {
                quote = c;
                current.append(c);
                i++;
            } else if (Character.isLetter(c)) {
                int end = i;
                while (end < sql.length() && (Character.isLetterOrDigit(sql.charAt(end)) || sql.charAt(end) == '_')) {
                    end++;
                }
                String word = sql.substring(i, end).toUpperCase(Locale.ROOT);
                if (word.equals("CASE") || (word.equals("BEGIN") && current.toString().trim().toUpperCase(Locale.ROOT).startsWith("CREATE"))) {
                    depth++;
                } else if (word.equals("END") && depth > 0) {
                    depth--;
                }
                current.append(sql, i, end);
                i = end;
            } else if (c == ';' && depth == 0) {
                addStatement(result, current);
                current.setLength(0);
                i++;
            } else {
                current.append(c);
                i++;
            }
        }
        addStatement(result, current);
        return result;
    }

    private static void addStatement(List<String> result, StringBuilder statement) {
        String trimmed = statement.toString().trim();
        if (!trimmed.isEmpty()) {
            result.add(trimmed);
        }
    }

    /**
     * Gives the lib's SqliteException with the sqlite result code the Android exception stands
     * for (1, SQLITE_ERROR, when it names none).
     */
    static SqliteException convert(SQLException e) {
        int code = 1;
        if (e instanceof SQLiteConstraintException) {
            code = 19;
        } else if (e instanceof SQLiteFullException) {
            code = 13;
        } else if (e instanceof SQLiteDatabaseCorruptException) {
            code = 11;
        } else if (e instanceof SQLiteCantOpenDatabaseException) {
            code = 14;
        } else if (e instanceof SQLiteDatabaseLockedException) {
            code = 5;
        }
        SqliteException result = new SqliteException(code, e.getMessage());
        result.initCause(e);
        return result;
    }
}
