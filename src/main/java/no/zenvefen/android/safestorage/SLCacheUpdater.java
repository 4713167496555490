/*
 * Fills the application's thumbnail cache for the images an ImageAdapter shows, and caches single
 * thumbnails and whole files on request. scheduleImagesOnScroll records the visible range for a
 * ThumbType and posts it to a background HandlerThread. Its ThumbDownloadHandler rebuilds that
 * type's set of wanted file ids and queues download tasks on a per-type thread pool. Each task
 * checks the wanted set and the login version again, fetches through SLServer and reports a
 * THUMB_DOWNLOADED message to the caller's Handler. getSingleThumb and cacheFile serve one file
 * through a callback instead. setAdapter must come before the first schedule is handled, and
 * stop() ends the background thread and every pool.
 */
package no.zenvefen.android.safestorage;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.util.Log;

import com.crashlytics.android.Crashlytics;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.OutputStream;
import java.util.EnumMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class SLCacheUpdater {
    private static final String TAG = "SLCacheUpdater";
    private static final int MAX_WORKERS = 2;

    public static final int UPDATED_FOLDER = 0; // Won't really be used...
    public static final int THUMB_DOWNLOADED = 1;

    public static final int SHOW_FAIL = 3;

    /**
     * Bundle key under which obtainThumbMessage stores the ThumbType ordinal and from which
     * thumbTypeFromMessage reads it back.
     */
    public static final String BUNDLE_KEY_THUMB_TYPE = "thumbType";

    // When downloading thumbnail, these are the widts we aim for:
    public enum ThumbType {
        SMALL(256),  // grid view
        MEDIUM(512), // faster photoView
        BIG(1280);    // Full screen photoView; can be enlarged more

        /**
         * Mutable, and enum constants are shared, so setWidth changes the width that every later
         * fetch of that type requests from the server.
         */
        int mWidth;
        private ThumbType(int w) {
            mWidth = w;
        }
        public int getWidth() {
            return mWidth;
        }
        public void setWidth(int w) {
            mWidth = w;
        }
    }

    // I need access from HelperThread
    private SLApplication mApplication;
    /**
     * Login version copied from the application at the last accepted schedule; a change makes
     * scheduleImagesOnScroll resend an unchanged range, and each scroll task compares its copy
     * against the application's current value.
     */
    private int mLoginVersion = -1;

    /**
     * Per ThumbType: the last range and version accepted by scheduleImagesOnScroll, and the
     * internal ids of files whose thumbnails are wanted now; the set is guarded by synchronizing
     * on the set itself.
     */
    class AdapterScheduleInfo {
        ThreadPoolExecutor threadPool;
        public int start = -1;
        public int stop = -1;
        public long version = -1;
        HashSet<Long> wantedThumbnails = new HashSet<Long>();
    }

    /**
     * The constructor fills all three types, so lookups by ThumbType here do not return null.
     */
    private EnumMap<ThumbType, AdapterScheduleInfo> mAdapterSchedules =
            new EnumMap<ThumbType, AdapterScheduleInfo>(ThumbType.class);

    private EnumMap<ThumbType, ThreadPoolExecutor> mThreadPools =
            new EnumMap<ThumbType, ThreadPoolExecutor>(ThumbType.class);

    /**
     * Creates a type's pool on first use: one core thread, at most MAX_WORKERS, extra idle threads
     * ending after 10 seconds; because the queue is unbounded, tasks wait in the queue while the
     * core thread is busy rather than starting new threads.
     */
    private ThreadPoolExecutor getThreadPoolForType(ThumbType type) {
        ThreadPoolExecutor pool = mThreadPools.get(type);
        if (pool == null) {
            LinkedBlockingQueue<Runnable> workQueue = new LinkedBlockingQueue<Runnable>();
            pool = new ThreadPoolExecutor(
                    1,
                    MAX_WORKERS,
                    10,
                    TimeUnit.SECONDS,
                    workQueue,
                    new ThreadPoolExecutor.CallerRunsPolicy());
            mThreadPools.put(type, pool);
        }
        return pool;
    }
    /**
     * Set true by the constructor and false by stop(); a running schedule checks it between files
     * and returns once it is false.
     */
    private boolean mRunstate;

    // used for downloading thumbnails
    private volatile Looper mThumbThreadLooper;
    /**
     * Runs on the background thread; each message has what set to the ThumbType ordinal and
     * arg1/arg2 set to the first and last index to schedule.
     */
    private volatile ThumbDownloadHandler mThumbDownloadHandler;
    /**
     * The caller's handler; THUMB_DOWNLOADED messages and getSingleThumb callbacks are delivered
     * through it, so they run on that handler's thread.
     */
    private Handler mHandler;

    private ImageAdapter mAdapter;
    private SLServer mServer;

    private class ThumbDownloadHandler extends Handler {
        public ThumbDownloadHandler(Looper l) {
            super(l);
        }

        /**
         * A pending message of the same type means scheduleImagesOnScroll has sent a newer range,
         * so the current schedule is outdated and yields to it.
         */
        private boolean shouldStop(ThumbType type) {
            return hasMessages(type.ordinal()) || !mRunstate;
        }
        @Override
        /**
         * Handle action message
         */
        public void handleMessage(Message msg) {
            // The range is inclusive on both ends, as sent by scheduleImagesOnScroll.
            int minI = msg.arg1;
            int maxI = msg.arg2;
            ThumbType type = ThumbType.values()[msg.what];
            // BIG prefetches one index on each side; the other types prefetch three, or none when
            // the range is a single index. For SMALL with 10..20 and 50 images, indices 21..23 and
            // 9..7 are scheduled too.
            int prefetchOutside = 3;
            if (type == ThumbType.BIG) {
                prefetchOutside = 1;
            } else {
                if (minI == maxI) {
                    prefetchOutside = 0;
                }
            }

            scheduleThumbnails(type, minI, maxI, prefetchOutside);
        }

        /**
         * The pool queue is cleared of scroll tasks first, then the wanted set is rebuilt. Tasks
         * already running check the new set and give up if their file is gone from it. Queued
         * getSingleThumb tasks are kept, as their callers wait for the callback.
         */
        private void scheduleThumbnails(ThumbType type, int minI, int maxI, int prefetchOutside) {

            AdapterScheduleInfo si = mAdapterSchedules.get(type);
            HashSet<Long> wantedThumbnails = si.wantedThumbnails;

            // Clear the threadpool queue of scroll tasks so we can add new tasks
            for (Iterator<Runnable> it = getThreadPoolForType(type).getQueue().iterator(); it.hasNext(); ) {
                // Removed tasks never run, so no THUMB_DOWNLOADED message is sent for them.
                if (!(it.next() instanceof SingleThumbTask))
                    it.remove();
            }

            // Holding the set's lock for the whole rebuild makes workers calling
            // checkWantedThumbnail wait until it finishes or returns early.
            synchronized (wantedThumbnails) {
                wantedThumbnails.clear();
                for (int id = minI; id <= maxI; id++) {
                    if (shouldStop(type))
                        return;
                    fixThumb(id);

                }

                // prefetch a few outside the current visible list, but
                // only if we're not scrolling
                for (int off=1;off <=prefetchOutside; ++off) {
                    if (shouldStop(type))
                        return;
                    // Only the prefetch indices are bounded by the image count; a bad visible
                    // index is handled by fixThumb's catch.
                    if (maxI+off < mAdapter.getImageCount())
                        fixThumb(maxI + off);

                    if (shouldStop(type))
                        return;
                    if (minI-off >= 0)
                        fixThumb(minI - off);
                }
            }

        }

        /**
         * The thumbnail type comes from the adapter for this index, not from the message, so the
         * file is marked in that type's wanted set and queued on that type's pool. The id is
         * marked wanted before the cache check, so cached files stay in the set, and nothing is
         * queued when the file is missing, has no thumbnail or is already cached.
         */
        private void fixThumb(final int index) {
            final SLFile file;

            final ThumbType type = mAdapter.getWantedThumbType(index);

            try {
                file = mAdapter.getImageSLFile(index);
            } catch (Exception e) {
                Log.e(TAG, "Could not get file from adapter");
                return;
            }
            if (file == null) {
                return;
            }

            if (!file.hasThumbnail()) {
                return;
            }

            AdapterScheduleInfo si = mAdapterSchedules.get(type);
            HashSet<Long> wantedThumbnails = si.wantedThumbnails;

            wantedThumbnails.add(file.getInternalId());                

            // Captured at scheduling time so the task can drop a thumbnail belonging to an earlier
            // login.
            final int loginVersion = mLoginVersion;

            if (mApplication.hasThumbInCache(file, type)) {
                return;
            }
            getThreadPoolForType(type).execute(
                    new Runnable() {
                        @Override
                        public void run() {

                            // A newer schedule may have rebuilt the set after this task was
                            // queued, so the task gives up when its file is gone from it.
                            long fileId = file.getInternalId();
                            if (!checkWantedThumbnail(type, fileId)) {
                                Log.v(TAG, "thumbnail/preview for file " + fileId + "index " + index + " no longer wanted");
                                return;
                            }

                            if (loginVersion != mApplication.loginVersion) {
                                Log.v(TAG, "login version has changed, discarding" +
                                      "thumbnail");
                                return;
                            }
                            // Stays 200 when the thumbnail is already cached or cacheThumbFromFile
                            // succeeds; only a server fetch or a storage failure changes it.
                            int status = 200;
                            // Locking the SLFile object keeps two tasks, or a getSingleThumb task,
                            // holding the same object from fetching it at the same time.
                            synchronized(file) {
                                // use cache, in case other worker has created
                                // the file when we got the lock
                                if (mApplication.hasThumbInCache(file, type)) {
                                    mHandler.sendMessage(
                                            obtainThumbMessage(mHandler, status, index, type));
                                    return;
                                }

                                if (mApplication.cacheThumbFromFile(file, type)) {
                                    // success
                                } else {
                                    ByteArrayOutputStream out
                                            = new ByteArrayOutputStream();

                                    // Requested at this type's width, for example 256 for SMALL.
                                    status = getThumb(file, type.getWidth(), out);

                                    // Checked again after the network call, which may take long
                                    // enough for the user to log in again.
                                    if (loginVersion != mApplication.loginVersion) {
                                        Log.v(TAG, "login version has changed, discarding" +
                                              "thumbnail");
                                        return;
                                    }

                                    // A storage failure is reported as 404 even when the fetch
                                    // itself returned 200.
                                    if (!mApplication.cacheThumbFromData(file, out.toByteArray(), type)) {
                                        status = 404; // FIXME
                                    }
                                }
                            }

                            // Sent whatever the status, so receivers must read arg1 before using
                            // the cached thumbnail.
                            mHandler.sendMessage(obtainThumbMessage(mHandler, status, index, type));
                        }
                    }
                    );
        }
    }

    /**
     * Packs a result as what=THUMB_DOWNLOADED, arg1=status, arg2=adapter index, with the ThumbType
     * ordinal in the Bundle.
     */
    public static Message obtainThumbMessage(Handler handler,
                                             int status,
                                             int index,
                                             ThumbType thumb_type) {
        Message msg = Message.obtain(handler, THUMB_DOWNLOADED, status, index);
        Bundle params = new Bundle();
        params.putInt(BUNDLE_KEY_THUMB_TYPE, thumb_type.ordinal());
        msg.setData(params);
        return msg;
    }

    public static ThumbType thumbTypeFromMessage(Message msg) {
        // A message without the key yields 0 from getInt, which maps to SMALL.
        int tt = msg.getData().getInt(BUNDLE_KEY_THUMB_TYPE);
        return ThumbType.values()[tt];
    }

    public SLCacheUpdater(Context parent) {
        // new Handler() binds to the calling thread's Looper, so this constructor must run on a
        // thread that has one, such as the main thread.
        this(parent, new Handler());
    }

    /**
     * Each instance starts its own HandlerThread, which keeps running until stop() quits its
     * looper.
     */
    public SLCacheUpdater(Context parent, Handler handler) {
        mAdapterSchedules.put(ThumbType.SMALL, new AdapterScheduleInfo());
        mAdapterSchedules.put(ThumbType.MEDIUM, new AdapterScheduleInfo());
        mAdapterSchedules.put(ThumbType.BIG, new AdapterScheduleInfo());

        mRunstate = true;
        mServer = new SLServer(parent, false);
        mHandler = handler;
        mApplication = ((SLApplication) parent.getApplicationContext());
        
        HandlerThread thread = new HandlerThread(
                "ServiceStartArguments", 0);
    
        // Get the HandlerThread's Looper and use
        // it for our Handler
        thread.start();
        // getLooper waits until the started thread has prepared its looper, so start() must come
        // first.
        mThumbThreadLooper = thread.getLooper();
        mThumbDownloadHandler = new ThumbDownloadHandler(mThumbThreadLooper);
    }

    /**
     * fixThumb and the prefetch bounds read the adapter from the background thread, so it must be
     * set before scheduling begins.
     */
    public void setAdapter(ImageAdapter adapter) {
        mAdapter = adapter;
    }

    // ================================================================
    protected int getThumb(SLFile file, int size, OutputStream out) {
      String job_uid = file.getJobUid();
      int status;
      if (job_uid == null) {
          Log.e(TAG, "getThumb called with a non existing job.");
          status = 404;
      } else {
          status = mServer.getThumb(job_uid, file.getId(), size, out);
      }
      return status;
    }

    /**
     * Reads under the set's lock, so it waits while scheduleThumbnails is rebuilding the same set.
     */
    protected boolean checkWantedThumbnail(ThumbType type, long fileId) {
        AdapterScheduleInfo si = mAdapterSchedules.get(type);
        HashSet<Long> wantedThumbnails = si.wantedThumbnails;
        synchronized (wantedThumbnails) {
            return wantedThumbnails.contains(fileId);
        }
    }

    public static interface ThumbCallback {
        /**
         * Receives null on failure; for a cached thumbnail it runs at once on the calling thread,
         * otherwise on mHandler's thread.
         */
        public void onDone(Drawable d);
    }

    // Marks the getSingleThumb tasks that a scroll schedule must leave in the queue
    private interface SingleThumbTask extends Runnable {
    }

    /**
     * Returns true when the thumbnail is cached afterwards. It returns false when the login
     * version changed during the fetch, the server status is not 200, or storing the data fails;
     * an already cached thumbnail or a successful cacheThumbFromFile keeps status 200 and returns
     * true.
     */
    private boolean doCacheThumb(SLFile file, int loginVersion, ThumbType type) {
        int status = 200;
        synchronized(file) {
            // use cache, in case other worker has created
            // the file when we got the lock
            if (!mApplication.hasThumbInCache(file, type)) {

                if (mApplication.cacheThumbFromFile(file, type)) {
                    // success
                } else {
                    ByteArrayOutputStream out
                            = new ByteArrayOutputStream();

                    // always fetched at the largest width
                    status = getThumb(file, ThumbType.BIG.getWidth(), out);

                    if (loginVersion != mApplication.loginVersion) {
                        Log.w(TAG, "login version has changed, discarding " +
                              "thumbnail");
                        return false;
                    }
                    if (status != 200) {
                        Log.w(TAG, "getThumb failed with code=" + status);
                        return false;
                    }

                    if (!mApplication.cacheThumbFromData(file, out.toByteArray(), type)) {
                        Log.w(TAG, "cacheGalleryThumbFromData failed");
                        return false;
                    }
                }
            }
        }
        return status == 200;
    }
    
    /**
     * getSingleThumb get the thumb for a file
     *
     * @param file
     * @param callback  callback invoked with the thumbnail when it is downloaded,
     *                  or with null if it fails
     * @return true if the thumb was sent synchronously, false otherwise
     */
    public boolean getSingleThumb(final SLFile file, final ThumbType type, ThumbCallback callback) {
        // A null file still gets its callback, synchronously with null, and the method returns
        // false.
        if (file == null) {
          Crashlytics.log(Log.WARN, TAG, "getSingleThumb with null file");
          callback.onDone(null);
          return false;
        }
        Log.i(TAG, "getSingleThumb id=" + file.getId());
        final ThumbCallback mCallback = callback;

        // Already cached: the callback runs right away on this thread and true tells the caller
        // the result is already delivered.
        if (mApplication.hasThumbInCache(file, type)) {
          Drawable d = mApplication.getThumbFromCache(file, type);
          mCallback.onDone(d);
          return true;
        }

        // Taken from the application now, unlike scroll tasks, which use the version stored by the
        // last schedule.
        final int loginVersion = mApplication.loginVersion;

        // As a SingleThumbTask it survives scroll rebuilds of the queue, and it does not consult
        // the wanted set.
        getThreadPoolForType(type).execute(
            new SingleThumbTask() {
                public void run() {
                    if (doCacheThumb(file, loginVersion, type)) {
                        // The drawable is loaded on the worker thread; only the callback is posted
                        // to mHandler.
                        final Drawable d = mApplication.getThumbFromCache(file, type);
                        mHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                mCallback.onDone(d);
                            }
                        });
                    } else {
                        mHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                mCallback.onDone(null);
                            }
                        });
                    }
                }
            }
        );

        // False means the callback will come later through mHandler.
        return false;
    }

    /**
     * Notify the updater that the image list has been scrolled, and
     * that it should schedule thumbnails in the range start -> stop.
     *
     * @param start start of the range
     * @param stop end of the range
     *
     * @Deprecated: Use scheduleImagesOnScroll instead
     */
    @Deprecated
    public void listScrolled(int start, int stop) {
        // Always passes version 0, so repeated calls with the same range and login version are
        // dropped as duplicates.
        scheduleImagesOnScroll(start, stop, ThumbType.SMALL, 0);
    }

    @Deprecated
    public void galleryScrolled(int start, int stop) {
        scheduleImagesOnScroll(start, stop, ThumbType.BIG, 0);
    }

    /**
     * Drops a call whose range, version and login version all match the last accepted one for this
     * type; for example a second call with 10..20 and version 3 sends nothing. A negative start or
     * stop is ignored without updating the stored range. Otherwise the range is stored and a
     * message is sent, which also makes a schedule of this type still running stop at its next
     * check.
     */
    public void scheduleImagesOnScroll(int start, int stop, ThumbType thumbType, long version) {
        AdapterScheduleInfo si = mAdapterSchedules.get(thumbType);
        if ((si.start == start) && (si.stop == stop) &&
            (si.version == version) && (mLoginVersion == mApplication.loginVersion))
            return;

        // listviews start negative when anumation has started
        if ((stop <0) || (start < 0))
            return;

        si.start = start;
        si.stop = stop;
        si.version = version;

        mLoginVersion = mApplication.loginVersion;
        Message msg = mThumbDownloadHandler.obtainMessage(thumbType.ordinal(), start, stop);
        mThumbDownloadHandler.sendMessage(msg);
    }

    /**
     * Index-based source of files; getImageSLFile may return null or throw, and getWantedThumbType
     * chooses the thumbnail type per index.
     */
    public interface ImageAdapter {
        public SLFile getImageSLFile(int index);
        public int getImageCount();
        public ThumbType getWantedThumbType(int index);
    }

    public interface LoadFromDiscManager {
        void loadFromDisc(String url, String mediaStoreId);
    }

    /**
     * Cache a file, and report to listener
     */
    public void cacheFile(final String jobid, final SLFile file, final CacheFileListener listener) {
        new AsyncTask<Void, Void, Integer>() {

            @Override
            protected Integer doInBackground(Void... params) {            
                // Download the file from the server into the cache
                Uri.Builder uri = mServer.getUriBuilder(jobid);
                // appendEncodedPath adds segments without encoding them, so the job id and file id
                // are inserted as given.
                uri.appendEncodedPath("jobs");
                uri.appendEncodedPath(jobid);
                uri.appendEncodedPath("files_by_id");
                uri.appendEncodedPath(file.getId());
                final Uri fileuri = uri.build();

                Log.i("Show file uri", fileuri.toString());
                File dlFile = mApplication.getCachedFile(file.getFileName());
                // Fails with NO_SPACE before any request when ensureSpaceTo refuses the file size.
                if (!mApplication.ensureSpaceTo(file.getSize())) {
                    return Integer.valueOf(CacheFileListener.NO_SPACE); // Should get propper error code
                }
                return Integer.valueOf(mServer.storeRequestToCache(fileuri.toString(), dlFile, 1));
            }

            @Override
            protected void onPostExecute(Integer statusCode) {
                listener.onFileCached(statusCode.intValue());
            }
        }.execute();

    }
    public static interface CacheFileListener {
        /**
         * The code cacheFile reports when there is no room; it differs from 200, so callers
         * treating only 200 as success see it as a failure.
         */
        public static final int NO_SPACE = 234235;

        /**
         * Callback method from cacheFile reporting whether the file could be cached.
         * @param statusCode  The status code, 200 for success. Other http status codes or other codes
         * for internal failures.
         */
        public void onFileCached(int statusCode); // consider using enum.
    }
    /**
     * Clearing mRunstate makes a running schedule return at its next check. Quitting the looper
     * drops pending schedule messages for good, and shutdownNow on each pool created so far
     * interrupts running tasks and discards queued ones, including getSingleThumb tasks, whose
     * callbacks then do not run.
     */
    public void stop() {
        mRunstate = false;
        mThumbThreadLooper.quit();
        for (ThreadPoolExecutor pool : mThreadPools.values()) {
            pool.shutdownNow();
        }
    }
}
