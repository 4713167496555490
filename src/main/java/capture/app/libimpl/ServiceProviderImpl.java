/*
 * Supplies the Android-backed implementations of the library services that ServiceProvider hands
 * out. Long-lived services are built on first request through double-checked locking. Each sits in
 * a volatile field that is tested once without the inherited lock and again inside it, so
 * concurrent callers share one instance. The remaining methods are plain factories that return a
 * new object on every call. Background work goes to a cached pool or to single-thread executors,
 * and every one of their threads drops to background priority through a thread factory built by
 * createBackgroundThreadFactory.
 */
package capture.app.libimpl;

import android.content.Context;
import android.content.res.AssetManager;
import android.os.Handler;
import android.os.Looper;
import android.os.Process;

import androidx.fragment.app.Fragment;

import capture.app.braze.AndroidRemoteVariablesService;
import capture.app.braze.BrazeDelegateImpl;
import capture.app.libimpl.json.JsonReaderImpl;
import capture.app.libimpl.json.JsonWriterImpl;
import capture.app.libimpl.sqlite.SqliteHandleImpl;
import capture.app.service.CaptureContentObserver;
import capture.app.service.NotificationServiceImpl;
import capture.app.service.PersistentNotificationDelegate;
import capture.app.service.ServiceMessageNotificationServiceImpl;
import capture.app.util.AddPhotosHelper;
import capture.app.util.ChromeCustomTabs;
import capture.app.util.DeleteMediaHelper;
import capture.app.util.EditMediaHelper;
import capture.app.util.ShareMediaHelper;
import capture.lib.AssetStore;
import capture.lib.DialogDisplayer;
import capture.lib.ServiceProvider;
import capture.lib.json.JsonReader;
import capture.lib.json.JsonWriter;
import capture.lib.media.ImageLoader;
import capture.lib.platform.PlatformDelegate;
import capture.lib.services.RemoteCardProvider;
import capture.lib.services.RemoteVariablesService;
import capture.lib.sqlite.SqliteHandle;
import capture.lib.sync.AbstractSyncer;
import capture.lib.util.async.CurrentExecutorSettingThreadFactory;
import capture.lib.util.checksum.BuiltinSha1Checksummer;
import capture.lib.util.checksum.Checksummer;
import capture.lib.util.checksum.DefaultSha1Checksummer;

