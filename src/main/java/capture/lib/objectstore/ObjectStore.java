/*
 * Keeps StoredObjects in a sqlite-backed database behind an LRU cache, and allows writes only
 * inside a transaction. Every insert, update or delete made in a transaction is recorded in a
 * ChangeSet, and getCachedObject consults that set first. When a transaction ends, the changes are
 * copied into the LRU cache and into the account-file indexes for files under collection 2,
 * dispatched to the StateStore, and then sent to the listeners captured when the transaction
 * began. initialize migrates and seeds the database and publishes its outcome through
 * initSyncObject, and openAsReadOnly waits for that outcome before opening its own connection.
 * Most callers wrap their work in runTransactionOnExecutor, which runs begin, the block,
 * mark-successful and end on the executor.
 */
package capture.lib.objectstore;

import capture.lib.AssetStore;
import capture.lib.actions.ObjectActions;
import capture.lib.actions.TimelineActions;
import capture.lib.logger.Logger;
import capture.lib.objectstore.database.ObjectDatabase;
import capture.lib.objectstore.database.ObjectRow;
import capture.lib.objectstore.objects.DeviceFolderObject;
import capture.lib.objectstore.objects.FileCollectionObject;
import capture.lib.objectstore.objects.FileObject;
import capture.lib.objectstore.objects.RootObject;
import capture.lib.objectstore.objects.UserObject;
import capture.lib.platform.PlatformDelegate;
import capture.lib.serverapi.HttpStatusException;
import capture.lib.sqlite.SqliteException;
import capture.lib.sqlite.SqliteHandleFactory;
import capture.lib.state.StateStore;
import capture.lib.state.StateUtil;
import capture.lib.state.SyncState;
import capture.lib.state.derived.FileGrouping;
import capture.lib.util.AssetMatching;
import capture.lib.util.LruCache;
import capture.lib.util.ParallelUtil;
import capture.lib.util.SparseArray;
import capture.lib.util.TimeUtil;
import capture.lib.util.async.AsyncResult;
import capture.lib.util.async.Function;
import capture.lib.util.serialize.Serializer;

import com.google.common.base.Objects;
import com.google.common.base.Strings;
import lombok.SneakyThrows;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.Executor;

//
// This is an in-memory cache (LRU) and interface to an on-disk backing store using sqlite.
//

public class ObjectStore extends ReadOnlyObjectStore {

    ////

    private final String dbPath;  // for creating new ObjectDatabase instances

    private final SqliteHandleFactory sqliteHandleFactory; // used to create the connection backing the object store, as well as any connections used by read-only stores.

    // DB initialization state.
    // all access should be synchronized using initSyncObject.
    private final Object initSyncObject = new Object();
    /**
     * Set to true once initialize reaches a final outcome, whether success or a failure that will
     * not be retried; openAsReadOnly waits until it is true.
     */
    private boolean initHasRun;
    /**
     * Meaningful only once initHasRun is true; when it is false, read-only openers give up instead
     * of opening their own connection.
     */
    private boolean initWasSuccessful;

    /**
     * Its transaction is begun and ended alongside the database transaction, and it is committed
     * only when the database transaction succeeded; after commit it receives the
     * SetAccountGrouping and ObjectsChanged actions.
     */
    private final StateStore stateStore;
    private final PlatformDelegate platformDelegate;
    /**
     * Writes into the binaryBuffer inherited from the superclass; serializeObjectData rewinds that
     * buffer before each use.
     */
    private final Serializer serializer;

    //

    private ChangeSet changes = new ChangeSet(); // changes made in the current transaction
    /**
     * Every access here is synchronized on the list itself, and listeners already in the list are
     * not added a second time.
     */
    private final ArrayList changeListeners;
    private ArrayList changeListenersForCurrentTransaction; // snapshot of changeListeners taken when the transaction began

    /**
     * Holds objects by id, with capacity 1000. At the end of a transaction it takes the committed
     * changes, and it is emptied whenever the end fails or the transaction is rolled back.
     */
    private final LruCache cache;

    /**
     * Only loadAccountFilesAndReturnAllDirtyObjects sets this; until then doEndTransaction leaves
     * accountFiles, accountFilesByAssetId and accountGroups alone.
     */
    private boolean accountFilesLoaded; // whether the account files caches are valid. if this isn't set, we can't rely on those caches.
    /**
     * True from beginTransaction until doEndTransaction starts. insertObject and
     * deleteSingleObject throw when it is false, and getCachedObject looks at the pending
     * ChangeSet only while it is true.
     */
    private boolean insideTransaction;
    private long lastAllocatedId; // when allocating a new ID, if we allocate multiple IDs in a single transaction, rely on this to generate an incrementing sequence.
    private boolean transactionSuccessful; // did the current transaction finish successfully?

    private final SparseArray accountFiles; // FileObjects directly under the root file collection. not filtered based on in-flight changes.
    private final HashMap accountFilesByAssetId; // FileObjects directly under the root file collection that have an asset ID. not filtered based on in-flight changes.
    /**
     * Keyed by FileGrouping keys computed with argument 3.
     * loadAccountFilesAndReturnAllDirtyObjects replaces it wholesale, and applyAccountFilesChanges
     * patches it at each commit.
     */
    private SparseArray accountGroups; // Groups; arrays of files, indexed by group key, stored across all months. not filtered based on in-flight changes.

    /**
     * initialize stops retrying once retry reaches this count.
     */
    private final int retries = 3;
    /**
     * Counts calls to initialize, successful ones included, across its recursive retries; it is
     * never reset here.
     */
    private int retry = 0;

