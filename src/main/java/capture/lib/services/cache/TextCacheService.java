/*
 * Keeps an in-memory copy of the text cache table and exposes transactions around it. getDatabase
 * creates the database on first use; init then migrates it and loads every row into strings within
 * one transaction. All transaction calls go through the same lock. endTransaction reloads strings
 * from the database when the transaction was not marked successful. runTransactionOnExecutor wraps
 * a callable in begin, mark-successful and end on the executor, and delivers its value or error
 * through an AsyncResult.
 */
package capture.lib.services.cache;

import capture.lib.logger.Logger;
import capture.lib.platform.PlatformDelegate;
import capture.lib.sqlite.SqliteHandleFactory;
import capture.lib.util.async.AsyncResult;

import java.util.HashMap;
import java.util.concurrent.Callable;
import java.util.concurrent.Executor;

public class TextCacheService {

    private final String dbPath;
    private final SqliteHandleFactory sqliteHandleFactory;
    private final Executor executor;
    private final PlatformDelegate platformDelegate;
    /**
     * This map is replaced as a whole, by init and by endTransaction after an unsuccessful
     * transaction.
     */
    private HashMap strings;
    private final Object lock;

    private TextCacheDatabase db;
    /**
     * Reset by beginTransaction and set by setTransactionSuccessful. It decides whether
     * endTransaction reloads the in-memory map.
     */
    private boolean transactionSuccessful;



    public TextCacheService(String dbPath,
            SqliteHandleFactory sqliteHandleFactory,
            Executor executor,
            PlatformDelegate platformDelegate) {

        lock = new Object();
        strings = new HashMap();

        this.dbPath = dbPath;
        this.sqliteHandleFactory = sqliteHandleFactory;
        this.executor = executor;
        this.platformDelegate = platformDelegate;
    }


    /**
     * After creation, the cached instance is returned without locking. If init throws, db is set
     * back to null so the next call tries again.
     */
    private TextCacheDatabase getDatabase() {
        if (db != null) {
            return db;
        }

        synchronized (lock) {
            if (db == null) {
                db = new TextCacheDatabase(dbPath, 5, sqliteHandleFactory, platformDelegate);
                try {
                    init();
                } catch (RuntimeException | Error e) {
                    db = null;
                    throw e;
                }
            }
        }

        return db;
    }


    private void init() {
        // getDatabase already holds this lock when it calls init, and Java monitors are reentrant,
        // so the nested synchronized does not block.
        synchronized (lock) {
            strings = db.initialize(()->{
                db.getHandle().beginTransaction();
                try {
                    db.migrateToCurrentVersion();

                    HashMap strings = db.selectAll();

                    db.getHandle().setTransactionSuccessful();
                    return strings;
                } finally {
                    db.getHandle().endTransaction();
                }
            });
        }
    }


    public void beginTransaction(){
        synchronized (lock) {
            transactionSuccessful = false;

            getDatabase().getHandle().beginTransaction();
        }
    }


    public void setTransactionSuccessful(){
        synchronized (lock) {
            getDatabase().getHandle().setTransactionSuccessful();
            transactionSuccessful = true;
        }
    }


    public void endTransaction(){
        synchronized (lock) {
            getDatabase().getHandle().endTransaction();
            if(!transactionSuccessful){
                // db is already set here, because getDatabase has just returned it.
                strings = db.selectAll();
            }
        }
    }


    /**
     * The callable runs between beginTransaction and endTransaction. If it throws,
     * setTransactionSuccessful is skipped, so endTransaction reloads the map. Any error from these
     * steps is logged and set on the result, and a value is set only after the transaction has
     * ended.
     */
    public <T> AsyncResult<T> runTransactionOnExecutor(final Callable<T> callable){
        AsyncResult<T> result = new AsyncResult<>();

        executor.execute(()->{
            try{
                beginTransaction();
                final T res;
                try{
                    res = callable.call();
                    setTransactionSuccessful();
                }finally{
                    endTransaction();
                }

                result.setValue(res);
            }catch(Throwable th){
                Logger.exception(th, "error running operation on text cache executor");
                result.setError(th);
            }
        });

        return result;
    }
}
