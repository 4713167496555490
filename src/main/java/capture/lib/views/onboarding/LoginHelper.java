/*
 * Runs the account login flow for the app. It builds the login page URL from a hashed secret,
 * recognises the callback redirect and trades the returned code for a token. finishLogin then
 * writes the auth token, service hosts and onboarding flags into settings and runs a chain of
 * follow-up steps: account info, consents, terms, feature flags, server info, analytics config and
 * remote variables. Network work runs on the injected thread pool through AsyncResult. Test entry
 * points build LoginParameters from a direct token, a throwaway-user request or a JSON file, and
 * then go through the same finishLogin.
 */
package capture.lib.views.onboarding;

import capture.lib.analytics.Analytics;
import capture.lib.json.JsonParseException;
import capture.lib.json.JsonReaderFactory;
import capture.lib.json.JsonUtil;
import capture.lib.logger.Logger;
import capture.lib.platform.AppSettingsService;
import capture.lib.platform.PlatformDelegate;
import capture.lib.serverapi.ApiClient;
import capture.lib.serverapi.ApiClientFactory;
import capture.lib.serverapi.BackendChangeDownloader;
import capture.lib.serverapi.HttpStatusException;
import capture.lib.services.CardService;
import capture.lib.services.DeviceService;
import capture.lib.services.InitService;
import capture.lib.services.SettingsService;
import capture.lib.state.DeviceState;
import capture.lib.state.SettingsState;
import capture.lib.state.State;
import capture.lib.state.StateStore;
import capture.lib.util.Base64;
import capture.lib.util.MiscUtil;
import capture.lib.util.TimeUtil;
import capture.lib.util.async.AsyncResult;
import capture.lib.util.async.SynchronousExecutor;

import com.google.common.base.Strings;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.UUID;
import java.util.concurrent.Executor;

public class LoginHelper {
    private final PlatformDelegate platformDelegate;
    private final StateStore stateStore;
    private final SettingsService settingsService;
    private final Executor threadPoolExecutor;
    private final CardService cardService;
    private final Analytics analytics;
    private final ApiClientFactory apiClientFactory;
    private final JsonReaderFactory jsonReaderFactory;
    private final AppSettingsService appSettingsService;
    private final InitService initService;
    private final DeviceService deviceService;
    private final BackendChangeDownloader backendChangeDownloader;

    /**
     * Read only by finishLogin, where it gates every analytics call; nothing in this class sets it
     * to anything but true.
     */
    private boolean analyticsEnabled = true;

    public LoginHelper(PlatformDelegate platformDelegate, StateStore stateStore, SettingsService settingsService,
                       Executor threadPoolExecutor, CardService cardService,
                       Analytics analytics, ApiClientFactory apiClientFactory,
                       JsonReaderFactory jsonReaderFactory, AppSettingsService appSettingsService,
                       InitService initService, DeviceService deviceService, BackendChangeDownloader backendChangeDownloader) {
        this.platformDelegate = platformDelegate;
        this.stateStore = stateStore;
        this.settingsService = settingsService;
        this.threadPoolExecutor = threadPoolExecutor;
        this.cardService = cardService;
        this.analytics = analytics;
        this.apiClientFactory = apiClientFactory;
        this.jsonReaderFactory = jsonReaderFactory;
        this.appSettingsService = appSettingsService;
        this.initService = initService;
        this.deviceService = deviceService;
        this.backendChangeDownloader = backendChangeDownloader;
    }

    /**
     * Runs on the pool and returns the URL produced by loginPreflight. The callback URI, the
     * current login server and the SHA-256 of loginSecret are passed along, and codeVerifier and
     * showSignup are handed through unchanged.
     */
    public AsyncResult getRequestUrl(final UUID samsungUID, final String intentSource, final String loginSecret, final StringBuilder codeVerifier, Boolean showSignup) {
        return AsyncResult.onExecutor(threadPoolExecutor, () -> {
            ApiClient apiClient = apiClientFactory.createAccountApiClient();
            // Only the hash reaches loginPreflight; a null loginSecret would throw here, inside
            // the pooled task.
            String hashedSecret = hashString(loginSecret);
            String loginUrl = apiClient.loginPreflight("capture-app://oauth2callback",
                    getLoginServer(), hashedSecret, samsungUID, intentSource, codeVerifier, showSignup);
            Logger.debug("Login url: " + loginUrl);
            return loginUrl;
        });
    }