    ////

    // used by account file aux functions
    private final ArrayList resultList = new ArrayList();
    /**
     * Each call of getAccountFilesWithCtimeAndDuration clears this list and returns the same
     * instance, so a caller's earlier result changes on the next call.
     */
    private final ArrayList resultListForSameCtimeDurationVideo = new ArrayList();
    private final ArrayList resultListForSameCtime = new ArrayList();
    /**
     * Memo for getDeviceFolderIdForAsset from local path to folder id; a null or empty path is
     * stored with id 0.
     */
    private final HashMap deviceFolderObjectsByLocalPath = new HashMap();

    //

    public ObjectStore(String dbPath, SqliteHandleFactory sqliteHandleFactory, Executor executor, StateStore stateStore, PlatformDelegate platformDelegate) {
        // No parent store is passed here, whereas the read-only stores built by openAsReadOnly
        // receive this store.
        super(executor, null);

        // Every database created by this store, read-write or read-only, is built from this
        // factory, so a missing factory fails here rather than later on the executor.
        if(sqliteHandleFactory == null)
            throw new NullPointerException("sqliteHandleFactory must not be null");

        this.dbPath = dbPath;
        this.sqliteHandleFactory = sqliteHandleFactory;

        this.stateStore = stateStore;
        this.platformDelegate = platformDelegate;
        serializer = new Serializer(binaryBuffer);

        changeListeners = new ArrayList();
        // Holds up to 1000 objects; the 0.25f argument is passed through to LruCache as it stands.
        cache = new LruCache(1000, 0.25f);
        accountFiles = new SparseArray();
        accountFilesByAssetId = new HashMap();
        accountGroups = new SparseArray();
    }

    /**
     * Runs on the executor after any work already queued. Listeners are cleared before the
     * database is closed, and any error is logged and swallowed, so the returned result completes
     * with null.
     */
    @Override
    public AsyncResult close() {
        return runOnExecutor(
            () -> {
                try {
                    synchronized (changeListeners) {
                        changeListeners.clear();
                    }

                    Logger.debug("Closing " + dbPath);
                    getDatabase().close();
                }
                catch (Throwable throwable) {
                    Logger.exception(throwable, "error closing object store");
                }

                return null;
            },
            "Trying to close object store");
    }

    /**
     * Builds a fresh ObjectDatabase and runs migration and seeding through db.initialize, then
     * records the outcome under initSyncObject. If the database is closed at that point and fewer
     * than three attempts have been made, it sleeps 100 ms and calls itself again. For example,
     * two failures leave retry at 1 and then 2 and each triggers another attempt; a third failure
     * brings retry to 3 and marks init as failed.
     */
    public void initialize() {
        Logger.debug("Initializing object store DB at path: " + dbPath);

        // A new instance on every attempt means a retry never reuses a database that an earlier
        // attempt closed.
        db = new ObjectDatabase(dbPath, 5, sqliteHandleFactory, new MigrationDelegateImpl(this), platformDelegate);
        try {
            // Migration and seeding share one transaction, so a failure in either rolls both back.
            db.initialize(() -> {
                beginTransaction();
                try {
                    // migrate schema.
                    db.migrateToCurrentVersion();

                    // ensure data we assume to be in the DB is there.
                    if (getObject(1L) == null)
                        insertObject(new RootObject(new RootObject.Builder()));

                    if (getObject(3L) == null)
                        insertObject(UserObject.createDefaultUserObject());

                    if (getObject(2L) == null)
                        insertObject(FileCollectionObject.createDefaultFileCollectionObject());

                    setTransactionSuccessful();
                } finally {
                    endTransaction();
                }
                return null;
            });
        } catch (Throwable e) {
            // A failed init closes the database; if the close itself throws, the outcome is
            // recorded under the lock and e2 is rethrown in place of e.
            try {
                db.close();
            } catch (Throwable e2) {
                synchronized (initSyncObject) {
                    retry++;

                    // Even when a nested retry runs here, e2 is still thrown once that retry
                    // returns.
                    if (db.isClosed()) {
                        if (retry < retries) {
                            try {
                                Thread.sleep(100);
                            } catch (InterruptedException ex) {
                                Thread.currentThread().interrupt();
                            }
                            Logger.exception(null, "Error initializing object-store, retrying..");
                            initialize();
                        } else {
                            Logger.exception(null, "Failed to initialize object-store");
                            initHasRun = true;
                            initWasSuccessful = false;
                            initSyncObject.notifyAll();
                        }
                    } else {
                        initHasRun = true;
                        initWasSuccessful = false;
                        initSyncObject.notifyAll();
                    }
                }
                throw e2;
            }

            // record the failed init status so that read-only openers waiting on it are released.
            synchronized (initSyncObject) {
                // If the database is still open after the close, init is marked failed at once
                // with no retry.
                retry++;

                if (!db.isClosed()) {
                    initHasRun = true;
                    initWasSuccessful = false;
                    initSyncObject.notifyAll();
                } else if (retry < retries) {
                    try {
                        Thread.sleep(100);
                    } catch (InterruptedException ex) {
                        Thread.currentThread().interrupt();
                    }
                    Logger.exception(e, "Error initializing object-store, retrying..");
                    initialize();
                } else {
                    Logger.exception(e, "Failed to initialize object-store");
                    initHasRun = true;
                    initWasSuccessful = false;
                    initSyncObject.notifyAll();
                }
            }
            // Returns early so that the success block below does not record a second outcome.
            return;
        }

        // record the init status so that read-only openers waiting on it are released.
        synchronized (initSyncObject) {
            // Success also increments retry, and a database found closed even after a clean
            // initialize is treated like a failure and retried.
            retry++;

            if (!db.isClosed()) {
                initHasRun = true;
                initWasSuccessful = true;
                initSyncObject.notifyAll();
            } else if (retry < retries) {
                try {
                    Thread.sleep(100);
                } catch (InterruptedException ex) {
                    Thread.currentThread().interrupt();
                }
                Logger.exception(null, "Error initializing object-store, retrying..");
                initialize();
            } else {
                Logger.exception(null, "Failed to initialize object-store");
                initHasRun = true;
                initWasSuccessful = false;
                initSyncObject.notifyAll();
            }
        }
    }

