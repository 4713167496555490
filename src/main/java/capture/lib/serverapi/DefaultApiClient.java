/*
 * Wraps the server's HTTP API for the app. Most public methods reset the shared urlBuilder to
 * appHost + "/st/4" + a path, add query parameters, open a connection through ApiClientHelper, add
 * the auth header, check the status code and map the JSON reply to result objects. Large replies
 * (job lists, file lists, change lists, deleted-file lists) are streamed token by token through a
 * JsonReader and handed one entry at a time to an ItemHandler; EntryParser and the expect* helpers
 * build files, changes or jobs from each object and skip keys they do not know. Uploads stream a
 * file body in 1 MiB chunks with cancellation and progress callbacks and map the reply to
 * UploadResponse codes, and downloads copy a response body into a file. Because urlBuilder is one
 * shared field, each method must finish building its URL and open its connection before another
 * request reinitialises it. Checked exceptions raised inside methods that do not declare them are
 * rethrown unchanged through sneakyThrow.
 */
package capture.lib.serverapi;

import capture.lib.Checksum;
import capture.lib.ServiceProvider;
import capture.lib.analytics.Analytics;
import capture.lib.analytics.RunningStatsAggregator;
import capture.lib.dataobject.FullScreenMessage;
import capture.lib.json.JsonParseException;
import capture.lib.json.JsonReader;
import capture.lib.json.JsonUtil;
import capture.lib.json.JsonWriterFactory;
import capture.lib.logger.Logger;
import capture.lib.objectstore.objects.AlbumObject;
import capture.lib.objectstore.objects.CollectionObject;
import capture.lib.objectstore.objects.EventObject;
import capture.lib.objectstore.objects.InstantsObject;
import capture.lib.platform.AppSettingsService;
import capture.lib.platform.PlatformDelegate;
import capture.lib.state.SettingsState;
import capture.lib.state.derived.RemoteVariable;
import capture.lib.sync.AbstractSyncer;
import capture.lib.util.ExceptionUtil;
import capture.lib.util.LogoutPerformer;
import capture.lib.util.MiscUtil;
import capture.lib.util.SafeTypeConverter;
import capture.lib.util.TimeUtil;
import capture.lib.util.async.CancellationToken;

import com.fasterxml.jackson.core.exc.StreamConstraintsException;
import com.google.common.base.Stopwatch;
import com.google.common.base.Strings;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableSet;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.ProtocolException;
import java.net.URL;
import java.net.URLConnection;
import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.nio.charset.Charset;
import java.nio.charset.CharsetDecoder;
import java.nio.charset.CodingErrorAction;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.TimeUnit;
import java.util.regex.Pattern;

/**
 * Implements ApiClient and also acts as the helper's delegate. The constructor registers it, so
 * the helper and this client refer to each other.
 */
public class DefaultApiClient implements ApiClient, ApiClientHelper.ApiClientHelperDelegate {
    /**
     * One builder shared by nearly every request method. initAppUrl or urlBuilder.init resets it,
     * path and param calls append to it, and getUrl reads the result. A method must finish
     * building and open its connection before anything reinitialises the builder, so two requests
     * must not be built on this instance at the same time.
     */
    private final UrlBuilder urlBuilder = new UrlBuilder();
    /**
     * Supplies the hosts (appHost, thumbHost, videoHost), the API key, and the auth token and
     * header that requests are built and authorised with.
     */
    private final ServiceInfo serviceInfo;
    private final JsonWriterFactory jsonWriterFactory;
    private final PlatformDelegate platformDelegate;

    private final LogoutPerformer logoutPerformer;
    private final Analytics analytics;
    private final ApiClientHelper helper;
    private final AppSettingsService appSettingsService;
    private final SettingsState settingsState;

    public DefaultApiClient(
            ServiceInfo serviceInfo,
            JsonWriterFactory jsonWriterFactory,
            PlatformDelegate platformDelegate,
            LogoutPerformer logoutPerformer,
            Analytics analytics,
            ApiClientHelper apiClientHelper,
            AppSettingsService appSettingsService,
            SettingsState settingsState
    ) {
        this.serviceInfo = serviceInfo;
        this.jsonWriterFactory = jsonWriterFactory;
        this.platformDelegate = platformDelegate;
        this.logoutPerformer = logoutPerformer;
        this.analytics = analytics;
        this.helper = apiClientHelper;
        this.appSettingsService = appSettingsService;
        this.settingsState = settingsState;

        // Runs after every field is assigned, so any callback from the helper through this
        // delegate sees a fully set up client.
        apiClientHelper.setDelegate(this);
    }

    /**
     * Data.
     */

    public ServiceInfo getServiceInfo() {
        return this.serviceInfo;
    }

    /**
     * True when the service info holds a non-null, non-empty auth header; a blank header counts as
     * logged out. The header is not checked against the server here; verifyAuth does that.
     */
    public boolean isAuthenticated() {
        return !Strings.isNullOrEmpty(serviceInfo.authHeader);
    }

    /**
     * General.
     */

    public ServerInfo getServerInfo() {
        // Uses openUrlConnection plus addAuthHeaderIfAuthenticated rather than executeRequest,
        // which always calls addAuthHeader. The auth header is therefore optional for this
        // endpoint.
        initAppUrl("/server_info");
        HttpURLConnection urlConnection = openUrlConnection();
        helper.addAuthHeaderIfAuthenticated(urlConnection);
        helper.verifyStatusCode(urlConnection, 200);
        HashMap<String, Object> response = helper.readJsonObject(urlConnection);

        // version is read through toString, so a numeric or a string version both work.
        // current_time must have been produced by the JSON reader as a Double, or the cast fails.
        return new ServerInfo(
                (String) response.get("server_name"),
                response.get("version").toString(),
                (Double) response.get("current_time")
        );
    }

    public AccountInfo getAccountInfo(boolean wantDetailedInfo) {
        // want_name is sent as the wantDetailedInfo flag. The whole account record comes back as
        // one JSON object that is mapped field by field below.
        initAppUrl("/account_info")
                .param("want_name", wantDetailedInfo);
        HttpURLConnection connection = executeRequest();
        HashMap<String, Object> response = helper.readJsonObject(connection);

        HashMap<String, Object> tosToApprove = (HashMap<String, Object>) response.get("tos_to_approve");
        String ordenLinkStatus = null;
        // The link status is a nested object, and only its "state" entry is kept. The local stays
        // null when the object is absent.
        Object ordenAccountLinkStatusObj = response.get("orden_account_link_status");
        if (ordenAccountLinkStatusObj != null) {
            Map<String, String> ordenAccountLinkStatus = (Map<String, String>) ordenAccountLinkStatusObj;
            ordenLinkStatus = ordenAccountLinkStatus.get("state");
        }

        // When the app setting fakeReadOnlyUser is true, the account is reported read-only
        // whatever the server says, and max_space below is forced to 0. The setting defaults to
        // false.
        boolean fakeReadOnlyUser = appSettingsService.getBoolean("fakeReadOnlyUser", false);
        boolean isReadOnlyUser = fakeReadOnlyUser ||
                SafeTypeConverter.toBoolean(
                        response.get("is_read_only_user")
                );
        // Several fields are derived rather than copied. has_unlimited_quota counts only when it
        // converts to exactly 1. not_answered_consents and upload_error_log become true just by
        // being present with a non-null value. Example: "upload_error_log": false still yields
        // true for that flag.
        return new AccountInfo(
                ApiClientHelper.parseUUID((String) response.get("uuid")),
                SafeTypeConverter.toLong(response.get("used_space")),
                fakeReadOnlyUser ? 0 : SafeTypeConverter.toLong(response.get("max_space")),
                (String) response.get("name"),
                (String) response.get("kissmetrics_id"),
                (String) response.get("logged_in_as"),
                (String) response.get("username"),
                (String) response.get("country_code"),
                SafeTypeConverter.toLong(response.get("has_unlimited_quota")) == 1,
                SafeTypeConverter.toBoolean(response.get("files_disabled")),
                response.get("not_answered_consents") != null,
                (String) response.get("external_urls_hash"),
                (Map<String, String>) response.get("permitted_services"),
                (List<String>) response.get("user_groups"),
                response.get("upload_error_log") != null,
                (Map<String, String>) response.get("service_status"),
                (String) response.get("full_screen_card_hash"),
                SafeTypeConverter.toBoolean(response.get("user_has_orden_account")),
                ordenLinkStatus,
                isReadOnlyUser
        );
    }

    /**
     * Sends no auth header and turns an empty object into null, so callers test for null to mean
     * no status.
     */
    public Map getServiceStatus() {
        initAppUrl("/service_status");
        HttpURLConnection connection = openUrlConnection();
        helper.verifyStatusCode(connection, 200);
        HashMap<String, String> status = helper.readJsonObject(connection);
        return status.isEmpty() ? null : status;
    }

    /**
     * Reads the same kind of status map from a fixed address outside serviceInfo, with no auth
     * header. An empty object again becomes null.
     */
    public Map getFallbackServiceStatus() throws HttpStatusException, MalformedURLException {
        URL fallbackServiceStatusUrl = new URL("https://service-status.example/capture_error.json");
        HttpURLConnection connection = openUrlConnection(fallbackServiceStatusUrl);

        try {
            helper.verifyStatusCode(connection, 200);
            HashMap<String, String> status = helper.readJsonObject(connection);
            return status.isEmpty() ? null : status;
        } catch (HttpStatusException e) {
            // A 404 means no status is published there and maps to null, the same as an empty map.
            // Any other status error propagates to the caller.
            if (e.statusCode == 404) {
                Logger.warning("No service status at fallback location");
                return null;
            }
            throw e;
        }
    }

    /**
     * Accepts only https URLs whose path fits the instants pattern and whose host is either the
     * app server's own host or one ending in the instants host suffix. getInstants appends the
     * auth token and API key only after this check passes.
     */
    public boolean isValidInstantsUrl(URL url) throws MalformedURLException {
        URL serverUrl = new URL(serviceInfo.appHost);
        String host = url.getHost();

        // Match x from either of these:
        // /v1/jobs/y/instants/x
        // /st/4/jobs/y/instants/x
        Pattern p = Pattern.compile("/{0,2}(st/4|v1)/jobs/[^/]+/instants/.+");

        // Objects.equals copes with a null host in the first branch; the suffix branch checks for
        // null itself before calling endsWith.
        return (
            Objects.equals(url.getProtocol(), "https")
            && p.matcher(url.getPath()).matches()
            && (
                // the app server host
                Objects.equals(host, serverUrl.getHost())

                // or a host under the instants domain
                || (host != null && host.endsWith(".instants-host.example"))
            )
        );
    }

    public InstantsObject getInstants(URL url) throws IOException {
        // A rejected URL is logged and turned into an IOException before any connection is opened.
        if (!isValidInstantsUrl(url)) {
            Logger.warning("getInstants blocking malformed url: " + url);

            throw new IOException("Malformed instants url: " + url);
        }

        Logger.info("getInstants proceeding with url: " + url);
        UrlBuilder urlBuilder = new UrlBuilder();

        // Reduces the app language to the three values sent to the instants endpoint: "no" and
        // "nb" both become "no", "sv" stays "sv", and anything else becomes "en". Example: "NB"
        // lowercases to "nb" and is sent as "no"; "de" is sent as "en".
        String appLanguage = platformDelegate.getAppLanguage().toLowerCase();

        switch (appLanguage) {
            case "no":
            case "nb":
                appLanguage = "no";
                break;
            case "sv":
                appLanguage = "sv";
                break;
            default:
                appLanguage = "en";
                break;
        }

        // Builds on a local UrlBuilder, not the shared field. It starts from the full instants URL
        // and appends auth, key and language.
        urlBuilder.init(url.toString())
            .param("auth", serviceInfo.authToken)
            .param("key", serviceInfo.apiKey)
            .param("language", appLanguage);

        // No auth header is added; the token travels in the auth query parameter set above.
        HttpURLConnection urlConnection = openUrlConnection(urlBuilder.getUrl());
        helper.verifyStatusCode(urlConnection, 200);
        HashMap<String, Object> response = helper.readJsonObject(urlConnection);

        // The whole response map is passed to the builder's reset, and the InstantsObject is built
        // from that builder. Field parsing is left to InstantsObject.Builder.
        InstantsObject.Builder builder = new InstantsObject.Builder();
        builder.reset(response);
        return new InstantsObject(builder);
    }

    /**
     * Same https and host test as isValidInstantsUrl, but with no path pattern, so any path on an
     * allowed host passes.
     */
    private boolean isValidCollectionUrl(URL url) throws MalformedURLException {
        URL serverUrl = new URL(serviceInfo.appHost);
        String host = url.getHost();

        return (
            Objects.equals(url.getProtocol(), "https")
            && (
                Objects.equals(host, serverUrl.getHost())
                || (host != null && host.endsWith(".instants-host.example"))
            )
        );
    }

    /**
     * Declares no checked exceptions. The MalformedURLException and the rejection IOException are
     * therefore rethrown through sneakyThrow and reach callers as checked exceptions they were not
     * forced to catch.
     */
    public CollectionObject getCollection(URL url) {
        boolean validUrl;
        try {
            validUrl = isValidCollectionUrl(url);
        } catch (MalformedURLException e) {
            throw sneakyThrow(e);
        }
        if (!validUrl) {
            Logger.warning("getCollection blocking malformed url: " + url);

            throw sneakyThrow(new IOException("Malformed collection url: " + url));
        }

        Logger.info("getCollection proceeding with url: " + url);
        UrlBuilder urlBuilder = new UrlBuilder();

        // Same language reduction as getInstants, but the value goes out under the parameter name
        // app_lang instead of language.
        String appLanguage = platformDelegate.getAppLanguage().toLowerCase();

        switch (appLanguage) {
            case "no":
            case "nb":
                appLanguage = "no";
                break;
            case "sv":
                appLanguage = "sv";
                break;
            default:
                appLanguage = "en";
                break;
        }

        urlBuilder.init(url.toString())
                .param("auth", serviceInfo.authToken)
                .param("key", serviceInfo.apiKey)
                .param("app_lang", appLanguage);

        HttpURLConnection urlConnection = openUrlConnection(urlBuilder.getUrl());
        helper.verifyStatusCode(urlConnection, 200);
        HashMap<String, Object> response = helper.readJsonObject(urlConnection);

        CollectionObject.Builder builder = new CollectionObject.Builder();
        builder.reset(response);
        return new CollectionObject(builder);
    }

    /**
     * Job entries.
     */

    public ArrayList<JobEntry> getJobs() {
        // Requests the job list with public, stories and account_jobs all set to true. The reply
        // is a JSON array streamed entry by entry, not read into one map.
        initAppUrl("/jobs")
                .param("public", true)
                .param("stories", true)
                .param("account_jobs", true);
        URLConnection connection = executeRequest();

        try {
            JsonReader reader = helper.createJsonReader(new BufferedInputStream(connection.getInputStream()));
            // Token 3 is the token this parser requires at the start of the array (its error text
            // names '['); anything else aborts the whole call.
            int token = reader.nextToken();
            if (token != 3) {
                throw new JsonParseException("expected '['");
            }

            ArrayList<JobEntry> jobEntries = new ArrayList<>();

            // Each pass reads the token that starts the next element; token 4 closes the array and
            // ends the loop.
            while (true) {
                token = reader.nextToken();
                if (token == 4) {
                    break;
                }
                // A failing entry is logged and skipped, so one bad job does not lose the rest of
                // the list. Entries whose type parseJobType does not know come back null and are
                // dropped here too.
                try {
                    JobEntry entry = parseJobEntry(reader, token);
                    if (entry != null) {
                        jobEntries.add(entry);
                    }
                } catch (Exception ex) {
                    Logger.exception(ex, "error parsing job entry");
                }
            }

            return jobEntries;
        } catch (Throwable t) {
            throw sneakyThrow(t);
        }
    }


    /**
     * include_details is sent as true, and the first token is passed to parseJobEntry, which
     * requires it to open an object. Unlike getJobs, an entry of unknown type returns null to the
     * caller instead of being filtered out.
     */
    public JobEntry getJobInfo(UUID jobUUID) throws JsonParseException, IOException {
        initAppUrl("/jobs/")
                .path(jobUUID)
                .path("/info")
                .param("include_details", true);
        URLConnection connection = executeRequest();

        JsonReader reader = helper.createJsonReader(new BufferedInputStream(connection.getInputStream()));
        int token = reader.nextToken();
        return parseJobEntry(reader, token);
    }

