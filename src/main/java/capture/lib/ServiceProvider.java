/*
 * Builds and hands out, for one login, the app's shared services, stores, executors and API
 * clients, and builds a fresh binder for each view the platform layer passes in. Shared objects
 * are created on first request under one lock and cached in volatile fields. Each getter calls the
 * getters of its own dependencies, so the first request for a deep service such as SyncService can
 * build much of the graph. A platform subclass supplies executors, dialog displayers, image
 * loaders and delegates through the abstract methods. The login serial read at construction names
 * the per-login database files, and the default ServiceInfo, overridden per album or job, picks
 * the hosts each API client uses.
 */
package capture.lib;

import capture.lib.analytics.Analytics;
import capture.lib.analytics.AnalyticsTracker;
import capture.lib.analytics.BackendAnalytics;
import capture.lib.analytics.BrazeAnalyticsDelegate;
import capture.lib.analytics.BrazeService;
import capture.lib.analytics.NotificationAnalyticsHelper;
import capture.lib.analytics.SimpleAnalytics;
import capture.lib.deeplink.DeeplinkResolver;
import capture.lib.json.JsonReaderFactory;
import capture.lib.json.JsonWriterFactory;
import capture.lib.logger.Logger;
import capture.lib.media.ImageFetcher;
import capture.lib.media.ImageLoader;
import capture.lib.objectstore.ObjectStore;
import capture.lib.objectstore.StoredObject;
import capture.lib.objectstore.objects.AlbumObject;
import capture.lib.platform.AppSettingsService;
import capture.lib.platform.PlatformDelegate;
import capture.lib.redux.ReduxStore;
import capture.lib.redux.Selector;
import capture.lib.redux.UpdateCoordinator;
import capture.lib.serverapi.ApiClient;
import capture.lib.serverapi.ApiClientFactory;
import capture.lib.serverapi.ApiClientHelper;
import capture.lib.serverapi.BackendChangeDownloader;
import capture.lib.serverapi.DefaultApiClient;
import capture.lib.serverapi.SearchApiClient;
import capture.lib.serverapi.SearchApiClientImpl;
import capture.lib.serverapi.ServiceInfo;
import capture.lib.services.AccountService;
import capture.lib.services.AlbumsService;
import capture.lib.services.CardService;
import capture.lib.services.CofferService;
import capture.lib.services.CollectionService;
import capture.lib.services.DeletedAssetCleanerService;
import capture.lib.services.DeviceService;
import capture.lib.services.FreeUpSpaceService;
import capture.lib.services.InitService;
import capture.lib.services.InstantsService;
import capture.lib.services.LogDumpService;
import capture.lib.services.NotificationService;
import capture.lib.services.PersistentNotificationService;
import capture.lib.services.RemoteCardProvider;
import capture.lib.services.RemoteCardService;
import capture.lib.services.RemoteVariablesService;
import capture.lib.services.ServiceMessageNotificationService;
import capture.lib.services.SettingsService;
import capture.lib.services.ThumbPreCacheService;
import capture.lib.services.TimelineService;
import capture.lib.services.UndoService;
import capture.lib.services.UrlService;
import capture.lib.services.cache.CacheService;
import capture.lib.services.cache.TextCacheService;
import capture.lib.sqlite.SqliteException;
import capture.lib.sqlite.SqliteHandleFactory;
import capture.lib.state.State;
import capture.lib.state.StateStore;
import capture.lib.state.TimelineState;
import capture.lib.state.derived.BackendCardsUpdater;
import capture.lib.state.derived.ClientExperimentUpdater;
import capture.lib.state.derived.FastScrollerTripsUpdater;
import capture.lib.state.derived.ServiceStatusDialogUpdater;
import capture.lib.state.derived.SettingSelector;
import capture.lib.state.derived.TimelineFiltersUpdater;
import capture.lib.state.derived.cards.CardNotificationUpdater;
import capture.lib.sync.ChangeInserter;
import capture.lib.sync.SyncService;
import capture.lib.util.ClientStatsReporter;
import capture.lib.util.ClientStatsReporterFactory;
import capture.lib.util.CrashlyticsUpdater;
import capture.lib.util.FileCleaner;
import capture.lib.util.LogoutPerformer;
import capture.lib.util.async.AsyncResult;
import capture.lib.util.checksum.ChecksummerFactory;
import capture.lib.views.album.AlbumBinder;
import capture.lib.views.album.AlbumView;
import capture.lib.views.album.SelectForAlbumBinder;
import capture.lib.views.album.SelectForAlbumView;
import capture.lib.views.album.ShareAlbumBinder;
import capture.lib.views.album.ShareAlbumView;
import capture.lib.views.album.SharingOptionsBinder;
import capture.lib.views.album.SharingOptionsView;
import capture.lib.views.album.comments.CommentListBinder;
import capture.lib.views.album.comments.CommentListView;
import capture.lib.views.album.userlistdialog.UserListDialogBinder;
import capture.lib.views.album.userlistdialog.UserListDialogView;
import capture.lib.views.albumlist.AlbumListBinder;
import capture.lib.views.albumlist.AlbumListView;
import capture.lib.views.cards.CardListBinder;
import capture.lib.views.cards.CardListView;
import capture.lib.views.coffer.CofferMoveBinder;
import capture.lib.views.coffer.CofferMoveItemPreviewBinder;
import capture.lib.views.coffer.CofferMoveItemPreviewView;
import capture.lib.views.coffer.CofferMoveView;
import capture.lib.views.collections.CollectionBinder;
import capture.lib.views.collections.CollectionView;
import capture.lib.views.collections.HighlightsBinder;
import capture.lib.views.collections.HighlightsView;
import capture.lib.views.download.DownloadErrorsBinder;
import capture.lib.views.download.DownloadErrorsView;
import capture.lib.views.gamified.GamifiedOnboardingBinder;
import capture.lib.views.gamified.GamifiedOnboardingView;
import capture.lib.views.inapppurchase.InAppPurchaseBinder;
import capture.lib.views.inapppurchase.InAppPurchaseView;
import capture.lib.views.inapppurchase.StorageBreakdownBinder;
import capture.lib.views.inapppurchase.StorageBreakdownView;
import capture.lib.views.me.MeBinder;
import capture.lib.views.me.MeView;
import capture.lib.views.me.ProfileBinder;
import capture.lib.views.me.ProfileView;
import capture.lib.views.me.UpdateAccountPhotoHelper;
import capture.lib.views.misc.BaseAddPhotosHelper;
import capture.lib.views.misc.LocationAccessBinder;
import capture.lib.views.misc.LocationAccessView;
import capture.lib.views.misc.SelectableShareMediaBinder;
import capture.lib.views.misc.SelectableShareMediaView;
import capture.lib.views.misc.ShareMediaBinder;
import capture.lib.views.misc.ShareMediaView;
import capture.lib.views.misc.SnackbarBinder;
import capture.lib.views.misc.SnackbarView;
import capture.lib.views.misc.preview.FullscreenPreviewBinder;
import capture.lib.views.misc.preview.FullscreenPreviewView;
import capture.lib.views.misc.share.AddOwnerAndAlbumNamesBinder;
import capture.lib.views.misc.share.AddOwnerAndAlbumNamesView;
import capture.lib.views.misc.share.ShareDialogBinder;
import capture.lib.views.misc.share.ShareDialogView;
import capture.lib.views.onboarding.ConsentOverlayBinder;
import capture.lib.views.onboarding.ConsentOverlayView;
import capture.lib.views.onboarding.GenericFullscreenMessage1Binder;
import capture.lib.views.onboarding.GenericFullscreenMessage1View;
import capture.lib.views.onboarding.LocationBasedUploadingInfoBinder;
import capture.lib.views.onboarding.LocationBasedUploadingInfoView;
import capture.lib.views.onboarding.LoginBinder;
import capture.lib.views.onboarding.LoginHelper;
import capture.lib.views.onboarding.LoginView;
import capture.lib.views.onboarding.OnboardingBinder;
import capture.lib.views.onboarding.OnboardingView;
import capture.lib.views.onboarding.PhotosPermissionsInfoBinder;
import capture.lib.views.onboarding.PhotosPermissionsInfoView;
import capture.lib.views.onboarding.PostLoginChooseSubscriptionBinder;
import capture.lib.views.onboarding.PostLoginChooseSubscriptionView;
import capture.lib.views.onboarding.PostLoginFacialGroupingBinder;
import capture.lib.views.onboarding.PostLoginFacialGroupingView;
import capture.lib.views.onboarding.PostLoginHelpMeChooseBinder;
import capture.lib.views.onboarding.PostLoginHelpMeChooseView;
import capture.lib.views.onboarding.PostLoginNetworkConnectionBinder;
import capture.lib.views.onboarding.PostLoginNetworkConnectionView;
import capture.lib.views.onboarding.PostLoginNoSubscriptionBinder;
import capture.lib.views.onboarding.PostLoginNoSubscriptionView;
import capture.lib.views.onboarding.PostLoginNotificationsPermissionBinder;
import capture.lib.views.onboarding.PostLoginNotificationsPermissionView;
import capture.lib.views.onboarding.PostLoginPhotosAccessBinder;
import capture.lib.views.onboarding.PostLoginPhotosAccessView;
import capture.lib.views.onboarding.PostLoginSettingsBinder;
import capture.lib.views.onboarding.PostLoginSettingsView;
import capture.lib.views.onboarding.PostLoginSubscribeToCaptureBinder;
import capture.lib.views.onboarding.PostLoginSubscribeToCaptureView;
import capture.lib.views.onboarding.PostLoginTutorialBinder;
import capture.lib.views.onboarding.PostLoginTutorialView;
import capture.lib.views.onboarding.UserSunsetFullscreenMessageBinder;
import capture.lib.views.onboarding.UserSunsetFullscreenMessageView;
import capture.lib.views.photos.GalleryBinder;
import capture.lib.views.photos.GalleryView;
import capture.lib.views.photos.InstantsBinder;
import capture.lib.views.photos.InstantsView;
import capture.lib.views.photos.PhotosBinder;
import capture.lib.views.photos.PhotosView;
import capture.lib.views.photos.SearchLipBinder;
import capture.lib.views.photos.SelectExternalView;
import capture.lib.views.photos.SelectMediaBinder;
import capture.lib.views.photos.filter.FilterBinder;
import capture.lib.views.photos.filter.MultiFilterView;
import capture.lib.views.photos.filter.SearchLipView;
import capture.lib.views.photos.filter.SingleFilterBinder;
import capture.lib.views.photos.filter.SingleFilterView;
import capture.lib.views.settings.AboutBinder;
import capture.lib.views.settings.AboutView;
import capture.lib.views.settings.BetaSignupBinder;
import capture.lib.views.settings.BetaSignupView;
import capture.lib.views.settings.DeviceFoldersBinder;
import capture.lib.views.settings.DeviceFoldersView;
import capture.lib.views.settings.FreeUpSpaceCategoriesBinder;
import capture.lib.views.settings.FreeUpSpaceCategoriesView;
import capture.lib.views.settings.FreeUpSpaceItemPreviewBinder;
import capture.lib.views.settings.FreeUpSpaceItemPreviewView;
import capture.lib.views.settings.FreeUpSpaceSelectionBinder;
import capture.lib.views.settings.FreeUpSpaceSelectionView;
import capture.lib.views.settings.HelpAndSupportBinder;
import capture.lib.views.settings.HelpAndSupportView;
import capture.lib.views.settings.SettingsBinder;
import capture.lib.views.settings.SettingsView;
import capture.lib.views.settings.secret.RemoteVariablesBinder;
import capture.lib.views.settings.secret.SecretSettingsView;
import capture.lib.views.slideshow.SlideshowBinder;
import capture.lib.views.slideshow.SlideshowType;
import capture.lib.views.slideshow.SlideshowView;
import capture.lib.views.slideshow.info.PhotoInfoBinder;
import capture.lib.views.slideshow.info.PhotoInfoView;
import capture.lib.views.tabs.TabBarBinder;
import capture.lib.views.tabs.TabBarView;
import capture.lib.views.tabs.TabsBinder;
import capture.lib.views.tabs.TabsView;
import capture.lib.views.updates.UpdatesBinder;
import capture.lib.views.updates.UpdatesView;
import capture.lib.views.upload.ErrorListBinder;
import capture.lib.views.upload.ErrorListView;
import capture.lib.views.upload.SecretUploadStatusBinder;
import capture.lib.views.upload.SecretUploadStatusView;
import capture.lib.views.upload.UploadsBinder;
import capture.lib.views.upload.UploadsView;