    /**
     * Returns at once with a store whose db field is assigned later on readExecutor, once the main
     * init has succeeded. If main init failed, or the open throws, db is never assigned here. No
     * migration delegate is passed, so this connection never migrates.
     */
    public ReadOnlyObjectStore openAsReadOnly(Executor readExecutor) {
        if(readExecutor == null)
            throw new NullPointerException("readExecutor was null");

        final ReadOnlyObjectStore readOnlyObjectStore = new ReadOnlyObjectStore(readExecutor, this);

        readExecutor.execute(() -> {
            try {
                // wait for initialize on main db to complete
                synchronized (initSyncObject) {
                    // The loop guards against spurious wakeups. wait releases initSyncObject so
                    // that initialize can take it and call notifyAll, and until then the
                    // readExecutor thread stays blocked.
                    while(!initHasRun)
                        initSyncObject.wait();
                    if(!initWasSuccessful) {
                        Logger.error("can't open read only DB because main DB init failed");
                        return;
                    }
                }

                readOnlyObjectStore.db = new ObjectDatabase(dbPath, 3, sqliteHandleFactory, null, platformDelegate);
                readOnlyObjectStore.db.open();
            }
            catch(Throwable throwable) {
                Logger.exception(throwable, "error opening read only object store at path: " + dbPath);
            }
        });

        return readOnlyObjectStore;
    }

    /**
     * Only logs; runTransactionOnExecutor still passes the exception to its AsyncResult.
     */
    private void handleSqliteException(SqliteException e) {
        Logger.exception(e, "sqlite error");
    }

    ////

    // looks up an object among the changes of the current transaction, the account files and the cache.
    @Override
    protected StoredObject getCachedObject(long id) {
        // A pending change whose after is null, meaning a deletion, returns null here instead of
        // falling through to a stale object in the caches.
        if(insideTransaction) {
            ChangeSet.Change change = changes.getChangeForObject(id);
            if(change != null)
                return change.after;
        }

        // accountFiles only ever holds FileObjects, so this cast cannot fail for a hit.
        StoredObject object = (FileObject) accountFiles.get(id);
        if(object != null)
            return object;

        object = (StoredObject) cache.get(id);
        return object;
    }

    @Override
    protected void putCachedObject(long id, StoredObject object) {
        cache.put(id, object);
    }

    @Override
    public void purgeCache() {
        // Runs as a transaction on the executor so it does not interleave with other queued work;
        // the superclass purge runs before the LRU is emptied.
        runTransactionOnExecutor(() -> {
            // flush all objects
            super.purgeCache();

            // empty cache so that all objects need to be reloaded
            cache.clear();

            return null;
        }, "purging cache");
    }

    ////

    public void beginTransaction() {
        // Callers must pair this with endTransaction in a finally block, as initialize and
        // runTransactionOnExecutor do.
        db.getHandle().beginTransaction();

        transactionSuccessful = false;
        insideTransaction = true;
        // Resets the sequence so that the first nextObjectId of this transaction asks the database
        // again.
        lastAllocatedId = 0;

        // copy observers now that they're locked into the transaction, so listeners added later in the transaction
        // are not notified of its changes.
        synchronized(changeListeners) {
            changeListenersForCurrentTransaction = new ArrayList(changeListeners);
        }

        stateStore.beginTransaction();
    }

    /**
     * Listeners get objectStoreWillChange with a copy of the pending changes before the database
     * handle is marked successful. If a listener throws, the handle is never marked and
     * transactionSuccessful stays false, so endTransaction rolls back.
     */
    public void setTransactionSuccessful() {
        // first notify transaction listeners that we're about to change
        if(changes.size() > 0) {
            ChangeSet changesCopy = new ChangeSet(changes);
            for(ChangeSet.ChangeListener changeListener : (ArrayList<ChangeSet.ChangeListener>) changeListenersForCurrentTransaction) {
                changeListener.objectStoreWillChange(changesCopy);
            }
        }

        db.getHandle().setTransactionSuccessful();
        transactionSuccessful = true;
    }

    public void endTransaction() {
        boolean success = false;
        // stateStore.endTransaction always runs, but the state store is committed only if
        // doEndTransaction returned normally and the transaction had been marked successful.
        try {
            doEndTransaction();
            success = transactionSuccessful;
        } finally {
            if(success)
                stateStore.setTransactionSuccessful();
            stateStore.endTransaction();
        }
    }

