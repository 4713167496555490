/*
 * Serves reads of stored objects through one executor, keeping loaded objects in an LRU cache.
 * When it listens to an ObjectStore, every change notification throws the whole cache away. The
 * async methods wrap the synchronous ones in runOnExecutor. Each task is timed from scheduling to
 * start, and long waits are logged together with the tasks that ran just before.
 */
package capture.lib.objectstore;

import capture.lib.ServiceProvider;
import capture.lib.logger.Logger;
import capture.lib.objectstore.database.ObjectDatabase;
import capture.lib.objectstore.database.ObjectRow;
import capture.lib.util.LruCache;
import capture.lib.util.async.AsyncResult;
import capture.lib.util.serialize.BinaryBuffer;
import capture.lib.util.serialize.Unserializer;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.UUID;
import java.util.concurrent.Callable;
import java.util.concurrent.Executor;

public class ReadOnlyObjectStore implements ChangeSet.ChangeListener {

	private static class QueueRunEntry {
		public final String context;
		public final long milliseconds;
		public QueueRunEntry(String context, long milliseconds) {
			this.context = context;
			this.milliseconds = milliseconds;
		}
	}

	protected ObjectDatabase db;
	/**
	 * Scratch row reused by getObject. It is only sound when used from the database thread.
	 */
	final ObjectRow tempObjectRow = new ObjectRow();
	/**
	 * Replaced wholesale on change notifications. It is volatile so that the new cache is seen by
	 * the thread doing reads.
	 */
	private volatile LruCache readCache = new LruCache(100, 0.25F);

	private final ObjectStore storeToListenTo;
	/**
	 * Entries for tasks finished since the last clear, guarded by synchronizing on the list
	 * itself.
	 */
	private final ArrayList queueLog = new ArrayList();


	/**
	 * storeToListenTo may be null, in which case no change notification ever purges the cache.
	 */
	ReadOnlyObjectStore(Executor executor, ObjectStore storeToListenTo) {
		if (executor == null) throw new NullPointerException("executor must not be null");

		this.executor = executor;
		this.storeToListenTo = storeToListenTo;

		binaryBuffer = new BinaryBuffer(512);
		unserializer = new Unserializer(binaryBuffer);

		if (storeToListenTo != null) storeToListenTo.addChangeListener(this);
	}

	/**
	 * Unregisters first, then queues the close, so tasks already queued run before it. Close
	 * errors are logged rather than passed on, and the result value is null.
	 */
	public AsyncResult close() {
		if (storeToListenTo != null) storeToListenTo.removeChangeListener(this);
		return runOnExecutor(new Callable() {
			public Object call() {
				try {
					db.close();
				}
				catch (Throwable t) {
					Logger.exception(t, "error closing read only object store");
				}
				return null;
			}
		}, "Trying to close read only object store");
	}

	// Synchronization

	public final Executor executor;

	public Executor getExecutor() {
		return executor;
	}

	// Databasework
	// DATABASEWORK MUST BE DONE IN DATABASE THREAD!!!

	public ObjectDatabase getDatabase() {
		return db;
	}

	/**
	 * Returns the start time for endExecutorOperation. In a release build, a 50 ms wait (under
	 * 100) clears the log. A 1500 ms wait (over 1000) logs the wait and the listed tasks, then
	 * clears them. Waits between the two keep the log.
	 */
	protected long beginExecutorOperation(String debugText, long beginTimestamp) {
		long now = System.currentTimeMillis();
		long timeTaken = now - beginTimestamp;
		long minimumTime = ServiceProvider.isDebugBuild() ? 10 : 100;

		if (timeTaken < minimumTime) {
			// Clear queue log so it won't include tasks configuring the object store after starting it. We should only
			// log important tasks that are alone in the queue waiting.
			synchronized (queueLog) {
				queueLog.clear();
			}
			return now;
		}

		long timeLimit = ServiceProvider.isDebugBuild() ? 100 : 1000;

		// Latency high enough to log?
		if (timeTaken > timeLimit) {
			Logger.debug("Object store task spent " + timeTaken + " ms in queue: " + debugText);
			synchronized (queueLog) {
				Iterator i = queueLog.iterator();
				while (i.hasNext()) {
					QueueRunEntry entry = (QueueRunEntry) i.next();
					Logger.debug("Waited for task: " + entry.context + " (" + entry.milliseconds + " ms)");
				}
				queueLog.clear();
			}
		}

		return now;
	}

