/*
 * Turns parsed deep-link requests into calls on a Navigator, with one switch branch per
 * Destination. A caller can pass a raw URI, which DeeplinkParser turns into a DeeplinkRequest. It
 * can then act at once with a Navigator it already has, or take back a Consumer that runs the same
 * switch later. Most branches only pick a screen. Others read typed values through
 * Destination.Param, check web links against a host allow-list, build help or trash URLs from the
 * current settings, or map album UUIDs to local ids through the Delegate before navigating.
 */
package capture.lib.deeplink;

import capture.lib.DialogDisplayer;
import capture.lib.DisplayableException;
import capture.lib.ServiceProvider;
import capture.lib.analytics.Analytics;
import capture.lib.json.JsonWriterFactory;
import capture.lib.logger.Logger;
import capture.lib.objectstore.ObjectStore;
import capture.lib.objectstore.StoredObject;
import capture.lib.platform.AppSettingsService;
import capture.lib.platform.PlatformDelegate;
import capture.lib.services.CardService;
import capture.lib.services.LogDumpService;
import capture.lib.services.TimelineService;
import capture.lib.state.SettingsState;
import capture.lib.state.StateStore;
import capture.lib.util.MiscUtil;
import capture.lib.util.UriHelper;
import capture.lib.util.async.AsyncResult;
import capture.lib.util.async.Consumer;

import com.google.common.collect.ImmutableMap;

import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLDecoder;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;
import java.util.concurrent.Executor;

public final class DeeplinkResolver {
    /**
     * Hosts accepted for the INSTANTS, COLLECTION and EXTERNAL_WEBVIEW links; isWhitelisted
     * matches a host exactly or as a parent domain.
     */
    private static final String[] whitelistedHosts = {
            "photoapp.example",
            "mycloud.example",
            "mycloud-nordic.example",
            "shortlinks.example",
            "partner-one.example",
            "telco.example",
            "qualtrics.com",
    };

    /**
     * Collaborators are supplied once by the constructor and never reassigned; several are used by
     * a single branch only, for example timelineService by PHOTOS, logDumpService by FEEDBACK and
     * cardService by UPLOAD_TIP.
     */
    private final TimelineService timelineService;
    private final Executor threadPoolExecutor;
    private final StateStore stateStore;
    private final Delegate delegate;
    private final ServiceProvider apiClientFactory;
    private final JsonWriterFactory jsonWriterFactory;
    private final PlatformDelegate platformDelegate;
    private final LogDumpService logDumpService;
    private final DialogDisplayer dialogDisplayer;
    private final CardService cardService;
    private final Analytics analytics;
    private final AppSettingsService appSettingsService;

    /**
     * Only stores its arguments; no parsing, lookup or navigation happens until a resolve method
     * is called.
     */
    public DeeplinkResolver(Delegate delegate,
                            StateStore stateStore,
                            Analytics analytics, TimelineService timelineService,
                            JsonWriterFactory jsonWriterFactory,
                            PlatformDelegate platformDelegate,
                            LogDumpService logDumpService,
                            ServiceProvider apiClientFactory,
                            Executor threadPoolExecutor,
                            DialogDisplayer dialogDisplayer,
                            CardService cardService,
                            AppSettingsService appSettingsService) {
        this.delegate = delegate;
        this.stateStore = stateStore;
        this.analytics = analytics;
        this.timelineService = timelineService;
        this.jsonWriterFactory = jsonWriterFactory;
        this.platformDelegate = platformDelegate;
        this.logDumpService = logDumpService;
        this.apiClientFactory = apiClientFactory;
        this.threadPoolExecutor = threadPoolExecutor;
        this.dialogDisplayer = dialogDisplayer;
        this.cardService = cardService;
        this.appSettingsService = appSettingsService;
    }

    /**
     * Parses and resolves immediately. Because of the short-circuit, an invalid URI returns false
     * without reaching the switch or recording analytics, while a valid one returns whatever the
     * switch returns.
     */
    public boolean resolve(String uri, Navigator navigator) {
        DeeplinkRequest request = DeeplinkParser.parse(uri);
        return !request.isInvalid() && resolve(request, navigator);
    }

