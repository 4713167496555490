/*
 * Background service that downloads small thumbnails ahead of time for newly listed files. Each
 * successful metadata broadcast posts a message to a private background looper, which runs
 * CheckCaching. CheckCaching reads rows newer than the last cached row id, downloads each missing
 * thumbnail into a temp file next to its cache file, and records how far it got so the next run
 * resumes there. Each stage waits in keepRunning until the connection is Wi-Fi. A logout broadcast
 * stops the service, ends those waits and resets the saved position to 0.
 */
package no.zenvefen.android.safestorage;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.Process;
import android.util.Log;

import org.apache.http.HttpStatus;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * This pre-emptive caching service will settle for thumbs cache. It keeps a track of
 * the last added and cached thumbnails of the found directory, so it does not have to do
 * it everytime the service boots-up or retries
 */

public class PreEmptiveThumbnailCacheUpdater extends Service {
	
	/**
	 * One attempt for tryTimes; returning true ends the retries.
	 */
	private interface RetryItem {
		public boolean run();
	}
	
	private static final String TAG = "PreEmptiveThumbnailCacheUpdater";
	
	private static final long WAIT_TIME_MS = 1000; 
	private static final int MAX_TRIES = 5;
	
	/**
	 * Cleared in onDestroy and read on the background thread, hence volatile, so the waits and
	 * loops there end once the service is destroyed.
	 */
	private volatile boolean mKeepRunning = true;
	/**
	 * Set on logout so CheckCaching resets the saved row id instead of advancing it.
	 */
	private volatile boolean mSuicide = false;
	private SLApplication mApplication;
	private SLServer mServer;
	private IntentFilter mIntentFilter;
	private Handler mUpdateHandler;
	private Looper mLooper;
	/**
	 * Temp file shared by the two retry items of one row, because the anonymous classes cannot
	 * assign a local; reset to null before each row.
	 */
	private File mTempFile;
	
