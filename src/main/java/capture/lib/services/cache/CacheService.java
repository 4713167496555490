/*
 * Runs the binary cache asynchronously over two CacheDatabase instances on the same file. One is
 * used only on writeExecutor for inserts, removals and garbage collection; the other only on
 * readExecutor for lookups, key sets and counts. startService must complete before any other call,
 * because it assigns both databases. stopService closes the object store first, then the writer,
 * then the reader. Garbage collection gathers every key still referenced through
 * ReadOnlyObjectStore and deletes all other cache rows. getMissingImageKeysForPreCache compares
 * those references with the cached key set to find images not yet cached.
 */
package capture.lib.services.cache;

import capture.lib.logger.Logger;
import capture.lib.media.ImageFetcher;
import capture.lib.objectstore.ReadOnlyObjectStore;
import capture.lib.objectstore.objects.FileObject;
import capture.lib.objectstore.objects.ServiceMessageObject;
import capture.lib.objectstore.objects.UserObject;
import capture.lib.platform.PlatformDelegate;
import capture.lib.services.SettingsService;
import capture.lib.sqlite.SqliteException;
import capture.lib.sqlite.SqliteHandleFactory;
import capture.lib.util.ExpandingArray;
import capture.lib.util.async.AsyncResult;
import capture.lib.util.async.CancellationToken;
import capture.lib.util.async.SynchronousExecutor;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.concurrent.Executor;
import java.util.concurrent.Semaphore;

public class CacheService{

    private final String dbPath;
    private final SqliteHandleFactory sqliteHandleFactory;
    private final Executor writeExecutor;
    private final Executor readExecutor;
    private final ReadOnlyObjectStore readOnlyObjectStore;
    private final PlatformDelegate platformDelegate;
    private final SettingsService settingsService;

    /**
     * These fields are assigned in startService, and each is used on its own executor. With an
     * in-memory path, both fields refer to one instance.
     */
    private CacheDatabase writeDatabase;
    private CacheDatabase readDatabase;


    public CacheService(
        String dbPath,
        SqliteHandleFactory sqliteHandleFactory,
        Executor writeExecutor,
        Executor readExecutor,
        ReadOnlyObjectStore readOnlyObjectStore,
        PlatformDelegate platformDelegate,
        SettingsService settingsService) {

        this.dbPath = dbPath;
        this.sqliteHandleFactory = sqliteHandleFactory;
        this.writeExecutor = writeExecutor;
        this.readExecutor = readExecutor;
        this.readOnlyObjectStore = readOnlyObjectStore;
        this.platformDelegate = platformDelegate;
        this.settingsService = settingsService;
    }


    /**
     * Each close is chained onto the executor that owns that database, so neither close overlaps
     * work still queued on its executor.
     */
    public AsyncResult stopService(){
        return readOnlyObjectStore.close()
            .then(result -> {
                writeDatabase.close();
                return null;
            }, writeExecutor)
            .then(result -> {
                readDatabase.close();
                return null;
            }, readExecutor);
    }


    public AsyncResult startService(){
        // The semaphore starts with zero permits, so the read task waits until the write task has
        // created and migrated the database. The release is in a finally block, so a failed
        // initialization does not leave the reader blocked forever.
        Semaphore initLock = new Semaphore(0);

        return AsyncResult.all(
            AsyncResult.onExecutor(writeExecutor, () -> {
                try{
                    writeDatabase = new CacheDatabase(dbPath, 5, sqliteHandleFactory, platformDelegate);
                    init();
                }finally{
                    initLock.release();
                }
                return null;
            }),
            AsyncResult.onExecutor(readExecutor, () -> {
                initLock.acquire();
                // Each SQLite connection to ":memory:" gets its own private database, so a second
                // instance would see none of the writer's tables; the reader shares the writer
                // instance instead.
                if (!dbPath.equals(":memory:")) {
                    readDatabase = new CacheDatabase(dbPath, 3, sqliteHandleFactory, platformDelegate);
                    readDatabase.open();
                } else {
                    readDatabase = writeDatabase;
                }
                return null;
            })
        );
    }