import com.google.common.collect.ImmutableSet;
import com.google.j2objc.annotations.ObjectiveCName;

import java.io.File;
import java.lang.ref.WeakReference;
import java.net.URL;
import java.util.concurrent.Executor;

/**
 * Implements several factory and delegate interfaces so that it can pass itself, as this, into the
 * objects it builds. Those objects can then ask it for SQLite handles, JSON readers and writers,
 * API clients, checksummers, deeplink resolvers and stats reporters without holding a reference to
 * each concrete service. Several constructors below take this more than once, once for each
 * interface role they need.
 */
public abstract class ServiceProvider implements SqliteHandleFactory, JsonReaderFactory, JsonWriterFactory,
    ApiClientFactory, ChecksummerFactory, DeeplinkResolver.DeeplinkResolverFactory, ClientStatsReporterFactory,
    SyncService.Delegate
{
  /**
   * The only monitor for all lazy initialization in this class. Each constructor runs while the
   * lock is held, so a getter on another thread waits even for an unrelated service. Java monitors
   * are reentrant, so a getter that calls other getters inside its synchronized block does not
   * deadlock on its own thread. For the same reason, dependencies must not loop back to a getter
   * whose object is still being built, because that getter would still see its field as null and
   * build a second instance.
   */
  protected final Object lock = new Object();

  /**
   * Read once in the constructor and never changed, so one provider instance always points at the
   * same generation of database files. When no serial has been stored it is 0, which gives names
   * such as objectstore_gen0.db.
   */
  protected final int serial;    // Login serial; part of the database file names.

  /**
   * Holds the proxy built in the constructor, not the object the caller passed in.
   * getAppSettingsService and every dependency built here receive this proxy.
   */
  protected final AppSettingsService appSettingsService;

  /**
   * Each cached field stays null until its getter first runs. They are volatile so that the
   * unlocked first check in a getter sees either null or a reference published after its
   * constructor has returned. It can never see a partly built object.
   */
  private volatile ObjectStore objectStore;
  private volatile CacheService cacheService;
  private volatile TextCacheService textCacheService;
  private volatile ThumbPreCacheService thumbPreCacheService;

  /**
   * Single-thread executor named "database", created on first use and handed to the ObjectStore.
   * All work the store submits to it therefore runs one task at a time, in order.
   */
  private volatile Executor databaseExecutor;
  private volatile SyncService syncService;
  private volatile StateStore stateStore;
  private volatile FileCleaner fileCleaner;
  private volatile DeletedAssetCleanerService deletedAssetCleanerService;
  private volatile Analytics analytics;
  private volatile BrazeService brazeService;
  private volatile AnalyticsTracker analyticsTracker;
  private volatile BackendAnalytics backendAnalytics;
  private volatile UpdateCoordinator updateCoordinator;
  private volatile ImageFetcher imageFetcher;
  private volatile AlbumsService albumsService;
  private volatile InstantsService instantsService;
  private volatile CollectionService collectionService;
  private volatile AccountService accountService;
  private volatile TimelineService timelineService;
  private volatile FastScrollerTripsUpdater fastScrollerTripsUpdater;
  private volatile ClientExperimentUpdater clientExperimentUpdater;
  private volatile TimelineFiltersUpdater timelineFiltersUpdater;
  private volatile BackendCardsUpdater backendCardsUpdater;
  private volatile FreeUpSpaceService freeUpSpaceService;
  private volatile UndoService undoService;
  private volatile SettingsService settingsService;
  private volatile ChangeInserter changeInserter;
  private volatile DeviceService deviceService;
  private volatile InitService initService;
  private volatile CardService cardService;
  private volatile UrlService urlService;
  private volatile RemoteCardService remoteCardService;
  private volatile LogDumpService logDumpService;
  private volatile CrashlyticsUpdater crashlyticsUpdater;
  private volatile LifecycleManager lifecycleManager;
  private volatile DeeplinkResolver deeplinkResolver;
  private volatile PersistentNotificationService persistentNotificationService;
  private volatile NotificationAnalyticsHelper notificationAnalyticsHelper;
  private volatile ServiceStatusDialogUpdater serviceStatusDialogUpdater;
  private volatile BackendChangeDownloader backendChangeDownloader;
  private volatile AssetLoader assetLoader;
  private volatile CofferService cofferService;

  /**
   * Process-wide switches shared by every ServiceProvider instance. They are neither volatile nor
   * guarded by the lock, so they should be set during startup, before other threads read them.
   */
  private static boolean DEBUG_BUILD = false;
  public static boolean isDebugBuild() { return DEBUG_BUILD; }
  public static void setDebugBuild(boolean debugBuild) { DEBUG_BUILD = debugBuild; }

  /**
   * Same kind of process-wide static switch as DEBUG_BUILD: it defaults to false and is read and
   * written without synchronization.
   */
  private static boolean LIGHT_MODE = false;
  public static boolean isLightMode() { return LIGHT_MODE; }
  public static void setLightMode(boolean lightMode) { LIGHT_MODE = lightMode; }

  /**
   * Creation is cheap: only the settings proxy and the serial are set up here. Every service,
   * store and executor is built later, on its first request.
   */
  protected ServiceProvider(AppSettingsService appSettingsService)
  {
    // Wraps the caller's settings service in ProxyAppSettingsService. Every later read and write
    // made through this provider, and through the objects it builds, goes through the proxy.
    this.appSettingsService = new AppSettingsService.ProxyAppSettingsService(appSettingsService);
    // Read from the caller's object rather than the proxy, with 0 as the default when the
    // "loginSerial" key is absent. This value fixes the object store and cache database file names
    // for the life of this provider.
    this.serial = appSettingsService.getInt("loginSerial", 0);
    Logger.debug("Creating service provider with serial " + this.serial);
  }

  /**
   * Called once for each dedicated thread this class needs: "database", "cache-read",
   * "cache-write", "text-cache", "analytics" and "read-only-database". Each result is kept in a
   * field or passed straight to a single consumer. Tasks sent to one of these executors should run
   * in submission order, which the database and cache services rely on.
   */
  public abstract Executor createSingleThreadExecutor(String name);
  /**
   * Called by each factory and constructor that needs a dialog displayer, with no caching here.
   * Cached services such as FreeUpSpaceService, BackendAnalytics, DeeplinkResolver and
   * ServiceStatusDialogUpdater keep the displayer they received the first time for as long as they
   * live.
   */
  public abstract DialogDisplayer createDialogDisplayer();
  /**
   * Called once for TimelineService and once for ImageFetcher, so those two hold whatever separate
   * loader objects the subclass returns.
   */
  public abstract ImageLoader createImageLoader();
  public abstract ServiceMessageNotificationService getServiceMessageNotificationService();
  public abstract PlatformDelegate getPlatformDelegate();
  public abstract RemoteVariablesService getRemoteVariablesService();
  /**
   * Distinct from getThreadPoolExecutor: the UI executor goes to SyncService, UpdateCoordinator
   * and the binders that must deliver results back to the UI thread.
   */
  public abstract Executor getUiThreadExecutor();
  public abstract Executor getThreadPoolExecutor();
  public abstract PersistentNotificationService.Delegate getPersistentNotificationDelegate();
  public abstract NotificationService getNotificationService();
  public abstract BrazeAnalyticsDelegate getBrazeDelegate();
  public abstract AssetStore getAssetStore();
  /**
   * Protected rather than public because only getRemoteCardService uses it, when it builds the
   * RemoteCardService.
   */
  protected abstract RemoteCardProvider getRemoteCardProvider();

  /**
   * Joins the platform files directory with the login serial. For example, a files directory
   * "/data/files" and serial 2 give "/data/files/objectstore_gen2.db". The result is computed
   * again on each call, but ObjectStore reads it only once.
   */
  protected String getObjectStoreDatabasePath()
  {
    return getPlatformDelegate().getFilesDir() + "/objectstore_gen" + serial + ".db";
  }

  /**
   * Builds a per-serial path under the cache directory rather than the files directory, and makes
   * sure the file exists before CacheService opens it.
   */
  protected String getCacheDatabasePath()
  {
    String filename = getPlatformDelegate().getCacheDir() + "/cache_gen" + serial + ".db";

    // Create the cache DB right away when it does not exist yet.
    File file = new File(filename);
    // Checks only whether the file exists. An existing file is returned unchanged, whatever its
    // contents.
    if (!file.exists()) {
      Logger.info("Cache DB does not exist; creating");
      try {
        // Opens a SQLite handle on the path with the argument shown and closes it at once. The
        // only lasting effect is the database file left on disk.
        createSqliteHandle(filename, 5).close();
      } catch (SqliteException e) {
        // Failure is only logged: the path is still returned, and CacheService is built on it as
        // if creation had worked.
        Logger.exception(e, "Error creating cache DB");
      }
    }

    return filename;
  }

  /**
   * Unlike the other two database paths, this one has no login serial, so each login generation
   * shares one text cache file in the cache directory.
   */
  protected String getTextCacheDatabasePath()
  {
    return getPlatformDelegate().getCacheDir() + "/textcache.db";
  }

  /**
   * Resolves the hosts for a job. With no job entry, or a job with no owner, it returns the
   * account's default ServiceInfo. Otherwise each host the entry sets replaces the default one,
   * while the API key and auth token always come from the defaults.
   */
  private ServiceInfo getServiceInfo(ApiClient.JobEntry jobEntry)
  {
    ServiceInfo defaultServiceInfo = getDefaultServiceInfo();

    // Both null checks must come before any field access on jobEntry. A null owner means the job
    // is treated as the account's own.
    if (jobEntry == null || jobEntry.owner == null) {
      return defaultServiceInfo;
    } else {
      // Merges host by host. For example, an entry with only thumbHost set keeps the default app,
      // video, search and download hosts and takes the entry's thumb host. The stored password
      // always comes from the entry, and the constant 1 is used where the fallback default below
      // uses 0.
      return new ServiceInfo(defaultServiceInfo.apiKey,
                             jobEntry.appHost != null ? jobEntry.appHost : defaultServiceInfo.appHost,
                             jobEntry.thumbHost != null ? jobEntry.thumbHost : defaultServiceInfo.thumbHost,
                             jobEntry.videoHost != null ? jobEntry.videoHost : defaultServiceInfo.videoHost,
                             jobEntry.searchHost != null ? jobEntry.searchHost : defaultServiceInfo.searchHost,
                             jobEntry.downloadHost != null ? jobEntry.downloadHost : defaultServiceInfo.downloadHost,
                             1,
                             defaultServiceInfo.authToken,
                             jobEntry.storedPassword);
    }
  }

  /**
   * The StoredObject counterpart of the job-entry version. Only objects that pass the type and
   * owner checks below get their hosts overridden. Every other object, and null, falls back to the
   * default ServiceInfo.
   */
  public ServiceInfo getServiceInfo(StoredObject storedObject)
  {
    ServiceInfo defaultServiceInfo = getDefaultServiceInfo();

    // Falls back to the defaults for null, for any object type other than 3, and for an owner
    // equal to 3. Only objects with type code 3 and a different owner reach the cast.
    if (storedObject == null || storedObject.getObjectType() != 3
                             || storedObject.owner == 3L) {
      return defaultServiceInfo;
    } else {
      // Relies on every stored object with type code 3 being an AlbumObject; a different class
      // here would throw ClassCastException.
      AlbumObject albumObject = (AlbumObject) storedObject;
      // Uses the same merge rule as the job-entry version, but reads the hosts and stored password
      // from the album instead. Missing album hosts fall back to the defaults one by one.
      return new ServiceInfo(defaultServiceInfo.apiKey,
                             albumObject.appHost != null ? albumObject.appHost : defaultServiceInfo.appHost,
                             albumObject.thumbHost != null ? albumObject.thumbHost : defaultServiceInfo.thumbHost,
                             albumObject.videoHost != null ? albumObject.videoHost : defaultServiceInfo.videoHost,
                             albumObject.searchHost != null ? albumObject.searchHost : defaultServiceInfo.searchHost,
                             albumObject.downloadHost != null ? albumObject.downloadHost : defaultServiceInfo.downloadHost,
                             1,
                             defaultServiceInfo.authToken,
                             albumObject.storedPassword);
    }
  }

  /**
   * Reads the current state on each call rather than caching it, so a new serviceInfo placed in
   * the settings state applies to clients created after that point. Clients already built keep
   * what they got.
   */
  private ServiceInfo getDefaultServiceInfo()
  {
    State state = getStateStore().getState();
    ServiceInfo defaultServiceInfo = state.settings.serviceInfo;
    // A non-null appHost is the only test for whether the stored settings are usable; the other
    // fields of the stored info are not checked.
    if (defaultServiceInfo.appHost != null) {
      return defaultServiceInfo;
    }

    // This fallback uses the platform's API key, fixed host names, 0 in the position where
    // overrides use 1, and a null auth token and stored password. No host overrides apply to it.
    String apiKey = getPlatformDelegate().getApiKey();
    return new ServiceInfo(apiKey, "a0.photos.example", "t0.photos.example", "v0.photos.example",
                           "search.photos.example", "d0.photos.example", 0, null, null);
  }

  /**
   * Each API client and search client gets its own helper built from the same ServiceInfo it is
   * given, so the two always agree on hosts and credentials.
   */
  private ApiClientHelper createApiClientHelper(ServiceInfo serviceInfo)
  {
    return new ApiClientHelper(serviceInfo, this, getPlatformDelegate());
  }

  /**
   * Builds a new DefaultApiClient on each call. It takes the settings object found in the state at
   * that moment, so later changes to settings are not seen through that argument. Getting the
   * logout performer and analytics here may build InitService and the analytics graph on first
   * use.
   */
  public ApiClient createApiClient(ServiceInfo serviceInfo)
  {
    return new DefaultApiClient(serviceInfo, this, getPlatformDelegate(),
                                getLogoutPerformer(), getAnalytics(), createApiClientHelper(serviceInfo),
                                getAppSettingsService(),
                                getStateStore().getState().settings);
  }

  /**
   * Always targets the account's default hosts and credentials, whatever album or job is involved.
   */
  @Override
  public ApiClient createAccountApiClient()
  {
    return createApiClient(getDefaultServiceInfo());
  }

  /**
   * Delegates to the job-entry resolver, so a null entry or an entry without an owner gives a
   * default-host client.
   */
  @Override
  public ApiClient createApiClient(ApiClient.JobEntry jobEntry)
  {
    return createApiClient(getServiceInfo(jobEntry));
  }

  /**
   * Delegates to the StoredObject resolver, so only objects that pass its album checks get
   * album-specific hosts.
   */
  @Override
  public ApiClient createApiClient(StoredObject storedObject)
  {
    return createApiClient(getServiceInfo(storedObject));
  }

  /**
   * Shares the same ServiceInfo and helper rules as createApiClient, but builds a
   * SearchApiClientImpl, which needs neither the logout performer nor the analytics.
   */
  private SearchApiClient createSearchApiClient(ServiceInfo serviceInfo) {
    return new SearchApiClientImpl(serviceInfo, this, createApiClientHelper(serviceInfo));
  }

  @Override
  public SearchApiClient createSearchApiClient()
  {
    return createSearchApiClient(getDefaultServiceInfo());
  }

  /**
   * Album-scoped search uses the StoredObject resolver, so search requests for a qualifying album
   * go to that album's search host when it sets one.
   */
  @Override
  public SearchApiClient createSearchApiClient(StoredObject storedObject)
  {
    return createSearchApiClient(getServiceInfo(storedObject));
  }

  /**
   * Builds a new reporter on each call. It passes this twice, once for each provider interface the
   * reporter's constructor takes, and may build the asset loader graph on first use.
   */
  @Override
  public ClientStatsReporter createClientStatsReporter()
  {
    return new ClientStatsReporter(getStateStore(),
        this,
        getPlatformDelegate(),
        getThreadPoolExecutor(),
        this,
        getUpdateCoordinator(),
        getAssetLoader());
  }

  /**
   * Returns how many jobs of a category may run at once. The two feature flags are read from the
   * state on each call, so changing a flag changes the limit for the next query without rebuilding
   * anything.
   */
  @Override
  public int getMaximumConcurrencyForCategory(int category)
  {
    // Worked cases: category 6 or 11 gives 2 when "upload_files_in_parallel" is on and 1 when it
    // is off. Category 4 or 9 follows "dedup_files_in_parallel" the same way.
    switch (category) {
    case 6:
    case 11:
      return getStateStore().getState().settings.featureFlags.hasFeature("upload_files_in_parallel") ?
          2 : 1;

    case 4:
    case 9:
      return getStateStore().getState().settings.featureFlags.hasFeature("dedup_files_in_parallel") ?
          2 : 1;

    // Categories 3 and 8 always allow 2, whatever the flags say.
    case 3:
      return 2;

    case 8:
      return 2;

    // Any category not listed, including negative or unknown values, is limited to 1.
    default:
      return 1;
    }
  }

  /**
   * Uses the lazy pattern shared by the cached getters here: an unlocked null check, then a second
   * check under the lock, then construction and assignment. InitService takes only this, so
   * building it pulls in nothing else until InitService itself calls back into the provider.
   */
  public InitService getInitService()
  {
    // The fast path: once the field is set, callers return without taking the lock.
    if (initService == null) {
      synchronized (lock) {
        // Checked again because another thread may have built the object while this thread waited
        // for the lock.
        if (initService == null) {
          // The field is assigned only after the constructor returns, so other threads never see a
          // partly built object through the volatile field.
          initService = new InitService(this);
        }
      }
    }
    return initService;
  }

  /**
   * The logout performer is the cached InitService itself, so login, settings and API-client
   * logout paths all act on that one instance.
   */
  public LogoutPerformer getLogoutPerformer()
  {
    return getInitService();
  }


  /**
   * Builds a new LoginHelper on each call, and it is not cached. OnboardingBinder and LoginBinder
   * each get their own, while all the services passed in are the shared cached ones. this is
   * passed twice for the helper's two provider roles.
   */
  public LoginHelper createLoginHelper()
  {
    return new LoginHelper(getPlatformDelegate(),
                           getStateStore(), getSettingsService(), getThreadPoolExecutor(),
                           getCardService(),
                           getAnalytics(), this, this,
                           getAppSettingsService(), getInitService(), getDeviceService(),
                           getBackendChangeDownloader());
  }

  /**
   * Building the asset loader first builds the asset store access, state store, change inserter,
   * object store, settings, text cache, card service, analytics and update coordinator. Its first
   * call is therefore expensive and takes the lock for that whole time.
   */
  public AssetLoader getAssetLoader()
  {
    if (assetLoader == null) {
      synchronized (lock) {
        if (assetLoader == null) {
          assetLoader = new AssetLoader(getAssetStore(),
                                        getStateStore(),
                                        getChangeInserter(),
                                        getObjectStore(),
                                        getThreadPoolExecutor(),
                                        getSettingsService(),
                                        getPlatformDelegate(),
                                        getTextCacheService(),
                                        getAppSettingsService(),
                                        getCardService(),
                                        getAnalytics(),
                                        this,
                                        getUpdateCoordinator());
        }
      }
    }
    return assetLoader;
  }

  /**
   * Depends on the sync service, asset loader, account service and client experiment updater,
   * among others. The first call here usually builds most of the shared services.
   */
  public BackendChangeDownloader getBackendChangeDownloader()
  {
    if (backendChangeDownloader == null) {
      synchronized (lock) {
        if (backendChangeDownloader == null) {
          backendChangeDownloader = new BackendChangeDownloader(
              this,
              getChangeInserter(),
              getObjectStore(), getStateStore(),
              getSyncService(),
              getThreadPoolExecutor(), getSettingsService(),
              getAssetLoader(),
              getAccountService(),
              getAnalytics(),
              getClientExperimentUpdater());
        }
      }
    }
    return backendChangeDownloader;
  }

  /**
   * Takes a new image loader from createImageLoader at construction time, and the undo service,
   * which in turn builds the albums service.
   */
  public TimelineService getTimelineService()
  {
    if (timelineService == null) {
      synchronized (lock) {
        if (timelineService == null) {
          timelineService = new TimelineService(getStateStore(), getObjectStore(), getAssetStore(),
                                                getSyncService(), getUndoService(),
                                                getThreadPoolExecutor(), getBackendChangeDownloader(),
                                                getUpdateCoordinator(), getAppSettingsService(), this,
                                                createImageLoader(), getCardService(),
                                                getBackendAnalytics());
        }
      }
    }
    return timelineService;
  }

  /**
   * Builds a light service that needs only the state store, object store, this as a factory and
   * the thread pool.
   */
  public InstantsService getInstantsService()
  {
    if (instantsService == null) {
      synchronized (lock) {
        if (instantsService == null) {
          instantsService = new InstantsService(getStateStore(), getObjectStore(), this,
                                                getThreadPoolExecutor());
        }
      }
    }
    return instantsService;
  }

  /**
   * Built with the same four kinds of dependency as InstantsService. CardService also requires it,
   * so the first card service request builds it too.
   */
  public CollectionService getCollectionService()
  {
    if (collectionService == null) {
      synchronized (lock) {
        if (collectionService == null) {
          collectionService = new CollectionService(getStateStore(), getObjectStore(), this,
                                                    getThreadPoolExecutor());
        }
      }
    }
    return collectionService;
  }

  /**
   * Both this updater and TimelineFiltersUpdater require the timeline service, so whichever is
   * asked for first triggers the timeline service graph.
   */
  public FastScrollerTripsUpdater getFastScrollerTripsUpdater()
  {
    if (fastScrollerTripsUpdater == null) {
      synchronized (lock) {
        if (fastScrollerTripsUpdater == null) {
          fastScrollerTripsUpdater = new FastScrollerTripsUpdater(getTimelineService());
        }
      }
    }
    return fastScrollerTripsUpdater;
  }

  /**
   * Depends only on the settings proxy, so building it does not touch the state or object stores.
   */
  public ClientExperimentUpdater getClientExperimentUpdater()
  {
    if (clientExperimentUpdater == null) {
      synchronized (lock) {
        if (clientExperimentUpdater == null) {
          clientExperimentUpdater = new ClientExperimentUpdater(getAppSettingsService());
        }
      }
    }
    return clientExperimentUpdater;
  }

  public TimelineFiltersUpdater getTimelineFiltersUpdater()
  {
    if (timelineFiltersUpdater == null) {
      synchronized (lock) {
        if (timelineFiltersUpdater == null) {
          timelineFiltersUpdater = new TimelineFiltersUpdater(getTimelineService());
        }
      }
    }
    return timelineFiltersUpdater;
  }

  /**
   * Wraps the card service, so its first call builds the card service and the thumbnail pre-cache
   * chain behind it.
   */
  public BackendCardsUpdater getBackendCardsUpdater()
  {
    if (backendCardsUpdater == null) {
      synchronized (lock) {
        if (backendCardsUpdater == null) {
          backendCardsUpdater = new BackendCardsUpdater(getCardService());
        }
      }
    }
    return backendCardsUpdater;
  }

  /**
   * Captures one dialog displayer at construction and keeps it for as long as the service lives.
   * It also requires the backend change downloader and asset loader.
   */
  public FreeUpSpaceService getFreeUpSpaceService()
  {
    if (freeUpSpaceService == null) {
      synchronized (lock) {
        if (freeUpSpaceService == null) {
          freeUpSpaceService = new FreeUpSpaceService(getUpdateCoordinator(), getObjectStore(), getStateStore(),
                                                      getAssetStore(), getAssetLoader(), getBackendChangeDownloader(),
                                                      this, getThreadPoolExecutor(), createDialogDisplayer(),
                                                      getPlatformDelegate());
        }
      }
    }
    return freeUpSpaceService;
  }

  /**
   * Building UndoService requires the albums service and remote card service. The albums service
   * requires the sync service's file uploader, so the first undo request also builds the sync
   * service.
   */
  public UndoService getUndoService()
  {
    if (undoService == null) {
      synchronized (lock) {
        if (undoService == null) {
          undoService = new UndoService(getStateStore(), getObjectStore(), getAssetStore(),
                                        getRemoteCardService(), getAlbumsService(), getThreadPoolExecutor());
        }
      }
    }
    return undoService;
  }

  /**
   * Calls getSyncService() and then getFileUploader() inside the lock, so the sync service must be
   * fully built before the albums service can be.
   */
  public AlbumsService getAlbumsService()
  {
    if (albumsService == null) {
      synchronized (lock) {
        if (albumsService == null) {
          albumsService = new AlbumsService(getStateStore(), getObjectStore(), getAssetStore(),
                                            this,
                                            getThreadPoolExecutor(), getBackendChangeDownloader(),
                                            getAppSettingsService(), getSyncService().getFileUploader(),
                                            getPlatformDelegate());
        }
      }
    }
    return albumsService;
  }

  /**
   * Requires the cache service, whose first creation opens two executors and may create the cache
   * database file on disk.
   */
  public AccountService getAccountService()
  {
    if (accountService == null) {
      synchronized (lock) {
        if (accountService == null) {
          accountService = new AccountService(getStateStore(), getObjectStore(), getCacheService(),
                                              this,
                                              getThreadPoolExecutor(),
                                              getPlatformDelegate(),
                                              getSettingsService());
        }
      }
    }
    return accountService;
  }

  /**
   * The platform API key is read once here, so a different key returned later by the platform
   * delegate does not reach this service.
   */
  public SettingsService getSettingsService()
  {
    if (settingsService == null) {
      synchronized (lock) {
        if (settingsService == null) {
          settingsService = new SettingsService(getStateStore(), getObjectStore(), this,
                                                getPlatformDelegate().getApiKey());
        }
      }
    }
    return settingsService;
  }

  /**
   * Captures the device name once. The final flag is true only when the platform string is exactly
   * "iOS"; any other value, null included, gives false because the literal is the receiver of
   * equals.
   */
  public ChangeInserter getChangeInserter()
  {
    if (changeInserter == null) {
      synchronized (lock) {
        if (changeInserter == null) {
          changeInserter = new ChangeInserter(getObjectStore(),
              getPlatformDelegate().getDeviceName(), getFileCleaner(),
              getLogDumpService(), getStateStore(), getUpdateCoordinator(),
              getAppSettingsService(),
              "iOS".equals(getPlatformDelegate().getPlatform()));
        }
      }
    }
    return changeInserter;
  }

  /**
   * Needs only the state store, platform delegate and settings proxy.
   */
  public DeviceService getDeviceService()
  {
    if (deviceService == null) {
      synchronized (lock) {
        if (deviceService == null) {
          deviceService = new DeviceService(getStateStore(), getPlatformDelegate(),
                                            getAppSettingsService());
        }
      }
    }
    return deviceService;
  }

  /**
   * Requires the notification service, the thumbnail pre-cache service and the collection service.
   * The pre-cache service builds ImageFetcher, so the first card service call opens the
   * "read-only-database" executor and the cache executors.
   */
  public CardService getCardService()
  {
    if (cardService == null) {
      synchronized (lock) {
        if (cardService == null) {
          cardService = new CardService(getStateStore(), getObjectStore(), getSettingsService(), getNotificationService(),
                                        getAppSettingsService(), getPlatformDelegate(), getAnalytics(),
                                        getThreadPoolExecutor(), this, getThumbPreCacheService(),
                                        getCollectionService());
        }
      }
    }
    return cardService;
  }

  /**
   * Shares the file cleaner with the sync service, change inserter and image fetcher, so all of
   * them act on one cleaner.
   */
  public UrlService getUrlService()
  {
    if (urlService == null) {
      synchronized (lock) {
        if (urlService == null) {
          urlService = new UrlService(getObjectStore(), getAssetStore(), getThreadPoolExecutor(), this, getFileCleaner());
        }
      }
    }
    return urlService;
  }

  /**
   * The only user of getRemoteCardProvider; the provider is fetched once and kept by the service.
   */
  public RemoteCardService getRemoteCardService()
  {
    if (remoteCardService == null) {
      synchronized (lock) {
        if (remoteCardService == null) {
          remoteCardService = new RemoteCardService(getStateStore(), getRemoteCardProvider(), 
              getObjectStore(), this,
              getAppSettingsService());
        }
      }
    }
    return remoteCardService;
  }

  /**
   * Passes this as a provider interface along with the thread pool and update coordinator.
   * ChangeInserter and DeeplinkResolver reuse this one instance.
   */
  public LogDumpService getLogDumpService()
  {
    if (logDumpService == null) {
      synchronized (lock) {
        if (logDumpService == null) {
          logDumpService = new LogDumpService(getPlatformDelegate(), this, getThreadPoolExecutor(),
                                              getStateStore(), getUpdateCoordinator());
        }
      }
    }
    return logDumpService;
  }

  /**
   * Depends only on the platform delegate.
   */
  public CrashlyticsUpdater getCrashlyticsUpdater()
  {
    if (crashlyticsUpdater == null) {
      synchronized (lock) {
        if (crashlyticsUpdater == null) {
          crashlyticsUpdater = new CrashlyticsUpdater(getPlatformDelegate());
        }
      }
    }
    return crashlyticsUpdater;
  }

  /**
   * Has no constructor arguments. SyncService, SimpleAnalytics and the post-login settings binder
   * all share the one cached manager.
   */
  public LifecycleManager getLifecycleManager()
  {
    if (lifecycleManager == null) {
      synchronized (lock) {
        if (lifecycleManager == null) {
          lifecycleManager = new LifecycleManager();
        }
      }
    }
    return lifecycleManager;
  }

  /**
   * Cached, unlike the createX factories, so the settings binder and every other caller share one
   * resolver. It wraps the object store in a DefaultDelegate and keeps one dialog displayer for
   * its lifetime.
   */
  @Override
  public DeeplinkResolver getDeeplinkResolver()
  {
    if (deeplinkResolver == null) {
      synchronized (lock) {
        if (deeplinkResolver == null) {
          deeplinkResolver = new DeeplinkResolver(
              new DeeplinkResolver.DefaultDelegate(getObjectStore()),
              getStateStore(), getAnalytics(), getTimelineService(), this,
              getPlatformDelegate(), getLogDumpService(), this,
          getThreadPoolExecutor(), createDialogDisplayer(), getCardService(),
          getAppSettingsService()
          );
        }
      }
    }
    return deeplinkResolver;
  }

  /**
   * Building this creates ImageFetcher and the cache service, so it is one of the heavier entries
   * in the card service chain.
   */
  public ThumbPreCacheService getThumbPreCacheService()
  {
    if (thumbPreCacheService == null) {
      synchronized (lock) {
        if (thumbPreCacheService == null) {
          thumbPreCacheService = new ThumbPreCacheService(getImageFetcher(), getCacheService(),
              getSettingsService(), getStateStore(), getPlatformDelegate(),
              getThreadPoolExecutor());
        }
      }
    }
    return thumbPreCacheService;
  }

  /**
   * Pairs the platform-supplied delegate with the platform delegate; the delegate is fetched once.
   */
  public PersistentNotificationService getPersistentNotificationService()
  {
    if (persistentNotificationService == null) {
      synchronized (lock) {
        if (persistentNotificationService == null) {
          persistentNotificationService = new PersistentNotificationService(
              getPersistentNotificationDelegate(), getPlatformDelegate());
        }
      }
    }
    return persistentNotificationService;
  }

  /**
   * Opens the per-serial object store on the dedicated "database" executor. The path is computed
   * inside the lock, so a serial change would not reach a store that has already been built, which
   * is why the serial is fixed at construction.
   */
  public ObjectStore getObjectStore()
  {
    if (objectStore == null) {
      synchronized (lock) {
        if (objectStore == null) {
          objectStore = new ObjectStore(getObjectStoreDatabasePath(), this,
              getDatabaseExecutor(), getStateStore(),
              getPlatformDelegate());
        }
      }
    }
    return objectStore;
  }

  /**
   * Creates two dedicated threads: one for writes, and one for reads that also serves the
   * read-only view of the object store. Cache reads and object store reads on that view share a
   * single thread.
   */
  public CacheService getCacheService()
  {
    if (cacheService == null) {
      synchronized (lock) {
        if (cacheService == null) {
          // The executors are created before getCacheDatabasePath runs, so they exist even when
          // creating the cache database file fails and is only logged.
          Executor cacheReadExecutor = createSingleThreadExecutor("cache-read");
          Executor cacheWriteExecutor = createSingleThreadExecutor("cache-write");
          // getObjectStore() is called here, inside the lock, before the cache service exists. If
          // the object store is not built yet, it is built first, together with the "database"
          // executor.
          cacheService = new CacheService(getCacheDatabasePath(), this, cacheWriteExecutor,
              cacheReadExecutor, getObjectStore().openAsReadOnly(cacheReadExecutor),
              getPlatformDelegate(), getSettingsService());
        }
      }
    }
    return cacheService;
  }

  /**
   * Gets its own "text-cache" thread and the shared text cache path, which has no login serial.
   */
  public TextCacheService getTextCacheService()
  {
    if (textCacheService == null) {
      synchronized (lock) {
        if (textCacheService == null) {
          Executor textCacheExecutor = createSingleThreadExecutor("text-cache");
          textCacheService = new TextCacheService(getTextCacheDatabasePath(), this, textCacheExecutor,
              getPlatformDelegate());
        }
      }
    }
    return textCacheService;
  }

  /**
   * Cached like the services, so only one "database" thread is created for each provider instance.
   */
  public Executor getDatabaseExecutor()
  {
    if (databaseExecutor == null) {
      synchronized (lock) {
        if (databaseExecutor == null) {
          databaseExecutor = createSingleThreadExecutor("database");
        }
      }
    }
    return databaseExecutor;
  }

  /**
   * Passes this four times, once for each provider interface role. That includes the
   * SyncService.Delegate this class implements, whose getMaximumConcurrencyForCategory limits run
   * against the state store's feature flags.
   */
  public SyncService getSyncService()
  {
    if (syncService == null) {
      synchronized (lock) {
        if (syncService == null) {
          syncService = new SyncService(this, getObjectStore(), getStateStore(),
              getAssetStore(), this, getThreadPoolExecutor(), getAnalytics(),
              this, getAppSettingsService(), getPlatformDelegate(), getCardService(), this,
              getLifecycleManager(), getUiThreadExecutor(), getNotificationService(),
              getFileCleaner(), getSettingsService(), getUpdateCoordinator());
        }
      }
    }
    return syncService;
  }

  /**
   * Public so that a subclass or test can reuse or override it. The returned delegate adds a
   * random short pause whenever the store calls it off the UI thread, and does nothing on the UI
   * thread.
   */
  public ReduxStore.Delegate createStateStoreDelegate()
  {
    // Holds the provider weakly, so the delegate kept by the state store does not keep this
    // provider reachable. Once the provider is collected, the delegate does nothing.
    WeakReference<ServiceProvider> weakRef = new WeakReference<>(this);
    return () -> {
      ServiceProvider sp = weakRef.get();
      if (sp != null) {
        PlatformDelegate pd = sp.getPlatformDelegate();
        // Only off-UI-thread calls pause, so the UI thread is never slowed by this delegate.
        if (!pd.isRunningOnUiThread()) {
          // Math.random() lies in [0, 1), so 5 times it lies in [0, 5). Casting to long truncates,
          // which gives a pause of 0 to 4 milliseconds; for example, 0.93 gives 4.65, which
          // becomes 4.
          try {
            // Simulate some latency.
            Thread.sleep((long) (5 * Math.random()));
          } catch (InterruptedException e) {
            // An interrupt ends the pause early; it is only logged, and the delegate returns
            // normally.
            Logger.error("InterruptedException while sleeping");
          }
        }
      }
    };
  }

  /**
   * The root of the graph: its construction calls no other getter, so building it inside the lock
   * cannot trigger any other service. It starts from State.createInitialState(), so default
   * service info and feature flags are whatever that initial state holds.
   */
  public StateStore getStateStore()
  {
    if (stateStore == null) {
      synchronized (lock) {
        if (stateStore == null) {
          stateStore = new StateStore(createStateStoreDelegate(), State.createInitialState());
        }
      }
    }
    return stateStore;
  }

  /**
   * Receives the login serial plus both the files and cache directories, the same values used to
   * build the per-serial database paths.
   */
  public FileCleaner getFileCleaner()
  {
    if (fileCleaner == null) {
      synchronized (lock) {
        if (fileCleaner == null) {
          fileCleaner = new FileCleaner(serial, getObjectStore(), getThreadPoolExecutor(),
                                        getPlatformDelegate().getFilesDir(), getPlatformDelegate().getCacheDir());
        }
      }
    }
    return fileCleaner;
  }

  /**
   * Needs only the thread pool, object store and asset store, and is shared with ImageFetcher.
   */
  public DeletedAssetCleanerService getDeletedAssetCleanerService()
  {
    if (deletedAssetCleanerService == null) {
      synchronized (lock) {
        if (deletedAssetCleanerService == null) {
          deletedAssetCleanerService = new DeletedAssetCleanerService(getThreadPoolExecutor(), getObjectStore(),
              getAssetStore());
        }
      }
    }
    return deletedAssetCleanerService;
  }

  /**
   * Builds SimpleAnalytics with a dedicated "analytics" thread and passes this three times for its
   * provider roles. Many binders and services call getAnalytics, so this is often among the first
   * services built.
   */
  public Analytics getAnalytics()
  {
    if (analytics == null) {
      synchronized (lock) {
        if (analytics == null) {
          analytics = new SimpleAnalytics(getStateStore(), getPlatformDelegate(),
                                          getLifecycleManager(), getAppSettingsService(),
                                          getAnalyticsTracker(), createSingleThreadExecutor("analytics"),
                                          getThreadPoolExecutor(), this, this, this,
                                          getBackendAnalytics());
        }
      }
    }
    return analytics;
  }

  /**
   * Holds one dialog displayer created on the first call. The card service, coffer service and
   * notification analytics helper share this one instance.
   */
  public BackendAnalytics getBackendAnalytics()
  {
    if (backendAnalytics == null) {
      synchronized (lock) {
        if (backendAnalytics == null) {
          backendAnalytics = new BackendAnalytics(getUpdateCoordinator(), getObjectStore(),
              getPlatformDelegate(), getAppSettingsService(), createDialogDisplayer(),
              getSettingsService()
              );
        }
      }
    }
    return backendAnalytics;
  }

  /**
   * Requires the Braze service, so the first tracker request also registers that service with the
   * update coordinator.
   */
  public AnalyticsTracker getAnalyticsTracker()
  {
    if (analyticsTracker == null) {
      synchronized (lock) {
        if (analyticsTracker == null) {
          analyticsTracker = new AnalyticsTracker(getAppSettingsService(), getBrazeService());
        }
      }
    }
    return analyticsTracker;
  }

  /**
   * Besides caching, this is the one getter with a side effect: the new service is added as an
   * updater to the update coordinator.
   */
  public BrazeService getBrazeService()
  {
    if (brazeService == null) {
      synchronized (lock) {
        if (brazeService == null) {
          brazeService = new BrazeService(getUpdateCoordinator(), getBrazeDelegate());
          // Registration happens inside the null check, so the service is added to the coordinator
          // exactly once for each provider instance.
          getUpdateCoordinator().addUpdater(brazeService);
        }
      }
    }
    return brazeService;
  }

  /**
   * An override point: the update coordinator takes whatever delegate this returns when it is
   * first built, and DefaultDelegate is the default.
   */
  public UpdateCoordinator.Delegate createUpdateCoordinatorDelegate()
  {
    return new UpdateCoordinator.DefaultDelegate();
  }

  /**
   * Runs on both the UI and thread pool executors. It is built from the state store and the
   * delegate hook, and the delegate is created only once, with the coordinator.
   */
  public UpdateCoordinator getUpdateCoordinator()
  {
    if (updateCoordinator == null) {
      synchronized (lock) {
        if (updateCoordinator == null) {
          updateCoordinator = new UpdateCoordinator(getStateStore(), getUiThreadExecutor(),
              getThreadPoolExecutor(), createUpdateCoordinatorDelegate());
        }
      }
    }
    return updateCoordinator;
  }

  /**
   * Creates a dedicated "read-only-database" thread and a new image loader, and requires the cache
   * service, change inserter, deleted-asset cleaner and file cleaner.
   */
  public ImageFetcher getImageFetcher()
  {
    if (imageFetcher == null) {
      synchronized (lock) {
        if (imageFetcher == null) {
          imageFetcher = new ImageFetcher(
              getPlatformDelegate(), getObjectStore(), getAssetStore(),
              getStateStore(), getCacheService(), getThreadPoolExecutor(), this,
              createImageLoader(), createSingleThreadExecutor("read-only-database"),
              getChangeInserter(), getDeletedAssetCleanerService(), getFileCleaner());
        }
      }
    }
    return imageFetcher;
  }

  /**
   * Not cached: every call builds a new updater. Callers that need one shared instance must keep
   * the first result themselves.
   */
  public CardNotificationUpdater getCardNotificationUpdater()
  {
    return new CardNotificationUpdater(getNotificationService(), getImageFetcher(), getCardService());
  }

  /**
   * Shares the cached BackendAnalytics, so notification events and the other analytics users feed
   * one instance.
   */
  public NotificationAnalyticsHelper getNotificationAnalyticsHelper()
  {
    if (notificationAnalyticsHelper == null) {
      synchronized (lock) {
        if (notificationAnalyticsHelper == null) {
          notificationAnalyticsHelper = new NotificationAnalyticsHelper(getBackendAnalytics(),
                                                                        getAppSettingsService());
        }
      }
    }
    return notificationAnalyticsHelper;
  }

  /**
   * Returns the proxy built in the constructor, so every component here works through that one
   * wrapper.
   */
  public AppSettingsService getAppSettingsService()
  {
    return appSettingsService;
  }


////////////////////////////////////////////////////////////////////////////////////////////////////
// Binders and Services
////////////////////////////////////////////////////////////////////////////////////////////////////

  public ProfileBinder createProfileBinder(ProfileView view)
  {
    // Each binder factory below builds a new binder around the given view on every call. Only the
    // services passed in are shared across binders.
    return new ProfileBinder(view, getImageFetcher(), getUpdateCoordinator(),
         getAccountService(),
         getAnalytics());
  }

  /**
   * The tabs binder takes the cached InitService directly as well as the state store and device
   * service.
   */
  public TabsBinder createTabsBinder(TabsView view)
  {
    return new TabsBinder(view, getUpdateCoordinator(), getDeviceService(), getInitService(),
                          getAppSettingsService(), getStateStore(), getSettingsService(),
                          getAnalytics());
  }

  public MeBinder createMeBinder(MeView view)
  {
    // Needs only the coordinator, settings proxy and analytics, so it can be built before the
    // heavier services exist.
    return new MeBinder(view, getUpdateCoordinator(), getAppSettingsService(), getAnalytics());
  }

  public FullscreenPreviewBinder createFullscreenPreviewBinder(FullscreenPreviewView view)
  {
    // Uses the URL service and image fetcher, so its first call can build the cache and
    // "read-only-database" executors.
    return new FullscreenPreviewBinder(view, getUpdateCoordinator(), getImageFetcher(),
                                       getUrlService());
  }

  /**
   * The annotation gives the Objective-C selector that J2ObjC exposes for this method, so renaming
   * the Java parameters does not change what Objective-C callers call.
   */
  @ObjectiveCName("createShareDialogBinderForView:withResult:mode:forAddToAlbum:doShare:")
  public ShareDialogBinder createShareDialogBinder(ShareDialogView view,
      AsyncResult asyncResult, ShareDialogBinder.AddToAlbumFromMode addToAlbummode,
      boolean forAddToAlbum, boolean doShare)
  {
    // The constructor's order differs from this method's parameter order: mode comes right after
    // the view, and asyncResult comes after the two flags. Keep that mapping when changing either
    // signature.
    return  new ShareDialogBinder(view, 
        addToAlbummode, 
        forAddToAlbum,
        doShare,
        asyncResult,
        getUpdateCoordinator(),
        getAlbumsService(), createDialogDisplayer(), getAnalytics(), getImageFetcher(),
        getUndoService(), getPlatformDelegate(), getStateStore(), getAccountService(),
        getAppSettingsService());
  }

  @ObjectiveCName("createAddOwnerAndAlbumNamesBinder:withResult:")
  public AddOwnerAndAlbumNamesBinder createAddOwnerAndAlbumNamesBinder(AddOwnerAndAlbumNamesView view,
      AsyncResult asyncResult)
  {
    // The only binder here built from caller arguments alone, with no shared services.
    return new AddOwnerAndAlbumNamesBinder(view, asyncResult);
  }

  public UpdatesBinder createUpdatesBinder(UpdatesView view)
  {
    // Needs analytics and the update coordinator only.
    return new UpdatesBinder(view, getAnalytics(), getUpdateCoordinator());
  }

  @ObjectiveCName("createGamifiedOnboardingBinder:snackbarView:")
  public GamifiedOnboardingBinder createGamifiedOnboardingBinder(GamifiedOnboardingView view, SnackbarView snackbarView)
  {
    // Creates its own snackbar binder for the given view, as every snackbar-using factory here
    // does, so snackbar binders are never shared between screens.
    SnackbarBinder snackbarBinder = createSnackbarBinder(snackbarView);
    return new GamifiedOnboardingBinder(view, getUpdateCoordinator(), snackbarBinder,
        getAnalytics(), getAppSettingsService(), createDialogDisplayer());
  }

  public AlbumListBinder createAlbumListBinder(AlbumListView view, SnackbarView snackbarView)
  {
    // Logs the view's hash code, which ties binder creation to a specific view instance in debug
    // logs.
    Logger.debug("createAlbumListBinder: " + view.hashCode());
    SnackbarBinder snackbarBinder = createSnackbarBinder(snackbarView); 
    // Passes this as the final argument, so the album list binder can reach any other factory on
    // this provider.
    return new AlbumListBinder(view, getAlbumsService(),
        getUpdateCoordinator(), getImageFetcher(), getAnalytics(),
        createDialogDisplayer(), snackbarBinder, getSettingsService(), getAppSettingsService(),
        this);
  }

  public UpdateAccountPhotoHelper createUpdateAccountPhotoHelper()
  {
    // A new helper on each call, with its own dialog displayer.
    return new UpdateAccountPhotoHelper(getThreadPoolExecutor(),
        getAccountService(), getAnalytics(), getPlatformDelegate(),
        createDialogDisplayer());
  }

  public UploadsBinder createUploadsBinder(UploadsView view)
  {
    // Reads upload state straight from the state store rather than through a service.
    return new UploadsBinder(view, getStateStore(),
        getUpdateCoordinator(), getAnalytics());
  }

  public DownloadErrorsBinder createDownloadsErrorBinder(DownloadErrorsView view)
  {
    // Uses the timeline service and a new dialog displayer, so its first call can build the
    // timeline service graph.
    return new DownloadErrorsBinder(view, getUpdateCoordinator(), getTimelineService(), createDialogDisplayer(), getPlatformDelegate(), getImageFetcher());
  }

  public ErrorListBinder createErrorListBinder(ErrorListView errorListView)
  {
    // Uses the image fetcher alongside the state store, coordinator and analytics.
    return new ErrorListBinder(errorListView, getStateStore(), getImageFetcher(),
         getUpdateCoordinator(), getAnalytics());
  }

  public AlbumBinder createAlbumBinder(AlbumView view,
      SnackbarView snackbarView, BaseAddPhotosHelper addPhotosHelper)
  {
    // The snackbar binder is built before the album binder, and the caller's add-photos helper is
    // passed through unchanged.
    SnackbarBinder snackbarBinder = createSnackbarBinder(snackbarView);
    return new AlbumBinder(view, getAlbumsService(), getUndoService(),
         getUpdateCoordinator(), getImageFetcher(), getPlatformDelegate(),
         getAnalytics(), getBackendChangeDownloader(), snackbarBinder,
         createDialogDisplayer(), getThreadPoolExecutor(), getStateStore(), 
         addPhotosHelper, getAppSettingsService(), getAccountService());
  }

  public CommentListBinder createCommentListBinder(CommentListView view)
  {
    // Uses both the albums and undo services, with its own new dialog displayer.
    return new CommentListBinder(view, getAlbumsService(), getUndoService(),
         getUpdateCoordinator(), getImageFetcher(), getAnalytics(),
         getThreadPoolExecutor(), createDialogDisplayer());
  }

  public StorageBreakdownBinder createStorageBreakdownBinder(StorageBreakdownView view)
  {
    // Needs only the update coordinator.
    return new StorageBreakdownBinder(view, getUpdateCoordinator());
  }

  public CardListBinder createCardListBinder(CardListView cardListView, SnackbarView snackbarView)
  {
    SnackbarBinder snackbarBinder = createSnackbarBinder(snackbarView);
    // Needs the widest set of dependencies of any binder here, including the sync service, asset
    // loader, backend change downloader and remote variables service. Its first call can build
    // almost the whole graph.
    return new CardListBinder(cardListView, getCardService(),
         getRemoteCardService(), getSettingsService(), getUndoService(),
         getUpdateCoordinator(), getBackendChangeDownloader(), getAssetLoader(),
         getSyncService(), getAnalytics(), getImageFetcher(), snackbarBinder,
         getDeviceService(),
         getAppSettingsService(), getFileCleaner(),
         getThreadPoolExecutor(), getPlatformDelegate(),
         getRemoteVariablesService(), getTimelineService(),
         createDialogDisplayer());
  }

  public HelpAndSupportBinder createHelpAndSupportBinder(HelpAndSupportView view)
  {
    // Passes this as its last argument, alongside the log dump service.
    return new HelpAndSupportBinder(view, getAnalytics(), getPlatformDelegate(),
        getStateStore(), getLogDumpService(), this);
  }

  public AboutBinder createAboutBinder(AboutView view, SnackbarView snackbarView)
  {
    // The snackbar binder is created inline as the last argument.
    return new AboutBinder(view, getUpdateCoordinator(),
        getAnalytics(), getPlatformDelegate(), createSnackbarBinder(snackbarView));
  }

  /**
   * Cached like a service rather than built per call, so its one dialog displayer is created at
   * the first request and reused afterwards.
   */
  public ServiceStatusDialogUpdater getServiceStatusDialogUpdater()
  {
    if (serviceStatusDialogUpdater == null) {
      synchronized (lock) {
        if (serviceStatusDialogUpdater == null) {
          serviceStatusDialogUpdater = new ServiceStatusDialogUpdater(createDialogDisplayer());
        }
      }
    }
    return serviceStatusDialogUpdater;
  }

  @ObjectiveCName("createBetaSignupBinder:")
  public BetaSignupBinder createBetaSignupBinder(BetaSignupView view)
  {
    // Combines the account, remote card and remote variables services with a new dialog displayer.
    return new BetaSignupBinder(view,
                                getUpdateCoordinator(), getAnalytics(),
                                getAccountService(),
                                getAppSettingsService(), createDialogDisplayer(),
                                getRemoteCardService(), getRemoteVariablesService());
  }

  @ObjectiveCName("createRemoteVariablesBinder:")
  public RemoteVariablesBinder createRemoteVariablesBinder(SecretSettingsView view)
  {
    // Uses the view type SecretSettingsView with the remote variables service and the settings
    // proxy.
    return new RemoteVariablesBinder(view, getUpdateCoordinator(),
        getRemoteVariablesService(), getAppSettingsService());
  }

  public SettingsBinder createSettingsBinder(SettingsView settingsView)
  {
    // Passes getLogoutPerformer(), the cached InitService, together with the cached deeplink
    // resolver and this.
    return new SettingsBinder(settingsView,
        getUpdateCoordinator(), getSettingsService(), getAnalytics(),
        getPlatformDelegate(), getStateStore(), getLogoutPerformer(),
        getCardService(), getAppSettingsService(),
        getDeeplinkResolver(), this);
  }

  public DeviceFoldersBinder createDeviceFoldersBinder(DeviceFoldersView view, SnackbarView snackbarView)
  {
    // Requires the sync and undo services and creates a snackbar binder inline.
    return new DeviceFoldersBinder(view,
        getUpdateCoordinator(), getSyncService(),
         getUndoService(), createDialogDisplayer(), getImageFetcher(), createSnackbarBinder(snackbarView),
         getAnalytics());
  }

  public SecretUploadStatusBinder createSecretUploadStatusBinder(SecretUploadStatusView view)
  {
    // Needs only the coordinator and image fetcher.
    return new SecretUploadStatusBinder(view, getUpdateCoordinator(), getImageFetcher());
  }

  /**
   * Cached service; shares the backend analytics instance and passes this as a provider.
   */
  public CofferService getCofferService()
  {
    if (cofferService == null) {
      synchronized (lock) {
        if (cofferService == null) {
          cofferService = new CofferService(getStateStore(), getObjectStore(), getThreadPoolExecutor(),
                                            getSettingsService(), this, getBackendAnalytics());
        }
      }
    }
    return cofferService;
  }

  public CofferMoveBinder createCofferMoveBinder(CofferMoveView view)
  {
    // Builds the coffer service on first use and uses the undo service.
    return new CofferMoveBinder(view, getUpdateCoordinator(), getStateStore(), getAnalytics(),
        createDialogDisplayer(), getImageFetcher(), getUndoService(), getCofferService());
  }

  public CofferMoveItemPreviewBinder createCofferMoveItemPreviewBinder(CofferMoveItemPreviewView view)
  {
    // Same dependency pattern as the free-up-space preview binder: coordinator, state, image
    // fetcher and URL service.
    return new CofferMoveItemPreviewBinder(view, getUpdateCoordinator(), getStateStore(), getImageFetcher(),
        getUrlService());
  }

  public ConsentOverlayBinder createConsentOverlayBinder(ConsentOverlayView view)
  {
    // Gets both the thread pool and the UI executor, so it can do background work and return
    // results on the UI thread.
    return new ConsentOverlayBinder(view, this, getThreadPoolExecutor(), getUiThreadExecutor(),
        getSettingsService(), getAppSettingsService());
  }

  public PostLoginSettingsBinder createPostLoginSettingsBinder(PostLoginSettingsView view)
  {
    // Also gets both executors and the shared lifecycle manager.
    return new PostLoginSettingsBinder(view, getUpdateCoordinator(), getAnalytics(), getSettingsService(),
        getDeviceService(), getLifecycleManager(), getStateStore(), this, getThreadPoolExecutor(),
        getUiThreadExecutor(), getAppSettingsService());
  }

  public FreeUpSpaceCategoriesBinder createFreeUpSpaceBinder(FreeUpSpaceCategoriesView view)
  {
    // Requires the free-up-space service, so its first call builds that service and its dialog
    // displayer.
    return new FreeUpSpaceCategoriesBinder(view, getFreeUpSpaceService(), getStateStore(),
        getUpdateCoordinator(), getAnalytics(), getAppSettingsService());
  }

  public FreeUpSpaceSelectionBinder createFreeUpSpaceSelectionBinder(FreeUpSpaceSelectionView view)
  {
    // Shares the same cached free-up-space service as the categories binder, so both screens act
    // on one service.
    return new FreeUpSpaceSelectionBinder(view, getFreeUpSpaceService(),
        getUpdateCoordinator(), getStateStore(), getImageFetcher(),
        getAnalytics());
  }

  @ObjectiveCName("createFreeUpSpaceItemPreviewBinder:")
  public FreeUpSpaceItemPreviewBinder createFreeUpSpaceItemPreviewBinder(
      FreeUpSpaceItemPreviewView view)
  {
    // Uses the URL service in addition to the image fetcher.
    return new FreeUpSpaceItemPreviewBinder(view, getUpdateCoordinator(),
        getStateStore(), getImageFetcher(), getUrlService());
  }

  public PhotoInfoBinder createPhotoInfoBinder(PhotoInfoView view, boolean isExif, long objectId)
  {
    // Passes through the caller's isExif flag and objectId, and receives the object store
    // directly.
    return new PhotoInfoBinder(view, isExif, objectId,
        getUpdateCoordinator(), getUiThreadExecutor(), getThreadPoolExecutor(),
        getObjectStore(), this, getAnalytics());
  }

  public OnboardingBinder createOnboardingBinder(OnboardingView onboardingView)
  {
    // Builds a new LoginHelper for this binder; it is not shared with any login binder.
    return new OnboardingBinder(onboardingView, getAnalytics(),
        createLoginHelper(), createDialogDisplayer());
  }

  public LoginBinder createLoginBinder(LoginView loginView)
  {
    // Creates a new LoginHelper and a new ClientStatsReporter for each binder.
    return new LoginBinder(loginView,
        createLoginHelper(), createDialogDisplayer(), getAnalytics(),
        getAppSettingsService(), createClientStatsReporter());
  }

  @ObjectiveCName("createPostLoginSubscribeToCaptureBinder:")
  public PostLoginSubscribeToCaptureBinder createPostLoginSubscribeToCaptureBinder(PostLoginSubscribeToCaptureView view)
  {
    // Uses the state store and settings service but not the update coordinator.
    return new PostLoginSubscribeToCaptureBinder(view, getPlatformDelegate(), getStateStore(),
                                                 getAnalytics(), getAppSettingsService(),
                                                 getSettingsService());
  }

  @ObjectiveCName("createPostLoginChooseSubscriptionBinder:")
  public PostLoginChooseSubscriptionBinder createPostLoginChooseSubscriptionBinder(PostLoginChooseSubscriptionView view)
  {
    // Uses the backend change downloader, so its first call builds that downloader's dependencies.
    return new PostLoginChooseSubscriptionBinder(view, getAnalytics(), getAppSettingsService(),
                                                 getSettingsService(), getBackendChangeDownloader(),
                                                 createDialogDisplayer(), getThreadPoolExecutor(),
                                                 getUpdateCoordinator());
  }

  @ObjectiveCName("createPostLoginHelpMeChooseBinder:")
  public PostLoginHelpMeChooseBinder createPostLoginHelpMeChooseBinder(PostLoginHelpMeChooseView view)
  {
    // Needs only analytics.
    return new PostLoginHelpMeChooseBinder(view, getAnalytics());
  }

  @ObjectiveCName("createPostLoginNoSubscriptionBinder:")
  public PostLoginNoSubscriptionBinder createPostLoginNoSubscriptionBinder(PostLoginNoSubscriptionView view)
  {
    // Needs the settings service and analytics only.
    return new PostLoginNoSubscriptionBinder(view, getSettingsService(), getAnalytics());
  }

  @ObjectiveCName("createPostLoginPhotosAccessBinder:")
  public PostLoginPhotosAccessBinder createPostLoginPhotosAccessBinder(PostLoginPhotosAccessView view)
  {
    // Combines the device service with both kinds of settings.
    return new PostLoginPhotosAccessBinder(view, getAnalytics(), getDeviceService(),
                                           getAppSettingsService(), getSettingsService());
  }

  @ObjectiveCName("createPostLoginNotificationsPermissionBinder:")
  public PostLoginNotificationsPermissionBinder createPostLoginNotificationsPermissionBinder(PostLoginNotificationsPermissionView view)
  {
    // Also gets the thread pool for its background work.
    return new PostLoginNotificationsPermissionBinder(view, getPlatformDelegate(), getAnalytics(),
                                                      getAppSettingsService(), getSettingsService(),
                                                      getThreadPoolExecutor());
  }

  @ObjectiveCName("createPostLoginNetworkConnectionBinder:")
  public PostLoginNetworkConnectionBinder createPostLoginNetworkConnectionBinder(PostLoginNetworkConnectionView view)
  {
    // Needs analytics plus both kinds of settings.
    return new PostLoginNetworkConnectionBinder(view, getAnalytics(), getAppSettingsService(),
                                                getSettingsService());
  }
  
  /**
   * The caller's boolean is passed straight through. The selector names it isPostLoginStep, while
   * the Java parameter is isPostLogin.
   */
  @ObjectiveCName("createPostLoginFacialGroupingBinder:isPostLoginStep:")
  public PostLoginFacialGroupingBinder createPostLoginFacialGroupingBinder(PostLoginFacialGroupingView view,
		  boolean isPostLogin)
  {
    return new PostLoginFacialGroupingBinder(view, isPostLogin, getUpdateCoordinator(), getPlatformDelegate(), this,
        getAnalytics(), getAppSettingsService(), getSettingsService(), createDialogDisplayer(),
        getThreadPoolExecutor());
  }

  @ObjectiveCName("createLocationAccessBinder:")
  public LocationAccessBinder createLocationAccessBinder(LocationAccessView view)
  {
    // Needs the coordinator and analytics only.
    return new LocationAccessBinder(view,
                                    getUpdateCoordinator(),
                                    getAnalytics());
  }

  @ObjectiveCName("createLocationBasedUploadingInfoBinder:")
  public LocationBasedUploadingInfoBinder createLocationBasedUploadingInfoBinder(LocationBasedUploadingInfoView view)
  {
    // Needs the coordinator and settings service only.
    return new LocationBasedUploadingInfoBinder(view,
                                                getUpdateCoordinator(),
                                                getSettingsService());
  }

  @ObjectiveCName("createPhotosPermissionsInfoBinder:")
  public PhotosPermissionsInfoBinder createPhotosPermissionsInfoBinder(PhotosPermissionsInfoView view)
  {
    // Uses the device service with both kinds of settings.
    return new PhotosPermissionsInfoBinder(view, getUpdateCoordinator(), getAnalytics(),
                                           getDeviceService(), getSettingsService(),
                                           getAppSettingsService());
  }

  @ObjectiveCName("createPostLoginTutorialBinder:")
  public PostLoginTutorialBinder createPostLoginTutorialBinder(PostLoginTutorialView view)
  {
    // Uses the state store directly, without the update coordinator.
    return new PostLoginTutorialBinder(view,
        getAnalytics(), getSettingsService(), getStateStore());
  }
  
  @ObjectiveCName("createUserSunsetFullscreenMessageBinder:")
  public UserSunsetFullscreenMessageBinder createUserSunsetFullscreenMessageBinder(UserSunsetFullscreenMessageView view)
  {
    // Passes this for provider access, with the thread pool.
    return new UserSunsetFullscreenMessageBinder(view,
        getUpdateCoordinator(), getAppSettingsService(), getAnalytics(),
        getThreadPoolExecutor(), this);
  }
  
  @ObjectiveCName("createGenericFullscreenMessage1Binder:")
  public GenericFullscreenMessage1Binder createGenericFullscreenMessage1Binder(GenericFullscreenMessage1View view)
  {
    // Passes this twice, once for each provider interface the constructor takes.
    return new GenericFullscreenMessage1Binder(view,
        getUpdateCoordinator(), getAppSettingsService(), getAnalytics(),
        getThreadPoolExecutor(), this, this, getPlatformDelegate());
  }

  public ShareAlbumBinder createShareAlbumBinder(ShareAlbumView view)
  {
    // Needs the coordinator, analytics and platform delegate only.
    return  new ShareAlbumBinder(view,
        getUpdateCoordinator(),
        getAnalytics(),
        getPlatformDelegate());
  }

  public SharingOptionsBinder createSharingOptionsBinder(SharingOptionsView view)
  {
    // Uses the albums and account services, with a new dialog displayer.
    return new SharingOptionsBinder(view,
        getUpdateCoordinator(),
        getAlbumsService(),
        getPlatformDelegate(),
        createDialogDisplayer(),
        getStateStore(), 
        getAccountService(),
        getAnalytics());
  }

  @ObjectiveCName("createShareMediaBinder:ids:albumIdToShare:doShareAsAttachments:onCancel:")
  public ShareMediaBinder createShareMediaBinder(ShareMediaView view, ImmutableSet fileIds,
      long albumIdToShare, boolean doShareAsAttachments,
      Runnable onCancel)
  {
    // Passes the caller's file ids, album id, attachment flag and cancel callback through
    // unchanged, ahead of the shared services.
    return new ShareMediaBinder(view,
        fileIds,
        albumIdToShare,
        doShareAsAttachments,
        onCancel,
        getUpdateCoordinator(),
        getAlbumsService(),
        getUrlService(),
        getStateStore(),
        getObjectStore(),
        getAnalytics(),
        getPlatformDelegate(),
        createDialogDisplayer());
  }

  /**
   * Not cached; each call wraps the given view in a new SnackbarBinder, and the other factories
   * call it once for each binder they build.
   */
  public SnackbarBinder createSnackbarBinder(SnackbarView snackbarView)
  {
    return new SnackbarBinder(snackbarView);
  }

  public PhotosBinder createPhotosBinder(PhotosView view, BaseAddPhotosHelper addPhotosHelper,
      SnackbarView snackbarView)
  {
    SnackbarBinder snackbarBinder = createSnackbarBinder(snackbarView);
    // Also requires the timeline filters and fast-scroller trips updaters, which both depend on
    // the timeline service.
    return new PhotosBinder(view, addPhotosHelper, getUpdateCoordinator(), getTimelineService(),
        getUndoService(), getPlatformDelegate(), getAnalytics(), createDialogDisplayer(),
        snackbarBinder, getStateStore(), getSettingsService(), getImageFetcher(), this,
        getTimelineFiltersUpdater(), getFastScrollerTripsUpdater(), getAppSettingsService(),
        getRemoteVariablesService());
  }

  public InstantsBinder createInstantsBinder(InstantsView view, SnackbarView snackbarView,
      URL previewUrl)
  {
    SnackbarBinder snackbarBinder = createSnackbarBinder(snackbarView);
    // Passes the caller's preview URL through, along with this and a new snackbar binder.
    return new InstantsBinder(view, getUpdateCoordinator(),
                              getTimelineService(), getSettingsService(),
                              getAppSettingsService(),
                              getAnalytics(), getInstantsService(), getStateStore(),
                              getImageFetcher(), getCardService(), createDialogDisplayer(),
                              snackbarBinder, this, previewUrl);
  }

  public CollectionBinder createCollectionBinder(CollectionView view, SnackbarView snackbarView,
      URL previewUrl)
  {
    SnackbarBinder snackbarBinder = createSnackbarBinder(snackbarView);
    // The snackbar binder is built first and then given to the collection binder with the timeline
    // service and a new dialog displayer.
    return new CollectionBinder(view, getTimelineService(),
        getImageFetcher(), getPlatformDelegate(),
        createDialogDisplayer(), getStateStore(),
        snackbarBinder, getAnalytics(), getUpdateCoordinator());
  }

  public HighlightsBinder createHighlightsBinder(HighlightsView view, SnackbarView snackbarView,
      URL previewUrl)
  {
    SnackbarBinder snackbarBinder = createSnackbarBinder(snackbarView);
    // Same wiring as the instants binder, but with the collection service, and it also passes the
    // preview URL through.
    return new HighlightsBinder(view, getUpdateCoordinator(),
                                getTimelineService(), getSettingsService(), getAppSettingsService(),
                                getAnalytics(), getCollectionService(), getStateStore(),
                                getImageFetcher(), getCardService(), createDialogDisplayer(),
                                snackbarBinder, this, previewUrl);
  }

  @ObjectiveCName("createGalleryBinderForiMessageWithView:")
  public GalleryBinder createGalleryBinderForiMessage(GalleryView galleryView)
  {
    // Wired from static selectors of PhotosBinder and TimelineState. The flag, the zero and the
    // setting selector are fixed here rather than taken from the caller.
    return new GalleryBinder(galleryView,
        PhotosBinder.getFileListSelector(),
        TimelineState.allNonMasterGroupFilesSelector,
        false,
        updateCoordinator,
        stateStore,
        imageFetcher,
        analytics,
        0,
        SettingSelector.setting(1251L, 1),
        PhotosBinder.getVisibleFastScrollerTripsSelector()
        );
  }

  public SelectMediaBinder createSelectionToolbarBinder(SelectExternalView selectExternalView,
      Selector selectedMediaSelector, 
      Selector orderedFilesSelector, boolean isSelectForAlbum)
  {
    // The caller supplies both selectors and the album flag; the factory adds only the shared
    // services.
    return new SelectMediaBinder(selectExternalView,
        selectedMediaSelector, orderedFilesSelector,
        getUpdateCoordinator(),
        getAnalytics(),
        getImageFetcher(),
        getStateStore(),
        isSelectForAlbum);
  }

  @ObjectiveCName("createSelectableShareMediaBinder:snackbarView:")
  public SelectableShareMediaBinder createSelectableShareMediaBinder(SelectableShareMediaView view,
      SnackbarView snackbarView)
  {
    // Creates its own snackbar binder inline and gets the object store directly.
    return new SelectableShareMediaBinder(view,
        getUpdateCoordinator(),
        getStateStore(),
        getObjectStore(),
        getImageFetcher(),
        getAnalytics(),
        createSnackbarBinder(snackbarView));
  }

  @ObjectiveCName("createSelectForAlbumBinderWithView:albumId:")
  public SelectForAlbumBinder createSelectForAlbumBinder(SelectForAlbumView view, long albumId)
  {
    // Passes the album id through with the albums service.
    return new SelectForAlbumBinder(view, albumId,
        getUpdateCoordinator(),
        getAlbumsService(),
        getAnalytics(),
        getStateStore(),
        getImageFetcher());
  }

  public TabBarBinder createTabBarBinder(TabBarView view)
  {
    // Needs analytics, settings and the coordinator.
    return new TabBarBinder(view, getAnalytics(),
        getSettingsService(), getUpdateCoordinator());
  }

  @ObjectiveCName("createSlideshowBinderWithView:slideshowType:initialItemId:snackbarHostView:")
  public SlideshowBinder createSlideshowBinder(SlideshowView slideshowView,
      SlideshowType slideshowType, long initialItemId, SnackbarView snackbarView)
  {
    // Passes the slideshow type and initial item id through and wires the largest set of services
    // of the viewer screens, including the cache service and object store.
    return new SlideshowBinder(slideshowView, slideshowType, initialItemId,
        getUpdateCoordinator(),
        getUrlService(),
        getTimelineService(),
        getAlbumsService(),
        getCacheService(),
        getImageFetcher(),
        getUndoService(),
        getAppSettingsService(),
        this,
        getAnalytics(),
        createSnackbarBinder(snackbarView),
        createDialogDisplayer(),
        getPlatformDelegate(),
        getStateStore(),
        getObjectStore(),
        getThreadPoolExecutor());
  }

  public UserListDialogBinder createUserListDialogBinder(UserListDialogView view, int listType)
  {
    // Unlike the other factories, the view is not the first constructor argument: it comes after
    // the shared services and before the list type.
    return new UserListDialogBinder(getUpdateCoordinator(), getImageFetcher(),
        getThreadPoolExecutor(), view, listType);
  }

  public InAppPurchaseBinder createInAppPurchaseBinder(InAppPurchaseView view)
  {
    // Uses the backend change downloader and a new dialog displayer.
    return new InAppPurchaseBinder(view,
        getUpdateCoordinator(), getAnalytics(), getSettingsService(),
        getStateStore(), createDialogDisplayer(), getThreadPoolExecutor(), 
        getBackendChangeDownloader());
  }

  public FilterBinder createFilterBinder(MultiFilterView view)
  {
    // Needs the coordinator and analytics only.
    return new FilterBinder(view, getUpdateCoordinator(), getAnalytics());
  }

  @ObjectiveCName("createSingleFilterBinderWithView:filterType:forSortedGridView:")
  public SingleFilterBinder createSingleFilterBinder(SingleFilterView view, int filterType, boolean forSortedGridView)
  {
    // Passes the filter type and sorted-grid flag through, then the shared services, this and the
    // thread pool.
    return new SingleFilterBinder(view, filterType, forSortedGridView, getUpdateCoordinator(),
                                  getImageFetcher(),
                                  getObjectStore(), getTimelineService(), getAnalytics(),
                                  createDialogDisplayer(), getPlatformDelegate(),
                                  getStateStore(), getSettingsService(), this,
                                  getThreadPoolExecutor());
  }

  public SearchLipBinder createSearchLipBinder(SearchLipView view)
  {
    // Needs the coordinator, analytics and timeline service.
    return new SearchLipBinder(view,
                               getUpdateCoordinator(),
                               getAnalytics(),
                               getTimelineService());
  }
}