    private void doEndTransaction() {
        // Cleared before the end so getCachedObject stops reading the old set. The new ChangeSet
        // is in place before listeners run, so work they start goes into a fresh set.
        insideTransaction = false;
        final ChangeSet transactionChanges = changes;

        // start an empty change set for the next transaction
        changes = new ChangeSet();
        try {
            db.getHandle().endTransaction();
        } catch(SqliteException e) {
            // The cache is dropped before rethrowing, since after a failed end it cannot be
            // matched to the database.
            cache.clear();
            throw e;
        }

        if(!transactionSuccessful) {
            // the transaction was rolled back, so cached objects may no longer match the DB.
            cache.clear();
            return;
        }

        // nothing needs to be done if the transaction had no changes.
        if(transactionChanges.size() != 0) {
            // update the cache with the objects that changed
            for(ChangeSet.Change change : (Iterable<ChangeSet.Change>) transactionChanges) {
                // Deletions carry a null after, so they evict the id from the cache instead of
                // storing null.
                if(change.after != null)
                    cache.put(change.getObjectId(), change.after);
                else
                    cache.remove(change.getObjectId());
            }

            // if the account files caches are loaded, update them to reflect this transaction.
            boolean accountFilesChanged = false;

            // Before the first full load there is nothing to patch; the load rebuilds all three
            // account caches itself.
            if(accountFilesLoaded) {
                accountFilesChanged = applyAccountFilesChanges(accountFiles, accountFilesByAssetId, accountGroups, transactionChanges);
            }

            if (accountFilesChanged){
                // The grouping is dispatched only when at least one change touched a file under
                // collection 2.
                stateStore.dispatch(new TimelineActions.SetAccountGrouping(getAccountGrouping()));
            }

            // do this dispatch before notifying listeners, to make sure the state store is up to date before causing
            // any UI changes
            stateStore.dispatch(new ObjectActions.ObjectsChanged(transactionChanges));

            // Listeners come from the snapshot taken at beginTransaction, the same ones that got
            // objectStoreWillChange.
            for(ChangeSet.ChangeListener changeListener : (ArrayList<ChangeSet.ChangeListener>) changeListenersForCurrentTransaction) {
                changeListener.objectStoreChanged(transactionChanges);
            }
        }
    }

    ////

    public long nextObjectId() {
        // Example: if the database reports 57 as the first unused id and allocateObjectId takes
        // it, the next call returns 58 without a query. nextObjectId alone reserves nothing, so
        // two calls with no allocation in between return the same id.
        if(lastAllocatedId > 0)
            return lastAllocatedId + 1;
        return db.getNextUnusedObjectId();
    }

    public long allocateObjectId() {
        long objectId = nextObjectId();
        lastAllocatedId = objectId;
        return objectId;
    }

    /**
     * Duplicates are detected with contains, so by equals. A listener added during a transaction
     * is notified starting with the next beginTransaction.
     */
    public void addChangeListener(ChangeSet.ChangeListener listener) {
        synchronized(changeListeners) {
            if(!changeListeners.contains(listener))
                changeListeners.add(listener);
        }
    }

    public void addChangeListeners(ChangeSet.ChangeListener... listeners) {
        synchronized(changeListeners) {
            for(ChangeSet.ChangeListener listener : listeners) {
                if(!changeListeners.contains(listener))
                    changeListeners.add(listener);
            }
        }
    }

    public void removeChangeListener(ChangeSet.ChangeListener listener) {
        synchronized(changeListeners) {
            // Removal does not affect the snapshot of a transaction already in progress, so a
            // removed listener can still receive that transaction's notifications.
            changeListeners.remove(listener);
        }
    }

    public void removeChangeListeners(ChangeSet.ChangeListener... listeners) {
        synchronized(changeListeners) {
            for(ChangeSet.ChangeListener listener : listeners) {
                changeListeners.remove(listener);
            }
        }
    }

    ////

    public <T> AsyncResult<T> runTransactionOnExecutor(Callable<T> block, String operationDescriptor) {
        // Runs the block inside a transaction on the executor. If the block throws,
        // setTransactionSuccessful is skipped and endTransaction rolls back. Any error goes to the
        // result: SqliteExceptions through handleSqliteException, and anything else is logged with
        // operationDescriptor.
        final AsyncResult<T> result = new AsyncResult<>();
        // Taken when the work is queued, before the executor runs it, and passed to
        // beginExecutorOperation.
        final long enqueueTime = System.currentTimeMillis();

        executor.execute(() -> {
            try {
                long executionBeginTime = beginExecutorOperation(operationDescriptor, enqueueTime);

                final T value;
                try {
                    beginTransaction();
                    try {
                        value = block.call();
                        setTransactionSuccessful();
                    } finally {
                        endTransaction();
                    }
                } finally {
                    endExecutorOperation(operationDescriptor, executionBeginTime);
                }

                // The value is set only after the transaction has ended, so a failure at commit is
                // reported as an error instead of a value.
                result.setValue(value);
            }
            catch (SqliteException e) {
                handleSqliteException(e);
                result.setError(e);
            }
            catch(Throwable throwable) {
                Logger.exception(throwable, "error running operation on object store executor: " + operationDescriptor);
                result.setError(throwable);
            }
        });

        return result;
    }

    ////

    public StoredObject insertObject(StoredObject object) {
        // Behaves as an upsert: a new id is inserted, and an existing id is updated.
        return insertObject(object, false);
    }