    /**
     * Migration runs inside one transaction on the writer. setTransactionSuccessful is reached
     * only if migrateToCurrentVersion returns normally, and endTransaction runs in either case.
     */
    private void init(){
        writeDatabase.initialize(()->{
            writeDatabase.getHandle().beginTransaction();
            try{
                writeDatabase.migrateToCurrentVersion();
                writeDatabase.getHandle().setTransactionSuccessful();
            }finally{
                writeDatabase.getHandle().endTransaction();
            }
            return null;
        });
    }


    public AsyncResult<Integer> getValueCount() {
        return AsyncResult.onExecutor(readExecutor, () -> {
            // The count comes from the trigger-maintained cache_count row, not from a row scan.
            return readDatabase.selectValueCount();
        });
    }


    /**
     * Does nothing once the writer is closed. If the cache table has vanished, the writer is
     * closed, reinitialized and the insert retried once; a second failure propagates through the
     * returned result.
     */
    public AsyncResult insertValue(long key, byte[] value) {
        return AsyncResult.onExecutor(writeExecutor, () -> {
            if (!writeDatabase.isClosed()) {
                try {
                    writeDatabase.insertCachedValue(key, value);
                }
                catch (SqliteException e) {
                    if (writeDatabase.isDbMissing(e)) {
                        // The cache table is gone: reinitialize the database and retry once.
                        writeDatabase.close();
                        init();

                        writeDatabase.insertCachedValue(key, value);
                    } else {
                        throw e;
                    }
                }
            }

            return null;
        });
    }


    public AsyncResult removeValue(long key) {
        return AsyncResult.onExecutor(writeExecutor, () -> {
            if (!writeDatabase.isClosed()) {
                writeDatabase.removeCachedValue(key);
            }
            return null;
        });
    }


    /**
     * The result is null when the reader is closed, the key has no row, or the cache table is
     * missing.
     */
    public AsyncResult<byte[]> lookupValue(long key) {
        return AsyncResult.onExecutor(readExecutor, () -> {
            if (readDatabase.isClosed()) {
                return null;
            } else {
                return readDatabase.selectCachedValue(key);
            }
        });
    }


    /**
     * Works in two stages. The first fetches the cached key set on readExecutor. The second walks
     * the object store rows on the store's executor, and SynchronousExecutor lets that second
     * stage be scheduled on whatever thread finishes the first. Cancellation is checked before the
     * walk and again for every row.
     */
    public AsyncResult<ArrayList<ImageFetcher.ImageKey>> getMissingImageKeysForPreCache(long messengerUserId, CancellationToken cancellationToken) {
        return AsyncResult.onExecutor(readExecutor, () -> {
            return readDatabase.selectKeys();
        }).thenAsync(keys -> {
            final HashSet cachedKeys = keys;

            return readOnlyObjectStore.runOnExecutor(() -> {
                    cancellationToken.throwIfCancellationRequested();

                    ArrayList<ImageFetcher.ImageKey> missingKeys = new ArrayList<>();
                    if (!readOnlyObjectStore.getDatabase().isClosed()) {
                        final long[] rootTypesAndBaseKeysAndObjectIds = readOnlyObjectStore.getDatabase().selectCacheRootTypesAndBaseKeysAndObjectIdsForRemoteFilesAndUsers(messengerUserId);

                        // The array holds flattened triples of type, base key and object id. For
                        // example, [7, 100, 55, 4, 0, 56] checks object 55 and skips object 56
                        // because its base key is 0.
                        for (int i = 0; i < rootTypesAndBaseKeysAndObjectIds.length; i += 3) {
                            cancellationToken.throwIfCancellationRequested();

                            final int type = (int)rootTypesAndBaseKeysAndObjectIds[i];
                            final long baseKey = rootTypesAndBaseKeysAndObjectIds[i+1];
                            final long objectId = rootTypesAndBaseKeysAndObjectIds[i+2];

                            if(baseKey == 0){
                                continue;
                            }

                            long key = 0;
                            if(type == 7){
                                key = UserObject.getProfilePhotoCacheKey(baseKey, 1);
                            }else if(type == 4){
                                key = FileObject.getThumbCacheKey(baseKey, 1);
                            }else{
                                continue;
                            }

                            // The long key is boxed to Long for contains, which matches the Long
                            // values that selectKeys stored. A zero key is never reported as
                            // missing.
                            if(key != 0 && !cachedKeys.contains(key)){
                                missingKeys.add(new ImageFetcher.ImageKey(1, 1, objectId));
                            }
                        }
                    }

                    return missingKeys;
                },
                "collecting missing cache keys");
        }, SynchronousExecutor.instance);
    }