    /**
     * The URI is parsed now, but navigation waits until the returned Consumer is accepted with a
     * Navigator. An invalid URI gives a no-op Consumer, so nothing is recorded later, and the
     * boolean from the inner resolve is dropped.
     */
    public Consumer<Navigator> resolve(String uri) {
        DeeplinkRequest request = DeeplinkParser.parse(uri);
        if (request.isInvalid()) {
            return Consumer.noop();
        }
        return navigator -> resolve(request, navigator);
    }

    /**
     * Same deferral as the URI form, for a request that has already been parsed.
     */
    public Consumer<Navigator> resolve(DeeplinkRequest request) {
        if (request.isInvalid()) {
            return Consumer.noop();
        }
        return navigator -> resolve(request, navigator);
    }

    /**
     * The destination path goes to the analytics backend before branching, so it is recorded even
     * when the branch then does nothing. A true result means the link was taken as handled, which
     * includes branches that only log a bad parameter, such as an untrusted Instants URL. TAKEOUT
     * and a missing, malformed or non-allow-listed webview link return false.
     */
    public boolean resolve(DeeplinkRequest request, Navigator navigator) {
        analytics.backend().deeplinkRequest(request.destination.path);
        String modal;

        switch (request.destination) {
            case ME:
                // card-id is kept as a raw string, so a non-numeric value is logged and the tab
                // opens instead.
                String cardId = (String) Destination.Param.CARD_ID.get(request.parameters);
                // Also stays null when card-id is absent, which falls back to the tab as well.
                // Example: card-id "42" opens card 42, and no card-id opens tab 1.
                Long parsedCardId = null;
                if (cardId != null) {
                    try {
                        parsedCardId = Long.parseLong(cardId);
                    } catch (NumberFormatException ex) {
                        Logger.error("Can't parse card-id as long: " + cardId);
                    }
                }
                if (parsedCardId != null) {
                    navigator.goToCard(parsedCardId);
                } else {
                    navigator.goToTab(1);
                }
                return true;
            case SETTINGS:
                navigator.goToSettings();
                return true;
            case FREE_UP_SPACE:
                navigator.goToFreeUpSpace();
                return true;
            case BUY_MORE_STORAGE:
                navigator.goToBuyMoreStorage();
                return true;
            case DEVICE_FOLDERS:
                navigator.goToDeviceFolders();
                return true;
            case BETA:
                navigator.goToBeta();
                return true;
            case SECRET_UPLOADER:
                navigator.goToSecretUploader();
                return true;
            case ALBUMS:
                navigator.goToTab(2);
                return true;
            // Switches to the same tab as ALBUMS first, then continues into the shared album-link
            // handling below.
            case SUBSCRIBE_TO_ALBUM:
                navigator.goToTab(2);
                // fall-through
            case VIEW_ALBUM:
            case ALBUM_SLIDESHOW:
                // Marks the album-open source as a link before resolveAlbumLink runs; for UUID
                // links, that method navigates only after its lookups complete.
                analytics.backend().state().setAlbumOpenComingFrom("link");
                resolveAlbumLink(request.parameters, navigator);
                return true;
            case CREATE_ALBUM:
                // SHARED defaults to true when absent; Boolean.valueOf makes any value other than
                // "true" (in any case) false.
                navigator.goToCreateAlbum(Destination.Param.SHARED.get(request.parameters, true));
                return true;
            case PHOTOS:
                // select-all is off by default; when it is set, the timeline filter and the
                // select-everything action are applied before the navigation chosen below.
                if (Destination.Param.SELECT_ALL.get(request.parameters, false)) {
                    timelineService.applyMediaTypeFilter(31);
                    timelineService.addEverythingToSelection();
                }
                ImmutableMap parameters = request.parameters;
                // Without a parameter map, the plain photos tab opens.
                if (parameters == null) {
                    navigator.goToTab(3);
                    return true;
                }
                // A non-negative timestamp takes priority over modal, and a negative one falls
                // through to the modal check. Example: timestamp=-1 with modal=search opens tab 3
                // with search.
                Double ts = (Double) Destination.Param.TIMESTAMP.get(parameters);
                if (ts != null && ts >= 0) {
                    navigator.goToTimestamp(ts);
                    return true;
                }
                modal = (String) Destination.Param.MODAL.get(request.parameters);
                if (modal != null) {
                    // Only these two modal names are passed to the tab; any other value is logged
                    // and the tab opens with a null modal.
                    if (modal.equals("search") || modal.equals("importFavorite")) {
                        navigator.goToTab(3, modal);
                    } else {
                        Logger.error("Unexpected modal in deeplink: " + modal);
                        navigator.goToTab(3, null);
                    }
                    return true;
                }
                navigator.goToTab(3);
                return true;
            case PHOTOS_SLIDESHOW:
                navigator.goToTab(3);
                return true;
            case INSTANTS:
                // A missing url (requireNonNull), bad percent-encoding from URLDecoder or a
                // MalformedURLException is caught and logged, and the branch still returns true.
                try {
                    String url = (String) Destination.Param.URL.get(request.parameters);
                    Objects.requireNonNull(url);
                    String decodedUrl = URLDecoder.decode(url,"UTF-8");
                    if (isWhitelisted(new URL(decodedUrl))) {
                        navigator.goToInstants(decodedUrl);
                    } else {
                        Logger.error("Instants url host is not whitelisted");
                    }
                } catch (Throwable t) {
                    Logger.error("Incorrect url for instants " + t);
                }
                return true;
            case COLLECTION:
                // Same decode, host check and catch-all as INSTANTS, but opens a collection view.
                try {
                    String url = (String) Destination.Param.URL.get(request.parameters);
                    Objects.requireNonNull(url);
                    String decodedUrl = URLDecoder.decode(url,"UTF-8");
                    if (isWhitelisted(new URL(decodedUrl))) {
                        navigator.goToCollection(decodedUrl);
                    } else {
                        Logger.error("Collection url host is not whitelisted");
                    }
                } catch (Throwable t) {
                    Logger.error("Incorrect url for collection " + t);
                }
                return true;
            case MEMORIES:
                navigator.goToTab(1, "memories");
                return true;
            // Takes no action and returns false.
            case TAKEOUT:
                return false;
            case EXTERNAL_WEBVIEW:
                // Unlike INSTANTS, the link is used without URL-decoding, and every failure
                // returns false rather than true.
                String externalLink = (String) Destination.Param.EXTERNAL_LINK.get(request.parameters);
                if (externalLink == null) {
                    return false;
                }
                try {
                    if (isWhitelisted(new URL(externalLink))) {
                        navigator.browseUrl(externalLink);
                        return true;
                    } else {
                        return false;
                    }
                } catch (MalformedURLException e) {
                    Logger.exception(e, "Attempting to open webview deeplink to invalid url.");
                    return false;
                }
            case FEEDBACK:
                // The UUID returned by the log upload goes into the prefilled feedback link,
                // together with the current settings.
                UUID uuid = logDumpService.uploadLogsAndGetLogShareUuid();
                navigator.browseUrl(MiscUtil.generatePrefilledFeedbackLink(
                        platformDelegate, jsonWriterFactory, uuid, stateStore.getState().settings));
                return true;

            case SUPPORT:
                // Both support branches read a settings override with a built-in fallback; see
                // getSupportLink and getSupportContactLink.
                navigator.browseUrl(getSupportLink(platformDelegate, stateStore.getState().settings));
                return true;
            case SUPPORT_CONTACT:
                navigator.browseUrl(getSupportContactLink(platformDelegate, stateStore.getState().settings));
                return true;
            // The three trash branches differ only in the path they append, and they pass the
            // locale language tag, whereas the public getTrashUrl passes the app language.
            case TRASH:
                navigator.browseUrl(getTrashUrl(
                        jsonWriterFactory, stateStore.getState().settings, platformDelegate.getLocaleLanguageTag()));
                return true;
            case TRASH_TIMELINE:
                navigator.browseUrl(getTrashTimelineUrl(
                    jsonWriterFactory, stateStore.getState().settings, platformDelegate.getLocaleLanguageTag()));
                return true;
            case TRASH_ALBUMS:
                navigator.browseUrl(getTrashAlbumsUrl(
                    jsonWriterFactory, stateStore.getState().settings, platformDelegate.getLocaleLanguageTag()));
                return true;
            case SEARCH_SIGNUP:
                // A failure is logged and shown in an error dialog; the link is still reported as
                // handled.
                try {
                    apiClientFactory.createAccountApiClient().signupSearch();
                } catch (Exception err) {
                    Logger.exception(err, "Error signing up for search");
                    dialogDisplayer.showErrorDialog(8000, new DisplayableException("Error signing up for search", err), null);
                }
                return true;
            case UPLOAD_TIP:
                cardService.trigger(410);
                navigator.goToCard(5016L);
                return true;
            default:
                Logger.error("Unrecognized deeplink destination: " + request.destination);
        }
        return false;
    }