    /**
     * Hashes the UTF-8 bytes of input with SHA-256 and encodes the 32-byte digest with the
     * project's Base64 using flags value 11.
     */
    private static String hashString(final String input) throws NoSuchAlgorithmException {
        final MessageDigest digest = MessageDigest.getInstance("SHA-256");
        final byte[] hashbytes = digest.digest(
                input.getBytes(StandardCharsets.UTF_8));
        return Base64.encodeToString(hashbytes, 11);
    }

    /**
     * Reads the settings snapshot on each call, so a value stored under 1100L overrides the
     * production host from then on.
     */
    private String getLoginServer() {
        State state = stateStore.getState();
        String setting = state.settings.getSetting(1100L, null);
        return setting != null ? setting : getProductionLoginServer(platformDelegate);
    }

    public static String getProductionLoginServer(PlatformDelegate platformDelegate) {
        // Picks between two fixed hosts according to MiscUtil.isNorway for the given platform
        // delegate.
        return MiscUtil.isNorway(platformDelegate) ? "login.nordic-cloud.example" : "login.photo-vault.example";
    }

    public static boolean isLoginRedirect(String url) {
        Logger.debug("url " + url);
        // Null-safe prefix test against the same callback URI that getRequestUrl registers, so any
        // query string after it still matches.
        return url != null && url.startsWith("capture-app://oauth2callback");
    }

    /**
     * getLoginServer is evaluated inside the task, so it uses the override in effect when the task
     * runs; idTokenOutput goes through to loginPostflight unchanged.
     */
    public AsyncResult exchangeLoginCodeForToken(final String code, final String intentSource, String samsungAuthCode, final StringBuilder idTokenOutput) {
        return AsyncResult.onExecutor(threadPoolExecutor, () -> {
            ApiClient apiClient = apiClientFactory.createAccountApiClient();
            return apiClient.loginPostflight(getLoginServer(), code, intentSource, samsungAuthCode, idTokenOutput);
        });
    }