    /**
     * Builds the list of keys to keep from flattened pairs of type and base key. Type 7 adds a
     * profile key and a cover key, type 4 adds a thumb key, and any other type keeps its base key
     * as is; zero keys are skipped. Duplicates can occur and are absorbed by INSERT OR IGNORE
     * during collection.
     */
    public AsyncResult<long[]> collectCacheRootKeys() {
        Logger.info("Collecting cache root keys...");
        final long startTime = System.currentTimeMillis();

        return readOnlyObjectStore.runOnExecutor(() -> {
            if (readOnlyObjectStore.getDatabase().isClosed()) {
                return new long[0];
            } else {
                final ExpandingArray cacheRootKeys = new ExpandingArray();

                final long[] rootTypesAndBaseKeys = readOnlyObjectStore.getDatabase().selectCacheRootTypesAndBaseKeys();

                for (int i = 0; i < rootTypesAndBaseKeys.length; i += 2) {
                    final int type = (int)rootTypesAndBaseKeys[i];
                    final long baseKey = rootTypesAndBaseKeys[i+1];

                    if(baseKey == 0){
                        continue;
                    }

                    if (type == 7) {
                        final long key = UserObject.getProfilePhotoCacheKey(baseKey, 1);
                        final long key2 = UserObject.getCoverPhotoCacheKey(baseKey, 2);

                        if(key != 0){
                            cacheRootKeys.addElement(key);
                        }
                        if(key2 != 0){
                            cacheRootKeys.addElement(key2);
                        }
                    }else if(type == 4){
                        final long key = FileObject.getThumbCacheKey(baseKey, 1);
                        if(key != 0){
                            cacheRootKeys.addElement(key);
                        }
                    }else{
                        cacheRootKeys.addElement(baseKey);
                    }
                }

                final long[] serviceMessageIds = readOnlyObjectStore.getDatabase().selectObjectsOfTypeUnderParent(15, 3L);
                for (long id : serviceMessageIds) {
                    // Each id returned is cast to ServiceMessageObject, and every key it reports
                    // is kept as well.
                    final ServiceMessageObject destructiveMessage = (ServiceMessageObject)readOnlyObjectStore.getObject(id);

                    for (Long key : (ArrayList<Long>)destructiveMessage.getCacheKeys()) {
                        cacheRootKeys.addElement(key);
                    }
                }



                final long[] rest = cacheRootKeys.getArray();

                Logger.info(rest.length + " cache root keys collected after " + ( (System.currentTimeMillis() - startTime) / 1000.0 ) + " seconds");
                return rest;
            }
        }, "Collecting cache root keys");
    }


    /**
     * Key collection runs on the object store executor, and the deletion runs on writeExecutor.
     * The counter is read before and after the deletion for the log. For example, 100 rows before
     * and 70 after logs "Collected 30/100".
     */
    public AsyncResult garbageCollect() {
        final long gcStartTime = System.currentTimeMillis();

        return collectCacheRootKeys()
            .then(cacheRootKeys -> {
                if (writeDatabase.isClosed()) {
                    return null;
                }

                int oldKeyCount = writeDatabase.selectValueCount();

                writeDatabase.performGarbageCollection(cacheRootKeys);

                Logger.info("Cache GC completed after " + ((System.currentTimeMillis() - gcStartTime) / 1000.0) + " seconds.");
                Logger.info("Collected " + (oldKeyCount - writeDatabase.selectValueCount()) + "/" + oldKeyCount + " cache values.");
                return null;
            }, writeExecutor);
    }


    public AsyncResult maybeGarbageCollect() {
        // Collection runs only when the setting value is a multiple of 10. For example, 0, 10 or
        // 20 triggers it, while 11 resolves immediately with null.
        return settingsService.getSettingAsInt(1400L, 1).thenAsync(cacheTotalClearCount -> {
            if ((cacheTotalClearCount.intValue() % 10) == 0) {
                return garbageCollect();
            }

            return AsyncResult.of(null);
        });
    }
}