    /**
     * Streams one job object from the reader into locals. Keys are dispatched on their first
     * character and then compared in full; any key that is not recognised has its value consumed
     * by JsonUtil.parseValue, so the reader stays on the next key. Defaults: sorting -1, every
     * other number 0, every reference null.
     */
    private JobEntry parseJobEntry(JsonReader reader, int token)
            throws JsonParseException, com.fasterxml.jackson.core.JsonParseException, StreamConstraintsException {
        if (token != 1) {
            throw new JsonParseException("expected '{'");
        }

        UUID id = null;
        String name = null;
        long localMtime = 0;
        long ctime = 0;
        UUID ownerUuid = null;
        int type = 0;
        int layout = 0;
        int sorting = -1;
        int permissions = 0;
        UUID coverId = null;
        String storedPassword = null;
        String appHost = null;
        String thumbHost = null;
        String videoHost = null;
        String searchHost = null;
        String downloadHost = null;
        long lastUpdate = 0;
        long lastUserUpdate = 0;

    // The label lets the nested service and attributes loops go back to reading outer keys when
    // their inner object ends. That skips the generic skip at the bottom of this loop, whose value
    // has already been read.
    outerLoop:
        while (true) {
            token = reader.nextToken();
            if (token == 2) {
                break;
            }

            // Inside an object, the token after each value must be a key (token 5); anything else
            // means the stream is malformed.
            if (token != 5) {
                throw new JsonParseException("expected object key string");
            }

            String key = reader.getStringValue();
            // A key whose first letter has a case but whose full name matches nothing breaks out
            // of the switch to the generic skip below, the same as a key whose letter has no case.
            switch (key.charAt(0)) {
                case 'i':
                    if (key.equals("id")) {
                        id = ApiClientHelper.parseUUID(expectString(reader, null, "expected UUID for 'id'"));
                        continue;
                    }
                    break;
                case 'n':
                    if (key.equals("name")) {
                        name = expectString(reader, null, "expected string for 'name'");
                        continue;
                    }
                    break;
                case 'm':
                    if (key.equals("mtime")) {
                        localMtime = expectLong(reader, 0, "expected long for 'mtime'");
                        continue;
                    }
                    // message, password_protected, privacy_mode and participant_count are read
                    // only to move the reader past their values; the results are discarded.
                    if (key.equals("message")) {
                        expectString(reader, null, "expected string for 'message'");
                        continue;
                    }
                    break;
                case 'p':
                    if (key.equals("permissions")) {
                        permissions = (int) expectLong(reader, 0, "expected long for 'permissions'");
                        continue;
                    }
                    if (key.equals("password_protected")) {
                        expectBoolean(reader, false, "expected boolean for 'password_protected'");
                        continue;
                    }
                    if (key.equals("privacy_mode")) {
                        expectString(reader, null, "expected string for 'privacy_mode'");
                        continue;
                    }
                    if (key.equals("participant_count")) {
                        expectLong(reader, 0, "expected long for 'participant_count'");
                        continue;
                    }
                    break;
                case 's':
                    if (key.equals("stored_password")) {
                        // A stored_password that is not a string yields "" rather than null,
                        // unlike the other string fields here.
                        storedPassword = expectString(reader, "", "expected string for 'stored_password'");
                        continue;
                    }
                    // service holds a nested object of host names. The five known hosts are
                    // stored, poll-host is consumed without a log line, and other keys are
                    // consumed and logged at debug level.
                    if (key.equals("service")) {
                        // inner object with the service hosts

                        token = reader.nextToken();
                        if (token != 1) {
                            throw new JsonParseException("expected '{'");
                        }

                        while (true) {
                            token = reader.nextToken();
                            if (token == 2) {
                                // The inner object is finished. Jumping to the outer loop skips
                                // the generic skip at the bottom, since no outer value is left
                                // unread.
                                continue outerLoop;
                            }

                            if (token != 5) {
                                throw new JsonParseException("expected object key string");
                            }

                            String subkey = reader.getStringValue();

                            switch (subkey) {
                                case "app-host":
                                    appHost = expectString(reader, null, "expected string for 'app-host'");
                                    continue;
                                case "thumb-host":
                                    thumbHost = expectString(reader, null, "expected string for 'thumb-host'");
                                    continue;
                                case "video-host":
                                    videoHost = expectString(reader, null, "expected string for 'video-host'");
                                    continue;
                                case "search-host":
                                    searchHost = expectString(reader, null, "expected string for 'search-host'");
                                    continue;
                                case "download-host":
                                    downloadHost = expectString(reader, null, "expected string for 'download-host'");
                                    continue;
                            }

                            // Known subkeys continue the inner loop from inside the switch, so
                            // control reaches here only for unknown subkeys, whose value must
                            // still be consumed.
                            Object unknownObject = JsonUtil.parseValue(reader);
                            if (!subkey.equals("poll-host")) {
                                Logger.debug("unused service dict entry key: " + subkey + " (value: " + unknownObject + ")");
                            }
                        }
                    }
                    // Reached only when the key starts with 's' but is neither stored_password nor
                    // service; the inner loop above never falls out normally.
                    break;
                case 'c':
                    if (key.equals("ctime")) {
                        ctime = expectLong(reader, 0, "expected long for 'ctime'");
                        continue;
                    }
                    if (key.equals("cover_id")) {
                        coverId = ApiClientHelper.parseUUID(expectString(reader, null, "expected UUID for 'cover_id'"));
                        continue;
                    }
                    break;
                case 'l':
                    if (key.equals("last_update")) {
                        lastUpdate = expectLong(reader, 0, "expected long for 'last_update'");
                        continue;
                    }
                    if (key.equals("last_user_update")) {
                        lastUserUpdate = expectLong(reader, 0, "expected long for 'last_user_update'");
                        continue;
                    }
                    break;
                case 't':
                    if (key.equals("type")) {
                        // The type string is mapped by parseJobType. An unknown string yields -1,
                        // which makes the whole entry null at the end.
                        type = parseJobType(expectString(reader, null, "expected string for 'type'"));
                        continue;
                    }
                    break;
                case 'o':
                    if (key.equals("owner")) {
                        // owner may be either a UUID string or an object with a uuid key;
                        // expectOwner handles both forms.
                        ownerUuid = expectOwner(reader);
                        continue;
                    }
                    break;
                case 'a':
                    // attributes is a nested object in which only layout and sort_order are kept,
                    // mapped to ints by parseLayout and parseSorting. Other attributes are
                    // consumed and logged.
                    if (key.equals("attributes")) {
                        // inner object

                        token = reader.nextToken();
                        if (token != 1) {
                            throw new JsonParseException("expected '{'");
                        }

                        while (true) {
                            token = reader.nextToken();
                            if (token == 2) {
                                continue outerLoop;
                            }

                            if (token != 5) {
                                throw new JsonParseException("expected object key string");
                            }

                            String subkey = reader.getStringValue();

                            switch (subkey) {
                                case "layout":
                                    layout = parseLayout(expectString(reader, null, "expected string for 'layout'"));
                                    continue;
                                case "sort_order":
                                    sorting = parseSorting(expectString(reader, null, "expected string for 'sort_order'"));
                                    continue;
                            }

                            Object unknownObject = JsonUtil.parseValue(reader);
                            Logger.debug("unused job attribute entry key: " + subkey + " (value: " + unknownObject + ")");
                        }
                    }
                    break;
            }

            Object unknownObject = JsonUtil.parseValue(reader);
            Logger.debug("unused job entry key: " + key + " (value: " + unknownObject + ")");
        }

        // Only parseJobType produces a negative type here, so a null return means the server sent
        // a type name this client has no mapping for.
        if (type < 0) {
            return null;
        }

        return new JobEntry(
                id, name, localMtime, ctime, ownerUuid, type,
                permissions, layout, sorting, coverId,
                storedPassword, appHost, thumbHost, videoHost, searchHost, downloadHost,
                lastUpdate, lastUserUpdate
        );
    }

    /**
     * Maps server job type names to ints: default 0, story 1, share 2, profile 3, cover 4. A null
     * type counts as default. Any other name is logged and gives -1, so the entry is dropped.
     * Example: "share" gives 2, "album" gives -1.
     */
    private static int parseJobType(String str) {
        if (str == null) {
            return 0;
        } else {
            switch (str) {
                case "default":
                    return 0;
                case "share":
                    return 2;
                case "story":
                    return 1;
                case "profile":
                    return 3;
                case "cover":
                    return 4;
                default:
                    Logger.warning("Unknown job type: " + str);
                    return -1;
            }
        }
    }

    /**
     * Job files.
     */
    public byte[] getFileThumbnail(UUID jobUUID, UUID fileUUID, int thumbSize, int maxDimension) {
        // A null fileUUID is rejected before the shared builder is touched. The thumbnail lives on
        // the thumb host by file id, with area carrying the requested size and share the job id;
        // the auth header comes from executeRequest.
        if (fileUUID == null) {
            throw new IllegalArgumentException("fileUuid cannot be null");
        }
        urlBuilder.init(serviceInfo.thumbHost)
                .path("/th/3/")
                .path(fileUUID)
                .param("area", thumbSize)
                .param("share", jobUUID);
        // Integer.MAX_VALUE as thumbSize requests the original image, capped by maxDimension.
        // maxDimension is sent only in this case and is otherwise ignored.
        if (thumbSize == Integer.MAX_VALUE) {
            urlBuilder.param("original_size", true);
            urlBuilder.param("max_dimension", maxDimension);
        }
        // Timing covers the request and reading the whole body. Only thumbnails with area below
        // 1000 are logged, and only when more than 2 whole seconds have elapsed, that is from 3
        // seconds on. Originals and large sizes never trigger the log.
        Stopwatch stopwatch = Stopwatch.createStarted();
        byte[] thumbnailBytes = helper.readBytes(executeRequest());
        if (thumbSize < 1000 && stopwatch.elapsed(TimeUnit.SECONDS) > 2) {
            Logger.info("unexpected delay when fetching thumbnail, fetch took "
                    + stopwatch.stop() + " for file " + fileUUID);
        }
        return thumbnailBytes;
    }

    /**
     * Fetches an absolute URL through the helper with no auth header. A malformed string fails in
     * the URL constructor before any connection is opened.
     */
    public byte[] getProfilePhotoThumbnail(String url) throws MalformedURLException {
        URL profileUrl = new URL(url);
        HttpURLConnection connection = helper.openUrlConnection(profileUrl);
        helper.verifyStatusCode(connection, 200);
        return helper.readBytes(connection);
    }

    /**
     * Builds the URL string only; nothing is requested and no auth token is attached.
     */
    public String getUserProfilePhotoUrl(UUID userUuid) {
        return serviceInfo.thumbHost + "/th/3/profile/" + userUuid + "/picture";
    }

    public byte[] getFileAtUrl(URL url) {
        // Copies the full URL into the shared builder so openUrlConnection can read it back. No
        // auth header is sent.
        urlBuilder.init(url.toString());
        HttpURLConnection connection = openUrlConnection();
        helper.verifyStatusCode(connection, 200);
        return helper.readBytes(connection);
    }

    /**
     * v-check is the sub value used by checkIfVideoIsReady; v-high is used for the URL returned
     * once that check reports ready.
     */
    private static final String VIDEO_SUB_HIGH_QUALITY = "v-high";
    private static final String VIDEO_SUB_CHECK_READY_STATE = "v-check";

    /**
     * Returns the direct v-high URL only if the ready check answers "ready". Otherwise it asks for
     * an HLS streaming URL, and if that also gives null it reports the video as not ready with an
     * IOException. The direct URL carries the auth token as a query parameter.
     */
    public String getVideoUrl(UUID jobUUID, UUID videoFileUUID) throws IOException {
        if (checkIfVideoIsReady(jobUUID, videoFileUUID)) {
            initVideoUrl(jobUUID, videoFileUUID, VIDEO_SUB_HIGH_QUALITY);
            return getUrl().toString();
        }

        String videoUrl = getHLSVideoUrl(jobUUID, videoFileUUID);
        if (videoUrl != null) {
            return videoUrl;
        }
        throw new IOException("Video is not ready");
    }

    /**
     * Fills the shared builder with the video host's file URL. requireAuthToken puts the token in
     * the query, so it becomes part of any URL string built from it.
     */
    private void initVideoUrl(UUID jobUUID, UUID videoFileUUID, String video_sub) {
        urlBuilder.init(serviceInfo.videoHost)
                .path("/st/4/jobs/")
                .path(jobUUID)
                .path("/files_by_id/")
                .path(videoFileUUID)
                .param("sub", video_sub)
                .param("auth", helper.requireAuthToken());
    }

    /**
     * Sends the v-check request with the auth header and compares the result field to "ready"; any
     * other value gives false.
     */
    private boolean checkIfVideoIsReady(UUID jobUUID, UUID videoFileUUID) {
        initVideoUrl(jobUUID, videoFileUUID, VIDEO_SUB_CHECK_READY_STATE);
        Logger.info("Falling back to transcoded video");
        return helper.readJsonObject(executeRequest()).get("result").equals("ready");
    }

    /**
     * Builds the video_url address, then reinitialises the shared builder from its string so
     * openUrlConnection can use it. The reply's url field is returned as the stream address.
     */
    private String getHLSVideoUrl(UUID jobUUID, UUID videoFileUUID) {
        String hlsUrl = urlBuilder.init(serviceInfo.videoHost)
                .path("/st/4/jobs/")
                .path(jobUUID)
                .path("/video_url/")
                .path(videoFileUUID)
                .getUrl()
                .toString();
        urlBuilder.init(hlsUrl);

        try {
            HttpURLConnection connection = openUrlConnection();
            try {
                helper.addAuthHeader(connection);
                connection.setRequestMethod("GET");
                helper.verifyStatusCode(connection, 200);
                return (String) helper.readJsonObject(connection).get("url");
            } catch (HttpStatusException e) {
                // A 403 whose body contains the storage backend marker is logged at info level as
                // a file too old to stream; other status errors are logged as exceptions. Both
                // paths end in the null return at the bottom.
                if (e.statusCode == 403 && helper.readString(connection).contains("is not minio")) {
                    Logger.info("File is too old for streaming");
                } else {
                    Logger.exception(e, "Failed to retrieve live transcoding url for video");
                }
            } catch (JsonParseException e) {
                Logger.exception(e, "Failed to read video url response");
            }
        } catch (IOException e) {
            // A FileNotFoundException (404) comes through undeclared from the helper.
            if (e instanceof FileNotFoundException) {
                Logger.info("File is too old for streaming");
                return null;
            }
            // Other IO failures are logged with a message that separates intermittent network
            // trouble from everything else. No failure path throws; each returns null, which
            // getVideoUrl turns into "Video is not ready".
            String logText = ExceptionUtil.isIntermittentNetworkFailure(e) ? "HLS url failed due to intermittent network failure" :
                    "HLS url failed due to unknown IO error";
            Logger.exception(e, logText);
        }
        return null;
    }

    /**
     * Direct file URL on the app host, with the token in the query string so the returned string
     * needs no extra header.
     */
    public String getFileUrl(UUID jobUUID, UUID fileUUID) {
        urlBuilder.init(serviceInfo.appHost)
                .path("/st/4/jobs/")
                .path(jobUUID)
                .path("/files_by_id/")
                .path(fileUUID)
                .param("auth", helper.requireAuthToken());
        return getUrl().toString();
    }

    /**
     * The same thumb URL as getFileThumbnail, but with the auth token in the query, and returned
     * as a string instead of fetched.
     */
    public String getThumbUrl(UUID jobUUID, UUID fileUUID, int thumbSize) {
        urlBuilder.init(serviceInfo.thumbHost)
                .path("/th/3/")
                .path(fileUUID)
                .param("area", thumbSize)
                .param("share", jobUUID)
                .param("auth", helper.requireAuthToken());
        return getUrl().toString();
    }

    /**
     * Classifies a section by its first card only, so the section must hold at least one card.
     */
    public static boolean isInstantsSection(BackendCard.Section cs) {
        return isInstantsCard(cs.cards.get(0));
    }

    public static boolean isInstantsCard(BackendCard bc) {
        // Matches on the prefix of the card's action URL; a null actionUrl is never an instants
        // card.
        return bc.actionUrl != null && bc.actionUrl.startsWith("capture-app://instants");
    }

    public static boolean isCollectionCard(BackendCard bc) {
        return bc.actionUrl != null && bc.actionUrl.startsWith("capture-app://collections");
    }

    /**
     * Returns card sections, either from /cards on the server or, when the fakeBackendCardSpec
     * setting exists, parsed from that setting's JSON string. Seen and unseen cards are counted
     * only for the debug log.
     */
    public List getCardSections()
            throws com.fasterxml.jackson.core.JsonParseException, StreamConstraintsException {
        ImmutableList.Builder<BackendCard.Section> b = ImmutableList.builder();
        HttpURLConnection connection = null;
        int unseen = 0;
        int seen = 0;
        try {
            HashMap<String, Object> response;
            if (appSettingsService.containsKey("fakeBackendCardSpec")) {
                String faked = appSettingsService.getString("fakeBackendCardSpec", "");
                Logger.debug("Faking backend card sections with spec: " + faked);
                // The fake spec goes through the same JSON reader as a real reply, so it must have
                // the same card_sections shape.
                response = helper.readJsonObject(new ByteArrayInputStream(faked.getBytes(StandardCharsets.UTF_8)));
            } else {
                initAppUrl("/cards");
                connection = openUrlConnection();
                helper.addAuthHeader(connection);
                helper.verifyStatusCode(connection, 200);
                response = helper.readJsonObject(connection);
            }

            ArrayList<HashMap<String, Object>> sections = (ArrayList) response.get("card_sections");

            // Each section receives a base id, starting at 10000 and spaced 100 apart: the first
            // section gets 10000, the second 10100, the third 10200. How the cards use that base
            // is decided inside BackendCard.Section.
            long startCardId = 10000L;

            for (HashMap<String, Object> section : sections) {
                BackendCard.Section cs = new BackendCard.Section(
                        startCardId,
                        section,
                        settingsState.getVariableAsBoolean(20350L)
                );
                for (BackendCard ic : cs.cards) {
                    if (ic.seen) {
                        ++seen;
                    } else {
                        ++unseen;
                    }
                }
                // analytics.instantsEnabled fires once for each instants section in the list, on
                // every call.
                if (isInstantsSection(cs)) {
                    analytics.instantsEnabled();
                }
                b.add(cs);
                startCardId += 100;
            }
        } catch (JsonParseException e) {
            Logger.exception(e, "Failed to parse JSON for card-sections.");
        }

        Logger.debug("Get cards from backend OK. " + "Unseen: " + unseen + " Seen: " + seen);
        return b.build();
    }

    /**
     * Uploads a string as a UTF-8 file named remoteFilename. The size is the byte length, not the
     * character count: "é" is 1 character but 2 bytes, so size 2 is sent. doUploadFile runs from
     * offset 0 with a fresh token nobody else holds and no progress listener.
     */
    public void uploadTextFile(UUID jobUUID, String fileContents, String remoteFilename) throws IOException {
        byte[] bytes = fileContents.getBytes(StandardCharsets.UTF_8);
        long fileSize = bytes.length;
        InputStream inputStream = new ByteArrayInputStream(bytes);

        initAppUrl("/jobs/").path(jobUUID).path("/files")
                .param("size", fileSize)
                .param("path", remoteFilename)
                .param("want_json", true);
        HttpURLConnection connection = openUrlConnection();
        doUploadFile(connection, inputStream, 0, fileSize, new CancellationToken(), false, null);
    }

    /**
     * Builds but does not open the upload URL; params add their own query parameters to the shared
     * builder before getUrl reads it.
     */
    public URL getUploadFileUrl(UUID jobUUID, UploadUrlParams params) {
        initAppUrl("/jobs/")
                .path(jobUUID)
                .path("/files");
        params.addToUrl(urlBuilder);

        return getUrl();
    }

    /**
     * The checksum becomes a path segment and the offset parameter is set to fileSize; params then
     * add their own query parameters.
     */
    public URL getAsyncUploadFileUrl(UUID jobUUID, Checksum fileChecksum, long fileSize, UploadUrlParams params) {
        initAppUrl("/jobs/")
            .path(jobUUID)
            .path("/async_upload/")
            .path(fileChecksum.toString())
            .param("offset", fileSize);
        params.addToUrl(urlBuilder);

        return getUrl();
    }