    /**
     * Accepts two ways of naming an album: a remote album-uuid, looked up asynchronously, or, when
     * that is absent, a numeric local-id used directly. A missing local-id or a non-numeric one
     * only logs, and nothing navigates.
     */
    private void resolveAlbumLink(Map params, Navigator navigator) {
        UUID albumUuid = (UUID) Destination.Param.ALBUM_UUID.get(params);
        if (albumUuid == null) {
            String localId = (String) Destination.Param.LOCAL_ID.get(params);
            if (localId == null) {
                Logger.error("Missing album id!");
                return;
            }

            long albumId;
            try {
                albumId = Long.parseLong(localId);
            } catch (NumberFormatException ex) {
                Logger.error("Can't parse local-id as long: " + localId);
                return;
            }

            navigator.goToAlbum(albumId);
            return;
        }

        // item-uuid is optional; DefaultDelegate answers a null UUID at once with a null result,
        // which leads to the album-only case below.
        UUID albumItemUuid = (UUID) Destination.Param.ITEM_UUID.get(params);
        AsyncResult<Long> albumIdResult = delegate.remoteIdToLocalId(albumUuid);
        AsyncResult<Long> photoIdResult = delegate.remoteIdToLocalId(albumItemUuid);

        // Waits for both lookups, then picks the deepest target that resolved. An unknown album
        // subscribes by its UUID, a known album without a resolved photo opens the album, and both
        // open that photo in the album. Example: album resolves to 7 and the item is missing, so
        // goToAlbum(7) runs.
        AsyncResult.all(albumIdResult, photoIdResult).then($ -> {
            Long albumId = albumIdResult.getValue();
            Long photoId = photoIdResult.getValue();

            if (albumId == null) {
                navigator.subscribeToAlbum(albumUuid);
            } else if (photoId == null) {
                navigator.goToAlbum(albumId);
            } else {
                navigator.goToAlbumPhoto(albumId, photoId);
            }

            return null;
        }).logException("Failed to navigate to album");
    }