    public AsyncResult finishLogin(LoginParameters loginParameters) {
        // Ensure that we are not logged in already, before proceeding..
        State loginState = stateStore.getState();
        SettingsState settings = loginState.settings;
        String storedAuthToken = settings.getSetting(1000L, null);
        // Key 1000L is the same key that receives loginParameters.authToken below, so a second
        // finishLogin fails fast instead of overwriting a live session.
        if (storedAuthToken != null) {
            return AsyncResult.ofError(new Exception("Already logged in!"));
        }

        // These app-settings writes happen before any server call, so they persist even if a later
        // step of the chain fails.
        appSettingsService.edit().setString("WasAuthenticated", "true").apply();
        appSettingsService.edit().setLong("loginTimestamp", System.currentTimeMillis()).apply();
        Logger.debug("Finishing login");
        boolean showOnboarding;
        boolean wasSignup = appSettingsService.getBoolean("fakeLoginWasSignup", false) || loginParameters.wasSignup;
        int loginSerial = appSettingsService.getInt("loginSerial", 0);
        // Nothing here increments loginSerial, so with the default 0 every login counts as first
        // unless that counter is changed elsewhere.
        boolean firstLogin = appSettingsService.getBoolean("fakeFirstLogin", false) || loginSerial == 0;
        boolean hasDoneOnboarding = loginParameters.hasDoneOnboarding;
        // Example: hasDoneOnboarding=false, firstLogin=true, wasSignup=false gives true;
        // hasDoneOnboarding=true and wasSignup=false gives false whatever firstLogin is.
        showOnboarding = (!hasDoneOnboarding && firstLogin) || wasSignup;
        // Unlike showOnboarding, this ignores firstLogin, so a non-signup user who has not done
        // onboarding sees it on every login.
        boolean showCustomOnboarding = !hasDoneOnboarding || wasSignup;

        // Both the caller's choice and the app default (true when unset) must be true for auto
        // upload to be enabled.
        boolean autoUpload = loginParameters.autoUpload && appSettingsService.getBoolean("autoUploadDefaultSetting", true);

        if (analyticsEnabled) {
            if (wasSignup) {
                appSettingsService.edit().setDouble("signupTimestamp", TimeUtil.currentTimeSeconds()).apply();
                analytics.signUpCompleted();
            } else {
                analytics.logInCompleted();
            }
            analytics.backend().onboardLoginComplete(wasSignup, null, null);
        }

        // Both run before the settings are stored; initOnboardingStepsNumbers starts its own
        // settings write and does not wait for it.
        PostLoginHelper.setNewRandomPostLoginStepMode();
        initOnboardingStepsNumbers();

        // Arguments are key/value pairs stored as strings, with booleans as "true"/"false". Both
        // 1050L and 1052L take useMobile, and the keys given !showCustomOnboarding all flip
        // together. Example: the LoginParameters(token, true, true) path has wasSignup=true, so
        // showCustomOnboarding is true and all of those keys become "false".
        return settingsService.storeSettings(
                1000L, loginParameters.authToken,
                1020L, loginParameters.appHost,
                1010L, loginParameters.thumbHost,
                1030L, loginParameters.videoHost,
                1032L, loginParameters.searchHost,
                1033L, loginParameters.downloadHost,
                1130L, Boolean.toString(wasSignup),
                1150L, Integer.toString(loginParameters.countryCode),
                1040L, Boolean.toString(autoUpload),
                1050L, Boolean.toString(loginParameters.useMobile),
                1052L, Boolean.toString(loginParameters.useMobile),
                1110L, Boolean.toString(!showCustomOnboarding),
                1140L, Boolean.toString(!showCustomOnboarding),
                1141L, Boolean.toString(!showCustomOnboarding),
                1143L, Boolean.toString(!showCustomOnboarding),
                1111L, Boolean.toString(showOnboarding),
                1190L, Boolean.toString(loginParameters.uploadOld),
                1220L, Boolean.toString(loginParameters.inAppMessages),
                1292L, Boolean.toString(loginParameters.notAnsweredConsents),
                1186L, Boolean.toString(wasSignup),
                1540L, Boolean.toString(!showCustomOnboarding),
                1145L, Boolean.toString(!showCustomOnboarding),
                1147L, Boolean.toString(!showCustomOnboarding),
                1146L, Boolean.toString(!showCustomOnboarding)
        ).then((ignore) -> {
            // Best effort: any failure is logged and the chain continues with null, leaving 1080L
            // and 1165L unwritten.
            try {
                ApiClient apiClient = apiClientFactory.createAccountApiClient();
                ApiClient.AccountInfo accountInfo = apiClient.getAccountInfo(true);
                return settingsService.storeSettings(
                        1080L,
                        Long.toString(accountInfo.maxSpace),
                        1165L,
                        Boolean.toString(accountInfo.isReadOnlyUser)
                );
            } catch (Throwable t) {
                Logger.warning("Unable to fetch account info: " + t.getMessage());
            }
            return null;
        }).then((ignore) -> {
            // Not wrapped in try, so an exception from getDataProtectionConsentValues escapes this
            // stage. The store call's result is not awaited; its failure is only logged.
            ApiClient apiClient = apiClientFactory.createAccountApiClient();
            ApiClient.DataProtectionConsentValues consentValues = apiClient.getDataProtectionConsentValues();
            settingsService.setDataProtectionConsentValues(consentValues)
                    .logException("Failed to initialize the data protection consent values!");
            return null;
        }).then((ignore) -> {
            // Marking the terms as reviewed is best effort, and a failure only logs a warning.
            try {
                ApiClient apiClient = apiClientFactory.createAccountApiClient();
                apiClient.setTosReviewed();
            } catch (Throwable t) {
                Logger.warning("Failed to set ToS reviewed: " + t.getMessage());
            }
            return null;
        }, threadPoolExecutor).thenAsync((ignore) -> {
            // Given SynchronousExecutor, this stage only starts the feature-flag fetch and chains
            // on its AsyncResult.
            return initService.fetchFeatureFlags(false, false);
        }, SynchronousExecutor.instance).then((ignore) -> {
            try {
                ApiClient apiClient = apiClientFactory.createAccountApiClient();
                ApiClient.ServerInfo serverInfo = apiClient.getServerInfo();

                // Reads `settings`, the snapshot taken at the top of finishLogin, so an override
                // present at entry is kept and otherwise the production host is written under
                // 1100L.
                String loginServer = settings.getSetting(1100L, getProductionLoginServer(platformDelegate));
                // getValue blocks this pooled stage until the three values are stored.
                settingsService.storeSettings(
                        1210L, serverInfo.version,
                        1211L, serverInfo.serverName,
                        1100L, loginServer
                ).getValue();
            } catch (Throwable t) {
                Logger.warning("Unable to fetch server info: " + t.getMessage());
            }
            // Runs whether or not the server info call succeeded.
            deviceService.ensureLocationSectionIsVisibleInAppSettings();
            return null;
        }, threadPoolExecutor).thenAsync(v -> {
            return initService.updateBackendAnalyticsConfigAsync();
        }, threadPoolExecutor).then(v -> {
            // Wait up to ten seconds for the main user to become known
            for (int i = 0; i < 10; i++) {
                State currentState = stateStore.getState();
                if (currentState.account.mainUserRemoteId != null) {
                    break;
                }
                Thread.sleep(1000);
            }
            return null;
        }, threadPoolExecutor).then(v -> {
            AsyncResult<Boolean> updateVarsResult = backendChangeDownloader.updateRemoteVariables();
            // getValue blocks until the download finishes; a false result is logged but does not
            // fail the login.
            if (!updateVarsResult.getValue()) {
                Logger.error("Failed to update remote variables after login!");
            }
            return null;
        }, threadPoolExecutor);
    }