    /**
     * before comes only from pending changes and in-memory caches. If none of them holds the id,
     * an insert is tried, and a constraint violation then tells the two conflict kinds apart. If
     * getObject finds the id, the call continues as an update. If it does not, another row must
     * hold the remote ID, and RemoteIdConflictException names that row.
     */
    public StoredObject insertObject(StoredObject object, boolean skipRemoteIdConflictCheck) {
        if(!insideTransaction)
            throw new RuntimeException("don't modify the object store outside of a transaction");

        StoredObject before = getCachedObject(object.id);

        if(before == null) {
            byte[] data = serializeObjectData(object);

            try {
                // tempObjectRow is a scratch row shared with the superclass, and every field is
                // overwritten before each insert.
                ObjectRow inRow = tempObjectRow;
                inRow.type = object.getObjectType();
                inRow.parent = object.parent;
                inRow.owner = object.owner;
                inRow.id = object.id;
                inRow.remoteIdHi = object.remoteIdHi;
                inRow.remoteIdLo = object.remoteIdLo;
                inRow.flags = object.flags;
                inRow.baseCacheKey = object.getBaseCacheKey();
                inRow.data = data;

                db.insertObject(inRow);
            } catch(SqliteException e) {
                if(e.code != 19) // constraint violation
                    throw e;

                // getObject can read the database, so an id that clashed with an uncached row
                // becomes an update below.
                before = getObject(object.id);

                if(before == null) {
                    // id didn't conflict, so remote ID must
                    before = getObjectByRemoteId(object.getRemoteId());
                    if(before == null)
                        throw new RuntimeException("conflicting object not found after constraint violation on insert", e);
                    throw new RemoteIdConflictException(before, object);
                }
            }
        }

        // inserting the same instance again changes nothing.
        if(before != null && before == object)
            return object;

        // For an existing id, type, parent and owner may not change; only the remote ID, flags,
        // base cache key and data are written.
        if(before != null) {
            // an object with this id already exists, so it is updated in place.
            if(object.getObjectType() != before.getObjectType())
                throw new RuntimeException("type was different for conflicting objects");
            if(object.parent != before.parent)
                throw new RuntimeException("parent was different for conflicting objects");
            if(object.owner != before.owner)
                throw new RuntimeException("owner was different for conflicting objects");

            // This check fires only when both versions have remote IDs that differ, so an object
            // gaining its first remote ID passes.
            if(!skipRemoteIdConflictCheck)
                if(before.hasRemoteId() && object.hasRemoteId() && !Objects.equal(before.getRemoteId(), object.getRemoteId()))
                    throw new RuntimeException("remote ID was different for conflicting objects: id: " + before.id + " remoteId: " + before.getRemoteId() + " id: " + object.id + " remoteId: " + object.getRemoteId());

            byte[] data = serializeObjectData(object);

            try {
                db.updateObject(object.id, object.remoteIdHi, object.remoteIdLo, object.flags, object.getBaseCacheKey(), data);
            } catch(SqliteException e) {
                if(e.code != 19) // constraint violation
                    throw e;

                // A constraint violation on update can only come from the remote ID, so the other
                // holder is looked up by that ID.
                StoredObject conflictingObject = getObjectByRemoteId(object.getRemoteId());
                if(conflictingObject == null)
                    throw new RuntimeException("conflicting object not found after constraint violation on update", e);

                throw new RemoteIdConflictException(conflictingObject, object);
            }
        }

        // The new version comes first and the previous one second; for a fresh insert the previous
        // one is null.
        ChangeSet.Change change = new ChangeSet.Change(object, before);
        changes.addChange(change);

        return object;
    }

    public StoredObject deleteObject(long objectId) {
        // delete all the descendants first so that none of them are orphaned.
        deleteChildren(objectId);

        return deleteSingleObject(objectId);
    }

    // Deletes all the descendants of `objectId`, but does not delete `objectId` itself.

    public void deleteChildren(long objectId) {
        // Relies on this array listing each parent before its children, as the reverse walk below
        // requires.
        long[] childrenToDelete = db.selectChildrenRecursive(objectId);

        for(int i = childrenToDelete.length - 1; i >= 0; --i)  // delete in reverse so children are deleted before parents, for ref integrity.
            deleteSingleObject(childrenToDelete[i]);
    }

    private StoredObject deleteSingleObject(long objectId) {
        if(!insideTransaction)
            throw new RuntimeException("don't modify the object store outside of a transaction");

        StoredObject object = getObject(objectId);
        if(object == null)
            throw new ObjectNotFoundException(objectId);

        db.deleteObject(objectId);
        // Recorded with a null after, which doEndTransaction treats as an eviction and
        // getCachedObject as absent.
        changes.addChange(new ChangeSet.Change(null, object));

        return object;
    }

    ////

    public void setPendingDelete(long objectId) {
        // An object with no remote ID is deleted with all its descendants. An object with one is
        // kept and rewritten through insertObject with its pending-deletion flag set, which takes
        // the update path.
        StoredObject before = getObject(objectId);
        if(before == null)
            throw new ObjectNotFoundException(objectId);

        if(before.isPendingDeletion()) {
            Logger.warning("object already pending deletion: " + objectId);
            return;
        }

        // objects without a remote ID are deleted right away.
        if(!before.hasRemoteId())
            deleteObject(objectId);
        else {
            StoredObject.Builder builder = StoredObject.createBuilder(before.getObjectType());
            builder.reset(before);
            builder.setPendingDeletion(true);
            insertObject(builder.createObject());
        }
    }

    public void clearPendingDelete(long objectId) {
        // There is no remote-ID branch here, so an object that setPendingDelete deleted outright
        // cannot be restored and throws ObjectNotFoundException instead.
        StoredObject before = getObject(objectId);
        if(before == null)
            throw new ObjectNotFoundException(objectId);

        if(!before.isPendingDeletion()) {
            Logger.warning("object already not pending deletion: " + objectId);
            return;
        }

        StoredObject.Builder builder = StoredObject.createBuilder(before.getObjectType());
        builder.reset(before);
        builder.setPendingDeletion(false);
        insertObject(builder.createObject());
    }