    /**
     * @param jobUUID         cannot be null
     * @param fileChecksum    cannot be null
     * @return a not_started response if the server answers 404
     */
    public AsyncUploadResponse getAsyncUploadStatus(UUID jobUUID, Checksum fileChecksum, UploadUrlParams params) throws IOException {
        // Asks how far an async upload, identified by job and checksum, has got. A 404 is read as
        // never started, before any body is read.
        initAppUrl("/jobs/")
            .path(jobUUID)
            .path("/async_upload/")
            .path(fileChecksum.toString());
        params.addToUrl(urlBuilder);

        HttpURLConnection connection = openUrlConnection();
        helper.addAuthHeader(connection);
        int responseCode = helper.verifyStatusCode(connection, 200, 404);
        if (responseCode == 404) {
            return new AsyncUploadResponse("not_started", 0);
        }

        // The body is read to bytes and kept as a string, so parse failures can quote it in the
        // exception message.
        byte[] responseContent = helper.readBytes(connection);
        String responseStr = new String(responseContent, ApiClientHelper.UTF8_CHARSET);
        try {
            HashMap<String, Object> apiResponse = helper.readJsonObject(new ByteArrayInputStream(responseStr.getBytes(ApiClientHelper.UTF8_CHARSET)));
            HashMap<String, Object> content = (HashMap) apiResponse.get("content");
            String status;
            String apiStatus = (String) content.get("status");
            // Known statuses pass through unchanged; the switch only makes unknown values fall
            // back to not_started.
            switch (apiStatus) {
                case "resumable":
                    status = "resumable";
                    break;
                case "trashed":
                    status = "trashed";
                    break;
                case "exists":
                    status = "exists";
                    break;
                case "deleted":
                    status = "deleted";
                    break;
                case "processing":
                    status = "processing";
                    break;
                case "uploading":
                    status = "uploading";
                    break;
                default:
                    // any other status counts as not started
                    status = "not_started";
                    break;
            }
            long bytesReceived = 0;
            // bytes_received stays 0 when absent; the cast expects the JSON reader to have
            // produced a Long.
            if (content.containsKey("bytes_received")) {
                bytesReceived = (long) content.get("bytes_received");
            }
            return new AsyncUploadResponse(status, bytesReceived);
        } catch (JsonParseException e) {
            throw new RuntimeException("Error while parsing async upload response string: " + responseStr + ", error: "
                    + e.getMessage(), e);
        } catch (IOException e) {
            throw new IOException("Error while parsing async upload response string: " + responseStr + ", error: "
                    + e.getMessage());
        }
    }

    /**
     * Streams the rest of inputStream as a POST body. Precondition: the stream is already
     * positioned at offsetToStream (uploadFile skips to it). The server is told Content-Length =
     * totalFileSize - offsetToStream.
     */
    private UploadResponse doUploadFile(
            HttpURLConnection connection,
            InputStream inputStream,
            long offsetToStream,
            long totalFileSize,
            CancellationToken cancellationToken,
            boolean isAsync,
            AbstractSyncer.OperationProgressListener progressListener
    ) throws IOException {
        OutputStream os = null;
        try {
            helper.addAuthHeader(connection);
            connection.setRequestProperty("Content-Type", "application/octet-stream");

            // Example: totalFileSize 3,000,000 and offset 1,000,000 give size 2,000,000. The
            // headers and method are set before the negative check, but that exception fires
            // before any byte is written.
            long size = totalFileSize - offsetToStream;
            connection.setRequestProperty("Content-Length", Long.toString(size));
            connection.setRequestMethod("POST");
            connection.setDoOutput(true);
            if (size < 0) {
                throw new RuntimeException("upload size less than zero: " + size
                        + ", total size " + totalFileSize + ", offset " + offsetToStream);
            }

            // stream the body instead of buffering it
            connection.setFixedLengthStreamingMode(size);

            os = connection.getOutputStream();
            byte[] buf = new byte[1048576];
            int read;
            // totalWritten starts at the offset, so it counts bytes of the whole file and matches
            // totalFileSize in the final check and in the progress fraction.
            long totalWritten = offsetToStream;
            // Each read asks for at most the remaining bytes or 1 MiB. Continuing the example: the
            // first read gets 1,048,576 bytes, so totalWritten is 2,048,576. The next asks for
            // min(951,424, 1,048,576) = 951,424, reaches 3,000,000, and that short read ends the
            // loop. When the offset equals the total, the first read asks for 0 bytes and returns
            // 0, so nothing is written.
            while ((read = inputStream.read(buf, 0, (int) Math.min(
                    totalFileSize - totalWritten, 1048576))) > 0) {
                long startTime = System.currentTimeMillis();
                try {
                    os.write(buf, 0, read);
                    // Each chunk write is timed. A write taking more than 420 seconds is reported
                    // to analytics whether it succeeded or threw, and a failing write still
                    // propagates.
                    int durationSeconds = (int) ((System.currentTimeMillis() - startTime) / 1000.0);
                    if (durationSeconds > 420) {
                        analytics.slowUploadWriteSucceeded(durationSeconds);
                    }
                } catch (Exception e) {
                    int durationSeconds = (int) ((System.currentTimeMillis() - startTime) / 1000.0);
                    if (durationSeconds > 420) {
                        analytics.slowUploadWriteFailed(durationSeconds);
                    }
                    throw e;
                }

                totalWritten += read;

                // A read shorter than a full chunk ends the loop, so the cancellation and progress
                // steps below run only between full 1 MiB chunks.
                if (read < 1048576) {
                    break;
                }

                cancellationToken.throwIfCancellationRequested();

                if (progressListener != null) {
                    // Progress is a fraction of the whole file including the offset, so a resumed
                    // upload starts above 0. In the example, after the first chunk it is 2,048,576
                    // / 3,000,000 ≈ 0.68.
                    progressListener.operationProgressed((double) totalWritten / totalFileSize);
                }
            }

            // Catches a source stream that ended early or held fewer bytes than announced. The
            // mismatch is reported as SizeChangedException before any response is read.
            if (totalWritten != totalFileSize) {
                String info = "Total written bytes (" + totalWritten + ") does not match fileSize (" + totalFileSize + ")";
                Logger.error(info);
                throw new SizeChangedException(totalWritten, totalFileSize);
            }

            if (progressListener != null) {
                progressListener.operationProgressed((double) 1);
            }

            // Both 200 and 201 count as success. isAsync picks the parser: the async one maps
            // content.status, the normal one reads the top-level uuid and status.
            helper.verifyStatusCode(connection, 200, 201);
            if (isAsync) {
                return parseAsyncUploadResponse(connection);
            } else {
                return parseUploadResponse(connection);
            }

        } catch (Throwable t) {
            // Any throwable, including checked ones this method does not declare, is rethrown
            // unchanged.
            throw sneakyThrow(t);
        } finally {
            // Cleanup runs only when the output stream was opened. Errors while closing are logged
            // and not rethrown, so they do not replace an exception already in flight.
            if (os != null) {
                try {
                    inputStream.read();
                    os.close();
                } catch (IOException e) {
                    Logger.error("Failed to close http stream when uploading file: " + e.getMessage());
                }
            }
        }
    }

    /**
     * Skips to offsetToStream and fails when skip moves less than asked, since a short skip would
     * upload the wrong bytes. Example: offset 1,000,000 with skip returning 500,000 gives a
     * RuntimeException. It then opens the given URL and hands off to doUploadFile.
     */
    public UploadResponse uploadFile(
            InputStream inputStream,
            URL url,
            long offsetToStream,
            long totalFileSize,
            CancellationToken cancellationToken,
            boolean isAsyncUpload,
            AbstractSyncer.OperationProgressListener progressListener
    ) throws IOException {
        if (inputStream.skip(offsetToStream) != offsetToStream) {
            throw new RuntimeException("error skipping to offset: " + offsetToStream);
        }

        HttpURLConnection connection = openUrlConnection(url);
        return doUploadFile(connection, inputStream, offsetToStream, totalFileSize, cancellationToken, isAsyncUpload, progressListener);
    }

    /**
     * Streams the response into destFile, checking cancellation and reporting totalRead /
     * expectedFileSize after each read, so progressListener must not be null. An HTTP error status
     * surfaces from getInputStream as an IOException before the file is even created, and the
     * status is checked again after the copy.
     */
    public void downloadFile(URL url, File destFile, long expectedFileSize, CancellationToken cancellationToken,
                             AbstractSyncer.OperationProgressListener progressListener) throws IOException {
        HttpURLConnection connection = openUrlConnection(url);

        try (InputStream rawInputStream = connection.getInputStream();
             BufferedInputStream bin = new BufferedInputStream(rawInputStream);
             OutputStream fout = new FileOutputStream(destFile)) {
            byte[] buf = new byte[1048576];
            long totalRead = 0;
            int read;

            while ((read = bin.read(buf)) > 0) {
                fout.write(buf, 0, read);
                totalRead += read;

                cancellationToken.throwIfCancellationRequested();
                // With an expectedFileSize of 0 the double division yields infinity or NaN instead
                // of throwing.
                progressListener.operationProgressed((double) totalRead / expectedFileSize);
            }
        }

        helper.verifyStatusCode(connection, 200);
    }

    /**
     * Asks the server to add a file described only by params, with an empty POST body. 404 and 413
     * map to fixed UploadResponse codes 3 and 8 with no file id; 200 and 201 are parsed like a
     * normal upload.
     */
    public UploadResponse dedupUploadFile(UUID jobUUID, UploadUrlParams params) throws IOException {
        initAppUrl("/jobs/")
                .path(jobUUID)
                .path("/files_dedup");
        params.addToUrl(urlBuilder);

        HttpURLConnection connection = openUrlConnection();
        helper.addAuthHeader(connection);
        connection.setRequestProperty("Content-Type", "application/octet-stream");
        connection.setRequestProperty("Content-Length", "0");
        connection.setRequestMethod("POST");
        connection.setDoOutput(true);

        int code = helper.verifyStatusCode(connection, 200, 201, 404, 413);
        if (code == 404) {
            return new UploadResponse(null, 3);
        }
        if (code == 413) {
            return new UploadResponse(null, 8);
        }
        return parseUploadResponse(connection);
    }

    /**
     * Reads the whole body from the connection and passes it to the byte-array overload below.
     */
    private UploadResponse parseAsyncUploadResponse(HttpURLConnection connection) throws IOException {
        byte[] responseContent = helper.readBytes(connection);
        return parseAsyncUploadResponse(responseContent);
    }

    /**
     * Maps content.status of an async upload reply: trashed or deleted give code 4 with the file
     * uuid, exists gives 1 with the uuid, processing gives 5 without one. resumable, uploading and
     * unknown statuses are not treated as a result and fall through to the throw below.
     */
    public UploadResponse parseAsyncUploadResponse(byte[] responseContent) throws IOException {
        String responseStr = new String(responseContent, ApiClientHelper.UTF8_CHARSET);
        try {
            HashMap<String, Object> apiResponse = helper.readJsonObject(new ByteArrayInputStream(responseStr.getBytes(ApiClientHelper.UTF8_CHARSET)));
            HashMap<String, Object> content = (HashMap) apiResponse.get("content");
            String apiStatus = (String) content.get("status");
            switch (apiStatus) {
                case "trashed":
                case "deleted": {
                    UUID uuid = MiscUtil.parseUUID((String) content.get("uuid"));
                    return new UploadResponse(uuid, 4);
                }
                case "exists": {
                    UUID uuid = MiscUtil.parseUUID((String) content.get("uuid"));
                    return new UploadResponse(uuid, 1);
                }
                case "processing":
                    return new UploadResponse(null, 5);
                case "resumable":
                case "uploading":
                default:
                    break;
            }
            throw new RuntimeException("Unexpected async upload response. status = " + apiStatus + ", response string: " + responseStr);
        } catch (JsonParseException e) {
            // JSON errors become RuntimeException with the body in the message; IOException is
            // rethrown as a new IOException carrying the same text.
            throw new RuntimeException("Error while parsing async upload response string: " + responseStr + ", error: "
                    + e.getMessage(), e);
        } catch (IOException e) {
            throw new IOException("Error while parsing async upload response string: " + responseStr + ", error: "
                    + e.getMessage());
        }
    }

    /**
     * Reads the X-Used-Space header from the same connection and passes it on, with -1 as the
     * fallback when the header is missing.
     */
    private UploadResponse parseUploadResponse(HttpURLConnection connection) throws IOException {
        byte[] responseContent = helper.readBytes(connection);
        String usedSpaceHeader = connection.getHeaderField("X-Used-Space");
        long effectVolumeUsage = SafeTypeConverter.toLong(usedSpaceHeader, -1L);
        return parseUploadResponse(responseContent, effectVolumeUsage);
    }

    /**
     * Parses a finished upload. uuid is mandatory. Status deleted or trashed gives 4, exists gives
     * 1, created or absent gives 2, and anything else throws. The codes for shared statuses match
     * parseAsyncUploadResponse.
     */
    public UploadResponse parseUploadResponse(byte[] responseContent, long effectVolumeUsage) throws IOException {
        String responseStr = new String(responseContent, ApiClientHelper.UTF8_CHARSET);
        try {
            HashMap<String, Object> response = helper.readJsonObject(new ByteArrayInputStream(responseStr.getBytes(ApiClientHelper.UTF8_CHARSET)));
            String fileUUIDStr = (String) response.get("uuid");
            if (fileUUIDStr == null) {
                throw new RuntimeException("missing ID in upload response");
            }

            UUID fileUUID = helper.parseUUID(fileUUIDStr);

            // revisions may be missing
            List<String> revisionsStr = (List<String>) response.get("revisions");
            List<UUID> revisions;


            // Fewer than two revisions count as none: an absent list and a single entry both give
            // an empty immutable list. Two or more are parsed in order into a mutable list.
            // Example: ["a"] gives [], and two UUID strings give two UUIDs.
            if (revisionsStr == null || revisionsStr.size() < 2) {
                revisions = ImmutableList.of();
            } else {
                revisions = new ArrayList<>();
                for (String rev : revisionsStr) {
                    revisions.add(helper.parseUUID(rev));
                }
            }

            String status = (String) response.get("status");
            if ("deleted".equals(status) || "trashed".equals(status)) {
                return new UploadResponse(fileUUID, 4, effectVolumeUsage, revisions);
            } else if ("exists".equals(status)) {
                return new UploadResponse(fileUUID, 1, effectVolumeUsage, revisions);
            } else if ("created".equals(status) || status == null) {
                return new UploadResponse(fileUUID, 2, effectVolumeUsage, revisions);
            } else {
                throw new RuntimeException("Error deduping file. status = " + status);
            }
        } catch (JsonParseException e) {
            throw new RuntimeException("Error while parsing upload response string: " + responseStr + ", error: " + e.getMessage(), e);
        } catch (IOException e) {
            throw new IOException("Error while parsing upload response string: " + responseStr + ", error: " + e.getMessage());
        }
    }

    /**
     * group_type is sent as the string from ApiClient.toGroupTypeString, the reverse direction of
     * parseGroupType. The other two values are plain query parameters on a POST with no body.
     */
    public void postProperties(UUID jobUUID, UUID fileUUID, int groupType, UUID groupId,
                               boolean master) throws ProtocolException {
        initAppUrl("/jobs/")
                .path(jobUUID)
                .path("/files/")
                .path(fileUUID)
                .path("/properties")
                .param("group_type", ApiClient.toGroupTypeString(groupType))
                .param("group_id", groupId)
                .param("master", master);

        HttpURLConnection connection = openUrlConnection();
        helper.addAuthHeader(connection);
        connection.setRequestMethod("POST");
        helper.verifyStatusCode(connection, 200);
    }

    /**
     * Returns the server's X-Used-Space value after the delete, or -1 when the header is missing.
     */
    public long deleteFile(UUID jobUUID, UUID fileUUID) throws ProtocolException {
        initAppUrl("/jobs/")
                .path(jobUUID)
                .path("/files_by_id/")
                .path(fileUUID);

        HttpURLConnection connection = openUrlConnection();
        helper.addAuthHeader(connection);
        connection.setRequestMethod("DELETE");
        helper.verifyStatusCode(connection, 200);

        String usedSpaceHeader = connection.getHeaderField("X-Used-Space");
        long quotaUsage = SafeTypeConverter.toLong(usedSpaceHeader, -1L);
        return quotaUsage;
    }

    /**
     * Comments.
     */

    public UUID postCommentToFile(String content, UUID fileUUID, UUID jobUUID, double timestamp) throws IOException {
        // ctime comes from TimeUtil.timeInSeconds(timestamp) and goes in the query string, while
        // the comment text goes in the body.
        initAppUrl("/jobs/")
                .path(jobUUID)
                .path("/files_by_id/")
                .path(fileUUID)
                .path("/comments")
                .param("ctime", TimeUtil.timeInSeconds(timestamp));

        HttpURLConnection connection = openUrlConnection();
        helper.addAuthHeader(connection);
        connection.setRequestMethod("POST");
        connection.setDoOutput(true);
        // The body is the raw UTF-8 comment text; closing the stream through try-with-resources
        // finishes the body before the status is read.
        try (OutputStream os = connection.getOutputStream()) {
            // comments are cut off at 100000 characters
            os.write(content.substring(0, Math.min(content.length(), 100000)).getBytes(ApiClientHelper.UTF8_CHARSET));
        }

        helper.verifyStatusCode(connection, 200);
        try {
            HashMap<String, Object> response = helper.readJsonObject(connection);
            String result = (String) response.get("result");
            // A 200 whose result is anything other than "OK" is still a failure. The new comment's
            // id is taken from comment_uuid.
            if (!"OK".equals(result)) {
                throw new RuntimeException("Error posting comment. result = " + result);
            }
            return helper.parseUUID((String) response.get("comment_uuid"));
        } catch (JsonParseException e) {
            throw new RuntimeException(e);
        }
    }

    public void deleteCommentFromFile(UUID commentUUID, UUID fileUUID, UUID jobUUID)
            throws ProtocolException {
        initAppUrl("/jobs/")
                .path(jobUUID)
                .path("/files_by_id/")
                .path(fileUUID)
                .path("/comments/")
                .path(commentUUID);

        HttpURLConnection connection = openUrlConnection();
        helper.addAuthHeader(connection);
        connection.setRequestMethod("DELETE");
        helper.verifyStatusCode(connection, 200);
    }