    /**
     * Checks whichever host getLoginServer returns at call time, including an override from 1100L.
     */
    public AsyncResult<Boolean> isLoginServerReachable() {
        String loginHost = getLoginServer();
        return isHostReachable(loginHost);
    }

    /**
     * Resolves true only if a TCP connection to port 443 opens within 2000 ms. Any IOException,
     * including a failed name lookup, resolves false instead of failing.
     */
    public AsyncResult<Boolean> isHostReachable(String loginHost) {
        return AsyncResult.onExecutor(threadPoolExecutor, () -> {
            try {
                InetSocketAddress socketAddress = new InetSocketAddress(loginHost, 443);
                // try-with-resources closes the socket right after a successful connect, since
                // only reachability matters.
                try (Socket socket = new Socket()) {
                    socket.connect(socketAddress, 2000);
                }
                return true;
            } catch (IOException e) {
                Logger.warning("Login host not reachable: " + loginHost + " " + e.getMessage());
                return false;
            }
        });
    }

    /**
     * Returns the device language if it is in the fixed list, or a shortened form of it, and "en"
     * otherwise.
     */
    public static String getLoginLocale(PlatformDelegate platformDelegate) {
        final String[] supportedLocales = {
                "bg", "bg-BG",
                "da", "da-DK",
                "en", "en-GB", "en-US",
                "no", "nb", "nb-NO", "no-NO", "nn", "nn-NO",
                "sv", "sv-FI", "sv-SE"
        };
        HashSet<String> supported = new HashSet<>(Arrays.asList(supportedLocales));

        // Try the system language locale code
        String lang = platformDelegate.getLocaleLanguage();

        // Strip off country variants if full language is not supported
        while (!supported.contains(lang)) {
            int dash = lang.lastIndexOf('-');
            if (dash < 0)
                break;
            lang = lang.substring(0, dash);
        }
        if (supported.contains(lang))
            return lang;

        // Fallback to default value
        return "en";
    }

    /**
     * Uses the fixed-host constructor with showRegisterOnboarding=true, so finishLogin treats this
     * as a signup whose user has not done onboarding.
     */
    public AsyncResult loginFromAuthToken(final String authToken) {
        return AsyncResult.onExecutorAsync(threadPoolExecutor, () ->
                finishLogin(new LoginParameters(authToken, true, true))
        );
    }

    /**
     * Fetches a throwaway user with no template and with autoUpload and uploadOld on, then
     * finishes login on the pool.
     */
    public AsyncResult loginThrowawayAccount(final String testAuth) {
        return AsyncResult.onExecutorAsync(threadPoolExecutor, () -> {
            LoginParameters params = maybeGetThrowawayLoginParameters(testAuth, "", true, true);
            return finishLogin(params);
        });
    }

    /**
     * Resolves false when no test parameters exist; otherwise resolves true once finishLogin's
     * chain completes.
     */
    public AsyncResult<Boolean> maybeLoginForTests() {
        return maybeGetTestLoginParameters()
                .thenAsync(loginParameters -> {
                    if (loginParameters == null) {
                        return AsyncResult.of(false);
                    }
                    return finishLogin((LoginParameters) loginParameters).then((ignore) -> true);
                });
    }

    /**
     * Sources are tried in order: the direct input token, then the "testAuth" app setting, then
     * the temporary JSON file; the result is null when none yields parameters.
     */
    private AsyncResult maybeGetTestLoginParameters() {
        return AsyncResult.onExecutor(threadPoolExecutor, () -> {
            String authToken = platformDelegate.getDirectInputAuthToken();
            if (authToken != null) {
                return new LoginParameters(authToken, false, false);
            }
            Logger.debug("\"authToken\" not provided");

            LoginParameters tempParams = maybeGetLoginParametersFromTestAuth();
            if (tempParams != null) {
                return tempParams;
            }

            return maybeCreateLoginParametersFromFile();
        });
    }

    private LoginParameters maybeGetLoginParametersFromTestAuth() throws JsonParseException, HttpStatusException, IOException {
        final String testAuth = appSettingsService.getString("testAuth", null);
        if (testAuth == null) {
            return null;
        }
        // The "espresso_ci" template is sent, and both upload flags are off.
        return maybeGetThrowawayLoginParameters(testAuth, "espresso_ci", false, false);
    }