    ////

    public StoredObject setRemotelyDeleted(long objectId) {
        // If the flag is already set, the stored object is returned unchanged and no change is
        // recorded.
        StoredObject before = getObject(objectId);
        if(before == null)
            throw new ObjectNotFoundException(objectId);

        if(before.isRemotelyDeleted()) {
            Logger.warning("object already remotely deleted: " + objectId);
            return before;
        }

        StoredObject.Builder builder = StoredObject.createBuilder(before.getObjectType());
        builder.reset(before);
        builder.setRemotelyDeleted(true);
        return insertObject(builder.createObject());
    }

    public StoredObject clearRemotelyDeleted(long objectId) {
        StoredObject before = getObject(objectId);
        if(before == null)
            throw new ObjectNotFoundException(objectId);

        if(!before.isRemotelyDeleted()) {
            // Returns the stored object without recording a change when the flag is already clear.
            Logger.warning("object already not remotely deleted: " + objectId);
            return before;
        }

        StoredObject.Builder builder = StoredObject.createBuilder(before.getObjectType());
        builder.reset(before);
        builder.setRemotelyDeleted(false);
        return insertObject(builder.createObject());
    }

    ////

    // this sets the pending-download flag on the object.

    public StoredObject setPendingDownload(long objectId) {
        // There is no matching clear method in this class; an object that is already pending comes
        // back unchanged with no change recorded.
        StoredObject before = getObject(objectId);
        if (before == null)
            throw new ObjectNotFoundException(objectId);

        if (before.isPendingDownload()) {
            Logger.info("object already pending download: " + objectId);
            return before;
        }

        StoredObject.Builder builder = StoredObject.createBuilder(before.getObjectType());
        builder.reset(before);
        builder.setPendingDownload(true);
        return insertObject(builder.createObject());
    }

    ////

    private byte[] serializeObjectData(StoredObject object) {
        // The layout is one byte of data version followed by the serializeData payload. Only the
        // written bytes are copied out, since the buffer is shared and reused. Example: version 2
        // with a 10-byte payload gives an 11-byte array whose first byte is 2.
        binaryBuffer.writePos(0);
        binaryBuffer.putByte((byte)object.getDataVersion());
        object.serializeData(serializer);

        return Arrays.copyOf(binaryBuffer.buffer(), binaryBuffer.writePos());
    }

    ////


    SparseArray[] dirtyObjects; // only valid during loadAccountFilesAndReturnAllDirtyObjects. always restored to null when that function completes.

    /**
     * Scans all rows once. Objects of type 4 under collection 2 go into accountFiles and the
     * asset-id map, and every dirty object goes into the dirty arrays. The groups are then rebuilt
     * and the account caches marked loaded. From then on, each committed transaction patches these
     * caches.
     */
    public SparseArray[] loadAccountFilesAndReturnAllDirtyObjects() {
        dirtyObjects = null;

        accountFiles.clear();

        double accountFilesStartTime = TimeUtil.currentTimeSeconds();

        db.selectObjectsForInitialLoad(row -> {
            StoredObject object = doLoadObject(row);
            if (object.parent == 2 && object.getObjectType() == 4) {  // 2 == root file collection
                FileObject fileObj = (FileObject)object;
                accountFiles.put(object.id, fileObj);
                if (fileObj.assetId != null) {
                    accountFilesByAssetId.put(fileObj.assetId, fileObj);
                }
            }

            // collect objects that have data not yet uploaded to the server (see isDirty)
            if (object.isDirty()) {
                // addDirtyObject may return a new array, and it starts from null, so the result
                // must be stored back.
                dirtyObjects = SyncState.addDirtyObject(object, dirtyObjects);
            }
        });

        // Argument 3 here matches the unixTimeToKey calls in applyAccountFilesChanges, so group
        // keys computed at commit line up with those built here.
        accountGroups = FileGrouping.calcGroups(accountFiles.values(), 3);

        double accountFilesElapsed = TimeUtil.currentTimeSeconds() - accountFilesStartTime;

        Logger.debug("Account and dirty files load time: " + accountFilesElapsed);

        accountFilesLoaded = true;

        SparseArray[] result = dirtyObjects;
        // Reset before returning so the field is null outside this method, as its comment
        // requires.
        dirtyObjects = null;

        return SyncState.freezeDirtyArrays(result);
    }