    /**
     * Unlike postCommentToFile, the new text is sent whole with no length cap, using PUT.
     */
    public void modifyCommentUnderFile(String content, UUID commentUUID, UUID fileUUID, UUID jobUUID)
            throws IOException {
        initAppUrl("/jobs/")
                .path(jobUUID)
                .path("/files_by_id/")
                .path(fileUUID)
                .path("/comments/")
                .path(commentUUID);

        HttpURLConnection connection = openUrlConnection();
        helper.addAuthHeader(connection);
        connection.setRequestMethod("PUT");
        connection.setDoOutput(true);
        try (OutputStream os = connection.getOutputStream()) {
            os.write(content.getBytes(ApiClientHelper.UTF8_CHARSET));
        }

        helper.verifyStatusCode(connection, 200);
    }

    /**
     * Reads every reaction on the job from the content list and keeps only favorites, through
     * parseFavoriteReactions.
     */
    public List getFavoriteReactions(UUID jobUUID) throws ProtocolException {
        initAppUrl("/jobs/")
                .path(jobUUID)
                .path("/reactions");

        HttpURLConnection connection = openUrlConnection();
        helper.addAuthHeader(connection);
        connection.setRequestMethod("GET");
        helper.verifyStatusCode(connection, 200);
        HashMap<String, Object> response = helper.readJsonObject(connection);
        List<HashMap<String, Object>> reactions = (List<HashMap<String, Object>>) response.get("content");
        parseFavoriteReactions(reactions);
        return parseFavoriteReactions(reactions);
    }

    /**
     * The reaction string is a query parameter. On success the server's message field is returned,
     * which is null when absent.
     */
    public String postReactionToFile(String reactionString, UUID fileUUID, UUID jobUUID) throws ProtocolException {
        initAppUrl("/jobs/")
                .path(jobUUID)
                .path("/files_by_id/")
                .path(fileUUID)
                .path("/reaction")
                .param("reaction", reactionString);

        HttpURLConnection connection = openUrlConnection();
        helper.addAuthHeader(connection);
        connection.setRequestMethod("POST");
        helper.verifyStatusCode(connection, 200);
        try {
            HashMap<String, Object> response = helper.readJsonObject(connection);
            String result = (String) response.get("result");
            if (!"OK".equals(result)) {
                throw new RuntimeException("Error posting reaction. result = " + result);
            }
            return (String) response.get("message");
        } catch (JsonParseException e) {
            throw new RuntimeException(e);
        }
    }

    public void deleteReactionFromFile(UUID fileUUID, UUID jobUUID) throws ProtocolException {
        initAppUrl("/jobs/")
                .path(jobUUID)
                .path("/files_by_id/")
                .path(fileUUID)
                .path("/reaction");

        HttpURLConnection connection = openUrlConnection();
        helper.addAuthHeader(connection);
        connection.setRequestMethod("DELETE");
        helper.verifyStatusCode(connection, 200);
    }

    /**
     * Job entries.
     */

    public JobEntry getSpecialJob(int type) {
        // Fetches one of the three special jobs by type, each from its own endpoint. The
        // permission mask is set locally; only id, name, mtime and ctime are read from the reply.
        try {
            int permissions;
            if (type == 0) {
                initAppUrl("/jobs/default");
                permissions = 0;
            } else if (type == 3) {
                initAppUrl("/profile_album");
                // comments, uploads, reactions and anonymous access
                permissions = 23;
            } else if (type == 4) {
                initAppUrl("/cover_album");
                // Cover albums get the same mask as profile albums: 23 = 1 + 2 + 4 + 16, the bits
                // createAlbum pairs with allow_comments, allow_uploads, allow_reactions and
                // allow_anonymous_access.
                permissions = 23;
            } else {
                // Types 1, 2 and any other value fail here, and the outer catch rethrows the
                // exception unchanged.
                throw new RuntimeException("expected default/profile/cover job type; got: " + type);
            }

            HttpURLConnection connection = openUrlConnection();
            helper.addAuthHeader(connection);
            connection.setRequestMethod("GET");
            helper.verifyStatusCode(connection, 200, 201);

            try {
                HashMap<String, Object> entry = helper.readJsonObject(connection);

                return new JobEntry(
                        helper.parseUUID((String) entry.get("id")),
                        (String) entry.get("name"),
                        SafeTypeConverter.toLong(entry.get("mtime")),
                        SafeTypeConverter.toLong(entry.get("ctime")),
                        type,
                        permissions
                );
            } catch (JsonParseException e) {
                throw new RuntimeException(e);
            }
        } catch (Throwable t) {
            throw sneakyThrow(t);
        }
    }

    /**
     * Job manipulation.
     */