	private BroadcastReceiver mReceiver= new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			Log.d(TAG, action);
			Bundle data = intent.getExtras();
			if (action.equals("no.zenvefen.telenor.SLClientService.GOT_METADATA")) {
				String status = data.getString("status");
				if (status.equals("OK")){
				    // This receiver runs on the main thread, so the work is posted to
				    // mUpdateHandler, which runs CheckCaching on the background looper.
				    mUpdateHandler.sendEmptyMessage(0);
				}
			} else if (action.equals("no.zenvefen.telenor.SLApplication.LOGGED_OUT")) {
				Log.i(TAG,"Received logout. Commiting suicide.");
				mSuicide = true;
				stopSelf();
			}
		}
	};
	
	@Override
	public void onCreate() {
        super.onCreate();
        Log.d(TAG,"Started");
        mApplication = (SLApplication)getApplication();
        mServer = new SLServer(this,true);
     // Start up the thread running the service.  Note that we create a
        // separate thread because the service normally runs in the process's
        // main thread, which we don't want to block.  We also make it
        // background priority so CPU-intensive work will not disrupt our UI.
        mIntentFilter = new IntentFilter();
        mIntentFilter.addAction("no.zenvefen.telenor.SLClientService.GOT_METADATA");
        mIntentFilter.addAction("no.zenvefen.telenor.SLApplication.LOGGED_OUT");
        registerReceiver(mReceiver, mIntentFilter);
        HandlerThread thread = new HandlerThread("ServiceStartArguments", Process.THREAD_PRIORITY_BACKGROUND);
        thread.setDaemon(true);
        thread.start();
        
        // getLooper waits until the started thread has prepared its looper, so the handler below
        // always gets a live looper.
        mLooper = thread.getLooper();
        
        mUpdateHandler = new Handler(mLooper) {
            @Override
            public void handleMessage(Message msg) {
               CheckCaching();
            }
        };
    }   
	
	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}
	
	/**
	 * Blocks until the connection type is Wi-Fi, returning true, or until the service is
	 * destroyed, returning false.
	 */
	private boolean keepRunning() {
		long sleepTime;
		int tries = 0;
		while (mKeepRunning) {
			// 2 is the application's WIFI connection type
			if (mApplication.connectionType() == SLApplication.CONNECT_WIFI)
				return true;
			
			// The wait doubles per try (1 s, 2 s, 4 s and so on). tries stops growing at MAX_TRIES
			// + 1, so the wait levels off at 2^6 = 64 s.
			sleepTime = (long)((WAIT_TIME_MS/1000.0) * Math.pow(2.0, tries))*1000;
			Log.d(TAG,"WIFI offline? Sleep and try again in "+(sleepTime/1000)+" second(s).");
			try {	Thread.sleep(sleepTime);
			} catch (InterruptedException e) { e.printStackTrace();}
			if (tries < MAX_TRIES+1)
				++tries;
		}
		return false;
	}
	
	/**
	 * Runs the item up to times + 1 times, which is 6 for MAX_TRIES. It sleeps 1, 2, 4, 8, 16 and
	 * 32 s after successive failures, including after the last one, and after each sleep it may
	 * also block in keepRunning.
	 */
	private void tryTimes(int times, RetryItem abstractRun) {
		double sleepTime;
		
		for (int tries = 0; tries <= times; ++tries) {
			if (abstractRun.run()) {
				break;
			}
			sleepTime = (WAIT_TIME_MS/1000.0) * Math.pow(2.0, tries);
			try { Thread.sleep((long)(sleepTime * 1000)); } catch (InterruptedException e) { e.printStackTrace();}
			if (!keepRunning()) {
				Log.i(TAG,"Conditions for running not met. Breaking");
            	break;
            }
        }    
	} 	
	
	private void CheckCaching() {
		if (!keepRunning()) {
			Log.i(TAG,"Conditions for running not met. Ignoring");
			return;
		}
		Log.d(TAG,"Checking cache");
		final long lastRowId = mApplication.getLastCachedThumbRowId();
		Log.d(TAG,"Last row id is "+lastRowId);
		MetadataDatabaseCache sdb = new MetadataDatabaseCache(PreEmptiveThumbnailCacheUpdater.this);
		
		// Only type 1 rows newer than the saved position, in ascending order, so the position
		// saved at the end is the highest one handled.
		final Cursor c = sdb.getWhere("rowid > ? and type = ?", 
				new String[]{Long.toString(lastRowId),"1"}, null, null,"rowid");
		if (c.getCount() > 0) {
			long[] rowIds = new long[c.getCount()];
			int i = 0;
			while (c.moveToNext()) {
				// The first column is what gets passed to sdb.get and stored as the saved
				// position.
				rowIds[i++] = c.getLong(0);
			}
			c.close();
			
			final long[] caches = rowIds;
			for (i = 0; i < caches.length; ++i) {
				try {
					final long id = caches[i];
					final SLFile file = sdb.get(id);
					final File cacheFile = mApplication.getSmallThumbFile(file.getId());
					if (!cacheFile.exists()) {
						mTempFile = null;
					    tryTimes(MAX_TRIES, new RetryItem() {
					    	public boolean run() {
					    		try {
									// The temp file is made in the cache file's own directory, so
									// the later rename stays inside one directory.
									mTempFile = File.createTempFile("pre_","_emptive",cacheFile.getParentFile());
								} catch (IOException e1) { e1.printStackTrace();}
					    		return mTempFile != null;
					    	}
					    });
					    
					    if (!keepRunning()) {
							Log.i(TAG, "Conditions for running not met. Breaking");
			            	break;
			            }
			            
	    				if (mTempFile == null) {
	    					Log.i(TAG, "Could not make a new tempfile. Breaking");
			            } else {
			            	tryTimes(MAX_TRIES,new RetryItem() {
			            		public boolean run() {
			            			Log.d(TAG, "Caching for row id "+id);
			            			// A 503 loops here after waiting the server's busy retry time,
			            			// without using up one of tryTimes' attempts. Any other
			            			// failure returns false and is retried by tryTimes.
			            			while (keepRunning()) {
			            				int statusCode = 0;
				            			try {
											BufferedOutputStream fos = new BufferedOutputStream(new FileOutputStream(mTempFile));
											statusCode = mServer.getThumb(file.getJobUid(),file.getId(),SLCacheUpdater.ThumbType.SMALL.getWidth(),fos);
											fos.close();
										} catch (FileNotFoundException e) { e.printStackTrace();
										} catch (IOException e) { e.printStackTrace(); 
										} finally {
											// Returning from finally also ends the exception
											// paths. statusCode is still 0 there, so those paths
											// count as a failed attempt.
											if (statusCode == HttpStatus.SC_OK) {
												// The temp file is moved into place only if no cache
												// file appeared meanwhile, and only then is its
												// length added to the counter.
												if (!cacheFile.exists()) {
													mTempFile.renameTo(cacheFile);
													mApplication.addToCounter(cacheFile.length());
												}
												return true;
											} else if (statusCode == HttpStatus.SC_NOT_FOUND) {
												Log.w(TAG,"Thumbnail does not exist on server.");
												return true;
											} else if (statusCode == HttpStatus.SC_SERVICE_UNAVAILABLE) {
												Log.i(TAG,"Got 503. Will sleep for "+SLServer.getBusyRetryTime()+" ms");
												try { Thread.sleep(SLServer.getBusyRetryTime());
												} catch (InterruptedException e) { e.printStackTrace(); }
											} else {
												Log.w(TAG,"Downloading thumbnail failed. (statuscode = "+statusCode+")");
												return false;
											}
										}
			            			}
			            			return false;
			            		}
			            	});
			            }
	    				
	    				try {Thread.sleep(300); } catch (InterruptedException e) { e.printStackTrace();};
					} else {
						Log.d(TAG,"Row id "+id+" allready cached");
					}
		        } catch (Exception e) { e.printStackTrace();}
				if (!keepRunning()) {
					Log.i(TAG, "Conditions for running not met. Breaking");
	            	break;
	            }
			}
			// After a logout the position restarts at 0. Otherwise i is the index the loop stopped
			// at, so rowIds[i-1] is the row before it. For example, with 5 rows and a break on
			// index 2, rowIds[1] is saved and row 2 is checked again next time, where an existing
			// cache file is skipped. A stop on index 0 saves nothing.
			if (mSuicide) {
				mApplication.setLastCachedThumbRowId(0);
			} else if (i > 0) {
				final long newLastRowId = rowIds[i-1];
				mApplication.setLastCachedThumbRowId(newLastRowId);
			}		
		} else {
			Log.d(TAG, "No new id's found");
		}
		Log.d(TAG,"Checking cache done");
	}
		
	@Override
	public void onDestroy() {
		// Cleared before quitting the looper so that a running CheckCaching leaves its waits and
		// loops; quit also drops messages still queued.
		mKeepRunning = false;
		mLooper.quit();
		unregisterReceiver(mReceiver);
	    super.onDestroy();
	}
}