    /**
     * A value stored under the settings key wins; otherwise MiscUtil.isNorway chooses between two
     * built-in support sites.
     */
    public static String getSupportLink(PlatformDelegate platformDelegate, SettingsState state) {
        String supportLink = state.getSetting(1302L, null);
        if (supportLink == null) {
            if (MiscUtil.isNorway(platformDelegate)) {
                supportLink = "https://support.mycloud-nordic.example";
            } else {
                supportLink = "https://support.photoapp.example";
            }
        }
        return supportLink;
    }

    /**
     * Same pattern as getSupportLink, using its own settings key and contact-page fallbacks.
     */
    public static String getSupportContactLink(PlatformDelegate platformDelegate, SettingsState state) {
        String supportContactLink = state.getSetting(1303L, null);
        if (supportContactLink == null) {
            if (MiscUtil.isNorway(platformDelegate)) {
                supportContactLink = "https://support.mycloud-nordic.example/hc/no/articles/115001612328-Kontakt-oss";
            } else {
                supportContactLink = "https://support.photoapp.example/hc/en-us/articles/236352848";
            }
        }
        return supportContactLink;
    }
    /**
     * Same override-then-regional-fallback pattern for the welcome FAQ link; resolve never calls
     * it.
     */
    public static String getWelcomeFaqLink(PlatformDelegate platformDelegate, SettingsState state) {
        String welcomeFaqLink = state.getSetting(1309L, null);
        if (welcomeFaqLink == null) {
            if (MiscUtil.isNorway(platformDelegate)) {
                welcomeFaqLink = "https://mycloud-nordic.example/welcome-faq";
            } else {
                welcomeFaqLink = "https://photoapp.example/welcome-faq";
            }
        }
        return welcomeFaqLink;
    }