import com.fasterxml.jackson.core.JsonEncoding;
import com.fasterxml.jackson.core.JsonFactory;
import lombok.SneakyThrows;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.concurrent.Executor;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class ServiceProviderImpl extends ServiceProvider {
	private final Context context;
	private final JsonFactory jsonFactory;
	private final Executor uiThreadExecutor;
	/** worker threads run with background priority */
	private final Executor threadPoolExecutor;
	/**
	 * Lazily created services are volatile so that a reader outside the lock sees a fully
	 * constructed object once the field is non-null.
	 */
	private volatile PlatformDelegate platformDelegate;
	private volatile AssetStore assetStore;
	private volatile BrazeDelegateImpl brazeDelegate;
	private volatile PersistentNotificationDelegate persistentNotificationDelegate;
	private volatile NotificationServiceImpl notificationService;
	private volatile ServiceMessageNotificationServiceImpl serviceMessageNotificationService;
	private volatile CaptureContentObserver contentObserver;
	private volatile ChromeCustomTabs chromeCustomTabs;
	private volatile RemoteVariablesService remoteVariablesService;

	private volatile DeleteMediaHelper deleteMediaHelper;

	public ServiceProviderImpl(Context context) {
		super(new AppSettingsServiceImpl(context));
		this.context = context;
		this.jsonFactory = new JsonFactory();
		this.uiThreadExecutor = new UiThreadExecutor();
		// The factory needs the pool it feeds, but the pool can only be built after the factory,
		// so setExecutor attaches the pool afterwards. A cached pool starts no thread until its
		// first task, so no thread exists before the factory knows its executor.
		CurrentExecutorSettingThreadFactory threadFactory = createBackgroundThreadFactory("worker");
		this.threadPoolExecutor = Executors.newCachedThreadPool(threadFactory);
		threadFactory.setExecutor(threadPoolExecutor);
	}

	@Override
	public PlatformDelegate getPlatformDelegate() {
		// Every lazy getter here follows this pattern: test, lock, test again, then construct and
		// publish through the volatile field.
		if (platformDelegate == null) {
			synchronized (lock) {
				if (platformDelegate == null) {
					platformDelegate = new PlatformDelegateImpl(context, getAppSettingsService());
				}
			}
		}
		return platformDelegate;
	}

	@Override
	public SqliteHandle createSqliteHandle(String file, int fileSize) {
		return SqliteHandleImpl.createSqliteHandle(file, fileSize);
	}

	@Override
	@SneakyThrows
	@SuppressWarnings("resource")
	public JsonReader createJsonReader(InputStream inputStream) {
		// @SneakyThrows lets an IOException from createParser escape undeclared, whereas
		// createJsonWriter declares it.
		return new JsonReaderImpl(jsonFactory.createParser(inputStream));
	}

	@Override
	@SuppressWarnings("resource")
	public JsonWriter createJsonWriter(OutputStream out) throws IOException {
		// Output is always encoded as UTF-8, whatever the caller's stream expects.
		return new JsonWriterImpl(jsonFactory.createGenerator(out, JsonEncoding.UTF8));
	}

	@Override
	public DialogDisplayer createDialogDisplayer() {
		return new AndroidDialogDisplayer(context);
	}

	/**
	 * This overload uses a caller-supplied context, such as an activity, instead of the one this
	 * provider holds. The parameter shadows the field, hence the suppressed warning.
	 */
	public DialogDisplayer createDialogDisplayer(@SuppressWarnings("hiding") Context context) {
		return new AndroidDialogDisplayer(context);
	}

	@Override
	public AssetStore getAssetStore() {
		if (assetStore == null) {
			synchronized (lock) {
				if (assetStore == null) {
					// The store is given this provider, the file cleaner and the shared worker
					// pool. Other members cast the result to AndroidAssetStore, which holds only
					// because this line creates that class.
					assetStore = new AndroidAssetStore(context, this, getFileCleaner(), getThreadPoolExecutor());
				}
			}
		}
		return assetStore;
	}

	@Override
	protected RemoteCardProvider getRemoteCardProvider() {
		return getBrazeDelegate(); // calls synchronized(lock) on this
	}

	@Override
	public BrazeDelegateImpl getBrazeDelegate() {
		if (brazeDelegate == null) {
			synchronized (lock) {
				if (brazeDelegate == null) {
					brazeDelegate = new BrazeDelegateImpl(context);
				}
			}
		}
		return brazeDelegate;
	}

	@Override
	public ImageLoader createImageLoader() {
		return new AndroidImageLoader(context);
	}

	@Override
	public PersistentNotificationDelegate getPersistentNotificationDelegate() {
		if (persistentNotificationDelegate == null) {
			synchronized (lock) {
				if (persistentNotificationDelegate == null) {
					persistentNotificationDelegate = new PersistentNotificationDelegate(context);
				}
			}
		}
		return persistentNotificationDelegate;
	}

	@Override
	public NotificationServiceImpl getNotificationService() {
		if (notificationService == null) {
			synchronized (lock) {
				if (notificationService == null) {
					// This getter calls getPlatformDelegate while holding the lock, and that
					// getter takes the same lock. Java monitors are reentrant, so the nested
					// acquire does not block.
					notificationService = new NotificationServiceImpl(context, getAppSettingsService(), getAnalytics(), getNotificationAnalyticsHelper(), getPlatformDelegate());
				}
			}
		}
		return notificationService;
	}

	@Override
	public ServiceMessageNotificationServiceImpl getServiceMessageNotificationService() {
		if (serviceMessageNotificationService == null) {
			synchronized (lock) {
				if (serviceMessageNotificationService == null) {
					serviceMessageNotificationService = new ServiceMessageNotificationServiceImpl(context, getObjectStore(), getImageFetcher(), getNotificationAnalyticsHelper());
				}
			}
		}
		return serviceMessageNotificationService;
	}

	public AssetManager getAssetManager() {
		return context.getAssets();
	}

	public CaptureContentObserver getContentObserver() {
		if (contentObserver == null) {
			synchronized (lock) {
				if (contentObserver == null) {
					// The handler is bound to the main looper, so the messages it dispatches run
					// on the main thread, whichever thread first calls this getter.
					contentObserver = new CaptureContentObserver(new Handler(Looper.getMainLooper()),
							getAssetLoader(), getStateStore());
				}
			}
		}
		return contentObserver;
	}

	public ChromeCustomTabs getChromeCustomTabs() {
		if (chromeCustomTabs == null) {
			synchronized (lock) {
				if (chromeCustomTabs == null) {
					chromeCustomTabs = new ChromeCustomTabs(getAnalytics());
				}
			}
		}
		return chromeCustomTabs;
	}

	public AddPhotosHelper createAddPhotosHelper(Fragment fragment) {
		// Each call makes a new helper tied to the given fragment, but it shares the lazily built
		// platform delegate, the asset store and the worker pool with every other helper.
		return new AddPhotosHelper(createDialogDisplayer(), getPlatformDelegate(),
				fragment, getAssetLoader(), getObjectStore(), (AndroidAssetStore)getAssetStore(),
				getChangeInserter(), getThreadPoolExecutor());
	}

	public ShareMediaHelper createShareMediaHelper(Context context) {
		return new ShareMediaHelper(context, getAssetStore(), getObjectStore(), getThreadPoolExecutor());
	}

	public EditMediaHelper createEditMediaHelper(Context context) {
		return new EditMediaHelper(context, getAssetStore(), getObjectStore(), getThreadPoolExecutor(),
				getAssetLoader());
	}

	public DeleteMediaHelper getDeleteMediaHelper() {
		if (deleteMediaHelper == null) {
			synchronized (lock) {
				if (deleteMediaHelper == null) {
					// The cast depends on getAssetStore having created an AndroidAssetStore.
					deleteMediaHelper = new DeleteMediaHelper((AndroidAssetStore) getAssetStore());
				}
			}
		}
		return deleteMediaHelper;
	}

	/** a thread outside the threadPoolExecutor */
	@Override
	public Executor getUiThreadExecutor() {
		return uiThreadExecutor;
	}

	/** worker threads run with background priority */
	@Override
	public Executor getThreadPoolExecutor() {
		return threadPoolExecutor;
	}

	@Override
	public Executor createSingleThreadExecutor(String name) {
		// Each call builds a separate one-thread executor with its own named factory. As in the
		// constructor, the factory learns its executor before any task can start a thread.
		CurrentExecutorSettingThreadFactory threadFactory = createBackgroundThreadFactory(name);
		ExecutorService result = Executors.newSingleThreadExecutor(threadFactory);
		threadFactory.setExecutor(result);
		return result;
	}

	@Override
	public RemoteVariablesService getRemoteVariablesService() {
		if (remoteVariablesService == null) {
			synchronized (lock) {
				if (remoteVariablesService == null) {
					// This service is created after the Braze delegate and the other services it
					// depends on, all of which are fetched while this thread holds the lock.
					remoteVariablesService = new AndroidRemoteVariablesService(getBrazeDelegate(), getObjectStore(),
							getAppSettingsService(), getBackendChangeDownloader());
				}
			}
		}
		return remoteVariablesService;
	}

	private CurrentExecutorSettingThreadFactory createBackgroundThreadFactory(String name) {
		return new CurrentExecutorSettingThreadFactory(name) {

			@Override
			public void setupCurrentThread() {
				// Process.setThreadPriority with a single argument changes the calling thread, so
				// this call has to run on each new thread itself and not on the thread that
				// creates it.
				Process.setThreadPriority(Process.THREAD_PRIORITY_BACKGROUND);
			}
		};
	}

	@Override
	public Checksummer createSha1Checksummer() {
		// BuiltinSha1Checksummer is preferred. DefaultSha1Checksummer is used only if constructing
		// the builtin one throws a RuntimeException.
		try {
			return new BuiltinSha1Checksummer();
		} catch (RuntimeException e) {
			return new DefaultSha1Checksummer();
		}
	}

	@Override
	public Checksummer createSha1Checksummer(byte[] secret) {
		// When a secret is given, only DefaultSha1Checksummer is used, with no builtin attempt.
		return new DefaultSha1Checksummer(secret);
	}

	@Override
	public AbstractSyncer createFileUploader(AbstractSyncer.Delegate delegate) {
		// The uploader and the downloader are the same class built the same way; only the delegate
		// supplied by the caller differs.
		return new AndroidFileTransferer(delegate, context);
	}

	@Override
	public AbstractSyncer createFileDownloader(AbstractSyncer.Delegate delegate) {
		return new AndroidFileTransferer(delegate, context);
	}

}