	protected void endExecutorOperation(String debugText, long beginTimestamp) {
		synchronized (queueLog) {
			long diff = System.currentTimeMillis() - beginTimestamp;
			QueueRunEntry entry = new QueueRunEntry(debugText, diff);
			queueLog.add(entry);
		}
	}

	/**
	 * The result always completes, either with op's value or with the Throwable it raised, which
	 * is also logged. The finally block records the run time even when op fails.
	 */
	public <T> AsyncResult<T> runOnExecutor(final Callable<T> op, final String debugText) {
		final AsyncResult<T> result = new AsyncResult<>();
		final long timeScheduled = System.currentTimeMillis();
		executor.execute(new Runnable() {
			public void run() {
				try {
					long start = beginExecutorOperation(debugText, timeScheduled);
					try {
						T c = op.call();
						result.setValue(c);
					}
					finally {
						endExecutorOperation(debugText, start);
					}
				}
				catch (Throwable t) {
					Logger.exception(t, "error running operation on object store executor: " + debugText);
					result.setError(t);
				}
			}
		});
		return result;
	}

	protected StoredObject getCachedObject(long id) {
		return (StoredObject) readCache.get(id);
	}

	protected void putCachedObject(long id, StoredObject obj) {
		readCache.put(id, obj);
	}

	protected void purgeCache() {
		readCache.clear();
	}

	/**
	 * Must run on the database thread, though this is only checked in debug builds. A miss loads
	 * through tempObjectRow and caches the object. A missing id returns null and caches nothing.
	 */
	public <T extends StoredObject> T getObject(final long id) {
		if (ServiceProvider.isDebugBuild()) {
			db.throwIfNotDbThread();
		}

		StoredObject object = getCachedObject(id);

		if (object != null) {
			return (T) object;
		}

		if (db.selectObjectById(id, tempObjectRow)) {
			object = doLoadObject(tempObjectRow);
			putCachedObject(id, object);
			return (T) object;
		}
		else {
			return null;
		}
	}

	public <T extends StoredObject> T getObjectByRemoteId(UUID remoteId) {
		long objectId = db.selectObjectIdByRemoteId(remoteId);
		// Only positive ids count as found.
		if (objectId > 0) {
			return getObject(objectId);
		}
		else {
			return null;
		}
	}

	protected final Unserializer unserializer;
	final BinaryBuffer binaryBuffer;

	/**
	 * Uses the shared unserializer and buffer. createBuilder throws for an unknown type, and
	 * createObject can throw IllegalArgumentException through ensureValid.
	 */
	StoredObject doLoadObject(ObjectRow row) {

		int dataVersion = unserializer.initObjectUnserialization(row.data);

		StoredObject.Builder builder = StoredObject.createBuilder(row.type);
		builder.parent = row.parent;
		builder.owner = row.owner;
		builder.id = row.id;
		builder.remoteIdHi = row.remoteIdHi;
		builder.remoteIdLo = row.remoteIdLo;
		builder.flags = row.flags;

		builder.unserializeData(unserializer, dataVersion);
		return builder.createObject();
	}

	// Observer
	public void objectStoreWillChange(ChangeSet changes) {
	}

	public void objectStoreChanged(ChangeSet changes) {
		// Just purge the cache fully.
		readCache = new LruCache(100, 0.25F);
	}

	// CALLERWORK
	//
	// These are the methods that the app developer can call (asynchronously)
	//
	public <T extends StoredObject> AsyncResult<T> getObjectAsync(final long id) {
		// The cast to T is unchecked, so a wrong T fails only when the caller uses the value.
		return runOnExecutor(new Callable<T>() {
			public T call() {
				return getObject(id);
			}
		}, "Getting object by ID " + id);
	}

	public <T extends StoredObject> AsyncResult<T> getObjectByRemoteIdAsync(final UUID uuid) {
		return runOnExecutor(new Callable<T>() {
			public T call() {
				return getObjectByRemoteId(uuid);
			}
		}, "Getting object by remote ID " + uuid);
	}
}