    /**
     * Reads the current settings and uses the app language, whereas the TRASH branch uses the
     * locale language tag.
     */
    public String getTrashUrl() {
        return getTrashUrl(
                jsonWriterFactory, stateStore.getState().settings, platformDelegate.getAppLanguage());
    }

    private String getTrashUrl(JsonWriterFactory fac, SettingsState state, String language) {
        return getTrashUrlImpl(fac, state, language, "_from_inside_app/deleted_items");
    }

    private String getTrashTimelineUrl(JsonWriterFactory fac, SettingsState state, String language) {
        return getTrashUrlImpl(fac, state, language, "_from_inside_app/deleted_items/photos");
    }

    private String getTrashAlbumsUrl(JsonWriterFactory fac, SettingsState state, String language) {
        return getTrashUrlImpl(fac, state, language, "_from_inside_app/deleted_items/albums");
    }

    /**
     * Each trash URL is an auth-redirect URL on the web host, with the given path appended.
     */
    private String getTrashUrlImpl(JsonWriterFactory fac, SettingsState state, String language, String urlPath) {
        String webUrl = getAuthRedirectUrl(fac, state, language, urlPath);
        return webUrl;
    }

    /**
     * The language "nb" (any case) picks the other web host, and anything else, including null,
     * picks the default one. Auth parameters are appended only when both the user-id setting and
     * the formatted service info are present; otherwise the bare host plus path is returned.
     * Example: "NB" with no user id gives the other host plus the path, with no auth parameters.
     */
    private static String getAuthRedirectUrl(JsonWriterFactory fac, SettingsState state, String language, String redirectUrlPath) {
        String userId = state.getSetting(1000L, null);
        String serviceInfoJsonStr = UriHelper.formatServiceInfoAsJSON(fac, state.serviceInfo);
        String webUrl = "nb".equalsIgnoreCase(language) ? "https://web.mycloud-nordic.example/" : "https://web.photoapp.example/";

        if (userId == null || serviceInfoJsonStr == null) {
            return webUrl + redirectUrlPath;
        } else {
            return webUrl + redirectUrlPath + UriHelper.getAuthParameters(fac, state, null);
        }
    }

    /**
     * Accepts a host equal to an allow-listed host, or ending in a dot followed by one. The dot
     * keeps lookalikes out: a.photoapp.example passes, while xphotoapp.example fails. Comparison
     * is case-sensitive.
     */
    private static boolean isWhitelisted(URL url) {
        String host = url.getHost();
        if (host == null) { return false; }
        for (String whitelistedHost: whitelistedHosts) {
            if (host.equals(whitelistedHost)) {
                return true;
            } else if (host.endsWith("." + whitelistedHost)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Maps a server-side UUID to a local id asynchronously; a null value in the result means no
     * usable local object exists.
     */
    public interface Delegate {
        AsyncResult<Long> remoteIdToLocalId(UUID uuid);
    }

    public static class DefaultDelegate implements Delegate {
        private final ObjectStore objectStore;
        public DefaultDelegate(ObjectStore obstore) {
            objectStore = obstore;
        }

        @Override
        public AsyncResult<Long> remoteIdToLocalId(UUID remoteId) {
            if (remoteId == null) {
                return AsyncResult.of((Long)null);
            }
            return objectStore.runTransactionOnExecutor(() -> {
                StoredObject object = objectStore.getObjectByRemoteId(remoteId);
                return (object == null || object.isPendingDeletion()) ? null : object.getId();
            }, "Getting ID by remote ID " + remoteId);
        }
    }

    public interface DeeplinkResolverFactory {
        DeeplinkResolver getDeeplinkResolver();
    }
}