    private LoginParameters maybeGetThrowawayLoginParameters(final String testAuth, final String template, boolean autoUpload, boolean uploadOld) throws JsonParseException, HttpStatusException, IOException {
        // The template parameter is appended only when template is non-empty, so "" from
        // loginThrowawayAccount sends none.
        String loginUrl = "https://login-client.storage-backend.example/st/4/test/throwaway_user?test-auth=" + testAuth  +
                "&key=TEST_API_KEY&validity=36000" + (Strings.isNullOrEmpty(template) ? "" : "&template=" + template);

        URL url = new URL(loginUrl);
        HttpURLConnection urlConnection = (HttpURLConnection) url.openConnection();
        urlConnection.setRequestMethod("POST");
        int statusCode = urlConnection.getResponseCode();
        // Only 200 and 201 count as success; any other status becomes an HttpStatusException
        // carrying the server's reason phrase.
        if (statusCode != HttpURLConnection.HTTP_OK && statusCode != HttpURLConnection.HTTP_CREATED) {
            String reason = urlConnection.getResponseMessage();
            throw new HttpStatusException(statusCode, reason);
        }
        InputStream is = urlConnection.getInputStream();
        HashMap<String, Object> responseJson = JsonUtil.parseObject(jsonReaderFactory.createJsonReader(is));
        is.close();
        HashMap<String, Object> service = (HashMap<String, Object>) responseJson.get("service");

        return new LoginParameters(
                (String) responseJson.get("auth_token"),
                "https://" + service.get("app-host"),
                "https://" + service.get("thumb-host"),
                "https://" + service.get("video-host"),
                getSearchHostUrlOrNull(service),
                "https://" + service.get("download-host"),
                autoUpload,
                uploadOld
        );
    }

    /**
     * A missing "search-host" gives null rather than a prefixed string, so finishLogin stores null
     * for 1032L.
     */
    private static String getSearchHostUrlOrNull(HashMap<String, Object> service) {
        // It may be missing
        Object searchHost = service.get("search-host");
        if (searchHost == null) {
            return null;
        }
        return "https://" + searchHost;
    }

    /**
     * Returns null without the read permission, without the file, or after a JSON or IO error.
     */
    private LoginParameters maybeCreateLoginParametersFromFile() {
        if (!platformDelegate.hasReadTemporaryStoragePermission()) {
            return null;
        }

        String tmpDir = platformDelegate.getTemporaryStorageDirectory();
        String path = tmpDir + File.separator + "testdata.json";
        if (!new File(path).exists()) {
            return null;
        }

        File file = new File(path);
        try (FileInputStream fis = new FileInputStream(file)) {
            HashMap<String, Object> map = JsonUtil.parseObject(jsonReaderFactory.createJsonReader(fis));
            String authToken = (String)map.get("authToken");
            String appHost = (String)map.get("appHost");
            String videoHost = (String)map.get("videoHost");
            String thumbHost = (String)map.get("thumbHost");
            String searchHost = (String)map.get("searchHost");
            String downloadHost = (String)map.get("downloadHost");

            LoginParameters loginParameters = new LoginParameters(authToken, appHost, thumbHost, videoHost, searchHost, downloadHost, false, false);

            boolean showCards = (Boolean)map.get("showCards");
            // Card 110 is triggered only when the file asks for it and a CardService was injected.
            if (showCards && cardService != null) {
                cardService.trigger(110);
            }

            return loginParameters;
        } catch (JsonParseException | IOException ex) {
            Logger.exception(ex, "Failed logging in from JSON file");
            ex.printStackTrace();
        } finally {
            // In finally, so the file is deleted after one attempt whether parsing succeeded,
            // failed or threw; a later call finds no file and returns null.
            if (!file.delete()) {
                Logger.error("Error deleting: " + file);
            }
        }
        return null;
    }

    /**
     * Counts onboarding steps starting at 1 and adds one for each permission still needed.
     * Example: readPhotosPermission=2 and notifications never asked gives 3; 1501L is reset to 0.
     */
    private void initOnboardingStepsNumbers() {
        DeviceState deviceState = stateStore.getState().device;
        int numberSteps = 1;

        if (deviceState.readPhotosPermission != 3)
            numberSteps++;

        if (!deviceState.hasAskedForNotificationsPermission)
            numberSteps++;

        // ignore() means the caller does not wait for or see the result of this write.
        settingsService.storeSettings(
            1500L, Integer.toString(numberSteps),
            1501L, Integer.toString(0)
        ).ignore();
    }

}