    /**
     * Any map argument may be null to skip it; getAccountFiles passes nulls to build a preview of
     * accountFiles only. Each touched group is copied into a SparseArray once, all edits go to the
     * copies, and the copies are rebuilt into Groups. Example: a file whose creation time moves
     * from key A to key B is removed from A's copy and added to B's copy, and both groups are then
     * rebuilt. The result is true if any change touched an account file.
     */
    private static boolean applyAccountFilesChanges(SparseArray accountFiles, HashMap accountFilesByAssetId, SparseArray accountGroups, Iterable changes) {
        SparseArray accountGroupsModified = null;
        boolean changes_detected = false;
        for(ChangeSet.Change change : (Iterable<ChangeSet.Change>) changes) {
            StoredObject object = change.getObject();

            if(object.parent == 2 && object.getObjectType() == 4) {  // 2 == root file collection
                FileObject oldValue = (FileObject) change.before;
                FileObject newValue = (FileObject) change.after;

                if(newValue != null)
                    accountFiles.put(object.id, newValue);
                else
                    accountFiles.remove(object.id);

                if(accountFilesByAssetId != null) {
                    // The old entry is removed only when the file was deleted or its asset ID
                    // changed; otherwise the put below just replaces it.
                    if(oldValue != null && oldValue.assetId != null && (newValue == null || !oldValue.assetId.equals(newValue.assetId))) {
                        accountFilesByAssetId.remove(oldValue.assetId);
                    }
                    if(newValue != null && newValue.assetId != null) {
                        accountFilesByAssetId.put(newValue.assetId, newValue);
                    }
                }


                if(accountGroups != null) {
                    if(accountGroupsModified == null)
                        accountGroupsModified = new SparseArray();

                    if(oldValue != null) {
                        // Both keys come from creation time truncated to whole seconds, and the
                        // old key from the old version, so a changed creation time moves the file
                        // between groups.
                        int groupKey = FileGrouping.unixTimeToKey((long) oldValue.creationTime, 3);
                        SparseArray group = (SparseArray) accountGroupsModified.get(groupKey);
                        if(group == null) {
                            group = new SparseArray();
                            FileGrouping.Group srcgroup = (FileGrouping.Group) accountGroups.get(groupKey);
                            for(FileObject fileObject : srcgroup) {
                                group.put(fileObject.id, fileObject);
                            }
                            accountGroupsModified.put(groupKey, group);
                        }
                        group.remove(oldValue.id);
                    }

                    if(newValue != null) {
                        int groupKey = FileGrouping.unixTimeToKey((long) newValue.creationTime, 3);
                        SparseArray group = (SparseArray) accountGroupsModified.get(groupKey);
                        if(group == null) {
                            group = new SparseArray();
                            FileGrouping.Group srcgroup = (FileGrouping.Group) accountGroups.get(groupKey);
                            // The new key may name a group that does not exist yet, so the copy
                            // can start empty.
                            if(srcgroup != null) {
                                for(FileObject fileObject : srcgroup) {
                                    group.put(fileObject.id, fileObject);
                                }
                            }
                            accountGroupsModified.put(groupKey, group);
                        }
                        group.put(newValue.id, newValue);
                    }
                }

                changes_detected = true;
            }
        }

        if(accountGroupsModified != null) {

            // Each group is rebuilt from its own copy only, so the entries are independent and can
            // be mapped in parallel.
            List<FileGrouping.Group> newGroups = (List<FileGrouping.Group>) ParallelUtil.parallelMap(accountGroupsModified.entryList(), entry -> {
                SparseArray.Entry groupEntry = (SparseArray.Entry) entry;
                return new FileGrouping.Group(groupEntry.key, (SparseArray) groupEntry.value);
            });
            for(FileGrouping.Group group : newGroups) {
                // A group left empty is removed instead of being kept as an empty entry.
                if(group.size() == 0)
                    accountGroups.remove(group.key);
                else
                    accountGroups.put(group.key, group);
            }
        }

        return changes_detected;
    }

    ////

    public SparseArray selectObjectsOfTypeUnderParent(int type, long parentId) {
        final SparseArray.Builder builder = SparseArray.builder();

        db.selectObjectsOfTypeUnderParent(type, parentId,
                                          row -> {
                                              StoredObject object = doLoadObject(row);

                                              // Rows passed back are filtered again by parent and
                                              // type, so only exact matches enter the result.
                                              if (object.parent == parentId && object.getObjectType() == type)
                                                  builder.put(object.id, object);
                                          });

        return builder.build();
    }

    ////

    public SparseArray<FileObject> getAccountFiles(boolean includeChanges) {
        // Without pending changes, or when they are not wanted, the live field is returned itself,
        // and later commits change it. Otherwise a copy with the pending account-file changes
        // applied is returned, and the asset-id map and groups are left out.
        if(!includeChanges || changes.size() == 0)
            return accountFiles;

        SparseArray newAccountFiles = new SparseArray(accountFiles);
        applyAccountFilesChanges(newAccountFiles, null, null, changes);

        return newAccountFiles;
    }

    public FileGrouping.Grouping getAccountGrouping() {
        // Creates a new grouping on top of a copy of the current groups.
        // Changes in a transaction are only mirrored into the groups after the transaction is complete.
        // In the meantime, uncommitted changes are visible via getAccountFilesUnderDirectoryUncommitted.
        return new FileGrouping.Grouping(new SparseArray(accountGroups));
    }

    public ArrayList getAccountFilesUnderDirectoryUncommitted(String dirPath, boolean inclusiveOfChildren) {
        // The trailing slash keeps "a/b" from matching "a/bc". An empty dirPath stays empty, so
        // with children included every file matches. Results are sorted by dirPath, then by name.
        String dirPathWithSlash = (dirPath.length() > 0) ? (dirPath + "/") : dirPath;

        ArrayList<FileObject> result = new ArrayList<>();

        SparseArray accountFiles = getAccountFiles(true);
        for(FileObject file : (Iterable<FileObject>)accountFiles.values()) {
            if(file.dirPath.equals(dirPath))
                result.add(file);
            else if(inclusiveOfChildren && file.dirPath.startsWith(dirPathWithSlash))
                result.add(file);
        }

        Collections.sort(result, (FileObject x, FileObject y) -> {
            int x_first;
            x_first = x.dirPath.compareTo(y.dirPath);
            if(x_first != 0)
                return x_first;
            return x.name.compareTo(y.name);
        });
        return result;
    }

