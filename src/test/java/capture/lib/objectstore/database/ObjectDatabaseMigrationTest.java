package capture.lib.objectstore.database;

import capture.lib.platform.PlatformDelegate;
import capture.lib.sqlite.AbstractDatabase;
import capture.lib.sqlite.SqliteHandle;
import capture.lib.sqlite.SqliteStmt;

import org.junit.Test;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

/**
 * Schema versioning of the object database, run against a fake connection that only keeps the
 * stored version and the statements executed.
 */
public class ObjectDatabaseMigrationTest {
    /**
     * Every statement string passed to FakeHandle.execute, in call order; newDatabaseGetsTheSchema
     * searches it for the table creation.
     */
    private final List<String> executed = new ArrayList<>();
    /**
     * Labels appended by the migration delegate, so the order in which migration steps ran can be
     * asserted.
     */
    private final List<String> steps = new ArrayList<>();
    private int storedVersion;

    private ObjectDatabase openAtVersion(int version) {
        storedVersion = version;
        // Every method of this proxy returns the name of the calling thread, so a call made on
        // another-executor gets a different answer than one made on the JUnit thread.
        PlatformDelegate platform = (PlatformDelegate) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[] {PlatformDelegate.class}, (proxy, method, args) -> Thread.currentThread().getName());
        // The connection factory ignores its file and flags and returns a new FakeHandle on each
        // call; all such handles share this test's fields.
        ObjectDatabase db = new ObjectDatabase("test.db", 5, (file, flags) -> new FakeHandle(),
                new ObjectDatabase.MigrationDelegate() {
                    @Override
                    public void changeAllLocalAssetTypesToUnknown() {
                        steps.add("assetTypes");
                    }

                    @Override
                    public void rewriteFileObjectPendingCreationFlags() {
                        steps.add("pendingCreation");
                    }
                }, platform);
        // Each test starts from an open database; only migrateToCurrentVersion is asserted to
        // change steps or storedVersion.
        db.open();
        return db;
    }

    @Test
    public void upgradeFrom44RunsBothStepsInOrderAndStoresCurrentVersion() {
        openAtVersion(44).migrateToCurrentVersion();
        assertEquals(Arrays.asList("assetTypes", "pendingCreation"), steps);
        // 46 is the version expected after a successful migration, here and in
        // newDatabaseGetsTheSchema.
        assertEquals(46, storedVersion);
    }

    @Test
    public void newDatabaseGetsTheSchema() {
        // Version 0 is expected to get the full schema, checked by a CREATE TABLE object statement
        // among the executed ones.
        openAtVersion(0).migrateToCurrentVersion();
        assertTrue(executed.stream().anyMatch(sql -> sql.startsWith("CREATE TABLE object")));
        assertEquals(46, storedVersion);
    }

    @Test
    public void unknownOldVersionIsRefusedAndNotStored() {
        ObjectDatabase db = openAtVersion(12);
        try {
            db.migrateToCurrentVersion();
            fail();
        } catch (AbstractDatabase.UnknownOldVersionException e) {
            assertEquals(12, e.oldVersion);
        }
        // The stored version must stay 12 and no step may run, so a refused upgrade leaves the
        // version as it was.
        assertEquals(12, storedVersion);
        assertTrue(steps.isEmpty());
    }

    @Test(expected = IllegalStateException.class)
    public void useFromAnotherThreadIsRefused() throws Exception {
        ObjectDatabase db = openAtVersion(46);
        Throwable[] thrown = new Throwable[1];
        Thread other = new Thread(() -> {
            try {
                db.deleteObject(5);
            } catch (Throwable t) {
                thrown[0] = t;
            }
        }, "another-executor");
        other.start();
        other.join();
        // Rethrows the worker's exception on the test thread so JUnit sees the expected
        // IllegalStateException; if deleteObject threw nothing, thrown[0] is null, throwing it
        // raises a NullPointerException, and the test fails.
        throw (Exception) thrown[0];
    }

    private class FakeHandle implements SqliteHandle {
        @Override
        public SqliteStmt prepare(String statement) {
            // Only the user_version query gets the stored version; every other query answers with
            // the string 3.40.1.
            Object value = statement.equals("PRAGMA user_version") ? (Object) storedVersion : "3.40.1";
            // In the statement proxy, step always returns true, and every other method returns the
            // chosen value, so each column read yields it whatever the index.
            return (SqliteStmt) Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[] {SqliteStmt.class},
                    (proxy, method, args) -> method.getName().equals("step") ? Boolean.TRUE : value);
        }

        @Override
        public SqliteStmt prepare(String statement, int cacheCapacity) {
            // The cache capacity is ignored, since it makes no difference to these answers.
            return prepare(statement);
        }

        @Override
        public void execute(String statements) {
            executed.add(statements);
            if (statements.startsWith("PRAGMA user_version = ")) {
                storedVersion = Integer.parseInt(statements.substring("PRAGMA user_version = ".length()));
            }
        }

        @Override
        public void close() {
        }

        /**
         * Transaction calls do nothing, so statements executed inside a transaction stay recorded
         * whatever the outcome.
         */
        @Override
        public void beginTransaction() {
        }

        @Override
        public void setTransactionSuccessful() {
        }

        @Override
        public void endTransaction() {
        }
    }
}