    public UUID createLogShare() throws ProtocolException {
        // mtime is the current time in seconds and also forms the share's name, "logdump" followed
        // by that number. public=true asks for a public job.
        long mtime = TimeUtil.timeInSeconds(TimeUtil.currentTimeSeconds());
        String name = "logdump" + mtime;

        initAppUrl("/jobs")
                .param("name", name)
                .param("public", true)
                .param("mtime", mtime);

        HttpURLConnection connection = openUrlConnection();
        helper.addAuthHeader(connection);
        connection.setRequestMethod("POST");
        helper.verifyStatusCode(connection, 200, 201);

        try {
            HashMap<String, Object> response = helper.readJsonObject(connection);
            String info = (String) response.get("id");
            return helper.parseUUID(info);
        } catch (JsonParseException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Creates a job. Public albums send only public=true. The others are sent as type story, with
     * one allow_ flag paired with each permission bit: 1 comments, 2 uploads, 4 reactions, 8
     * sharing, 16 anonymous access, 32 discovery.
     */
    public JobEntry createAlbum(String name, boolean isPublic, int permissions, double time) throws ProtocolException {
        initAppUrl("/jobs");

        // Truncation runs before trim, so a 255-byte name ending in spaces ends up shorter than
        // 255 bytes.
        name = truncateToBytes(name, 255);
        urlBuilder.param("name", name.trim());
        urlBuilder.param("mtime", TimeUtil.timeInSeconds(time));

        if (isPublic) {
            urlBuilder.param("public", true);
        } else {
            urlBuilder.param("type", "story")
                      .paramFlag("allow_comments", 1, permissions)
                      .paramFlag("allow_uploads", 2, permissions)
                      .paramFlag("allow_reactions", 4, permissions)
                      .paramFlag("allow_sharing", 8, permissions)
                      .paramFlag("allow_anonymous_access", 16, permissions)
                      .paramFlag("allow_discovery", 32, permissions);
        }

        HttpURLConnection connection = openUrlConnection();
        helper.addAuthHeader(connection);
        connection.setRequestMethod("POST");
        helper.verifyStatusCode(connection, 200, 201);
        // The type is set locally: public gives 2 and private gives 1, the values parseJobType
        // gives for "share" and "story". The returned entry carries the requested permissions, not
        // anything from the reply.
        int type = isPublic ? 2 : 1;

        try {
            HashMap<String, Object> entry = helper.readJsonObject(connection);

            return new JobEntry(
                    helper.parseUUID((String) entry.get("id")),
                    (String) entry.get("name"),
                    SafeTypeConverter.toLong(entry.get("mtime")),
                    SafeTypeConverter.toLong(entry.get("ctime")),
                    type, permissions
            );
        } catch (JsonParseException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Publishes the job with to_self=false and returns the server's url field, which is null when
     * absent.
     */
    public String getShareUrl(UUID jobUUID) throws ProtocolException {
        initAppUrl("/jobs/")
                .path(jobUUID)
                .path("/publish")
                .param("to_self", false);

        HttpURLConnection connection = openUrlConnection();
        helper.addAuthHeader(connection);
        connection.setRequestMethod("POST");
        helper.verifyStatusCode(connection, 200);

        try {
            HashMap<String, Object> response = helper.readJsonObject(connection);
            return (String) response.get("url");
        } catch (JsonParseException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Cuts a string so its UTF-8 form fits the byte limit without splitting a character: the
     * leading bytes are decoded and an incomplete trailing sequence is dropped. Example: "aé" is 3
     * bytes; with a limit of 2, 'a' plus half of 'é' fit, the half is ignored, and "a" comes back.
     * A string already within the limit is returned as is.
     */
    public static String truncateToBytes(String s, int bytes) {
        Charset charset = ApiClientHelper.UTF8_CHARSET;
        CharsetDecoder decoder = charset.newDecoder();
        byte[] sba = s.getBytes(charset);

        if (sba.length <= bytes) return s;

        // Ensure truncation by having byte buffer = maxBytes
        ByteBuffer bb = ByteBuffer.wrap(sba, 0, bytes);
        // One char per byte is enough room, since no UTF-8 sequence decodes to more UTF-16 units
        // than it has bytes.
        CharBuffer cb = CharBuffer.allocate(bytes);

        // Ignore an incomplete character
        decoder.onMalformedInput(CodingErrorAction.IGNORE);
        decoder.decode(bb, cb, true);
        // position marks how many chars were produced, so only that prefix of the backing array
        // forms the result.
        decoder.flush(cb);

        return new String(cb.array(), 0, cb.position());
    }

    /**
     * Applies the same 255-byte truncation and trim as createAlbum before the name is sent.
     */
    public void setAlbumName(UUID jobUUID, String name) throws ProtocolException {
        initAppUrl("/jobs/")
                .path(jobUUID)
                .path("/name");

        name = truncateToBytes(name, 255);
        urlBuilder.param("name", name.trim());

        HttpURLConnection connection = openUrlConnection();
        helper.addAuthHeader(connection);
        connection.setRequestMethod("POST");
        helper.verifyStatusCode(connection, 200);
    }

    /**
     * The cover file id goes as the id query parameter on a POST with no body.
     */
    public void setAlbumCover(UUID jobUUID, UUID fileUUID) throws ProtocolException {
        initAppUrl("/jobs/")
                .path(jobUUID)
                .path("/cover")
                .param("id", fileUUID);

        HttpURLConnection connection = openUrlConnection();
        helper.addAuthHeader(connection);
        connection.setRequestMethod("POST");
        helper.verifyStatusCode(connection, 200);
    }

    /**
     * Every permission flag is sent explicitly as true or false, derived from the mask through
     * AlbumObject's helpers, so each call carries the full set.
     */
    public void setAlbumPermissions(UUID jobUUID, int permissions) throws ProtocolException {
        initAppUrl("/jobs/")
                .path(jobUUID)
                .path("/permissions")
                .param("allow_comments", AlbumObject.areCommentsAllowed(permissions))
                .param("allow_uploads", AlbumObject.areUploadsAllowed(permissions))
                .param("allow_reactions", AlbumObject.areReactionsAllowed(permissions))
                .param("allow_sharing", AlbumObject.isSharingAllowed(permissions))
                .param("allow_anonymous_access", AlbumObject.isAnonymousAccessAllowed(permissions))
                .param("allow_discovery", AlbumObject.isDiscoveryAllowed(permissions));

        HttpURLConnection connection = openUrlConnection();
        Logger.debug("setAlbumPermissions: " + connection.getURL());
        helper.addAuthHeader(connection);
        connection.setRequestMethod("POST");
        helper.verifyStatusCode(connection, 200);
    }

    /**
     * Sets one album attribute with PUT, accepting 200 or 201. Used for layout and sort order,
     * with values from albumLayoutName and albumSortingName.
     */
    private void setAlbumAttribute(UUID jobUUID, String attributeKey, String attributeValue) throws ProtocolException {
        initAppUrl("/jobs/")
                .path(jobUUID)
                .path("/attribute/")
                .path(attributeKey);
        urlBuilder.param("value", attributeValue);

        HttpURLConnection connection = openUrlConnection();
        helper.addAuthHeader(connection);
        connection.setRequestMethod("PUT");
        helper.verifyStatusCode(connection, 200, 201);
    }

    public void setAlbumDefaultLayout(UUID jobUUID, int layout) throws ProtocolException {
        String layoutKey = "layout";
        String layoutBackendName = albumLayoutName(layout);
        setAlbumAttribute(jobUUID, layoutKey, layoutBackendName);
    }

    public void setAlbumDefaultSorting(UUID jobUUID, int sortOrder) throws ProtocolException {
        String sortOrderKey = "sort_order";
        String sortOrderName = albumSortingName(sortOrder);
        setAlbumAttribute(jobUUID, sortOrderKey, sortOrderName);
    }

    /**
     * Maps local layout values to server names: 0 and 2 become FLOW, 1, 3 and 4 become GRID, and
     * other values throw. parseLayout does not mirror this: FLOW reads back as 2 and GRID as 1, so
     * a stored 0 returns as 2, and 3 or 4 return as 1.
     */
    private static String albumLayoutName(int layout) {
        String layoutName;
        switch (layout) {
            case 0:
            case 2:
                layoutName = "FLOW";
                break;
            case 1:
            case 3:
            case 4:
                layoutName = "GRID";
                break;
            default:
                throw new IllegalArgumentException("Unrecognized album layout value " + layout);
        }
        return layoutName;
    }

    /**
     * Null or unknown layout names give 0.
     */
    private static int parseLayout(String layout)
    {
        if (layout == null) {
            return 0;
        }
        switch (layout) {
            case "GRID":
                return 1;
            case "FLOW":
                return 2;
            default:
                return 0;
        }
    }

    /**
     * -1 and 0 are both sent as NEWEST_TAKEN. parseSorting reads NEWEST_TAKEN back as 0, and null
     * or unknown names as -1.
     */
    private static String albumSortingName(int sortOrder) {
        switch (sortOrder) {
            case 0:
                return "NEWEST_TAKEN";
            case 1:
                return "OLDEST_TAKEN";
            case 2:
                return "ADDED";
            case -1:
                return "NEWEST_TAKEN";
            default:
                throw new IllegalArgumentException("Unrecognized album sort order value " + sortOrder);
        }
    }

    private static int parseSorting(String sorting) {
        if (sorting == null) {
            return -1;
        }
        switch (sorting) {
            case "NEWEST_TAKEN":
                return 0;
            case "OLDEST_TAKEN":
                return 1;
            case "ADDED":
                return 2;
            default:
                return -1;
        }
    }

    public void deleteJob(UUID jobUUID) throws ProtocolException {
        initAppUrl("/jobs/")
                .path(jobUUID);

        HttpURLConnection connection = openUrlConnection();
        helper.addAuthHeader(connection);
        connection.setRequestMethod("DELETE");
        helper.verifyStatusCode(connection, 200);
    }

    /**
     * Per-month counts for a job's timeline. Months arrive 1-based and are stored 0-based, so
     * "month": 1 becomes 0 and 12 becomes 11. Missing counts default to 0, and a missing month
     * defaults to 1, that is 0 after the shift.
     */
    public List getMonths(UUID jobUUID) {
        initAppUrl("/jobs/").path(jobUUID).path("/timeline/months");
        HttpURLConnection connection = executeRequest();

        HashMap<String, Object> response = helper.readJsonObject(connection);
        List<Map> monthMaps = (List<Map>) response.get("months");
        ArrayList<MonthInfo> months = new ArrayList<>();
        for (Map m : monthMaps) {
            months.add(new MonthInfo(
                    SafeTypeConverter.toInt(m.get("year"), 1970),
                    SafeTypeConverter.toInt(m.get("month"), 1) - 1,
                    SafeTypeConverter.toInt(m.get("picture_count"), 0),
                    SafeTypeConverter.toInt(m.get("video_count"), 0),
                    SafeTypeConverter.toInt(m.get("screenshot_count"), 0),
                    SafeTypeConverter.toInt(m.get("document_count"), 0),
                    SafeTypeConverter.toInt(m.get("other_count"), 0)));
        }
        return months;
    }

    /**
     * The auth header is optional here. A missing or unconvertible flag means false, and missing
     * whitelist or blacklist lists become empty sets.
     */
    public AnalyticsConfig getShouldSendUserStatisticsEvents() {
        initAppUrl("/should_send_user_statistics_events");
        HttpURLConnection connection = openUrlConnection();
        helper.addAuthHeaderIfAuthenticated(connection);
        helper.verifyStatusCode(connection, 200);

        Map response = helper.readJsonObject(connection);
        boolean shouldSend = SafeTypeConverter.toBoolean(response.get("should_send_user_statistics_events"), false);
        List whitelistedEvents = (List) response.get("whitelist");
        List blacklistedEvents = (List) response.get("blacklist");

        return new AnalyticsConfig(
                shouldSend,
                whitelistedEvents == null ? ImmutableSet.of() : ImmutableSet.copyOf(whitelistedEvents),
                blacklistedEvents == null ? ImmutableSet.of() : ImmutableSet.copyOf(blacklistedEvents)
        );
    }

    /**
     * Overload that passes fileType 0, which sends no filter.
     */
    public long getFiles(UUID jobUUID, ItemHandler handler) {
        return getFiles(jobUUID, 0, handler);
    }

    public long getFiles(UUID jobUUID, int fileType, ItemHandler handler) {
        initAppUrl("/jobs/")
                .path(jobUUID)
                .path("/files");
        // Only fileType 1 adds filter=grouped; other values list files unfiltered.
        if (fileType == 1) {
            urlBuilder.param("filter", "grouped");
        }
        return executeFilesRequest(handler);
    }

    /**
     * Months are 0-based here as in getMonths and are sent 1-based, so startMonth 0 becomes "/1".
     * The end date uses day 32, past the last day of any month: endYear Y with endMonth 11 gives
     * "Y/12/32".
     */
    @Override
    public long getFilesInInterval(UUID jobUuid, int startYear, int startMonth, int endYear, int endMonth, ItemHandler itemHandler) {
        initAppUrl("/jobs/")
                .path(jobUuid)
                .path("/files")
                .param("start", startYear + "/" + (startMonth + 1))
                .param("end", endYear + "/" + (endMonth + 1) + "/32");
        return executeFilesRequest(itemHandler);
    }

    /**
     * X-Last-Event-Serial is read from the response headers, the body is streamed to the handler,
     * and that header serial is returned.
     */
    private long executeFilesRequest(ApiClient.ItemHandler handler) {
        HttpURLConnection connection = executeRequest();
        long serial = SafeTypeConverter.toLong(connection.getHeaderField("X-Last-Event-Serial"));
        parseFileList(connection, handler);
        return serial;
    }

    /**
     * The reply is an object whose deleted_files array is streamed to the handler entry by entry;
     * other top-level keys are consumed and logged.
     */
    public void getDeletedFiles(UUID jobUUID, ItemHandler handler) {
        initAppUrl("/jobs/")
                .path(jobUUID)
                .path("/deleted_files_info");
        URLConnection connection = executeRequest();

        try {
            JsonReader reader = helper.createJsonReader(new BufferedInputStream(connection.getInputStream()));
            int token = reader.nextToken();
            if (token != 1) {
                throw new JsonParseException("expected '{'");
            }

            outerLoop:
            while (true) {
                token = reader.nextToken();
                if (token == 2) {
                    break;
                }

                if (token != 5) {
                    throw new JsonParseException("expected object key string");
                }

                String key = reader.getStringValue();
                if (key.equals("deleted_files")) {
                    // inner array

                    token = reader.nextToken();
                    if (token != 3) {
                        throw new JsonParseException("expected '['");
                    }

                    while (true) {
                        token = reader.nextToken();
                        if (token == 4) {
                            // The array is finished; jumping to the outer loop avoids skipping a
                            // value a second time.
                            continue outerLoop;
                        }

                        // Each deleted file is parsed and handed over inside its own try, so a
                        // failing entry is logged and the next one is read.
                        try {
                            RemoteFile remoteFile = parseDeletedFile(reader, token);
                            handler.handleItem(remoteFile);
                        } catch (Exception e) {
                            Logger.exception(e, "error parsing deleted file entry");
                        }
                    }
                }

                Object unknownObject = JsonUtil.parseValue(reader);
                Logger.debug("unused deleted file entry key: " + key + " (value: " + unknownObject + ")");
            }
        } catch (Throwable t) {
            throw sneakyThrow(t);
        }
    }

    /**
     * Reads name, size, checksum and ctime of one deleted file. A non-string checksum leaves it
     * null, and other keys are consumed and logged.
     */
    private RemoteFile parseDeletedFile(JsonReader reader, int token)
            throws JsonParseException, com.fasterxml.jackson.core.JsonParseException, StreamConstraintsException {
        if (token != 1) {
            throw new JsonParseException("expected '{'");
        }

        String name = null;
        long size = 0;
        Checksum checksum = null;
        long ctime = 0;

        while (true) {
            token = reader.nextToken();
            if (token == 2) {
                break;
            }
            if (token != 5) {
                throw new JsonParseException("expected object key string");
            }

            String key = reader.getStringValue();
            switch (key.charAt(0)) {
                case 'n':
                    if (key.equals("name")) {
                        name = expectString(reader, null, "expected string for 'name'");
                        continue;
                    }
                    break;
                case 's':
                    if (key.equals("size")) {
                        size = expectLong(reader, 0, "expected long for 'size'");
                        continue;
                    }
                    break;
                case 'c':
                    if (key.equals("checksum")) {
                        String csumStr = expectString(reader, null, "expected string for 'checksum'");
                        if (csumStr != null) {
                            checksum = new Checksum(csumStr);
                        }
                        continue;
                    }
                    if (key.equals("ctime")) {
                        ctime = expectLong(reader, 0, "expected long for 'ctime'");
                        continue;
                    }
                    break;
            }

            Object unknownObject = JsonUtil.parseValue(reader);
            Logger.debug("unused deleted file entry key: " + key + " (value: " + unknownObject + ")");
        }

        return new RemoteFile(name, size, checksum, ctime);
    }

    /**
     * Negative revisions are clamped to 0, so -5 asks for changes since 0. The X-Last-Event-Serial
     * header gives the starting serial, which parseChangeList raises to the highest serial among
     * the changes it hands over.
     */
    public long getChanges(UUID jobUUID, long minRevision, ItemHandler handler) {
        if (minRevision < 0) {
            minRevision = 0;
        }

        initAppUrl("/jobs/")
                .path(jobUUID)
                .path("/changes")
                .param("since", minRevision)
                .param("serial", 1L);
        URLConnection connection = executeRequest();

        long serial = 0;
        try {
            serial = SafeTypeConverter.toLong(connection.getHeaderField("X-Last-Event-Serial"));
            JsonReader reader = helper.createJsonReader(new BufferedInputStream(connection.getInputStream()));
            return parseChangeList(reader, serial, handler);
        } catch (Throwable t) {
            throw sneakyThrow(t);
        }
    }

    /**
     * @param itemHandler is for remote file changes
     * @param uploadItemHandler is for async uploaded files
     * @return last event serial!
     *
     */
    public long getChangesAndAsyncUploadStatus(UUID jobUUID, long minRevision, ItemHandler itemHandler, ItemHandler uploadItemHandler) {
        // Same request shape as getChanges, against an endpoint whose object holds changes,
        // uploads and info. The result is parseChangeList's serial when a changes key is present,
        // otherwise the header serial.
        if (minRevision < 0) {
            minRevision = 0;
        }

        initAppUrl("/jobs/")
                .path(jobUUID)
                .path("/changes_and_async_upload_status")
                .param("since", minRevision)
                .param("serial", 1L);
        URLConnection connection = executeRequest();

        long serial = 0;
        try {
            serial = SafeTypeConverter.toLong(connection.getHeaderField("X-Last-Event-Serial"));
            JsonReader reader = helper.createJsonReader(new BufferedInputStream(connection.getInputStream()));

            int token = reader.nextToken();
            if (token != 1) {
                throw new JsonParseException("expected '{'");
            }

            // newSerial keeps the header serial when the reply has no changes key.
            long newSerial = serial;

            while (true) {
                token = reader.nextToken();
                if (token == 2) {
                    break;
                } else if (token == 5) {
                    String key = reader.getStringValue();
                    if (key.equals("changes")) {
                        newSerial = parseChangeList(reader, serial, itemHandler);
                    } else if (key.equals("uploads")) {
                        // uploads is read whole as an array of maps. Each map becomes an
                        // AsyncUploadProgressStatus, with bytes_received defaulting to 0, and goes
                        // to uploadItemHandler, not itemHandler.
                        ArrayList<HashMap> arr = JsonUtil.parseArray(reader);
                        for (HashMap map : arr) {
                            AsyncUploadProgressStatus v = new AsyncUploadProgressStatus(
                                    (String) map.get("path"),
                                    new Checksum((String) map.get("file_checksum")),
                                    SafeTypeConverter.toLong(map.get("bytes_received"), 0L),
                                    (String) map.get("status")
                            );
                            uploadItemHandler.handleItem(v);
                        }
                    } else if  (key.equals("info")) {
                        // info is read and discarded so the reader moves past it.
                        JsonUtil.parseObject(reader);

                    } else {
                        JsonUtil.parseValue(reader);
                        Logger.warning("unexpected entry: " + key + " in /changes_and_async_upload_status");
                    }

                } else {
                    // A token in key position that is not a string aborts the call with the token
                    // number in the message.
                    throw new JsonParseException("expected string, got: " + token);
                }
            }
            return newSerial;
        } catch (Throwable t) {
            throw sneakyThrow(t);
        }
    }

    /**
     * Maps group type names to ints: burst 1, live 2, and both motion names 3. Null or empty gives
     * 0 without a log line; any other name gives 0 with an info log.
     */
    private static int parseGroupType(String value) {
        if ("live".equals(value)) {
            return 2;
        } else if ("burst".equals(value)) {
            return 1;
        } else if ("samsung_motion".equals(value)) {
            return 3;
        } else if ("motion".equals(value)) {
            return 3;
        } else if (!Strings.isNullOrEmpty(value)) {
            Logger.info("Unrecognized group type: " + value);
        }
        return 0;
    }

    /**
     * Builds the user list from the users object, which is keyed by user UUID. Name, subscribed
     * and profile_picture_url come from each entry, and last_user_update is returned beside the
     * list.
     */
    public Users getUsers(UUID jobUUID) {
        initAppUrl("/jobs/")
                .path(jobUUID)
                .path("/users")
                .param("include_profile_url", true);

        HashMap<String, Object> response = helper.readJsonObject(executeRequest());
        HashMap<String, Object> usersDict = (HashMap<String, Object>) response.get("users");
        ArrayList<User> users = new ArrayList<>();
        for (String userUUID : usersDict.keySet()) {
            HashMap<String, Object> user = (HashMap<String, Object>) usersDict.get(userUUID);
            users.add(new User(
                    helper.parseUUID(userUUID),
                    (String) user.get("name"),
                    ((Boolean) user.get("subscribed")).booleanValue(),
                    (String) user.get("profile_picture_url")
            ));
        }
        long lastUserUpdate = SafeTypeConverter.toLong(response.get("last_user_update"));
        return new Users(users, lastUserUpdate);
    }

    /**
     * The name is trimmed first and a blank name is rejected before any request, so "  " never
     * reaches the server.
     */
    public void setProfileName(String name) throws ProtocolException {
        name = name.trim();
        if (name.isEmpty()) {
            throw new RuntimeException("can't set empty name");
        }

        initAppUrl("/name")
                .param("name", name);

        HttpURLConnection connection = openUrlConnection();
        helper.addAuthHeader(connection);
        connection.setRequestMethod("POST");
        helper.verifyStatusCode(connection, 200);
    }

    public void subscribeToAlbum(UUID jobUUID) throws ProtocolException {
        initAppUrl("/jobs/")
                .path(jobUUID)
                .path("/subscribe");

        HttpURLConnection connection = openUrlConnection();
        helper.addAuthHeader(connection);
        connection.setRequestMethod("POST");
        helper.verifyStatusCode(connection, 200);
    }

    public void unsubscribeFromAlbum(UUID jobUUID) throws ProtocolException {
        initAppUrl("/jobs/")
                .path(jobUUID)
                .path("/unsubscribe");

        HttpURLConnection connection = openUrlConnection();
        helper.addAuthHeader(connection);
        connection.setRequestMethod("POST");
        helper.verifyStatusCode(connection, 200);
    }

    /**
     * File Metadata
     */

    public Metadata getMetadata(UUID jobUUID, UUID fileUUID) {
        // Reads the file's metadata as a flat map. The camera fields are taken as strings, and
        // width and height default to 0.
        initAppUrl("/jobs/")
                .path(jobUUID)
                .path("/metadata/")
                .path(fileUUID);

        HttpURLConnection connection = executeRequest();
        HashMap<String, Object> response = helper.readJsonObject(connection);

        Double latitude = Double.NaN;
        Double longitude = Double.NaN;
        // Capture.GpsPosition is taken only as a three-element list, latitude first and longitude
        // second; the third value is ignored. Any other length leaves both as NaN. Example: [1.5,
        // 2.5, 0.0] gives latitude 1.5 and longitude 2.5.
        List<Double> gpsPosition = (List<Double>) response.get("Capture.GpsPosition");
        if (gpsPosition != null && gpsPosition.size() == 3)  {
            longitude = gpsPosition.get(1);
            latitude = gpsPosition.get(0);
        }

        return new Metadata(
                (String) response.get("FocalLength"),
                (String) response.get("ApertureValue"),
                (String) response.get("ExposureTime"),
                (String) response.get("Model"),
                (String) response.get("Make"),
                (String) response.get("ISOSpeedRatings"),
                SafeTypeConverter.toLong(response.get("Capture.OrigWidth"), (long) 0),
                SafeTypeConverter.toLong(response.get("Capture.OrigHeight"), (long) 0),
                longitude,
                latitude
        );
    }

    /**
     * Keep files.
     */

    public void keepAllFiles(UUID jobUUID) throws ProtocolException {
        // POST with no body and no parameters beyond the job id in the path.
        initAppUrl("/jobs/")
                .path(jobUUID)
                .path("/keep-all-files");

        HttpURLConnection connection = openUrlConnection();
        helper.addAuthHeader(connection);
        connection.setRequestMethod("POST");
        helper.verifyStatusCode(connection, 200);
    }

    /**
     * The body is one UUID string per line, each followed by a newline; an empty list posts an
     * empty body. UUID strings are ASCII, so getBytes() in the default charset gives the same
     * bytes as UTF-8.
     */
    public void keepFiles(UUID jobUUID, List fileUUIDs) throws IOException {
        initAppUrl("/jobs/")
                .path(jobUUID)
                .path("/keep-files");

        HttpURLConnection connection = openUrlConnection();
        helper.addAuthHeader(connection);
        connection.setRequestMethod("POST");
        connection.setDoOutput(true);

        ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
        for (UUID fileUUID : (List<UUID>) fileUUIDs) {
            outputStream.write(fileUUID.toString().getBytes());
            outputStream.write('\n');
        }
        byte[] payloadBytes = outputStream.toByteArray();
        postBody(connection, payloadBytes);

        helper.verifyStatusCode(connection, 200);
    }

    /**
     * Push token.
     */

    public void updatePushToken(String pushToken) throws ProtocolException {
        // The token travels as a query parameter on a POST with an empty body.
        initAppUrl("/update_push_token")
                .param("push_token", pushToken);

        HttpURLConnection connection = openUrlConnection();
        helper.addAuthHeader(connection);
        connection.setRequestMethod("POST");
        helper.verifyStatusCode(connection, 200);
    }

    /**
     * push_type is sent only when non-empty; without it the POST still goes out.
     */
    public void pushNotificationFeedback(String pushNotificationType) throws ProtocolException {
        initAppUrl("/push_notification_feedback");
        if (!Strings.isNullOrEmpty(pushNotificationType)) {
            urlBuilder.param("push_type", pushNotificationType);
            Logger.debug("Push notification feedback: " + pushNotificationType);
        }

        HttpURLConnection connection = openUrlConnection();
        helper.addAuthHeader(connection);
        connection.setRequestMethod("POST");
        helper.verifyStatusCode(connection, 200);
    }

    // Same as above, but catches all non-fatal/common errors
    public void trySendPushNotificationFeedback(String messageType) {
        // The catch order matters: MissingAuthTokenException and HttpStatusException are matched
        // before the general Exception, and none of them reaches the caller. Only Errors still
        // propagate.
        try {
            pushNotificationFeedback(messageType);
        } catch (MissingAuthTokenException e) {
            Logger.warning("Could not send feedback on received push message, missing auth");
        } catch (HttpStatusException e) {
            Logger.warning("Unexpected HTTP error code when sending feedback on received push " +
                    "message: " + e.statusCode + " " + e.statusMessage + " " + e.getMessage());
        } catch (Exception e) {
            if (ExceptionUtil.isIntermittentNetworkFailure(e)) {
                Logger.error(
                        "Network error when sending feedback on received push message: "
                                + e.getMessage());
            } else {
                Logger.exception(e, "Error when sending feedback on received push message");
            }
        }

    }

    /**
     * Feature flags
     */

    public String getFeatureFlagsJson(String serverUrl) {
        // The server URL comes from the caller, not serviceInfo; maybeAddProtocol is applied to it
        // first. The feature flags come back as raw JSON text, unparsed.
        urlBuilder.init(ServiceInfo.maybeAddProtocol(serverUrl)).path("/st/4").path("/feature_flags");

        HttpURLConnection connection = openUrlConnection();
        helper.addAuthHeaderIfAuthenticated(connection);
        helper.verifyStatusCode(connection, 200);
        return helper.readString(connection);
    }

    /**
     * Subscriptions
     */

    public List getPlayStoreProducts() {
        // Store product listing: period "yearly" gives 1 and any other period 0, and size defaults
        // to 0.
        initAppUrl("/android_store_products");
        HttpURLConnection connection = executeRequest();
        Map response = helper.readJsonObject(connection);

        ArrayList<PlayStoreProduct> products = new ArrayList<>();

        List<Map<String, Object>> resultList = (List<Map<String, Object>>) response.get("result");
        for (Map<String, Object> product : resultList) {
            products.add(new PlayStoreProduct(
                    (String) product.get("id"),
                    product.get("period").equals("yearly") ? 1 : 0,
                    SafeTypeConverter.toInt(product.get("size"), 0)
            ));
        }

        return products;
    }

    /**
     * Turns raw grant maps into StorageGrant objects. Store ids are checked first: a grant with
     * both ids of the first store kind gets kind 1, and one with both android ids gets 2, each
     * keeping those ids. Otherwise the source string is compared against five known names (kinds
     * 4, 3, 6, 7 and 8 in order), and anything else, including no source, gives 5. A null list
     * yields an empty result.
     */
    private ArrayList processGrants(ArrayList grants) {
        ArrayList result = new ArrayList();
        if (grants != null) {
            for (HashMap grant : (ArrayList<HashMap>) grants) {
                String iosProductID = (String) grant.get("apple_product_id");
                String iosTransactionID = (String) grant.get("apple_original_transaction_id");
                String androidProductID = (String) grant.get("android_product_id");
                String androidOrderID = (String) grant.get("android_order_id");
                // size must be present as a Long; the cast has no default.
                long quota = (long) grant.get("size");
                String source = (String) grant.get("source");

                if (!Strings.isNullOrEmpty(iosProductID) && !Strings.isNullOrEmpty(iosTransactionID)) {
                    result.add(new StorageGrant(
                        1,
                        quota,
                        iosProductID,
                        iosTransactionID));
                } else if (!Strings.isNullOrEmpty(androidProductID) && !Strings.isNullOrEmpty(androidOrderID)) {
                    result.add(new StorageGrant(
                        2,
                        quota,
                        androidProductID,
                        androidOrderID));
                } else if ("b2b".equals(source)) {
                    result.add(new StorageGrant(
                        4,
                        quota));
                } else if ("capture".equals(source)) {
                    result.add(new StorageGrant(
                        3,
                        quota));
                } else if ("capture stripe".equals(source)) {
                    result.add(new StorageGrant(
                        6,
                        quota));
                } else if ("connect store".equals(source)) {
                    result.add(new StorageGrant(
                        7,
                        quota));
                }  else if ("customer support".equals(source)) {
                    result.add(new StorageGrant(
                            8,
                            quota));
                } else {
                    result.add(new StorageGrant(
                        5,
                        quota));
                }
            }
        }
        return result;
    }

    /**
     * The grants sit under result.grants and are converted with processGrants.
     */
    public List getStorageGrants() {
        initAppUrl("/user_grants");
        HttpURLConnection connection = executeRequest();
        Map response = helper.readJsonObject(connection);
        HashMap firstResult = (HashMap) response.get("result");
        ArrayList firstResultGrants = (ArrayList) firstResult.get("grants");
        return processGrants(firstResultGrants);
    }

    /**
     * The receipt is posted as the body and the signature, converted by MiscUtil.base64ToWebSafe,
     * goes in the query string. The reply supplies the active grants and the new quota, which
     * defaults to 0.
     */
    public PurchaseResult validatePlayStorePurchase(String receipt, String signature)
            throws ProtocolException {
        initAppUrl("/android_validate_purchase")
                .param("signature", MiscUtil.base64ToWebSafe(signature));

        HttpURLConnection connection = openUrlConnection();
        helper.addAuthHeader(connection);
        connection.setRequestProperty("Content-Type", "application/json");
        connection.setRequestMethod("POST");
        postBody(connection, receipt.getBytes());
        helper.verifyStatusCode(connection, 200);

        Map response = helper.readJsonObject(connection);
        HashMap result = (HashMap) response.get("result");
        ArrayList grants = (ArrayList) result.get("active_grants");
        long quota = SafeTypeConverter.toLong(result.get("quota"), 0);

        return new PurchaseResult(processGrants(grants), quota);
    }

    /**
     * Auth
     */

    public boolean verifyAuth() throws IOException {
        // Reads the status itself instead of using verifyStatusCode, so a non-200 status gives
        // false with a warning rather than an exception. Only a 200 whose message is
        // valid_user_auth gives true. A JSON parse error also gives false; other IO errors
        // propagate.
        initAppUrl("/verify_auth");
        HttpURLConnection connection = openUrlConnection();
        connection.setRequestMethod("GET");
        helper.addAuthHeader(connection);

        try {
            int statusCode = connection.getResponseCode();
            if (statusCode != 200) {
                Logger.warning("/verify_auth returned " + statusCode);
            } else {
                HashMap<String, Object> response = helper.readJsonObject(connection);
                String message = (String) response.get("message");
                if (message.equals("valid_user_auth")) {
                    return true;
                }
            }
        } catch (JsonParseException e) {
            Logger.exception(e, "Failed to parse response from /verify_auth");
        }

        return false;
    }

    /**
     * Starts login. It builds the preflight URL on the given server, adds optional parameters only
     * when they are set, and returns the authorization URL with each authorization_params entry
     * appended as a query parameter. X-Request-Id is appended to requestIdOut before the body is
     * parsed, so it is recorded even when parsing fails.
     */
    public String loginPreflight(
            String postflightRedirectUrl,
            String pdServer,
            String codeChallenge,
            UUID logSessionUuid,
            String pushToken,
            StringBuilder requestIdOut,
            Boolean useTelenorIdPluss
    ) throws JsonParseException, IOException {
        String url = "https://" + pdServer + "/st/4/telenorid/preflight_oauth2login";
        urlBuilder.init(url)
                .param("oauth_redirect_uri", postflightRedirectUrl)
                .param("device_name", platformDelegate.getDeviceModel());
        if (codeChallenge != null) {
            urlBuilder.param("code_challenge", codeChallenge);
        }
        if (logSessionUuid != null) {
            urlBuilder.param("log_session_id", logSessionUuid.toString());
        }
        if (pushToken != null) {
            urlBuilder.param("push_token", pushToken);
        }

        // The advertising id is added only when non-empty; null and "" are both left out.
        String advertisingIdentifier = platformDelegate.getAdvertisingId();
        if (!Strings.isNullOrEmpty(advertisingIdentifier)) {
            urlBuilder.param("advertising_id", advertisingIdentifier);
        }

        if (useTelenorIdPluss != null) {
            urlBuilder.param("use_telenor_id_pluss", useTelenorIdPluss.booleanValue());
        }

        HttpURLConnection connection = openUrlConnection();
        helper.verifyStatusCode(connection, 200);
        try {
            if (requestIdOut != null) {
                requestIdOut.append(connection.getHeaderField("X-Request-Id"));
            }
            HashMap<String, Object> response = helper.readJsonObject(connection);
            HashMap<String, Object> authParams = (HashMap) response.get("authorization_params");
            UrlBuilder builder = new UrlBuilder();
            builder.init((String) response.get("authorization_url"));
            // Each param value is cast to String; a non-string value raises ClassCastException,
            // which the catch below logs and rethrows.
            for (Map.Entry<String, Object> e : authParams.entrySet()) {
                builder.param(e.getKey(), (String) e.getValue());
            }
            return builder.toString();
        } catch (Exception e) {
            if (ExceptionUtil.isIntermittentNetworkFailure(e)) {
                Logger.error("Network error while initiating session: " + e.getMessage());
            } else {
                Logger.exception(e, "Failed to initiate session");
            }
            throw e;
        }
    }

    /**
     * Finishes login with the authorization code and state, plus the code verifier when one is
     * given. The X-Request-Id header is recorded the same way as in loginPreflight, and the reply
     * map is returned as is.
     */
    public HashMap loginPostflight(
            String pdServer,
            String oauthAuthCode,
            String oauthState,
            String codeVerifier,
            StringBuilder requestIdOut
    ) throws JsonParseException, IOException {
        String url = "https://" + pdServer + "/st/4/telenorid/postflight_oauth2callback";
        urlBuilder.init(url)
                .param("code", oauthAuthCode)
                .param("state", oauthState);
        if (codeVerifier != null) {
            urlBuilder.param("code_verifier", codeVerifier);
        }
        HttpURLConnection connection = openUrlConnection();
        helper.verifyStatusCode(connection, 200);
        try {
            if (requestIdOut != null) {
                requestIdOut.append(connection.getHeaderField("X-Request-Id"));
            }
            return helper.readJsonObject(connection);
        } catch (Exception e) {
            if (ExceptionUtil.isIntermittentNetworkFailure(e)) {
                Logger.error("Network error while initiating session: " + e.getMessage());
            } else {
                Logger.exception(e, "Failed to initiate session");
            }
            throw e;
        }
    }

    /**
     * Logout
     */

    public void logout() {
        // Both 200 and 401 count as done, so an already invalid token does not make logout fail.
        // The body is read only for 200.
        initAppUrl("/logout");
        HttpURLConnection connection = openUrlConnection();
        helper.addAuthHeader(connection);
        int code = helper.verifyStatusCode(connection, 200, 401);
        if (code == 200) {
            // read and discard the response body
            helper.readBytes(connection);
        }
    }

    /**
     * Misc
     */

    public List getRemoteVariables() {
        // Any failure while fetching or parsing returns null rather than an empty list, so callers
        // can tell no answer from no variables. Values become typed RemoteVariables: String,
        // Boolean, Long narrowed to int, and Double; other types are logged and skipped.
        initAppUrl("/remote_vars");
        HashMap<String, Object> response = null;

        try {
            response = helper.readJsonObject(executeRequest());
        } catch (Exception e) {
            if (ExceptionUtil.isIntermittentNetworkFailure(e)) {
                Logger.error("Network error while updating remote variables: " + e.getMessage());
            } else {
                Logger.exception(e, "Failed to update remote variables");
            }

            return null;
        }

        List<Map<String, Object>> variables = (List<Map<String, Object>>) response.get("variables");
        ArrayList<RemoteVariable> remoteVariables = new ArrayList<>();
        for (Map<String, Object> variable : variables) {
            String name = (String) variable.get("name");
            Object value = variable.get("value");
            if (value instanceof String) {
                remoteVariables.add(RemoteVariable.of(name, (String) value));
            } else if (value instanceof Boolean) {
                remoteVariables.add(RemoteVariable.of(name, ((Boolean) value).booleanValue()));
            } else if (value instanceof Long) {
                // Narrowing keeps the low 32 bits: 4294967297 becomes 1, and 2147483648 becomes
                // -2147483648.
                remoteVariables.add(RemoteVariable.of(name, (int) (long) (Long) value));
            } else if (value instanceof Double) {
                remoteVariables.add(RemoteVariable.of(name, (double) (Double) value));
            } else {
                Logger.warning("Unknown value type " + value.getClass().getName() + " for variable " + name);
            }
        }
        return remoteVariables;
    }

    /**
     * Failures return an empty map instead of throwing. Only string values are kept, so nested
     * objects or numbers in the reply are dropped.
     */
    public HashMap<String, String> getExternalUrls() {
        initAppUrl("/external_urls");
        HashMap<String, String> externalUrls = new HashMap<>();
        HashMap<String, Object> response;

        try {
            response = helper.readJsonObject(executeRequest());
        } catch (HttpStatusException e) {
            Logger.exception(e, "Failed to update urls");
            return externalUrls;
        } catch (Exception e) {
            if (ExceptionUtil.isIntermittentNetworkFailure(e)) {
                Logger.error("Network error while updating urls: " + e.getMessage());
                return externalUrls;
            } else {
                Logger.exception(e, "Failed to update urls");
                return externalUrls;
            }
        }

        Set<String> keys = response.keySet();
        for (String key : keys) {
            Object value = response.get(key);
            if (value instanceof String) {
                externalUrls.put(key, (String) value);
            }
        }

        return externalUrls;
    }

    /**
     * Messages come from the fakeFullscreenMessageSpec setting when it exists, otherwise from the
     * server. Any fetch or parse error returns the empty list. Each card's template string is
     * mapped through FullScreenMessage.Template.of.
     */
    public List getFullscreenMessages() {
        HashMap<String, Object> response;
        List<FullScreenMessage> cards = new ArrayList<>();
        if (appSettingsService.containsKey("fakeFullscreenMessageSpec")) {
            String faked = appSettingsService.getString("fakeFullscreenMessageSpec", "");
            Logger.debug("Faking backend card sections with spec: " + faked);

            try {
                response = helper.readJsonObject(new ByteArrayInputStream(faked.getBytes(StandardCharsets.UTF_8)));
            } catch (Exception e) {
                Logger.exception(e, "Failed to read fake fullscreen messages");
                return cards;
            }
        } else {
            initAppUrl("/full_screen_cards");
            try {
                response = helper.readJsonObject(executeRequest());
            } catch (HttpStatusException e) {
                Logger.exception(e, "Failed to update urls");
                return cards;
            } catch (Exception e) {
                if (ExceptionUtil.isIntermittentNetworkFailure(e)) {
                    Logger.error("Network error while updating urls: " + e.getMessage());
                    return cards;
                } else {
                    Logger.exception(e, "Failed to update urls");
                    return cards;
                }
            }
        }

        // The reply must have a data list; cards keep the server's order.
        List<Map<String, Object>> data = (List<Map<String, Object>>) response.get("data");
        for (Map<String, Object> card : data) {
            Map<String, Object> values = (Map<String, Object>) card.get("values");
            String t = (String) card.get("template");
            FullScreenMessage.Template templ = FullScreenMessage.Template.of(t);
            Logger.debug("Fullscreen message from backend: " + t + " values: " + values);
            if (templ != null) {
                cards.add(new FullScreenMessage(templ, (String)card.get("card_id"), values));
            } else {
                Logger.error("full_screen_cards unsupported template: " + t);
                // placeholder message for an unsupported template
                cards.add(new FullScreenMessage());
            }
        }

        return cards;
    }

    /**
     * The card id becomes a path segment and the reason a query parameter on the POST.
     */
    public void dismissFullscreenMessage(String cardId, String dismissReason) throws ProtocolException {
        initAppUrl("/full_screen_cards/").path(cardId).path("/dismiss");
        urlBuilder.param("reason", dismissReason);
        HttpURLConnection connection = openUrlConnection();
        helper.addAuthHeader(connection);
        connection.setRequestMethod("POST");
        helper.verifyStatusCode(connection, 200);
    }

    /**
     * A missing messages key means no messages. Entries that are not maps are skipped, so the
     * result holds only maps.
     */
    public ArrayList getServiceMessages() {
        initAppUrl("/service_message");
        Map response = helper.readJsonObject(executeRequest());

        if (!response.containsKey("messages")) {
            // a missing key counts as no messages
            return new ArrayList(); // no messages
        }

        List messages = (List) response.get("messages");
        ArrayList messageObjects = new ArrayList(messages.size());
        for (Object mobj : messages) {
            if (!(mobj instanceof Map)) {
                continue;
            }
            messageObjects.add((Map)mobj);
        }
        return messageObjects;
    }

    /**
     * 200 and 204 both count as success. A 409 becomes ServiceMessageConflictException carrying
     * the message uuid; other status errors propagate unchanged.
     */
    public void deleteServiceMessage(UUID uuid, long generation) throws ServiceMessageConflictException, HttpStatusException, ProtocolException {
        initAppUrl("/service_message/dismissed")
            .param("message_uuid", uuid)
            .param("message_generation", generation);

        HttpURLConnection connection = openUrlConnection();
        connection.setRequestMethod("POST");
        helper.addAuthHeader(connection);

        try {
            helper.verifyStatusCode(connection, 200, 204);
        } catch (HttpStatusException e) {
            if (e.statusCode == 409) {
                throw new ServiceMessageConflictException(e, uuid);
            }
            throw e;
        }
    }

    /**
     * Sends the same message id and generation as the dismiss call, to the seen endpoint, and
     * requires 200.
     */
    public void notifyServiceMessageSeen(UUID uuid, long generation) throws ProtocolException {
        initAppUrl("/service_message/seen")
            .param("message_uuid", uuid)
            .param("message_generation", generation);

        HttpURLConnection connection = openUrlConnection();
        connection.setRequestMethod("POST");
        helper.addAuthHeader(connection);
        helper.verifyStatusCode(connection, 200);
    }

    /**
     * Same parameters again, to the received endpoint.
     */
    public void notifyServiceMessageReceived(UUID uuid, long generation) throws ProtocolException {
        initAppUrl("/service_message/received")
            .param("message_uuid", uuid)
            .param("message_generation", generation);

        HttpURLConnection connection = openUrlConnection();
        connection.setRequestMethod("POST");
        helper.addAuthHeader(connection);
        helper.verifyStatusCode(connection, 200);
    }

    /**
     * Stats.
     */

    public void postStats(byte[] compressedJsonStats) throws ProtocolException {
        // The content type is JSON and postBody sets the method to POST; the bytes are sent as
        // given.
        initAppUrl("/client_stats");

        HttpURLConnection connection = openUrlConnection();
        helper.addAuthHeader(connection);
        connection.setRequestProperty("Content-Type", "application/json");
        postBody(connection, compressedJsonStats);
        helper.verifyStatusCode(connection, 200);
    }

    /**
     * True only when result is exactly "upload"; any other value or a missing key gives false.
     */
    public boolean shouldUploadErrorLog() {
        initAppUrl("/user/should_upload_error_logs");
        Map response = helper.readJsonObject(executeRequest());
        Object result = response.get("result");
        return "upload".equals(result);
    }

    /**
     * The log text is sent as the raw body, encoded by getBytes() in the platform default charset.
     */
    public void postErrorLog(String errorLog) throws ProtocolException {
        initAppUrl("/user/error_log");

        HttpURLConnection connection = openUrlConnection();
        helper.addAuthHeader(connection);
        postBody(connection, errorLog.getBytes());
        helper.verifyStatusCode(connection, 200);
    }

    public void signupSearch() throws ProtocolException {
        initAppUrl("/search/signup");
        HttpURLConnection connection = openUrlConnection();
        helper.addAuthHeader(connection);
        connection.setRequestMethod("POST");
        helper.verifyStatusCode(connection, 200);
    }

    public void joinBetaGroup() throws ProtocolException {
        initAppUrl("/user_groups/beta");
        HttpURLConnection connection = openUrlConnection();
        helper.addAuthHeader(connection);
        connection.setRequestMethod("PUT");
        helper.verifyStatusCode(connection, 200);
    }

    public void leaveBetaGroup() throws ProtocolException {
        initAppUrl("/user_groups/beta");
        HttpURLConnection connection = openUrlConnection();
        helper.addAuthHeader(connection);
        connection.setRequestMethod("DELETE");
        helper.verifyStatusCode(connection, 200);
    }


    /**
     * In tests or debug builds nothing is sent: each event is logged and given a random UUID, so
     * callers get one id per event either way. Otherwise the events go out as one JSON object with
     * an events array, and the returned event_ids are parsed in order.
     */
    public List postEvents(List events) throws ProtocolException {
        if (!platformDelegate.isRunningTests() && !ServiceProvider.isDebugBuild()) {
            initAppUrl("/user_statistics_events");

            HttpURLConnection connection = openUrlConnection();
            helper.addAuthHeaderIfAuthenticated(connection);

            postBody(connection, JsonUtil.withWriter(jsonWriterFactory, w -> {
                w.writeStartObject();
                w.writeFieldName("events");
                w.writeStartArray();
                for (EventObject event : (List<EventObject>) events) {
                    UUID uuid = event.getUserId();

                    w.writeStartObject();
                    JsonUtil.writeField(w, "user_uuid", uuid != null ? uuid.toString() : null);
                    // An empty device id is written as null, so "" and null reach the server the
                    // same way.
                    JsonUtil.writeField(w, "device_id", Strings.isNullOrEmpty(event.deviceId) ? null : event.deviceId);
                    JsonUtil.writeField(w, "session_id", event.sessionId);
                    JsonUtil.writeField(w, "event_name", event.name);
                    JsonUtil.writeField(w, "created_at", event.objectInsertionTime);
                    JsonUtil.writeField(w, "event_data", event.parameters);
                    w.writeEndObject();
                }
                w.writeEndArray();
                w.writeEndObject();
            }));

            helper.verifyStatusCode(connection, 200);
            Map response = helper.readJsonObject(connection);
            Map data = (Map) response.get("data");
            List<String> eventIds = (List<String>) data.get("event_ids");

            ArrayList<UUID> result = new ArrayList<>();
            for (String eventId : eventIds) {
                result.add(helper.parseUUID(eventId));
            }
            return result;
        } else {
            ArrayList<UUID> result = new ArrayList<>();
            for (EventObject event : (List<EventObject>) events) {
                Logger.debug("Would've posted backend event in release mode (bana): " + event);
                result.add(UUID.randomUUID());
            }
            return result;
        }

    }

    /**
     * Every entry carries the same event type. The timestamp is read separately for each entry
     * while the JSON is written, so entries of one call may get different times.
     */
    public void postClientEvents(String eventType, List data) throws ProtocolException {
        initAppUrl("/client_event");

        HttpURLConnection connection = openUrlConnection();
        helper.addAuthHeader(connection);
        connection.setRequestProperty("Content-Type", "application/json");

        postBody(connection, JsonUtil.withWriter(jsonWriterFactory, w -> {
            w.writeStartObject();
            w.writeFieldName("events");
            w.writeStartArray();
            for (HashMap e : (List<HashMap>) data) {
                w.writeStartObject();
                JsonUtil.writeField(w, "event_type", eventType);
                JsonUtil.writeField(w, "timestamp", TimeUtil.currentTimeSeconds());
                JsonUtil.writeField(w, "data", e);
                w.writeEndObject();
            }
            w.writeEndArray();
            w.writeEndObject();
        }));

        helper.verifyStatusCode(connection, 200);
    }

    /**
     * DELETE with no body; requires 200.
     */
    public void clearMemoryEvents() throws ProtocolException {
        initAppUrl("/client_event/memory_deletion");

        HttpURLConnection connection = openUrlConnection();
        helper.addAuthHeader(connection);
        connection.setRequestMethod("DELETE");
        helper.verifyStatusCode(connection, 200);
    }

    /**
     * Requests a push of type instant_memories from the test endpoint.
     */
    public void testMemoryPushNotification() throws ProtocolException {
        initAppUrl("/test/send_push_notification")
            .param("push_type", "instant_memories");
        HttpURLConnection connection = openUrlConnection();
        helper.addAuthHeader(connection);
        connection.setRequestMethod("POST");
        helper.verifyStatusCode(connection, 200);
    }

    /**
     * collection_type is added only when non-empty; without it the POST goes out with no
     * parameter.
     */
    public void testCollectionsPushNotification(String collectionsType) throws ProtocolException {
        UrlBuilder url = initAppUrl("/test/send_collection_push_notification");
        if (!Strings.isNullOrEmpty(collectionsType)) {
            url.param("collection_type", collectionsType);
        }
        HttpURLConnection connection = openUrlConnection();
        helper.addAuthHeader(connection);
        connection.setRequestMethod("POST");
        helper.verifyStatusCode(connection, 200);
    }

    public void testMigrateConsents() throws ProtocolException {
        initAppUrl("/test/migrate_consents");
        HttpURLConnection connection = openUrlConnection();
        helper.addAuthHeader(connection);
        connection.setRequestMethod("POST");
        helper.verifyStatusCode(connection, 200);
    }

    /**
     * Uses a fixed collection path under the given job; 200 and 201 are both accepted.
     */
    public void testCollections(UUID instantsUuid) throws ProtocolException {
        initAppUrl("/test/jobs/").path(instantsUuid)
                .path("/memory_collections")
                .path("/autumn_travels");
        HttpURLConnection connection = openUrlConnection();
        helper.addAuthHeader(connection);
        connection.setRequestMethod("POST");
        helper.verifyStatusCode(connection, 200, 201);
    }

    /**
     * A template takes precedence over a scenario; with neither, a warning is logged and the
     * request is still sent with no parameter. The USER_SUNSET template also gets a fixed JSON
     * body.
     */
    public void testFullscreenMessage(FullScreenMessage.Template template, String scenario) throws ProtocolException {
        UrlBuilder url = initAppUrl("/test/full_screen_card");
        if (template != null) {
            url.param("card_type", template.strval);
        } else if (!Strings.isNullOrEmpty(scenario)) {
            url.param("scenario", scenario);
        } else {
            Logger.warning("testFullscreenMessage with neither template nor scenario");
        }
        HttpURLConnection connection = openUrlConnection();
        helper.addAuthHeader(connection);
        connection.setRequestMethod("POST");
        if (template == FullScreenMessage.Template.USER_SUNSET) {
            connection.setRequestProperty("Content-Type", "application/json");
            postBody(connection, JsonUtil.withWriter(jsonWriterFactory, w -> {
                w.writeStartObject();
                JsonUtil.writeField(w, "delete_date", "2023-12-30T14:28:08.931348+00:00");
                w.writeEndObject();
            }));
        }

        helper.verifyStatusCode(connection, 200);
    }

    public void setReadOnlyGrant() throws ProtocolException {
        initAppUrl("/test/set_read_only_grant");
        HttpURLConnection connection = openUrlConnection();
        helper.addAuthHeader(connection);
        connection.setRequestMethod("POST");
        helper.verifyStatusCode(connection, 200);
    }

    /**
     * Marks the terms reviewed with only the API key, without the version that approveTos sends.
     */
    public void setTosReviewed() throws ProtocolException {
        initAppUrl("/set_tos_reviewed").param("key", serviceInfo.apiKey);

        HttpURLConnection connection = openUrlConnection();
        helper.addAuthHeader(connection);
        connection.setRequestMethod("POST");
        helper.verifyStatusCode(connection, 200);
    }

    /**
     * Data protection.
     */

    public DataProtectionConsentValues getDataProtectionConsentValues() {
        // Any failure, from the network to a missing data key, returns all-false values instead of
        // throwing.
        try {
            initAppUrl("/data_protection/consent_values");
            HttpURLConnection connection = openUrlConnection();
            helper.addAuthHeader(connection);
            connection.setRequestMethod("GET");
            helper.verifyStatusCode(connection, 200);

            Map response = helper.readJsonObject(connection);
            Map data = (Map) response.get("data");

            // The deprecated flag is true only when both face_grouping and
            // advanced_filtering_and_categorization are present, whatever their values.
            boolean isFacialRecognitionDeprecated = data.containsKey("face_grouping") && data.containsKey("advanced_filtering_and_categorization");
            boolean facialRecognition = SafeTypeConverter.toBoolean(data.get("facial_recognition"));
            boolean helpUsImprove = SafeTypeConverter.toBoolean(data.get("help_us_improve"));
            boolean stayUpToDateEmail = SafeTypeConverter.toBoolean(data.get("stay_up_to_date__email"));
            boolean stayUpToDatePushNotification = SafeTypeConverter.toBoolean(data.get("stay_up_to_date__push_notification"));
            boolean stayUpToDateSms = SafeTypeConverter.toBoolean(data.get("stay_up_to_date__sms"));
            boolean faceGrouping = SafeTypeConverter.toBoolean(data.get("face_grouping"));
            boolean advancedFiltering = SafeTypeConverter.toBoolean(data.get("advanced_filtering_and_categorization"));

            return new DataProtectionConsentValues(
                    isFacialRecognitionDeprecated,
                    facialRecognition,
                    helpUsImprove,
                    stayUpToDateEmail,
                    stayUpToDatePushNotification,
                    stayUpToDateSms,
                    faceGrouping,
                    advancedFiltering
            );
        } catch (Exception e) {
            return new DataProtectionConsentValues(
                    false,
                    false,
                    false,
                    false,
                    false,
                    false,
                    false,
                    false
            );
        }
    }

    public void setDataProtectionConsentValues(DataProtectionConsentValues values) throws ProtocolException {
        initAppUrl("/data_protection/consent_values");

        HttpURLConnection connection = openUrlConnection();
        helper.addAuthHeader(connection);
        connection.setRequestMethod("POST");
        connection.setRequestProperty("Content-Type", "application/json");

        // Writes facial_recognition only when not deprecated, and face_grouping plus
        // advanced_filtering_and_categorization only when deprecated, matching how the read side
        // sets that flag. The other three consents are written in both cases.
        postBody(connection, JsonUtil.withWriter(jsonWriterFactory, w -> {
            w.writeStartObject();
            if (!values.isFacialRecognitionDeprecated) {
                JsonUtil.writeField(w, "facial_recognition", values.facialRecognition);
            }
            JsonUtil.writeField(w, "help_us_improve", values.helpUsImprove);
            JsonUtil.writeField(w, "stay_up_to_date__email", values.stayUpToDateEmail);
            JsonUtil.writeField(w, "stay_up_to_date__push_notification", values.stayUpToDatePushNotification);
            JsonUtil.writeField(w, "stay_up_to_date__sms", values.stayUpToDateSms);
            if (values.isFacialRecognitionDeprecated) {
                JsonUtil.writeField(w, "face_grouping", values.faceGrouping);
                JsonUtil.writeField(w, "advanced_filtering_and_categorization", values.advancedFilteringAndCategorization);
            }
            w.writeEndObject();
        }));

        helper.verifyStatusCode(connection, 200);
    }

    /**
     * Consents and terms of service.
     */

    public ArrayList<Consent> getConsents(boolean includeAnswered) {
        // include_answered is passed through. A missing consents key gives an empty list, and
        // missing ids convert through SafeTypeConverter.
        initAppUrl("/consents").param("include_answered", includeAnswered);
        HashMap<String, Object> response = helper.readJsonObject(executeRequest());

        ArrayList<Consent> consents = new ArrayList<>();
        List<Map<String, Object>> entries = (List<Map<String, Object>>) response.get("consents");
        if (entries != null) {
            for (Map<String, Object> entry : entries) {
                consents.add(new Consent(
                        SafeTypeConverter.toLong(entry.get("id")),
                        SafeTypeConverter.toLong(entry.get("expression_id")),
                        (String) entry.get("header"),
                        (String) entry.get("description"),
                        SafeTypeConverter.toBoolean(entry.get("agreed"))));
            }
        }
        return consents;
    }

    /**
     * The consent id is a path segment; the expression id and the answer go in the query.
     */
    public void updateConsent(Consent consent, boolean agreed) throws IOException, HttpStatusException {
        initAppUrl("/consents/").path(Long.toString(consent.id))
                .param("expression_id", consent.expressionId)
                .param("agreed", agreed);

        HttpURLConnection connection = openUrlConnection();
        helper.addAuthHeader(connection);
        connection.setRequestMethod("POST");
        helper.verifyStatusCode(connection, 200);
    }

    /**
     * Returns "" rather than null when nothing awaits approval or the version is missing; a
     * numeric version is turned into its string form.
     */
    public String getTosVersion() {
        // account_info names the terms waiting for approval in tos_to_approve.
        initAppUrl("/account_info").param("want_name", false);
        HashMap<String, Object> response = helper.readJsonObject(executeRequest());
        Map<String, Object> tosToApprove = (Map<String, Object>) response.get("tos_to_approve");
        Object version = tosToApprove != null ? tosToApprove.get("version") : null;
        return version != null ? version.toString() : "";
    }

    /**
     * Like setTosReviewed, but it also sends the approved version.
     */
    public void approveTos(String version) throws ProtocolException {
        initAppUrl("/set_tos_reviewed").param("key", serviceInfo.apiKey).param("version", version);

        HttpURLConnection connection = openUrlConnection();
        helper.addAuthHeader(connection);
        connection.setRequestMethod("POST");
        helper.verifyStatusCode(connection, 200);
    }

    /**
     * Coffer.
     */

    public List<UUID> getPhotoCleanupSuggestions(UUID jobUUID, double thresholdDays) throws ProtocolException {
        // thresholdDays is truncated toward zero before sending: 2.9 becomes 2 and 0.5 becomes 0.
        // The reply's file_uuids list must be present.
        initAppUrl("/jobs/")
                .path(jobUUID)
                .path("/cleanup_suggestions")
                .param("threshold_days", (long) thresholdDays);
        HashMap<String, Object> response = helper.readJsonObject(executeRequest());

        List<UUID> fileUUIDs = new ArrayList<>();
        for (String fileUUID : (List<String>) response.get("file_uuids")) {
            fileUUIDs.add(helper.parseUUID(fileUUID));
        }
        return fileUUIDs;
    }

    /**
     * The body lists one UUID per line in explicit UTF-8, and postBody makes the request a POST.
     */
    public void sendFilesToCoffer(List<UUID> fileUUIDs) throws IOException {
        initAppUrl("/coffer/files");

        HttpURLConnection connection = openUrlConnection();
        helper.addAuthHeader(connection);

        // One UUID per line, as for keep-files
        StringBuilder body = new StringBuilder();
        for (UUID fileUUID : fileUUIDs) {
            body.append(fileUUID).append('\n');
        }
        postBody(connection, body.toString().getBytes(ApiClientHelper.UTF8_CHARSET));
        helper.verifyStatusCode(connection, 200);
    }

    /**
     * Returns "" when the link object or its state is absent.
     */
    public String getCofferLinkStatus() {
        // account_info carries the link state in orden_account_link_status.
        initAppUrl("/account_info").param("want_name", false);
        HashMap<String, Object> response = helper.readJsonObject(executeRequest());
        Map<String, Object> linkStatus = (Map<String, Object>) response.get("orden_account_link_status");
        Object state = linkStatus != null ? linkStatus.get("state") : null;
        return state != null ? state.toString() : "";
    }

    /**
     * Returns the jwt field of the reply, or null when it is absent.
     */
    public String initiateCofferLink() throws ProtocolException {
        initAppUrl("/coffer/link");

        HttpURLConnection connection = openUrlConnection();
        helper.addAuthHeader(connection);
        connection.setRequestMethod("POST");
        helper.verifyStatusCode(connection, 200);
        return (String) helper.readJsonObject(connection).get("jwt");
    }

    /**
     * An authenticated GET through executeRequest; the reply map is returned without
     * interpretation.
     */
    public HashMap inspectCofferLinkRequest(String jwt) throws ProtocolException {
        initAppUrl("/coffer/link/inspect").param("jwt", jwt);
        return helper.readJsonObject(executeRequest());
    }

    /**
     * The jwt goes as a query parameter on a POST with no body.
     */
    public void finalizeCofferLinkRequest(String jwt) throws ProtocolException {
        initAppUrl("/coffer/link/finalize").param("jwt", jwt);

        HttpURLConnection connection = openUrlConnection();
        helper.addAuthHeader(connection);
        connection.setRequestMethod("POST");
        helper.verifyStatusCode(connection, 200);
    }

    public void unlinkCoffer() throws ProtocolException {
        initAppUrl("/coffer/link");

        HttpURLConnection connection = openUrlConnection();
        helper.addAuthHeader(connection);
        connection.setRequestMethod("DELETE");
        helper.verifyStatusCode(connection, 200);
    }

    /**
     * Run times
     */

    public void uploadRunIntervals(List intervals, String deviceId) throws ProtocolException {
        // The body is a JSON object whose run_time_intervals array is written by
        // RunningStatsAggregator; the device id is a query parameter.
        initAppUrl("/run_time_statistics").param("device_id", deviceId);

        HttpURLConnection connection = openUrlConnection();
        helper.addAuthHeader(connection);
        connection.setRequestMethod("POST");
        connection.setDoOutput(true);

        byte[] data = JsonUtil.withWriter(jsonWriterFactory, w -> {
            w.writeStartObject();
            w.writeFieldName("run_time_intervals");
            RunningStatsAggregator.serializeIntervalArray(w, intervals);
            w.writeEndObject();
        });
        postBody(connection, data);
        helper.verifyStatusCode(connection, 200);
    }

    /**
     * General.
     */

    private void postBody(HttpURLConnection connection, byte[] data) throws ProtocolException {
        // Sets POST, Content-Length and fixed-length mode from data.length, so the connection
        // sends exactly that many bytes; a zero-length array sends an empty body. Callers that set
        // POST already get the same method again. Any error, including checked ones, leaves
        // through sneakyThrow.
        try {
            connection.setRequestProperty("Content-Length", Long.toString(data.length));
            connection.setRequestMethod("POST");
            connection.setDoOutput(true);
            // stream the body instead of buffering it
            connection.setFixedLengthStreamingMode(data.length);
            try (OutputStream os = connection.getOutputStream()) {
                os.write(data, 0, data.length);
            }
        } catch (Throwable t) {
            throw sneakyThrow(t);
        }
    }

    /**
     * Blocking.
     */

    public void handleUnauthorizedError() throws IOException {
        // Checks the token with verifyAuth and logs out only when the server does not confirm it.
        // An IO error from verifyAuth propagates and skips the logout. Logout failures are logged,
        // not thrown.
        if (!verifyAuth()) {
            logoutPerformer.doLogout().logException("Logout failed");
        }
    }

    /**
     * ApiClientHelperDelegate.
     */

    private URL getUrl() {
        // The helper turns the shared builder's current state into a URL.
        return helper.getUrl(urlBuilder);
    }

    /**
     * Starts an app-host request: initAppUrl("/jobs/").path(id).path("/files") gives
     * appHost/st/4/jobs/<id>/files. It returns the shared builder so callers can chain more path
     * and param calls.
     */
    private UrlBuilder initAppUrl(String pathSegment) {
        return urlBuilder.init(serviceInfo.appHost).path("/st/4").path(pathSegment);
    }

    /**
     * Opens the shared builder's current URL with no auth header and no status check; callers add
     * those themselves.
     */
    private HttpURLConnection openUrlConnection() {
        return helper.openUrlConnection(getUrl());
    }

    /**
     * Opens an explicit URL and leaves the shared builder untouched.
     */
    private HttpURLConnection openUrlConnection(URL url) {
        return helper.openUrlConnection(url);
    }

    /**
     * The usual authenticated request: it opens the connection, adds the auth header and requires
     * status 200. Any other status raises from verifyStatusCode before the body is read.
     */
    private HttpURLConnection executeRequest() {
        HttpURLConnection connection = helper.openUrlConnection(getUrl());
        helper.addAuthHeader(connection);
        helper.verifyStatusCode(connection, 200);
        return connection;
    }

    /**
     * Streams a JSON array of file objects through one reused EntryParser in file mode. Failing
     * entries are logged and skipped.
     */
    private void parseFileList(HttpURLConnection connection, ItemHandler handler) {
        try {
            JsonReader reader = helper.createJsonReader(new BufferedInputStream(connection.getInputStream()));
            int token = reader.nextToken();
            if (token != 3) {
                throw new JsonParseException("expected '['");
            }

            EntryParser parser = new EntryParser();
            while (true) {
                token = reader.nextToken();
                if (token == 4) {
                    break;
                }

                try {
                    parser.parseEntry(reader, token, false);
                } catch (Exception ex) {
                    Logger.exception(ex, "error parsing file entry");
                    continue;
                }
                if (parser.remoteFile != null) {
                    handler.handleItem(parser.remoteFile);
                } else {
                    Logger.error("missing file");
                }
            }
        } catch (Throwable t) {
            throw sneakyThrow(t);
        }
    }

    /**
     * Streams a JSON array of change objects and passes each built Change to the handler. Returns
     * the largest serial seen, never less than the one given: serial 100 with entries 98, 105 and
     * 103 gives 105. Entries that produce no Change (type 17 or unknown) are logged as missing and
     * do not raise the serial.
     */
    private long parseChangeList(JsonReader reader, long serial, ItemHandler handler)
            throws JsonParseException, com.fasterxml.jackson.core.JsonParseException, StreamConstraintsException {
        int token = reader.nextToken();
        if (token != 3) {
            throw new JsonParseException("expected '['");
        }

        EntryParser parser = new EntryParser();
        while (true) {
            token = reader.nextToken();
            if (token == 4) {
                break;
            }

            try {
                parser.parseEntry(reader, token, true);
            } catch (Exception ex) {
                Logger.exception(ex, "error parsing change entry");
                continue;
            }
            if (parser.change != null) {
                handler.handleItem(parser.change);
                if (parser.serial > serial) {
                    serial = parser.serial;
                }
            } else {
                Logger.error("missing change");
            }
        }

        return serial;
    }

    /**
     * Keeps only reactions whose string is "favorite", leaves the user id null, and requires
     * submitted to be present as a Long. Example: a smile and a favorite give one Reaction.
     */
    private List parseFavoriteReactions(List<HashMap<String, Object>> reactions) {
        List favoriteReactions = new ArrayList();
        for (HashMap<String, Object> reaction : reactions) {
            String reactionString = (String) reaction.get("reaction");
            if (!reactionString.equals("favorite")) {
                // ignore non-favorite reactions
                continue;
            }

            long timestamp = (long) reaction.get("submitted");
            UUID fileUUID = helper.parseUUID((String) reaction.get("file_uuid"));
            UUID userUUID = null;
            favoriteReactions.add(new Reaction(reactionString, fileUUID, userUUID, timestamp));
        }
        return favoriteReactions;
    }

    /**
     * Helpers.
     */

    static class EntryParser {
        // results of the last parseEntry call
        RemoteFile remoteFile;
        Change change;
        /**
         * The entry's own serial field, 0 when absent; parseChangeList compares it with its
         * running maximum.
         */
        long serial;

        /**
         * Parses one JSON object into remoteFile in file mode, or into change in change-list mode.
         * It clears all three results first, so a failed or ignored entry leaves nothing from the
         * previous call.
         */
        public void parseEntry(JsonReader reader, int token, boolean isChangeList)
                throws JsonParseException, com.fasterxml.jackson.core.JsonParseException, StreamConstraintsException {
            remoteFile = null;
            change = null;
            serial = 0;

            if (token != 1) {
                throw new JsonParseException("expected '{'");
            }

            UUID fileUUID = null;
            String path = null;
            String name = null;
            UUID userUUID = null;
            Checksum checksum = null;
            long size = 0;
            long mtime = 0;
            long ctime = 0;
            long duration = 0;
            int width = 0;
            int height = 0;
            float aspectRatio = 0;
            int groupType = 0;
            UUID groupId = null;
            boolean master = false;
            boolean isFolder = false;
            boolean isScreenshot = false;
            long timestamp = 0;
            UUID commentUUID = null;
            String comment = null;
            ImmutableList revisions = null;
            // Defaults to -1, so a change entry without a type can be told apart from type 0.
            int type = -1;
            String reactionString = null;

            boolean foundCtime = false;
            while (true) {
                token = reader.nextToken();
                if (token == 2) {
                    break;
                }
                if (token != 5) {
                    throw new JsonParseException("expected object key");
                }

                String key = reader.getStringValue();
                switch (key.charAt(0)) {
                    case 'i':
                        if (key.equals("id")) {
                            fileUUID = ApiClientHelper.parseUUID(expectString(reader, null, "expected UUID string for 'id'"));
                            continue;
                        }
                        break;
                    case 'p':
                        if (key.equals("path")) {
                            path = expectString(reader, null, "expected string for 'path'");
                            if (path != null) {
                                // Each pass removes one slash from the first double slash until
                                // none remain. Then a trailing slash marks a folder and is
                                // dropped, a leading slash is dropped, and the last segment
                                // becomes the name. Example: "//a//b/c.jpg" ends as name "c.jpg",
                                // path "a/b"; "a/b/" gives a folder named "b" in "a"; "c.jpg"
                                // gives path "".
                                while (true) {
                                    int doubleSlash = path.indexOf("//");
                                    if (doubleSlash < 0) {
                                        break;
                                    }

                                    path = path.substring(0, doubleSlash) + path.substring(doubleSlash + 1);
                                }

                                if (path.endsWith("/")) {
                                    isFolder = true;
                                    path = path.substring(0, path.length() - 1);
                                }

                                if (path.startsWith("/")) {
                                    path = path.substring(1);
                                }

                                int lastIndex = path.lastIndexOf('/');
                                if (lastIndex < 0) {
                                    name = path;
                                    path = "";
                                } else {
                                    name = path.substring(lastIndex + 1);
                                    path = path.substring(0, lastIndex);
                                }
                            }
                            continue;
                        }
                        break;
                    case 'u':
                        if (key.equals("user_uuid")) {
                            userUUID = ApiClientHelper.parseUUID(expectString(reader, null, "expected UUID string for 'user_uuid'"));
                            continue;
                        }
                        break;
                    case 'c':
                        if (key.equals("checksum")) {
                            String csum = expectString(reader, null, "expected string for 'checksum'");
                            if (csum != null) {
                                checksum = new Checksum(csum);
                            }
                            continue;
                        }
                        if (key.equals("ctime")) {
                            ctime = expectLong(reader, 0, "expected long for 'ctime'");
                            // Records that ctime was sent, so it is not replaced by mtime later,
                            // even when its value is 0.
                            foundCtime = true;
                            continue;
                        }
                        if (key.equals("comment_uuid")) {
                            commentUUID = ApiClientHelper.parseUUID(expectString(reader, null, "expected UUID string for 'comment_uuid'"));
                            continue;
                        }
                        if (key.equals("comment")) {
                            comment = expectString(reader, null, "expected string for 'comment'");
                            continue;
                        }
                        break;
                    case 's':
                        if (key.equals("size")) {
                            size = expectLong(reader, 0, "expected long for 'size'");
                            continue;
                        }
                        if (key.equals("serial")) {
                            serial = expectLong(reader, 0, "expected long for 'serial'");
                            continue;
                        }
                        break;
                    case 'm':
                        if (key.equals("mtime")) {
                            mtime = expectLong(reader, 0, "expected long for 'mtime'");
                            continue;
                        }
                        if (key.equals("master")) {
                            // master arrives as a number; any non-zero value means true.
                            master = expectLong(reader, 0, "expected 0/1 for 'master'") != 0;
                            continue;
                        }
                        break;
                    case 'w':
                        if (key.equals("width")) {
                            width = (int) expectLong(reader, 0, "expected long for 'width'");
                            continue;
                        }
                        break;
                    case 'h':
                        if (key.equals("height")) {
                            height = (int) expectLong(reader, 0, "expected long for 'height'");
                            continue;
                        }
                        break;
                    case 'd':
                        if (key.equals("duration")) {
                            duration = expectLong(reader, 0, "expected long for 'duration'");
                            continue;
                        }
                        break;
                    case 'g':
                        if (key.equals("group_type")) {
                            // A non-string group_type yields "", and so group type 0.
                            groupType = parseGroupType(expectString(reader, "", "expected string for 'group_type'"));
                            continue;
                        }
                        if (key.equals("group_id")) {
                            groupId = ApiClientHelper.parseUUID(expectString(reader, null, "expected UUID string for 'group_id'"));
                            continue;
                        }
                        break;
                    case 'f':
                        if (key.equals("file_type")) {
                            String info = expectString(reader, null, "expected string for 'file_type'");
                            if (info.equals("screenshot")) {
                                isScreenshot = true;
                            }
                            continue;
                        }
                        break;
                    case 't':
                        if (key.equals("timestamp")) {
                            timestamp = expectLong(reader, 0, "expected long for 'timestamp'");
                            continue;
                        }
                        if (key.equals("type")) {
                            // type stays -1 when the value cannot be read as a number.
                            type = (int) expectLong(reader, -1, "expected long for 'type'");
                            continue;
                        }
                        break;
                    case 'r':
                        if (key.equals("reaction")) {
                            reactionString = expectString(reader, null, "expected string for 'reaction'");
                            continue;
                        }
                        if (key.equals("revisions")) {
                            revisions = parseRevisionList(reader, "expected list of UUID strings for 'revisions'");
                            continue;
                        }
                        break;
                    case 'a':
                        if (key.equals("aspect_ratio")) {
                            aspectRatio = (float) expectDouble(reader, 0, "expected double for 'aspect_ratio'");
                            continue;
                        }
                }

                Object unknownObject = JsonUtil.parseValue(reader);
                Logger.debug("unused entry key: " + key + " (value: " + unknownObject + ")");
            }

            // An absent ctime falls back to mtime: mtime 1000 with no ctime gives ctime 1000,
            // while an explicit "ctime": 0 stays 0.
            if (!foundCtime) {
                ctime = mtime;
            }

            // type 0 is an added file
            RemoteFile file = null;
            // A file is built for every entry in file mode, but in change-list mode only for type
            // 0, the added-file change; other change types use just the ids and fields they need.
            if (!isChangeList || type == 0) {
                if (isFolder) {
                    file = new RemoteFile(fileUUID, path, name, userUUID, ctime, mtime, timestamp);
                } else {
                    // An entry with an aspect ratio but no height gets a synthetic width and
                    // height from MiscUtil. A height that was sent is kept as is.
                    if (height == 0 && aspectRatio > 0) {
                        width = MiscUtil.getSyntheticWidth(aspectRatio);
                        height = MiscUtil.getSyntheticHeight(aspectRatio);
                        Logger.debug(
                                "Remote file has aspectRatio but not height, so we synthesize"
                                    + " width and height based on aspectRatio. aspectRatio="
                                    + aspectRatio
                                    + " width=" + width
                                    + " height=" + height
                        );
                    }

                    file = new RemoteFile(
                        fileUUID,
                        path,
                        name,
                        userUUID,
                        size,
                        checksum,
                        ctime,
                        mtime,
                        timestamp,
                        width,
                        height,
                        duration,
                        groupType,
                        groupId,
                        master,
                        isScreenshot,
                        revisions);
                }
            }

            if (isChangeList) {
                // Change entries must carry a type; -1 here means none was read.
                if (type == -1) {
                    throw new IllegalArgumentException("expected change type");
                }

                // Handled change types: 0 added file, 1 and 19 removed file, 10 comment added or
                // removed, 11 job entry changed, 12 reaction, 15 group properties, 16 force sync.
                // Type 17 and unknown types leave change null, which the caller logs as missing.
                switch (type) {
                    case 0:
                        // added file
                        if (file != null) {
                            change = new Change();
                            change.addedFile = file;
                        } else {
                            throw new RuntimeException("expected file");
                        }
                        break;
                    case 1:
                        // fall through
                    case 19:
                        // removed file
                        change = new Change();
                        // The removed file keeps only its id and whether its path ended in a
                        // slash.
                        change.removedFile = new DeletedFile(fileUUID, isFolder /* isDirectory */);
                        break;
                    case 10:
                        // an empty comment means the comment was removed
                        if ("".equals(comment)) {
                            if (commentUUID == null) {
                                throw new IllegalArgumentException("commentId is null");
                            }
                            change = new Change();
                            change.removedComment = commentUUID;
                        } else {
                            // Any comment value other than "" becomes an added comment, including
                            // a missing one, which stays null.
                            change = new Change();
                            change.addedComment = new Comment(commentUUID, userUUID, fileUUID, comment, timestamp);
                        }
                        break;
                    case 12:
                        change = new Change();
                        change.addedReaction = new Reaction(reactionString, fileUUID, userUUID, timestamp);
                        break;
                    case 15:
                        change = new Change();
                        change.properties = new FileProperties(fileUUID, groupType, groupId, master);
                        break;
                    case 16:
                        change = new Change();
                        change.forceClientSync = true;
                        break;
                    case 17:
                        // ignore
                        break;
                    case 11:
                        change = new Change();
                        change.jobEntryChanged = true;
                        break;
                    default:
                        Logger.info("Unknown change type: " + type);
                        break;
                }
            } else {
                if (file != null) {
                    remoteFile = file;
                } else {
                    throw new RuntimeException("expected file");
                }
            }
        }
    }

    /**
     * Reads the next value as a string. Any other value is consumed whole with doParseValue so the
     * reader stays aligned, then logged, and defaultValue is returned. Example: "name": 42 is
     * logged and gives the default, null for most callers.
     */
    private static String expectString(JsonReader reader, String defaultValue, String error) throws JsonParseException, com.fasterxml.jackson.core.JsonParseException, StreamConstraintsException {
        int token = reader.nextToken();
        if (token != 5) {
            Object unknownObject = JsonUtil.doParseValue(reader, token);
            Logger.error("got token type " + token + " (value: " + unknownObject + ") instead of string: " + error);
            return defaultValue;
        }

        return reader.getStringValue();
    }

    /**
     * Accepts token 7 through getLongValue, token 6 truncated toward zero, and numeric strings: 12
     * gives 12, 3.9 gives 3, "42" gives 42. A non-numeric string returns the default; the string
     * token is already consumed. Other value types are consumed and replaced by the default.
     */
    private static long expectLong(JsonReader reader, long defaultValue, String error) throws JsonParseException, com.fasterxml.jackson.core.JsonParseException, StreamConstraintsException {
        int token = reader.nextToken();
        if (token == 7) {
            return reader.getLongValue();
        }

        if (token == 6) {
            return (long) reader.getDoubleValue();
        }

        if (token == 5) {
            try {
                String value = reader.getStringValue();
                return Long.parseLong(value);
            } catch (NumberFormatException ex) {
                Logger.error("error parsing long: " + error);
                return defaultValue;
            }
        }

        Object unknownObject = JsonUtil.doParseValue(reader, token);
        Logger.error("got token type " + token + " (value: " + unknownObject + ") instead of long: " + error);
        return defaultValue;
    }

    /**
     * The same rules as expectLong, returning a double: tokens 6 and 7 give their value, and
     * numeric strings are parsed, so "1.5" gives 1.5.
     */
    private static double expectDouble(JsonReader reader, double defaultValue, String error) throws JsonParseException, com.fasterxml.jackson.core.JsonParseException, StreamConstraintsException {
        int token = reader.nextToken();
        if (token == 6) {
            return reader.getDoubleValue();
        }

        if (token == 7) {
            return reader.getLongValue();
        }

        if (token == 5) {
            try {
                String value = reader.getStringValue();
                return Double.parseDouble(value);
            } catch (NumberFormatException ex) {
                Logger.error("error parsing double: " + error);
                return defaultValue;
            }
        }

        Object unknownObject = JsonUtil.doParseValue(reader, token);
        Logger.error("got token type " + token + " (value: " + unknownObject + ") instead of double: " + error);
        return defaultValue;
    }

    /**
     * Token 8 gives true and 9 false. Token 7 is true when non-zero. Strings "true" or "1" and
     * "false" or "0" are accepted. Anything else, including other strings, goes through
     * doParseValue and yields the default.
     */
    private static boolean expectBoolean(JsonReader reader, boolean defaultValue, String error)
            throws JsonParseException, com.fasterxml.jackson.core.JsonParseException, StreamConstraintsException {
        int token = reader.nextToken();

        if (token == 9) {
            return false;
        }

        if (token == 8) {
            return true;
        }

        if (token == 7) {
            return reader.getLongValue() != 0;
        }

        if (token == 5) {
            String value = reader.getStringValue();
            if (value.equals("true") || value.equals("1")) {
                return true;
            } else if (value.equals("false") || value.equals("0")) {
                return false;
            }
        }

        Object unknownObject = JsonUtil.doParseValue(reader, token);
        Logger.error("got token type " + token + " (value: " + unknownObject + ") instead of boolean: " + error);
        return defaultValue;
    }


    private static UUID expectOwner(JsonReader reader) throws JsonParseException, com.fasterxml.jackson.core.JsonParseException, StreamConstraintsException
    {
        // Job Entry "owner" field is either a string (uuid), or a json dict with key "uuid".
        int token = reader.nextToken();
        // An object owner is parsed whole into a map and its uuid entry read; a string owner is
        // parsed directly. Any other value is consumed, logged and gives null.
        if (token == 1) {
            HashMap<String, Object> ownerdict = (HashMap<String, Object>)JsonUtil.doParseValue(reader, token);
            return ApiClientHelper.parseUUID((String) ownerdict.get("uuid"));
        }

        if (token == 5) {
            String value = reader.getStringValue();
            return ApiClientHelper.parseUUID(value);
        }

        Object unknownObject = JsonUtil.doParseValue(reader, token);
        Logger.error("got token type " + token + " (value: " + unknownObject + ") instead of string/object: expected UUID or object with 'uuid' key for 'owner'");
        return null;
    }

    /**
     * Token 10 and non-array values give an empty list, the latter after being consumed and
     * logged. Inside an array, strings are parsed as UUIDs and unparseable ones are dropped.
     * Reading stops at the first non-string token, which is consumed and logged unless it is the
     * array end.
     */
    private static ImmutableList parseRevisionList(JsonReader reader, String error)
            throws JsonParseException, com.fasterxml.jackson.core.JsonParseException, StreamConstraintsException {
        int token = reader.nextToken();
        if (token == 10) {
            return ImmutableList.of();
        }
        if (token != 3) {
            Object unknownObject = JsonUtil.doParseValue(reader, token);
            Logger.error("got token type " + token + " (value: " + unknownObject + ") instead of array start: " + error);
            return ImmutableList.of();
        }
        token = reader.nextToken();
        ImmutableList.Builder<UUID> b = ImmutableList.builder();
        while (token == 5) {
            UUID revId = ApiClientHelper.parseUUID(reader.getStringValue());
            if (revId != null) {
                b.add(revId);
            }
            token = reader.nextToken();
        }
        if (token != 4) {
            Object unknownObject = JsonUtil.doParseValue(reader, token);
            Logger.error("got token type " + token + " (value: " + unknownObject + ") instead of array end!");
        }
        return b.build();
    }

    // rethrows any throwable, checked or not, without wrapping it
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The unchecked cast to T is erased at run time, and callers let T be inferred as
        // RuntimeException, so the compiler accepts rethrowing a checked exception here. The
        // RuntimeException return type lets callers write throw sneakyThrow(t), which marks that
        // path as ending.
        throw (T) thrown;
    }

}