    public FileObject getAccountFileForAssetId(String assetId) {
        // Reflects committed state only, and is filled only after the full load; an unknown asset
        // ID gives null.
        return (FileObject)accountFilesByAssetId.get(assetId);
    }

    public List<FileObject> getAccountFilesWithFileNameSizeAndApproximateCreationTime(String fileName, long size, double approximateCtime) {
        // Matches are drawn from the state store's timeline, not from the account maps here. The
        // returned list is resultList itself, which getAccountFilesWithSizeAndCreationTime also
        // clears and refills.
        if(fileName == null)
            throw new IllegalArgumentException("filename is null");

        resultList.clear();
        AssetMatching.getMatchingFiles(resultList, stateStore.getState().timeline.allFilesByMonth, fileName, size, approximateCtime);

        return resultList;
    }

    public List<FileObject> getAccountFilesWithSizeAndCreationTime(long size, double creationTime) {
        // Shares resultList with the file-name variant, so either call replaces what the other
        // returned.
        resultList.clear();
        AssetMatching.getMatchingFiles(resultList, stateStore.getState().timeline.allFilesByMonth, size, creationTime);
        
        return resultList;
    }

    public List<FileObject> getAccountFilesWithCtimeAndDuration(double ctime, long durationMs, boolean hdIsEquivalent) {
        resultListForSameCtimeDurationVideo.clear();
        AssetMatching.getMatchingVideoFilesWithCtimeAndDuration(resultListForSameCtimeDurationVideo, stateStore.getState().timeline.allFilesByMonth, ctime, durationMs, hdIsEquivalent);
        
        return resultListForSameCtimeDurationVideo;
    }

    //

    // returns the ID of the device folder object for a local path, creating the folder object if needed.
    public long getDeviceFolderIdForAsset(String localPath) {
        // Checks the memo first. On a miss, every object of type 17 under collection 2 is loaded
        // and searched by localPath, and a folder is added when none matches. Paths ending in one
        // of the three DCIM suffixes get a camera folder; all others get a plain device folder. A
        // null or empty path yields 0, and that 0 is memoized as well.
        Long id = (Long)deviceFolderObjectsByLocalPath.get(localPath);
        if(id != null)
            return id;

        long folderId = 0;
        SparseArray deviceFolders = StateUtil.loadObjectMap(this, getDatabase().selectObjectsOfTypeUnderParent(17, 2), false);

        if(!Strings.isNullOrEmpty(localPath)) {
            for(DeviceFolderObject deviceFolder : (Iterable<DeviceFolderObject>) deviceFolders.values()) {
                if(deviceFolder.localPath.equals(localPath)) {
                    folderId = deviceFolder.id;
                    break;
                }
            }

            if(folderId == 0) {
                DeviceFolderObject folder;

                // these paths are treated as camera folders.
                if(localPath.endsWith("/DCIM/100ANDRO") || localPath.endsWith("/DCIM/Camera") || localPath.endsWith("/DCIM/PHOTOGRAPHY_PRO")) {
                    folder = DeviceFolderObject.addCameraFolder(this, localPath);
                } else {
                    folder = DeviceFolderObject.addDeviceFolder(this, localPath);
                }

                folderId = folder.id;
            }
        }

        // remember the result for this local path
        deviceFolderObjectsByLocalPath.put(localPath, folderId);

        return folderId;
    }

    ////

    public AsyncResult deleteObjectAsync(long objectId) {
        return runTransactionOnExecutor(
                () -> {
                    try {
                        return deleteObject(objectId);
                    } catch (ObjectNotFoundException e) {
                        return null;
                    }
                },
                "Trying to delete asynchronously object with ID " + objectId);
    }


    // Passes the object to modifyBlock and inserts the object it returns.
    // If the object is not found, an ObjectNotFoundException is thrown.
    // If modifyBlock returns null, nothing is saved and the object as read is returned.

    @SneakyThrows
    public StoredObject modifyObject(long objectId,
                                     Function<StoredObject, StoredObject> modifyBlock)
            throws AssetStore.AssetDataUnavailableException, AssetStore.AssetPermissionException, HttpStatusException, IOException, InterruptedException
    {
        StoredObject objectRead = getObject(objectId);

        if (objectRead == null)
            throw new ObjectNotFoundException(objectId);

        // If the block returns the very instance it received, insertObject sees the same object
        // and returns without recording a change.
        StoredObject objectWritten = modifyBlock.call(objectRead);
        if(objectWritten == null) // nothing to save
            return objectRead;

        insertObject(objectWritten);
        return objectWritten;
    }

    public StoredObject modifyObject(StoredObject object,
                                     Function<StoredObject, StoredObject> modifyBlock)
        throws AssetStore.AssetDataUnavailableException, AssetStore.AssetPermissionException, HttpStatusException, IOException, InterruptedException
    {
        // Only the id of the argument is used, so the block gets the currently stored version,
        // which may differ from the object passed in.
        return modifyObject(object.id, modifyBlock);
    }

    // Runs `modifyObject` in a transaction on the executor and returns immediately.
    // Errors thrown by `modifyObject` are reported through the returned `AsyncResult`.

    public AsyncResult modifyObjectAsync(final long objectId,
                                         final Function<StoredObject, StoredObject> modifyBlock)
    {
        // If modifyBlock returns null, the empty transaction still commits and the result value is
        // the object as read.
        return runTransactionOnExecutor(
                () -> modifyObject(objectId, modifyBlock),
                "Modifying object with ID " + objectId);
    }
}
