/*
 * Client for a storage service's HTTP API. It builds request URLs from per-job host names, an API
 * key and a path prefix, sends them through one process-wide Apache HttpClient, and turns the
 * replies into status codes, local database rows and updates on SLApplication. Every GET, POST,
 * PUT and DELETE goes through execute_request, which adds standard headers, waits out server-set
 * throttling, records Retry-After and X-Throttle hints and reports 403 replies per job. Static
 * state is shared by all instances: the client, the current Basic auth string, cached host names
 * per job and the auth string per job. The sync methods stream JSON into MetadataDatabaseCache
 * inside one transaction each and mark it successful only when no row failed.
 */
package no.zenvefen.android.safestorage;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.net.Uri.Builder;
import android.os.Build;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;

import com.comoyo.capture.R;
import com.crashlytics.android.Crashlytics;
import com.google.gson.stream.JsonReader;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.util.HashMap;
import java.util.Locale;
import java.util.Random;
import java.util.UUID;
import java.util.zip.GZIPInputStream;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpHost;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.auth.AuthenticationException;
import org.apache.http.auth.UsernamePasswordCredentials;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpDelete;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.conn.ConnectTimeoutException;
import org.apache.http.conn.params.ConnRouteParams;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.entity.InputStreamEntity;
import org.apache.http.impl.auth.BasicScheme;
import org.apache.http.impl.client.AbstractHttpClient;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.DefaultHttpRoutePlanner;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.json.JSONException;
import org.json.JSONObject;

public class SLServer {
    public static final String TAG = "SLServer";

    /**
     * Shared by every instance and created once in initHttpClient. Its thread-safe connection
     * manager lets background and interactive requests run at the same time.
     */
    private static HttpClient sHttpclient;
    protected SLApplication mApplication;
    /**
     * Current Basic auth header value that requests send by default; an empty string is the
     * logged-out state, as isAuthenticated checks. Each constructor call reloads it from
     * SLApplication, and setBasicAuthentication writes it back there.
     */
    protected static String sAuth = "";
    /**
     * Kept after client creation because execute_request builds a fallback route planner from the
     * same registry.
     */
    private static SchemeRegistry sRegistry;
    private static HttpHost sProxy;
    private static String API_KEY = null;
    private static int HOST_NUMBER = -1;
    private static String HOST_SCHEME = null;
    private static String MAIN_URI_PREFIX = null;
    /**
     * Per job uid, the app, thumb and video host names in the order of APP_HOST_INDEX,
     * THUMB_HOST_INDEX and VIDEO_HOST_INDEX. The null key holds the account-wide hosts. Entries
     * stay until resetHostNames clears the whole map.
     */
    private static HashMap<String, String[]> sJobHostNames = new HashMap<String, String[]>();
    private static boolean sProxyDirty = true;
    private static int sProxyTimeout = 5000;
    private static String THUMB_PATH_PREFIX = null;
    private Context mContext;
    public static final String METADATA_UPDATE_PROGRESS = "no.zenvefen.telenor.SLServer.METADATA_UPDATE_PROGRESS";
    public static final String METADATA_UPDATE_STATUS = "no.zenvefen.telenor.SLServer.METADATA_UPDATE_STATUS";
    private boolean mIsBackground = false;
    /**
     * Result codes returned by register, registerWithPin, login and resetPassword in place of HTTP
     * codes. They are a separate numbering from the HTTP statuses and the CODE_* values.
     */
    public static final int OK = 0;
    public static final int INVALID_MSISDN = 1;
    public static final int USER_ALREADY_EXISTS = 2;
    public static final int INVALID_EMAIL = 3;
    public static final int EMAIL_MISSING = 4;
    public static final int MSISDN_TOKEN_MISSING = 5;
    public static final int USER_MISSING_EMAIL = 6;
    public static final int TOS_NOT_ACCEPTED = 7;
    public static final int PIN_VERIFICATION_NEEDED = 8;
    public static final int UNKNOWN_REPLY = 9;
    public static final int OAUTH_TOKEN_REJECTED = 10;
    public static final int MISSING_MSISDN = 11;
    public static final int NONEXISTING_EMAIL = 12;
    public static final int SERVER_BUSY = 13;
    public static final int CANNOT_TRANSFER_MSISDN = 14;
    public static final int UNSUPPORTED_MSISDN = 15;
    /**
     * Milliseconds a caller should wait after a busy reply. It starts at 300000 (five minutes) and
     * is replaced from Retry-After in execute_request, e.g. "Retry-After: 120" gives 120000.
     */
    private static long BUSY_RETRY_TIME = 300000;
    protected static String USER_AGENT = null;
    /**
     * Device model, sent as device_name on login calls and as client on uploads, deletes and job
     * creation paths that pass it.
     */
    protected String mClientName = Build.MODEL;
    /**
     * Indexes into mThrottling and mLastHTTPEvent. downloadType and uploadType pick one of these
     * four from mIsBackground and the direction of the request.
     */
    public static final int UPLOAD_BACKGROUND = 0;
    public static final int DOWNLOAD_BACKGROUND = 1;
    public static final int UPLOAD_INTERACTIVE = 2;
    public static final int DOWNLOAD_INTERACTIVE = 3;
    /**
     * Two minutes to open a connection, while SOCKET_TIMEOUT allows five minutes of silence while
     * reading.
     */
    private static final int CONNECTION_TIMEOUT = 2 * 60 * 1000;
    private static final int SOCKET_TIMEOUT = 5 * 60 * 1000;
    private String mErrorUrl;
    /**
     * Tokens from the last authenticate reply. When that reply has no "auth" field, they become
     * the user name and password of the Basic auth string.
     */
    protected static String sUserToken;
    protected static String sPassToken;

    /**
     * Reloading sAuth here means any new instance resets the shared auth string to what
     * SLApplication last stored. A login on one instance therefore reaches later instances through
     * setBasicAuthentication's write to the application.
     */
    public SLServer(Context c, boolean is_background) {
        mContext = c;
        mApplication = ((SLApplication) c.getApplicationContext());
        sAuth = mApplication.getAuthString();
        mIsBackground = is_background;

        // Only the first instance decides the client's schemes; later instances reuse the existing
        // client, and their host scheme is not consulted.
        initHttpClient(this);
    }

    /**
     * Runs its body once per process because sHttpclient is only set here and never cleared.
     * Synchronized so two constructors cannot both build a client.
     */
    private static synchronized void initHttpClient(SLServer server) {
        if (sHttpclient == null) {
            HttpParams params = new BasicHttpParams();
            HttpConnectionParams.setConnectionTimeout(params, CONNECTION_TIMEOUT);
            HttpConnectionParams.setSoTimeout(params, SOCKET_TIMEOUT);
            sRegistry = new SchemeRegistry();
            String hostScheme = server.getHostScheme();
            // With https as the app scheme only port 443 is registered, so plain http URLs have no
            // scheme. Otherwise http on port 80 and https on 443 are both available.
            if (hostScheme.equals("https")) {
                sRegistry.register(new Scheme(hostScheme,
                        SSLSocketFactory.getSocketFactory(), 443));
            } else {
                sRegistry.register(new Scheme(hostScheme,
                        PlainSocketFactory.getSocketFactory(), 80));
                // Make sure we can use https anyway.
                sRegistry.register(new Scheme("https",
                        SSLSocketFactory.getSocketFactory(), 443));
            }
            ClientConnectionManager cm = new ThreadSafeClientConnManager(params, sRegistry);
            sHttpclient = new DefaultHttpClient(cm, params);
        }
    }

    // Map from job uuid to full auth string
    private static HashMap<String, String> sJobuidAuthMap = new HashMap<String, String>();

    /**
     * Returns the Authorization value for requests on one job and caches it. A job found locally
     * that is not mine gets the foreign form built by getForeignAuth from its stored password; my
     * jobs, unknown jobs and the null job get sAuth as it is at that moment. The cached value
     * stays after sAuth changes until invalidateAuthForJobuid or updateJobList removes the entry.
     */
    private static String getAuthForJobuid(String jobuid, SLServer server) {
        // Locked on the map itself, the same lock updateJobList holds while it rewrites jobs. A
        // lookup therefore never reads a story that is halfway through being replaced.
        synchronized (sJobuidAuthMap) {
            String auth;
            if (!sJobuidAuthMap.containsKey(jobuid)) {
                MetadataDatabaseCache mdc = new MetadataDatabaseCache(server.mContext);
                Story s = mdc.getStory(mdc.getJobId(jobuid));
                if ((s != null) && !s.isMine()) {
                    auth = server.getForeignAuth(s.getPassword());
                } else {
                    auth = sAuth;
                }
                sJobuidAuthMap.put(jobuid, auth);
            } else {
                auth = sJobuidAuthMap.get(jobuid);
            }
            return auth;
        }
    }

    /**
     * Called before a story password is stored again, so the next request for that job rebuilds
     * the foreign auth from the new password.
     */
    private static void invalidateAuthForJobuid(String jobuid) {
        synchronized (sJobuidAuthMap) {
            sJobuidAuthMap.remove(jobuid);
        }
    }

    /**
     * Builds the header value once per process as the user_agent resource followed directly by the
     * app's versionName; if the package lookup fails, only the resource text is used. The result
     * is kept in a static, so every instance sends the same value.
     */
    public String getUserAgent() {
        if (USER_AGENT == null) {
            try {
                USER_AGENT = mContext.getString(R.string.user_agent)
                        + mContext.getPackageManager().getPackageInfo(mContext.getPackageName(), 0).versionName;
            } catch (PackageManager.NameNotFoundException e) {
                USER_AGENT = mContext.getString(R.string.user_agent);
                e.printStackTrace();
            }
        }
        return USER_AGENT;
    }

    /**
     * Only the empty string counts as logged out; any other value, including one the server later
     * rejects, counts as authenticated.
     */
    public static boolean isAuthenticated() {
        return !"".equals(sAuth);
    }

    public synchronized static void setAuthentication(String auth_str) {
        sAuth = auth_str;
    }

    /**
     * A proxy would force plain http, but getProxy returns null in this class. So the
     * app_host_scheme resource is read once and cached in HOST_SCHEME for the process.
     */
    protected String getHostScheme() {
        if (getProxy() != null) {
            return "http";
        }
        if (HOST_SCHEME == null) {
            HOST_SCHEME = mContext.getString(R.string.app_host_scheme);
        }
        return HOST_SCHEME;
    }

    /**
     * Fills sJobHostNames for one job. A story in the local database that carries an app host
     * supplies all three hosts; otherwise the account-wide hosts from SLApplication are used. A
     * null jobid skips the database and stores the account hosts under the null key.
     */
    private static synchronized void updateHostNames(SLServer server, String jobid) {
        // Update sJobHostNames from Story if available, or from SLApplication
        String[] hostnames = null;
        if (jobid != null) {
            MetadataDatabaseCache mdc = new MetadataDatabaseCache(server.mContext);
            Story story = mdc.getStory(mdc.getJobId(jobid));
            if (story != null) {
                // The app host alone decides whether the story's hosts are used, so a story with
                // an app host but no thumb or video host stores null for those.
                if (story.getAppHost() != null) {
                    hostnames = new String[] { story.getAppHost(), story.getThumbHost(), story.getVideoHost() };
                }
            }
        }
        if (hostnames == null) {
            hostnames = new String[] { server.mApplication.getAppHost(), server.mApplication.getThumbHost(),
                    server.mApplication.getVideoHost() };
        }
        sJobHostNames.put(jobid, hostnames);
    }

    /**
     * Fills the cache on first use for a job; later changes to that job's hosts are not seen until
     * resetHostNames clears the map.
     */
    protected String getHostName(String jobid) {
        if (!sJobHostNames.containsKey(jobid)) {
            updateHostNames(this, jobid);
        }
        return sJobHostNames.get(jobid)[APP_HOST_INDEX];
    }

    public static void resetHostNames() {
        Log.i(TAG, "Resetting server hostnames.");
        sJobHostNames.clear();
    }

    /**
     * In this class there is never a proxy, which is what keeps getHostScheme on the configured
     * scheme.
     */
    protected HttpHost getProxy() {
        return null;
    }

    public static void resetProxy() {
        sProxyDirty = true;
    }

    /**
     * Resource value read once and kept in a static for the process, like the API key and
     * thumbnail prefix below.
     */
    protected String getMainUriPrefix() {
        if (MAIN_URI_PREFIX == null) {
            MAIN_URI_PREFIX = mContext.getString(R.string.uri_prefix);
        }
        return MAIN_URI_PREFIX;
    }

    /**
     * An empty key string makes every URI builder in this class leave the key parameter out.
     */
    protected String getApiKey() {
        if (API_KEY == null) {
            API_KEY = mContext.getString(R.string.api_key);
        }
        return API_KEY;
    }

    public String getThumbHostName(String jobid) {
        if (!sJobHostNames.containsKey(jobid)) {
            updateHostNames(this, jobid);
        }
        return sJobHostNames.get(jobid)[THUMB_HOST_INDEX];
    }

    public String getVideoHostName(String jobid) {
        if (!sJobHostNames.containsKey(jobid)) {
            updateHostNames(this, jobid);
        }
        return sJobHostNames.get(jobid)[VIDEO_HOST_INDEX];
    }

    public String getThumbPrefix() {
        if (THUMB_PATH_PREFIX == null) {
            THUMB_PATH_PREFIX = mContext.getString(R.string.thumb_path_prefix);
        }
        return THUMB_PATH_PREFIX;
    }

    /**
     * Downloads a thumbnail into out and returns the HTTP status or a CODE_* value; out is closed
     * by getRequest. The job uid goes in the share parameter, which execute_request also reads to
     * report a 403 for that job. cleanCache is true, so the download first asks SLApplication for
     * cache space.
     */
    public int getThumb(String jobid, String fileuid, int area, OutputStream out) {
        Builder uri = new Uri.Builder();
        uri.scheme(getHostScheme());
        uri.authority(getThumbHostName(jobid));
        uri.path(getThumbPrefix());
        uri.appendPath(fileuid);
        uri.appendQueryParameter("area", Integer.toString(area));
        uri.appendQueryParameter("clip", "0");
        uri.appendQueryParameter("pri", "0");
        uri.appendQueryParameter("share", jobid);
        String api_key = getApiKey();
        if (!api_key.equals("")) {
            uri.appendQueryParameter("key", api_key);
        }
        Log.v(TAG, "Thumbnail uri: " + uri.build().toString());
        return getRequest(uri.build().toString(), out, true, getAuthForJobuid(jobid, this));
    }

    /**
     * Values for the sub parameter of getVideoPath. VIDEO_STATUS_CHECK asks for a JSON readiness
     * status instead of video data.
     */
    public static final String VIDEO_QUALITY_LOW = "v-low";
    public static final String VIDEO_QUALITY_HIGH = "v-high";
    private final static String VIDEO_STATUS_CHECK = "v-check";

    /**
     * Returns a complete video URL instead of making a request, so the credential travels as an
     * auth query parameter rather than a header. Jobs that are not of the normal type and not mine
     * use the story's stored password, and all others use the account auth token. A null
     * credential leaves the parameter out.
     */
    public String getVideoPath(String jobid, String fileid, String quality) {
        Builder uri = new Uri.Builder();
        uri.scheme(getHostScheme());
        uri.authority(getVideoHostName(jobid));
        uri.path(getMainUriPrefix());
        uri.appendEncodedPath("jobs");
        uri.appendEncodedPath(jobid);
        uri.appendEncodedPath("files_by_id");
        uri.appendEncodedPath(fileid);
        uri.appendQueryParameter("sub", quality);

        MetadataDatabaseCache mdb = new MetadataDatabaseCache(mContext);
        String auth = null;
        int type = mdb.getJobType(jobid);
        if ((type != MetadataDatabaseCache.JOB_TYPE_NORMAL) && !mdb.getIsMyJob(jobid)) {
            auth = mdb.getStoryPassword(mdb.getJobId(jobid));
        } else {
            auth = mApplication.getAuthToken();
        }
        if (auth != null) {
            uri.appendQueryParameter("auth", auth);
        }
        String api_key = getApiKey();
        if (!api_key.equals("")) {
            uri.appendQueryParameter("key", api_key);
        }
        return uri.build().toString();
    }

    /**
     * Requests the v-check variant of the video URL. Returns true only when the reply is 200 with
     * JSON whose "result" is "ready"; other codes, other results, a missing field and unparsable
     * JSON all give false.
     */
    public boolean checkIfVideoIsReady(String jobid, String fileid) {
        String checkUrl = getVideoPath(jobid, fileid, VIDEO_STATUS_CHECK);
        ByteArrayOutputStream data = new ByteArrayOutputStream();
        int status_code = getRequest(checkUrl, data);
        if (status_code == HttpStatus.SC_OK) {
            try {
                JSONObject check_data = new JSONObject(data.toString());

                Log.i("Check data:", data.toString());

                String result = check_data.getString("result");
                if (result.equals("ready")) {
                    return true;
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return false;
    }

    /**
     * The request methods pass every status through here; a 401 becomes a RE_AUTHENTICATE
     * broadcast and other codes do nothing.
     */
    protected void broadcastIfUnauthorized(int code) {
        if (code == HttpStatus.SC_UNAUTHORIZED) {
            Intent i = new Intent();
            i.setAction(RE_AUTHENTICATE);
            mContext.sendBroadcast(i);
        }
    }

    /**
     * Base builder for API calls on a job's app host, or on the account host when jobid is null.
     * An empty or null host name throws RuntimeException instead of building a URL without
     * authority. The key parameter is added first; Uri.Builder keeps path and query apart, so
     * callers can still append path segments afterwards.
     */
    public Builder getUriBuilder(String jobid) {
        Builder uri = new Uri.Builder();
        uri.scheme(getHostScheme());
        String hostName = getHostName(jobid);
        if (SLUtil.isEmpty(hostName)) {
            throw new RuntimeException("Hostname is \"" + hostName + "\"!");
        }
        uri.authority(hostName);
        uri.path(getMainUriPrefix());
        String api_key = getApiKey();
        if (!api_key.equals("")) {
            uri.appendQueryParameter("key", api_key);
        }
        return uri;
    }

    /**
     * Formats an HTTP Basic credential as "user:password", Base64-encoded without line breaks,
     * e.g. "a" and "b" give "Basic YTpi".
     */
    public String getAuthString(String username, String password) {
        return "Basic " + Base64.encodeToString(
                (username + ":" + password).getBytes(), Base64.NO_WRAP).trim();
    }

    /**
     * Auth for stories owned by someone else. The user name is the fixed FOREIGN+PUBLIC, and the
     * password is the account token followed by a space and the story password when one is set.
     * With token T and password p the encoded pair is "FOREIGN+PUBLIC:T p"; with a null or empty
     * password it is "FOREIGN+PUBLIC:T".
     */
    public String getForeignAuth(String password) {
        return getAuthString("FOREIGN+PUBLIC", mApplication.getAuthToken() +
                (((password != null) && !password.equals("")) ? " " + password : ""));
    }

    /**
     * Also persists the value in SLApplication, so later constructors reload the same auth string.
     */
    private void setBasicAuthentication(String username, String password) {
        sAuth = getAuthString(username, password);
        mApplication.setAuthString(sAuth);
    }

    private static final String AUTH_JSON_KEY = "auth";
    private static final String PASS_TOKEN_JSON_KEY = "pass_token";
    private static final String USER_TOKEN_JSON_KEY = "user_token";
    private static final String AUTH_STATUS_JSON_KEY = "auth_status";
    /**
     * Lies outside the HTTP range like the CODE_* values near the end of the class. Callers can
     * therefore tell a rejected login (auth_status not 0) from a transport or HTTP error.
     */
    public static final int CODE_AUTHENTICATION_FAILED = 909;

    /**
     * Logs in against the auth endpoint and returns the HTTP status, CODE_AUTHENTICATION_FAILED or
     * a CODE_* value from getRequest. The user names SAMLResponse and oauth_token are markers:
     * their password is sent as a query parameter of that name instead of as username and
     * password. On auth_status 0 it stores the tokens, sets the auth string and applies the
     * account information.
     */
    public int authenticate(String username, String password) {
        Builder uri = getUriBuilder(null);
        uri.appendPath("auth");
        // The marker names are not sent as credentials; their value is appended to the URL only
        // after it is built.
        if ((username.compareTo("SAMLResponse") != 0) && (username.compareTo("oauth_token") != 0)) {
            uri.appendQueryParameter("username", username);
            uri.appendQueryParameter("password", password);
        }
        uri.appendQueryParameter("provider", mContext.getString(R.string.authprovider));
        uri.appendQueryParameter("device_id", getDeviceId());
        uri.appendQueryParameter("device_name", mClientName);

        Log.i("auth uri", uri.build().getPath());
        String url = uri.build().toString();

        if (username.compareTo("SAMLResponse") == 0) {
            // The SAML value is appended as given, while the OAuth token is percent-encoded with
            // Uri.encode.
            url += "&SAMLResponse=" + password;
        } else if (username.compareTo("oauth_token") == 0) {
            url += "&oauth_token=" + Uri.encode(password);
        }
        ByteArrayOutputStream data = new ByteArrayOutputStream();
        // This request carries the current sAuth, which is empty before the first login.
        int return_code = getRequest(url, data);
        if (return_code == HttpStatus.SC_OK) {
            JSONObject auth_data = null;
            try {
                auth_data = new JSONObject(data.toString());
            } catch (JSONException e) {
                e.printStackTrace();
            }

            // Starts as a failure, so a reply without a readable auth_status ends as
            // CODE_AUTHENTICATION_FAILED.
            int auth_status = 1;
            try {
                auth_status = auth_data.getInt(AUTH_STATUS_JSON_KEY);
                if (auth_status == 0) {
                    if (!auth_data.isNull(PASS_TOKEN_JSON_KEY)) {
                        sPassToken = auth_data.getString(PASS_TOKEN_JSON_KEY);
                    }
                    if (!auth_data.isNull(USER_TOKEN_JSON_KEY)) {
                        sUserToken = auth_data.getString(USER_TOKEN_JSON_KEY);
                    }
                    if (!auth_data.isNull(AUTH_JSON_KEY)) {
                        // The server-supplied auth becomes the password with an empty user name,
                        // giving a ":auth" pair.
                        setBasicAuthentication("", auth_data.getString(AUTH_JSON_KEY));
                    }
                    // Reached only after the tokens and auth are stored, so a reply missing
                    // account_info still counts as a login; its JSONException is only logged.
                    JSONObject account_info = auth_data.getJSONObject(ACCOUNT_INFO_JSON_KEY);
                    updateAccountInformation(account_info);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
            // When auth_status is 0 but no "auth" field came back, the Basic pair is built from
            // user_token and pass_token instead, e.g. tokens u and p give "u:p".
            if (auth_status != 0) {
                // Something went wrong
                return_code = CODE_AUTHENTICATION_FAILED;
            } else if (auth_data.isNull(AUTH_JSON_KEY)) {
                // The server did not return "auth", so build it from the tokens.
                setBasicAuthentication(sUserToken, sPassToken);
            }
        }
        return return_code;
    }

    /**
     * Read by callers after SERVER_BUSY or a 503 to know how long to back off. The value is shared
     * by all instances.
     */
    public static long getBusyRetryTime() {
        return BUSY_RETRY_TIME;
    }

    /**
     * Switches this instance between the background and interactive throttle slots for all
     * requests made afterwards.
     */
    public void setBackground(boolean value) {
        mIsBackground = value;
    }

    /**
     * Per request type, mThrottling holds the minimum gap in milliseconds between requests as set
     * by X-Throttle, where 0 means no throttling. mLastHTTPEvent holds the time reserved for the
     * latest request of that type. Both arrays are shared by all instances.
     */
    private static int[] mThrottling = new int[4];
    private static long[] mLastHTTPEvent = new long[4];

    private int downloadType() {
        return mIsBackground ? DOWNLOAD_BACKGROUND : DOWNLOAD_INTERACTIVE;
    }

    private int uploadType() {
        return mIsBackground ? UPLOAD_BACKGROUND : UPLOAD_INTERACTIVE;
    }

    /**
     * Set once the fallback route planner is installed, so a later IllegalStateException is
     * rethrown instead of retried.
     */
    private static Boolean sRoutingFix = false;

    /**
     * Sends one request on the shared client. Before sending it may sleep to keep the gap set for
     * its type; after the reply it reports a 403 on a job, records Retry-After on 503 and reads
     * X-Throttle on other replies. The response comes back with its entity unread, so the caller
     * must consume it to free the pooled connection.
     */
    private HttpResponse execute_request(HttpUriRequest request, int type)
            throws ClientProtocolException, IOException {
        request.addHeader("Accept", "*/*");
        request.addHeader("User-Agent", getUserAgent());
        request.addHeader("Connection", "Keep-alive");

        long timediff;
        // timediff is how long until a full gap has passed since the last reserved slot. With a
        // gap of 1000 and the last slot at 0, a request at 300 gets 700, reserves 1000 and sleeps
        // 700. A request at 1500 gets -500, reserves 1500 and goes at once.
        if (mThrottling[type] != 0) {
            // The slot is reserved under the lock but the sleep happens outside it, so other
            // threads can reserve the following slots meanwhile.
            synchronized (mLastHTTPEvent) {
                long now = System.currentTimeMillis();
                timediff = mThrottling[type] - (now - mLastHTTPEvent[type]);
                if (timediff < 0) {
                    mLastHTTPEvent[type] = now;
                } else if (timediff < mThrottling[type]) {
                    mLastHTTPEvent[type] = now + timediff;
                } else {
                    // A slot already reserved in the future gives timediff of at least a full gap,
                    // and the next slot is one gap later. With last at 2000, now at 1000 and a gap
                    // of 1000, timediff is 2000, the slot becomes 3000 and the thread sleeps 2000.
                    mLastHTTPEvent[type] += mThrottling[type];
                }
            }
            if (timediff > 0) {
                Log.v(TAG, "Throttle sleep for " + timediff + "ms");
                try {
                    // An interrupt only ends the wait early; the request is still sent.
                    Thread.sleep(timediff);
                } catch (InterruptedException e1) {
                    e1.printStackTrace();
                }
            }
        }

        HttpResponse response;
        int attempt = 0;
        try {
            response = sHttpclient.execute(request);
        } catch (IllegalStateException ise) {
            Log.e(TAG, "Fail in getRequest", ise);
            // The first IllegalStateException installs a DefaultHttpRoutePlanner built on the
            // shared scheme registry and resends the request once. The flag is checked under the
            // client's lock, so only one thread installs the planner.
            synchronized (sHttpclient) {
                if (sRoutingFix) {
                    throw ise;
                } else {
                    ((AbstractHttpClient) sHttpclient).setRoutePlanner(new DefaultHttpRoutePlanner(
                            sRegistry));
                    sRoutingFix = true;
                }
            }
            response = sHttpclient.execute(request);
        } catch (ConnectTimeoutException ioe) {
            if (attempt == 0) {
                throw ioe;
            }
            Log.w(TAG, "Proxy request timed out. Going without proxy.");
            sProxy = null;
            HttpParams params = request.getParams();
            ConnRouteParams.setDefaultProxy(request.getParams(), null);
            // Set the connection timeout.
            HttpConnectionParams.setConnectionTimeout(params, sProxyTimeout);
            return execute_request(request, type);
        }

        int code = response.getStatusLine().getStatusCode();
        // A 403 is tied to a job by taking the 36 characters (the length of a UUID string) after
        // "/jobs/" in the path, or after "&share=" as in thumbnail URLs.
        // StoriesManager.handleWrongPasswordOn is then called for that job; URLs with neither
        // marker are not reported.
        if (code == HttpStatus.SC_FORBIDDEN) {
            String url = request.getURI().toASCIIString();
            int index = url.indexOf("/jobs/");
            String jobUid = null;
            if (index >= 0) {
                index += "/jobs/".length();
                jobUid = url.substring(index, index + 36);
            } else {
                index = url.indexOf("&share=");
                if (index >= 0) {
                    index += "&share=".length();
                    jobUid = url.substring(index, index + 36);
                }
            }
            if (jobUid != null) {
                Log.d(TAG, "Code 403 for jobUid=" + jobUid);
                mApplication.getStoriesManager().handleWrongPasswordOn(jobUid, this);
            }
        }
        // A 503 with Retry-After seconds updates the shared back-off time. X-Throttle is read only
        // from replies that are not 503.
        if (code == HttpStatus.SC_SERVICE_UNAVAILABLE) {
            Header[] retry_header = response.getHeaders("Retry-After");
            if (retry_header.length > 0) {
                BUSY_RETRY_TIME = Long.parseLong(retry_header[0].getValue()) * 1000;
            }
        } else {
            try {
                Header[] throttle_header = response.getHeaders("X-Throttle");
                if (throttle_header.length > 0) {
                    // X-Throttle carries one number per request type in index order, split on any
                    // run of non-digits. For example, "500,0,250,0" sets background uploads to 500
                    // ms and interactive uploads to 250 ms. A short or malformed list throws
                    // inside the try and is only logged, leaving the entries before the failure
                    // already updated.
                    String[] throttles = throttle_header[0].getValue().trim().split("[^0-9]+");
                    synchronized (mThrottling) {
                        for (int i = 0; i < mThrottling.length; i++) {
                            mThrottling[i] = Integer.valueOf(throttles[i]);
                        }
                    }
                }
            } catch (Exception e) {
                Log.e(TAG, "Failed to read throttle header");
            }
        }
        return response;
    }

    private static String withoutQuery(String url) {
        int index = url.indexOf('?');
        return (index >= 0) ? url.substring(0, index) : url;
    }

    public int getRequest(String url, OutputStream out) {
        return getRequest(url, out, false);
    }

    /**
     * Uses the shared account auth; callers needing per-job auth use the four-argument form.
     */
    public int getRequest(String url, OutputStream out, boolean cleanCache) {
        return getRequest(url, out, cleanCache, sAuth);
    }

    /**
     * Sends a GET with the given Authorization value, or with none when it is null. It writes the
     * body to out and returns the status or a CODE_* value. The body is written even for non-200
     * replies, so out may hold an error text.
     */
    public int getRequest(String url, OutputStream out, boolean cleanCache, String auth) {
        HttpGet httpget = new HttpGet(url);
        int return_code = HttpStatus.SC_OK;
        if (auth != null) {
            httpget.addHeader("Authorization", auth);
        }
        try {
            HttpResponse response = execute_request(httpget, downloadType());
            return_code = response.getStatusLine().getStatusCode();
            if (return_code != HttpStatus.SC_OK) {
                Log.i(TAG, "GET " + withoutQuery(url) + " : " + response.getStatusLine().toString());
            }

            broadcastIfUnauthorized(return_code);
            HttpEntity entity = response.getEntity();
            if (entity != null) {
                // With cleanCache the body is written only if SLApplication can make room for its
                // declared length, which is -1 when the server sends none. Otherwise the result is
                // CODE_CACHE_SPACE_FAIL and nothing is written.
                if (cleanCache && !mApplication.ensureSpaceTo(entity.getContentLength())) {
                    return_code = CODE_CACHE_SPACE_FAIL;
                } else {
                    entity.writeTo(out);
                }
            }
        } catch (ClientProtocolException e) {
            e.printStackTrace();
            return_code = CODE_PROTOCOL_FAIL;
        } catch (IOException e) {
            e.printStackTrace();
            return_code = CODE_IO_FAIL;
        } finally {
            // The caller's stream is closed here, which still leaves a ByteArrayOutputStream
            // readable. A close failure replaces the result with CODE_CLOSING_OUT_STREAM_FAIL.
            if (out != null) {
                try {
                    out.close();
                } catch (IOException e) {
                    e.printStackTrace();
                    return_code = CODE_CLOSING_OUT_STREAM_FAIL;
                }
            }
        }

        return return_code;
    }

    protected int storeRequestToCache(String uri, File dest) {
        return storeRequestToCache(uri, dest, 0);
    }

    /**
     * Downloads uri into dest and returns the status. The result stays SC_NOT_FOUND when the file
     * cannot be opened.
     */
    protected int storeRequestToCache(String uri, File dest, int mode) {
        OutputStream out = null;
        int return_code = HttpStatus.SC_NOT_FOUND;
        File home = mContext.getFilesDir();
        long previousFileSize = 0;
        if (dest.exists()) {
            previousFileSize = dest.length();
        }
        try {
            // openFileOutput takes only a file name and the mode (0 is private), so a dest under
            // the files directory is written directly in that directory. Any other path gets a
            // plain FileOutputStream.
            if (dest.getAbsolutePath().startsWith(home.getAbsolutePath())) {
                out = mContext.openFileOutput(dest.getName(), mode);
            } else {
                out = new FileOutputStream(dest);
            }
            return_code = getRequest(uri, out, true);
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } finally {
            if (out != null) {
                try {
                    out.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            // An empty file left by a failed download is removed. Otherwise the cache counter
            // grows by the size change, e.g. a 1000-byte file replaced by 1500 bytes adds 500.
            if (dest.exists() && dest.length() == 0) {
                dest.delete();
            } else {
                mApplication.addToCounter(dest.length() - previousFileSize);
            }
        }
        return return_code;
    }

    public int postRequest(String url, InputStream data, long data_length) {
        return postRequest(url, data, data_length, null);
    }

    public int postRequest(String url, InputStream data, long data_length, OutputStream out) {
        return postRequest(url, data, data_length, out, sAuth);
    }

    /**
     * Sends a POST and returns the status or a CODE_* value. X-Used-Space and X-Max-Space in the
     * reply update the quota in SLApplication. The reply body goes to out when one is given, and
     * out is not closed here; otherwise the body is consumed so the connection returns to the
     * pool.
     */
    public int postRequest(String url, InputStream data, long data_length,
            OutputStream out, String auth) {
        HttpPost http_post = new HttpPost(url);

        if (auth != null) {
            http_post.addHeader("Authorization", auth);
        }
        // A length of 0 sends no entity at all, so data is ignored; any other length streams
        // exactly that many bytes from data.
        if (data_length != 0) {
            InputStreamEntity inputStreamEntity = new InputStreamEntity(data, data_length);
            http_post.setEntity(inputStreamEntity);
        }
        int return_code;
        try {
            HttpResponse response = execute_request(http_post, uploadType());
            return_code = response.getStatusLine().getStatusCode();
            if ((return_code != HttpStatus.SC_CREATED) && (return_code != HttpStatus.SC_NON_AUTHORITATIVE_INFORMATION)) {
                Log.i(TAG, "POST " + withoutQuery(url) + " : " + response.getStatusLine().toString());
            }

            Header used_space = response.getLastHeader("X-Used-Space");
            if (used_space != null) {
                mApplication.setUsedSpace(Long.valueOf(used_space.getValue()));
            }
            Header max_space = response.getLastHeader("X-Max-Space");
            if (max_space != null) {
                Log.i(TAG, "Max space in header = " + max_space.getValue());
                mApplication.setMaxSpace(Long.valueOf(max_space.getValue()));
            }

            broadcastIfUnauthorized(return_code);

            HttpEntity entity = response.getEntity();
            if (entity != null && out != null) {
                entity.writeTo(out);
            } else if (entity != null) {
                entity.consumeContent();
            }
        } catch (ClientProtocolException e) {
            e.printStackTrace();
            return_code = CODE_PROTOCOL_FAIL;
        } catch (IOException e) {
            e.printStackTrace();
            return_code = CODE_IO_FAIL;
        }
        return return_code;
    }

    public int putRequest(String url) {
        return putRequest(url, null, 0, null, sAuth);
    }

    /**
     * Same flow as postRequest with PUT, including the quota headers. putRequest(url) sends no
     * body with the shared auth.
     */
    public int putRequest(String url, InputStream data, long data_length, OutputStream out,
            String auth) {
        HttpPut http_put = new HttpPut(url);

        if (auth != null) {
            http_put.addHeader("Authorization", auth);
        }
        if (data_length != 0) {
            InputStreamEntity inputStreamEntity = new InputStreamEntity(data, data_length);
            http_put.setEntity(inputStreamEntity);
        }
        int return_code;
        try {
            HttpResponse response = execute_request(http_put, uploadType());
            return_code = response.getStatusLine().getStatusCode();
            if ((return_code != HttpStatus.SC_CREATED) && (return_code != HttpStatus.SC_NON_AUTHORITATIVE_INFORMATION)) {
                Log.i(TAG, "PUT " + withoutQuery(url) + " : " + response.getStatusLine().toString());
            }

            Header used_space = response.getLastHeader("X-Used-Space");
            if (used_space != null) {
                mApplication.setUsedSpace(Long.valueOf(used_space.getValue()));
            }
            Header max_space = response.getLastHeader("X-Max-Space");
            if (max_space != null) {
                Log.i(TAG, "Max space in header = " + max_space.getValue());
                mApplication.setMaxSpace(Long.valueOf(max_space.getValue()));
            }

            broadcastIfUnauthorized(return_code);

            HttpEntity entity = response.getEntity();
            if (entity != null && out != null) {
                entity.writeTo(out);
            } else if (entity != null) {
                entity.consumeContent();
            }
        } catch (ClientProtocolException e) {
            e.printStackTrace();
            return_code = CODE_PROTOCOL_FAIL;
        } catch (IOException e) {
            e.printStackTrace();
            return_code = CODE_IO_FAIL;
        }
        return return_code;
    }

    public int deleteRequest(String url) {
        return deleteRequest(url, sAuth);
    }

    /**
     * Deletes are throttled in the upload slot like other writes. Any reply body is consumed, and
     * the status line is logged for every reply.
     */
    public int deleteRequest(String url, String auth) {
        HttpDelete http_delete = new HttpDelete(url);

        if (auth != null) {
            http_delete.addHeader("Authorization", auth);
        }
        int return_code;
        try {
            HttpResponse response = execute_request(http_delete, uploadType());
            Log.i(TAG, "DELETE " + withoutQuery(url) + " : " + response.getStatusLine().toString());

            return_code = response.getStatusLine().getStatusCode();

            broadcastIfUnauthorized(return_code);

            HttpEntity entity = response.getEntity();
            if (entity != null) {
                entity.consumeContent();
            }
        } catch (ClientProtocolException e) {
            e.printStackTrace();
            return_code = CODE_PROTOCOL_FAIL;
        } catch (IOException e) {
            e.printStackTrace();
            return_code = CODE_IO_FAIL;
        }
        return return_code;
    }

    /**
     * Uploads one file to a job, with auth from getAuthForJobuid so foreign stories use their
     * story password. With data null the files_dedup endpoint gets the size and checksum and the
     * POST carries no body. Otherwise the full stream of data_length bytes goes to files.
     */
    public int uploadFile(String jobid, String path, String mtime, String checksum,
            InputStream data, long data_length) {
        Builder uri = getUriBuilder(jobid);
        uri.appendEncodedPath("jobs");
        uri.appendEncodedPath(jobid);
        long actual_data_length = data_length;
        if (data == null) {
            uri.appendEncodedPath("files_dedup");
            uri.appendQueryParameter("size", "" + data_length);
            actual_data_length = 0;
        } else {
            uri.appendEncodedPath("files");
        }
        uri.appendQueryParameter("dir", "0");
        uri.appendQueryParameter("client", mClientName);
        uri.appendQueryParameter("path", path);
        uri.appendQueryParameter("mtime", mtime);
        uri.appendQueryParameter("checksum", checksum);
        String url = uri.toString();
        Log.d(TAG, "Upload file uri " + url);
        return postRequest(url, data, actual_data_length, null, getAuthForJobuid(jobid, this));
    }

    /**
     * recursive=1 is added only when asked; the file is addressed by server id, not path.
     */
    public int deleteFile(String jobid, String fileid, boolean recursive) {
        Builder uri = getUriBuilder(jobid);
        uri.appendEncodedPath("jobs");
        uri.appendEncodedPath(jobid);
        uri.appendEncodedPath("files_by_id");
        uri.appendEncodedPath(fileid);
        if (recursive) {
            uri.appendQueryParameter("recursive", "1");
        }
        uri.appendQueryParameter("client", mClientName);
        String fileuri = uri.build().toString();
        Log.i("Delete uri", fileuri);

        return deleteRequest(fileuri, getAuthForJobuid(jobid, this));
    }

    // Names of the json keys included in the returned json objects in an authentication reply
    public static final String ACCOUNT_INFO_JSON_KEY = "account_info";
    /**
     * Keys that updateAccountInformation reads from an account_info object. The object may come
     * from authenticate, login, registerWithPin or getAccountInformation.
     */
    public static final String ACCOUNT_INFO_NAME_JSON_KEY = "name";
    public static final String ACCOUNT_INFO_USER_ID_JSON_KEY = "username";
    public static final String ACCOUNT_INFO_USED_SPACE_JSON_KEY = "used_space";
    public static final String ACCOUNT_INFO_MAX_SPACE_JSON_KEY = "max_space";
    public static final String ACCOUNT_INFO_VISIBLE_USERNAME_JSON_KEY = "logged_in_as";
    public static final String ACCOUNT_INFO_UUID_JSON_KEY = "uuid";
    public static final String ACCOUNT_INFO_KISSMETRICS_ID_KEY = "kissmetrics_id";
    public static final String ACCOUNT_INFO_FILES_DISABLED = "files_disabled";

    /**
     * Fetches account info, with the display name when want_name is set, and applies it. A parse
     * failure is only logged, and the HTTP status is still returned.
     */
    public int getAccountInformation(boolean want_name) {
        Builder uri = getUriBuilder(null);
        uri.appendPath("account_info");
        if (want_name) {
            uri.appendQueryParameter("want_name", "1");
        }
        ByteArrayOutputStream data = new ByteArrayOutputStream();
        int return_code = getRequest(uri.build().toString(), data);
        if (return_code == HttpStatus.SC_OK) {
            JSONObject account_info;
            try {
                account_info = new JSONObject(data.toString());
                updateAccountInformation(account_info);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return return_code;
    }

    /**
     * Reads the default job id and stores it in SLApplication. The body is parsed whatever the
     * status, so a non-JSON error reply throws JSONException to the caller.
     */
    public int getDefaultJob() throws JSONException {
        Builder uri = getUriBuilder(null);
        uri.appendPath("jobs");
        uri.appendPath("default");
        uri.appendQueryParameter("locale", Locale.getDefault().toString());
        ByteArrayOutputStream data = new ByteArrayOutputStream();
        int return_code = getRequest(uri.build().toString(), data);
        JSONObject account_info = new JSONObject(data.toString());
        String uuid = account_info.getString("id");
        // The result is unused; the call rejects an id that is not a UUID with
        // IllegalArgumentException before anything is stored.
        UUID.fromString(uuid);
        mApplication.setDefaultJobId(uuid);
        return return_code;
    }

    /**
     * Copies each present field into SLApplication. The uuid is applied only together with a name,
     * and files_disabled falls back to false when absent.
     */
    public void updateAccountInformation(JSONObject account_info) throws JSONException {
        if (!account_info.isNull(ACCOUNT_INFO_NAME_JSON_KEY)) {
            mApplication.setName(account_info.getString(ACCOUNT_INFO_NAME_JSON_KEY));
            if (!account_info.isNull(ACCOUNT_INFO_UUID_JSON_KEY)) {
                mApplication.updateSelfUser(account_info.getString(ACCOUNT_INFO_UUID_JSON_KEY));
            }
        }
        if (!account_info.isNull(ACCOUNT_INFO_KISSMETRICS_ID_KEY)) {
            mApplication.setKissmetricsId(account_info.getString(ACCOUNT_INFO_KISSMETRICS_ID_KEY));
            // The analytics id becomes the crash reporter's user id only in non-debuggable builds.
            if (!SLApplication.isDebuggable()) {
                Crashlytics.setUserIdentifier(account_info.getString(ACCOUNT_INFO_KISSMETRICS_ID_KEY));
            }
        }
        if (!account_info.isNull(ACCOUNT_INFO_MAX_SPACE_JSON_KEY)) {
            mApplication.setMaxSpace(account_info.getLong(ACCOUNT_INFO_MAX_SPACE_JSON_KEY));
        }
        if (!account_info.isNull(ACCOUNT_INFO_USED_SPACE_JSON_KEY)) {
            mApplication.setUsedSpace(account_info.getLong(ACCOUNT_INFO_USED_SPACE_JSON_KEY));
        }
        if (!account_info.isNull(ACCOUNT_INFO_VISIBLE_USERNAME_JSON_KEY)) {
            mApplication.setVisibleUsername(account_info.getString(ACCOUNT_INFO_VISIBLE_USERNAME_JSON_KEY));
        }
        if (!account_info.isNull(ACCOUNT_INFO_USER_ID_JSON_KEY)) {
            mApplication.setComoyoId(account_info.getString(ACCOUNT_INFO_USER_ID_JSON_KEY));
        }
        if (!account_info.isNull(ACCOUNT_INFO_FILES_DISABLED)) {
            mApplication.setFilesDisabled(account_info.getBoolean(ACCOUNT_INFO_FILES_DISABLED));
        } else {
            mApplication.setFilesDisabled(false);
        }
        LocalyticsHelper.getInstance().update();
    }

    /**
     * Logs in and throws SLAuthenticationException on any failure. With the EPMS provider, the
     * user name and password first go as HTTP Basic to an external URL. Its reply supplies the
     * user uid and a token, which become the user name and password for the ordinary authenticate
     * call.
     */
    protected void initialAuthenticate(String username, String password) throws SLAuthenticationException {
        if (mContext.getResources().getString(R.string.authprovider).equals("EPMS")) {
            // Logging in with EPMS must be performed on a different url, using HTTP Basic Authentication
            String url = mContext.getResources().getString(R.string.ext_epms_auth_url);

            HttpGet httpget = new HttpGet(url);
            BasicScheme bs = new BasicScheme();
            Header authHeader;
            try {
                authHeader = bs.authenticate(new UsernamePasswordCredentials(username, password), httpget);
            } catch (AuthenticationException e1) {
                e1.printStackTrace();
                throw new SLAuthenticationException("Wrong username or password");
            }

            httpget.addHeader(authHeader);

            // Sending request
            int return_code = HttpStatus.SC_OK;
            ByteArrayOutputStream data = new ByteArrayOutputStream();
            try {
                HttpResponse response = execute_request(httpget, downloadType());
                return_code = response.getStatusLine().getStatusCode();
                if (return_code == HttpStatus.SC_OK) {
                    HttpEntity entity = response.getEntity();
                    if (entity == null) {
                        throw new SLAuthenticationException("Wrong username or password");
                    }
                    entity.writeTo(data);
                } else {
                    Log.i(TAG, "initialAuthenticate response: " + response.getStatusLine().toString());
                }

            } catch (ClientProtocolException e) {
                e.printStackTrace();
                return_code = CODE_PROTOCOL_FAIL;
            } catch (IOException e) {
                e.printStackTrace();
                return_code = CODE_IO_FAIL;
            } finally {
                try {
                    data.close();
                } catch (IOException e) {
                    e.printStackTrace();
                    return_code = CODE_CLOSING_OUT_STREAM_FAIL;
                }
            }

            // The reply's first line is the user uid and the second is the token. The uid's dashes
            // are removed, its hex is decoded and Base64-encoded, and epms_portal_id is appended
            // after an underscore.
            if (return_code == HttpStatus.SC_OK) {
                mApplication.setVisibleUsername(username);
                TextUtils.SimpleStringSplitter splitter =
                        new TextUtils.SimpleStringSplitter('\n');
                splitter.setString(data.toString());
                String useruid = splitter.next();
                password = splitter.next(); // Get the EPMS token
                useruid = useruid.replace("-", "");
                username = Base64.encodeToString(SMLib.hex_decode(useruid), Base64.DEFAULT).trim()
                        + "_" + mContext.getResources().getString(R.string.epms_portal_id);
            } else if (return_code == HttpStatus.SC_UNAUTHORIZED) {
                throw new SLAuthenticationException("Wrong username or password");
            } else {
                throw new SLAuthenticationException("Authentication failed");
            }
        }
        // HTTP Basic AUTH is set up, now perform an ordinary login:
        mApplication.setVisibleUsername(username);
        // Any result other than 200, including CODE_AUTHENTICATION_FAILED, ends in an exception.
        if (authenticate(username, password) != HttpStatus.SC_OK) {
            throw new SLAuthenticationException("Authentication failed");
        }
    }

    /**
     * POSTs to logout with no body and logs the reply; sAuth and the stored auth string are left
     * as they are.
     */
    public int logout() {
        Builder uri = getUriBuilder(null);
        uri.appendEncodedPath("logout");

        String url = uri.toString();
        ByteArrayOutputStream data = new ByteArrayOutputStream();
        int retcode = postRequest(url, null, 0, data);
        Log.i(TAG, "Logout returned " + retcode + data.toString());
        return retcode;
    }

    /**
     * Holds the same action string as METADATA_UPDATE_STATUS. Receivers read the row count and
     * result from extras named like the two METADATA_UPDATE_ constants.
     */
    public static final String UPDATE_METADATA_UPDATE_STATUS = "no.zenvefen.telenor.SLServer.METADATA_UPDATE_STATUS";

    /**
     * Sent every 1000 rows by the sync methods, always with retcode 0.
     */
    protected void broadcastUpdateStatus(int rowCount, int retcode) {
        // Broadcast update
        Intent i = new Intent();
        i.setAction(UPDATE_METADATA_UPDATE_STATUS);
        i.putExtra("no.zenvefen.telenor.SLServer.METADATA_UPDATE_PROGRESS", rowCount);
        i.putExtra("no.zenvefen.telenor.SLServer.METADATA_UPDATE_STATUS", retcode);
        mContext.sendBroadcast(i);
    }

    /**
     * Action broadcast by broadcastIfUnauthorized on a 401.
     */
    public static final String RE_AUTHENTICATE = "no.zenvefen.telenor.SLServer.RE_AUTHENTICATE";

    public int setName(String name) {
        Builder uri = getUriBuilder(null);
        uri.appendPath("name");
        uri.appendQueryParameter("name", name);
        return postRequest(uri.toString(), null, 0);
    }

    /**
     * PUT with the value in the query and no body, using the shared auth.
     */
    public int storeOption(String key, String value) {
        Builder uri = getUriBuilder(null);
        uri.appendPath("options");
        uri.appendPath(key);
        uri.appendQueryParameter("value", value);
        return putRequest(uri.toString());
    }

    /**
     * Writes the option's value to out, which getRequest closes afterwards.
     */
    public int getOption(String key, OutputStream out) {
        Builder uri = getUriBuilder(null);
        uri.appendPath("options");
        uri.appendPath(key);
        return getRequest(uri.toString(), out);
    }

    /**
     * Creates a story job and returns its id in jobidReference[0], a one-element array used as an
     * out parameter. When a password is given and an id came back, a second call sets the
     * password. That call's status replaces the creation status, so a 201 can become a failure
     * code.
     */
    public int createStory(String storyName, String message, String password,
                           String[] jobidReference) throws JSONException {
        Builder uri = getUriBuilder(null);
        uri.appendPath("jobs");
        uri.appendQueryParameter("name", storyName);
        uri.appendQueryParameter("type", "story");
        if ((message != null) && !message.equals("")) {
            uri.appendQueryParameter("message", message);
        }
        String url = uri.build().toString();
        Log.i("createStory uri", url);

        ByteArrayOutputStream data = new ByteArrayOutputStream();
        int retcode = postRequest(url, null, 0, data);
        if ((retcode == HttpStatus.SC_OK) || (retcode == HttpStatus.SC_CREATED)) {
            JSONObject job_info = new JSONObject(data.toString());
            if (!job_info.isNull(FIELD_ID)) {
                jobidReference[0] = job_info.getString(FIELD_ID);
            }
            if (!SLUtil.isEmpty(password) && !SLUtil.isEmpty(jobidReference[0])) {
                retcode = changeStoryPassword(jobidReference[0], password);
            }
        }
        return retcode;
    }

    /**
     * Story calls from here on use the account host and the shared auth, not the per-job host or
     * the cached per-job auth.
     */
    public int leaveStory(String story_uid) {
        Builder uri = getUriBuilder(null);
        uri.appendPath("jobs");
        uri.appendPath(story_uid);
        uri.appendPath("unsubscribe");
        return postRequest(uri.toString(), null, 0);
    }

    public int deleteJob(String jobuid) {
        Builder uri = getUriBuilder(null);
        uri.appendPath("jobs");
        uri.appendPath(jobuid);
        return deleteRequest(uri.toString());
    }

    public int changeStoryName(String story_uid, String story_name) {
        Builder uri = getUriBuilder(null);
        uri.appendPath("jobs");
        uri.appendPath(story_uid);
        uri.appendPath("name");
        uri.appendQueryParameter("name", story_name);
        return postRequest(uri.toString(), null, 0);
    }

    /**
     * The password is transformed by SMLib.makeSecretPassword with the story uid before sending.
     * An empty or null password sends an empty value.
     */
    public int changeStoryPassword(String story_uid, String story_password) {
        Builder uri = getUriBuilder(null);
        uri.appendPath("jobs");
        uri.appendPath(story_uid);
        uri.appendPath("password");
        uri.appendQueryParameter("password", SLUtil.isEmpty(story_password) ? "" : SMLib.makeSecretPassword(story_password, story_uid));
        return postRequest(uri.toString(), null, 0);
    }

    /**
     * Invalidates the cached per-job auth first, so the next request for this story rebuilds it,
     * and then posts the transformed password to store-password.
     */
    public int cacheStoryPassword(String story_uid, String story_password) {
        invalidateAuthForJobuid(story_uid);
        Builder uri = getUriBuilder(null);
        uri.appendPath("jobs");
        uri.appendPath(story_uid);
        uri.appendPath("store-password");
        uri.appendQueryParameter("password", SLUtil.isEmpty(story_password) ? "" : SMLib.makeSecretPassword(story_password, story_uid));
        return postRequest(uri.toString(), null, 0);
    }

    /**
     * Unlike changeStoryPassword, the password is sent as given.
     */
    public int subscribeToStory(String story_uid, String story_password) {
        Builder uri = getUriBuilder(null);
        uri.appendPath("jobs");
        uri.appendPath(story_uid);
        uri.appendPath("subscribe");
        if (story_password != null && !story_password.equals("")) {
            uri.appendQueryParameter("password", story_password);
        }
        String url = uri.build().toString();
        // Only the part before the query is logged, so the password stays out of the log.
        Log.i("subscribe Story uri", withoutQuery(url));
        ByteArrayOutputStream data = new ByteArrayOutputStream();
        int retcode = postRequest(url, null, 0, data);
        if (HttpStatus.SC_OK != retcode) {
            Log.e(TAG, "Subscribe failed with: " + retcode + " " + data.toString());
        }
        return retcode;
    }

    /**
     * Fetches the story's public URL into result[0], trimmed, and only on 200. Own stories use
     * sAuth; others use foreign auth built fresh from the story password rather than from the
     * per-job cache.
     */
    public int getShareStoryUrl(Story story,String[] result) {
        Builder uri = getUriBuilder(story.getUid());
        uri.appendPath("jobs");
        uri.appendPath(story.getUid());
        uri.appendPath("public-url");
        String url = uri.build().toString();
        Log.i("subscribe Story uri", url);
        ByteArrayOutputStream data = new ByteArrayOutputStream();

        int retcode = getRequest(url, data, false, story.isMine() ? sAuth : getForeignAuth(story.getPassword()));
        if (retcode == HttpStatus.SC_OK) {
            result[0] = data.toString().trim();
        }
        return retcode;

    }

    /**
     * Looks the file up in the local cache to get its job and server id. An unknown local id
     * returns 404 without any request.
     */
    public int commentOnFile(long file_id, String comment, MetadataDatabaseCache dc) {
        SLFile file = dc.get(file_id);
        int retcode = HttpStatus.SC_NOT_FOUND;
        if (file == null) {
            Log.e(TAG, "Comment on unknown fileId");
        } else {
            Builder uri = new Uri.Builder();
            uri.scheme(getHostScheme());
            uri.authority(getHostName(file.getJobUid()));
            uri.path(getMainUriPrefix());
            String api_key = getApiKey();
            if (!api_key.equals("")) {
                uri.appendQueryParameter("key", api_key);
            }
            uri.appendPath("jobs");
            uri.appendPath(file.getJobUid());
            uri.appendPath("files_by_id");
            uri.appendPath(file.getId());
            uri.appendPath("comments");
            uri.appendQueryParameter("comment", comment);
            String url = uri.build().toString();
            Log.i("comment url", url);
            ByteArrayOutputStream data = new ByteArrayOutputStream();
            retcode = postRequest(url, null, 0, data, getAuthForJobuid(file.getJobUid(), this));
            if (HttpStatus.SC_OK != retcode) {
                Log.e(TAG, "Comment failed with: " + retcode + " " + data.toString());
            }
        }
        return retcode;
    }

    /**
     * POST with no body on the story's own host, using the per-job auth.
     */
    public int keepAllFiles(String story_uid) {
        Builder uri = getUriBuilder(story_uid);
        uri.appendPath("jobs");
        uri.appendPath(story_uid);
        uri.appendPath("keep-all-files");
        String url = uri.build().toString();
        return postRequest(url, null, 0, null, getAuthForJobuid(story_uid, this));
    }

    /**
     * Post keep-files
     * @param story_uid
     * @param filesIs  data to post
     * @param length   length of data
     * @return code from the POST request
     */
    public int keepFiles(String story_uid, InputStream filesIs, long length) {
        // Posts length bytes from filesIs as the body; a length of 0 sends none.
        Builder uri = getUriBuilder(story_uid);
        uri.appendPath("jobs");
        uri.appendPath(story_uid);
        uri.appendPath("keep-files");
        String url = uri.build().toString();
        return postRequest(url, filesIs, length, null, getAuthForJobuid(story_uid, this));
    }

    /**
     * Positions within the arrays in sJobHostNames, matching the order in which updateHostNames
     * fills them.
     */
    private static final int APP_HOST_INDEX = 0;
    private static final int THUMB_HOST_INDEX = 1;
    private static final int VIDEO_HOST_INDEX = 2;


    /**
     * Keys of the service object in login replies and in job list entries. poll-host is read only
     * from login replies, in updateServiceInfo.
     */
    private static final String SERVICE_INFO_JSON_KEY = "service";
    private static final String SERVICE_INFO_APP_HOST_JSON_KEY = "app-host";
    private static final String SERVICE_INFO_THUMB_HOST_JSON_KEY = "thumb-host";
    private static final String SERVICE_INFO_POLL_HOST_JSON_KEY = "poll-host";
    private static final String SERVICE_INFO_VIDEO_HOST_JSON_KEY = "video-host";

    /**
     * Key of the URL in an unsupported-msisdn register reply, kept in mErrorUrl.
     */
    private static final String ERROR_URL_RESULT = "error-url";

    /**
     * Result field shared by the login-flow replies; login-succeeded is the success value for
     * registerWithPin and login.
     */
    private static final String LOGIN_RESULT = "result";
    private static final String LOGIN_RESULT_SUCCEEDED = "login-succeeded";


    /**
     * Pseudo status codes above the HTTP range, returned in place of a status when the request
     * itself fails: no cache space, protocol error, I/O error or failure to close the output
     * stream.
     */
    public static final int CODE_CACHE_SPACE_FAIL = 901;
    public static final int CODE_PROTOCOL_FAIL = 902;
    public static final int CODE_IO_FAIL = 903;
    public static final int CODE_CLOSING_OUT_STREAM_FAIL = 904;

    /**
     * JSON field names read from job file lists, change events and job list entries.
     */
    private static final String FIELD_NAME = "name";
    private static final String FIELD_PATH = "path";
    private static final String FIELD_NEW_PATH = "new_path";
    private static final String FIELD_ID = "id";
    private static final String FIELD_SIZE = "size";
    private static final String FIELD_MTIME = "mtime";
    private static final String FIELD_CTIME = "ctime";
    private static final String FIELD_TIMESTAMP = "timestamp";
    private static final String FIELD_CHECKSUM = "checksum";
    private static final String FIELD_TYPE = "type";
    private static final String FIELD_USER = "user_uuid";
    private static final String FIELD_OWNER = "owner";
    private static final String FIELD_STORED_PASSWORD = "stored_password";
    private static final String FIELD_PASSWORD_PROTECTED = "password_protected";
    private static final String FIELD_SERVICES = "service";
    private static final String FIELD_LAST_USER_UPDATE = "last_user_update";
    private static final String FIELD_LAST_UPDATE = "last_update";

    private static final String FIELD_COMMENT = "comment";
    private static final String FIELD_COMMENT_UUID = "comment_uuid";
    private static final String FIELD_SERIAL = "serial";

    /**
     * Downloads a job's complete file list and inserts each entry with dc.put in one transaction.
     * rowCountInit[0] is both input and output: counting starts from it and the final count is
     * written back. The serial from X-Last-Event-Serial, -1 when absent, is stored for the job and
     * app-wide only when every insert succeeded; cacheChanges later resumes from it.
     */
    public int cacheFullList(String jobid, MetadataDatabaseCache dc, int[] rowCountInit) {
        long start_ms, stop_ms, diff_ms;

        long total_start_ms = System.currentTimeMillis();

        int rowCount;
        rowCount = rowCountInit[0];

        int return_code = HttpStatus.SC_OK;

        Builder uri = getUriBuilder(jobid);
        uri.appendEncodedPath("jobs");
        uri.appendEncodedPath(jobid);
        uri.appendEncodedPath("files");

        Log.i(TAG, "resetMetadataCache url = " + uri.build().toString());
        HttpGet httpget = new HttpGet(uri.build().toString());
        // Asks for gzip, but the stream is unzipped only when Content-Encoding says gzip.
        httpget.addHeader("Accept-Encoding", "gzip");
        String auth = getAuthForJobuid(jobid, this);
        if (auth != null) {
            httpget.addHeader("Authorization", auth);
        }
        try {
            HttpResponse response = execute_request(httpget, downloadType());
            return_code = response.getStatusLine().getStatusCode();
            Log.i(TAG, "resetMetadataCache response: " + response.getStatusLine().toString());

            broadcastIfUnauthorized(return_code);

            HttpEntity entity = response.getEntity();

            if (entity != null) {
                Long lastEventSerial = -1L;
                Log.i(TAG, "Content length is " + entity.getContentLength());
                Header[] last_serial_header = response.getHeaders("X-Last-Event-Serial");
                if (last_serial_header != null && last_serial_header.length > 0) {
                    lastEventSerial = Long.parseLong(last_serial_header[0].getValue());
                }
                Log.i(TAG, "Last event serial is " + lastEventSerial);
                InputStream is;

                boolean isZipped = false;
                Header[] encoding = response.getHeaders("Content-Encoding");
                if (encoding != null && encoding.length > 0) {
                    String encval = encoding[0].getValue();
                    Log.i(TAG, "Encoding is set to " + encval);
                    if (encval.equals("gzip")) {
                        isZipped = true;
                    }
                }
                is = entity.getContent();
                if (isZipped) {
                    is = new GZIPInputStream(is);
                }
                JsonReader reader = new JsonReader(new InputStreamReader(is, "UTF-8"));
                start_ms = System.currentTimeMillis();
                // The transaction is marked successful only after all entries went in. A failed
                // put stops the loop and leaves it unmarked, and then no serial is recorded.
                dc.beginTransaction();
                Log.i(TAG, "Metadata reset started");
                try {
                    String id = null;
                    String path = null;
                    String userid = null;
                    int mtime = 0;
                    int ctime = 0;
                    int timestamp = 0;
                    long size = -1;
                    String checksum = null;
                    boolean failed = false;

                    reader.beginArray();
                    while (reader.hasNext()) {
                        // Fields are reset per entry so a missing field never carries over from
                        // the previous file; a size of -1 marks an unknown size.
                        id = path = userid = checksum = null;
                        mtime = ctime = timestamp = 0;
                        size = -1;
                        reader.beginObject();
                        while (reader.hasNext()) {
                            String name = reader.nextName();
                            if (name.equals(FIELD_ID)) {
                                id = reader.nextString();
                            } else if (name.equals(FIELD_PATH)) {
                                path = reader.nextString();
                            } else if (name.equals(FIELD_USER)) {
                                userid = reader.nextString();
                            } else if (name.equals(FIELD_MTIME)) {
                                mtime = reader.nextInt();
                            } else if (name.equals(FIELD_CTIME)) {
                                ctime = reader.nextInt();
                            } else if (name.equals(FIELD_TIMESTAMP)) {
                                timestamp = reader.nextInt();
                            } else if (name.equals(FIELD_SIZE)) {
                                size = reader.nextLong();
                            } else if (name.equals(FIELD_CHECKSUM)) {
                                checksum = reader.nextString();
                            } else {
                                reader.skipValue();
                            }
                        }
                        reader.endObject();
                        // Fall back to mtime when no ctime was given.
                        if (ctime == 0) {
                            ctime = mtime;
                        }
                        boolean result = dc.put(userid, jobid, id, path, mtime, ctime, timestamp, size, checksum, false);
                        if (!result) {
                            Log.e(TAG, "insert failed!");
                            failed = true;
                            break;
                        }
                        rowCount++;
                        // Progress is counted from rowCountInit, e.g. starting at 950 the first
                        // broadcast comes after 50 inserts.
                        if ((rowCount % 1000) == 0) {
                            broadcastUpdateStatus(rowCount, 0);
                            Log.d(TAG, "Inserted " + rowCount + " rows so far...");
                        }
                    }
                    if (!failed) {
                        dc.setJobLastSyncedSerial(jobid, lastEventSerial);
                        dc.setTransactionSuccessful();
                        mApplication.setLastSerial(lastEventSerial);
                    }
                } finally {
                    dc.endTransaction();
                    reader.close();
                    is.close();
                }

                stop_ms = System.currentTimeMillis();

                diff_ms = stop_ms - start_ms;
                if (diff_ms > 0) {
                    // The rate includes rows from earlier calls, since rowCount starts at
                    // rowCountInit; e.g. 5000 rows in 2500 ms logs 2000 rows/s.
                    long rows_per_s = rowCount * 1000 / diff_ms;
                    Log.i(TAG, "Metadata reset done with " + rowCount + " rows at "
                            + rows_per_s + "rows/s");
                }
            } else {
                Log.w(TAG, "Empty answer from server");
            }
        } catch (ClientProtocolException e) {
            e.printStackTrace();
            return_code = CODE_PROTOCOL_FAIL;
        } catch (IOException e) {
            e.printStackTrace();
            return_code = CODE_IO_FAIL;
        }
        rowCountInit[0] = rowCount;

        stop_ms = System.currentTimeMillis();
        diff_ms = stop_ms - total_start_ms;

        Log.i(TAG, "Reset of metadata took " + (diff_ms / 1000.0) + " seconds");
        return return_code;
    }

    /**
     * Applies change events since the job's last synced serial. Comment events (type 10 with text)
     * go to dc.addComment and all others to dc.update. The first failed update stops the loop, and
     * nothing is recorded as synced. After a full run, the last event's serial is stored, so the
     * next call asks only for newer events; rowCountInit works as in cacheFullList.
     */
    public int cacheChanges(String jobid, MetadataDatabaseCache dc, int[] rowCountInit) {
        int rowCount = rowCountInit[0];

        int return_code = HttpStatus.SC_OK;
        long lastEventSerial = dc.getJobLastSyncedSerial(jobid);

        try {
            // Parse JSON directly from return stream
            boolean isStory = (dc.getJobType(jobid) == MetadataDatabaseCache.JOB_TYPE_STORY);
            // Analytics receiving is enabled only for stories synced before (serial above 0), not
            // on a story's first sync.
            if (isStory && lastEventSerial > 0) {
                MetadataDatabaseCache.localyticsEnableReceive(jobid);
            }

            HttpResponse response;
            Builder uri = getUriBuilder(jobid);
            uri.appendEncodedPath("jobs");
            uri.appendEncodedPath(jobid);
            uri.appendEncodedPath("changes");
            uri.appendQueryParameter("since", "" + lastEventSerial);
            uri.appendQueryParameter("serial", "1");
            HttpGet httpget = new HttpGet(uri.build().toString());
            String auth = getAuthForJobuid(jobid, this);
            if (auth != null) {
                httpget.addHeader("Authorization", auth);
            }
            response = execute_request(httpget, downloadType());
            return_code = response.getStatusLine().getStatusCode();
            if (return_code != HttpStatus.SC_OK) {
                Log.i(TAG, "updateMetadataCache on " + uri.build().toString()
                        + " response: " + response.getStatusLine().toString());
            }

            broadcastIfUnauthorized(return_code);

            HttpEntity entity = response.getEntity();

            Header[] used_space_header = response.getHeaders("X-Used-Space");
            // A missing X-Used-Space is logged as an error but does not stop the sync.
            if (used_space_header.length > 0) {
                long used_space = Long.parseLong(used_space_header[0].getValue());
                mApplication.setUsedSpace(used_space);
            } else {
                Log.e(TAG, "used space header not found!");
            }

            Log.i(TAG, "Last event serial is " + lastEventSerial);
            if (entity != null) {
                InputStream is = entity.getContent();
                // A non-200 body is read as text into the log instead of being parsed.
                if (return_code != HttpStatus.SC_OK) {
                    Log.e(TAG, getDataFromInputStream(is, entity.getContentLength()));
                    is.close();
                } else {
                    JsonReader reader = new JsonReader(new InputStreamReader(is, "UTF-8"));
                    long start_ms = System.currentTimeMillis();
                    dc.beginTransaction();
                    Log.i(TAG, "Metadata update started");
                    try {
                        boolean failed = false;
                        reader.beginArray();
                        while (reader.hasNext()) {
                            String id = null;
                            String userid = null;
                            String path = null;
                            String new_path = null;
                            String comment = null;
                            String comment_uuid = null;
                            int mtime = 0;
                            int ctime = 0;
                            int timestamp = 0;
                            int type = -1;
                            long size = -1;
                            long serial = -1;
                            String checksum = null;
                            reader.beginObject();
                            while (reader.hasNext()) {
                                String name = reader.nextName();
                                if (name.equals(FIELD_ID)) {
                                    id = reader.nextString();
                                } else if (name.equals(FIELD_PATH)) {
                                    path = reader.nextString();
                                } else if (name.equals(FIELD_NEW_PATH)) {
                                    new_path = reader.nextString();
                                } else if (name.equals(FIELD_USER)) {
                                    userid = reader.nextString();
                                } else if (name.equals(FIELD_MTIME)) {
                                    mtime = reader.nextInt();
                                } else if (name.equals(FIELD_CTIME)) {
                                    ctime = reader.nextInt();
                                } else if (name.equals(FIELD_TIMESTAMP)) {
                                    timestamp = reader.nextInt();
                                } else if (name.equals(FIELD_TYPE)) {
                                    type = reader.nextInt();
                                } else if (name.equals(FIELD_SIZE)) {
                                    size = reader.nextLong();
                                } else if (name.equals(FIELD_SERIAL)) {
                                    serial = reader.nextLong();
                                } else if (name.equals(FIELD_CHECKSUM)) {
                                    checksum = reader.nextString();
                                } else if (name.equals(FIELD_COMMENT)) {
                                    comment = reader.nextString();
                                } else if (name.equals(FIELD_COMMENT_UUID)) {
                                    comment_uuid = reader.nextString();
                                } else {
                                    // Unknown fields are read with nextString and logged, which
                                    // accepts both string and number values.
                                    Log.v(TAG, "Uncaught field " + name + ":" + reader.nextString());
                                }
                            }
                            reader.endObject();
                            // As in cacheFullList, mtime stands in for a missing ctime.
                            if (ctime == 0) {
                                ctime = mtime;
                            }
                            // Type 10 is a comment event
                            if (comment != null && (type == 10)) {
                                dc.addComment(id, jobid, userid,
                                        comment, comment_uuid, timestamp);
                            } else {
                                boolean result = dc.update(userid, jobid, id, path, new_path,
                                        mtime, ctime, timestamp, type, size, checksum, isStory);
                                if (!result) {
                                    Log.e(TAG, "update failed!");
                                    failed = true;
                                    break;
                                }
                            }
                            // Moves forward only after an event was applied; the serial stored at
                            // the end is that of the last event read.
                            lastEventSerial = serial;
                            rowCount++;
                            if ((rowCount % 1000) == 0) {
                                broadcastUpdateStatus(rowCount, 0);
                                Log.d(TAG, "Updated " + rowCount + " rows so far...");
                            }
                        }
                        if (!failed) {
                            dc.setJobLastSyncedSerial(jobid, lastEventSerial);
                            dc.setTransactionSuccessful();
                            // The app-wide serial follows only normal jobs; story serials stay per
                            // job.
                            if (dc.getJobType(jobid) == MetadataDatabaseCache.JOB_TYPE_NORMAL) {
                                mApplication.setLastSerial(lastEventSerial);
                            }
                        }
                    } finally {
                        dc.endTransaction();
                        reader.close();
                        is.close();
                    }
                    long stop_ms = System.currentTimeMillis();

                    long diff_ms = stop_ms - start_ms;
                    if (diff_ms > 0) {
                        long rows_per_s = rowCount * 1000 / diff_ms;
                        Log.i(TAG, "Metadata update done with " + rowCount + " rows at "
                                + rows_per_s + "rows/s");
                    }
                }
            } else {
                Log.e(TAG, "Empty answer from server");
            }
        } catch (ClientProtocolException e) {
            e.printStackTrace();
            return_code = CODE_PROTOCOL_FAIL;
        } catch (IOException e) {
            e.printStackTrace();
            return_code = CODE_IO_FAIL;
        }
        rowCountInit[0] = rowCount;
        return return_code;
    }

    /*
     * Update the local database with story information from the server.
     * Jobs not present in the returned list are removed.
     */
    public int updateJobList(MetadataDatabaseCache dc) {
        // Marks every job in the reply with one random revision and then removes jobs with any
        // other revision, so jobs the server no longer lists disappear locally. The removal runs
        // only when every updateJob succeeded.
        long start_ms;
        long stop_ms;
        long diff_ms;

        int return_code = HttpStatus.SC_OK;

        Builder uri = getUriBuilder(null);
        uri.appendEncodedPath("jobs");
        uri.appendQueryParameter("stories", "1");
        HttpGet httpget = new HttpGet(uri.build().toString());
        // The job list belongs to the account, so it uses the shared auth rather than per-job
        // auth.
        if (sAuth != null) {
            httpget.addHeader("Authorization", sAuth);
        }
        // Use a random number to indicate which revision of this list all items
        // have.
        int revision = new Random().nextInt();
        try {
            HttpResponse response = execute_request(httpget, downloadType());
            return_code = response.getStatusLine().getStatusCode();
            if (return_code != HttpStatus.SC_OK) {
                Log.i(TAG, "updateMetadataCache on " + uri.build().toString()
                        + " response: " + response.getStatusLine().toString());
            }

            broadcastIfUnauthorized(return_code);
            HttpEntity entity = response.getEntity();

            if (entity != null) {
                InputStream is = entity.getContent();
                JsonReader reader = new JsonReader(new InputStreamReader(is, "UTF-8"));
                int rowCount = 0;
                start_ms = System.currentTimeMillis();
                // The per-job auth lock is held for the whole transaction, and each listed job's
                // cached auth is dropped. getAuthForJobuid then rebuilds it from the new password
                // and ownership.
                synchronized (sJobuidAuthMap) {
                    dc.beginTransaction();
                    Log.i(TAG, "Metadata update started");
                    try {
                        boolean failed = false;
                        reader.beginArray();
                        while (reader.hasNext()) {
                            String id = null;
                            String name = null;
                            String owner = null;
                            int mtime = 0;
                            long last_update = 0;
                            long last_user_update = 0;
                            // Jobs default to the normal type; only the type "story" changes it.
                            int type = MetadataDatabaseCache.JOB_TYPE_NORMAL;
                            String password = null;
                            boolean password_protected = false;
                            String appHost = null;
                            String thumbHost = null;
                            String videoHost = null;
                            reader.beginObject();
                            while (reader.hasNext()) {
                                String fieldName = reader.nextName();
                                if (fieldName.equals(FIELD_ID)) {
                                    id = reader.nextString();
                                } else if (fieldName.equals(FIELD_NAME)) {
                                    name = reader.nextString();
                                } else if (fieldName.equals(FIELD_MTIME)) {
                                    mtime = reader.nextInt();
                                } else if (fieldName.equals(FIELD_TYPE)) {
                                    if (reader.nextString().equals("story")) {
                                        type = MetadataDatabaseCache.JOB_TYPE_STORY;
                                    }
                                } else if (fieldName.equals(FIELD_OWNER)) {
                                    owner = reader.nextString();
                                } else if (fieldName.equals(FIELD_STORED_PASSWORD)) {
                                    password = reader.nextString();
                                } else if (fieldName.equals(FIELD_PASSWORD_PROTECTED)) {
                                    password_protected = reader.nextBoolean();
                                } else if (fieldName.equals(FIELD_SERVICES)) {
                                    // The nested service object gives the job's own hosts, which
                                    // updateHostNames later prefers over the account hosts.
                                    reader.beginObject();
                                    while (reader.hasNext()) {
                                        String serviceField = reader.nextName();
                                        if (serviceField.equals(SERVICE_INFO_APP_HOST_JSON_KEY)) {
                                            appHost = reader.nextString();
                                        } else if (serviceField.equals(SERVICE_INFO_THUMB_HOST_JSON_KEY)) {
                                            thumbHost = reader.nextString();
                                        } else if (serviceField.equals(SERVICE_INFO_VIDEO_HOST_JSON_KEY)) {
                                            videoHost = reader.nextString();
                                        } else {
                                            reader.skipValue();
                                        }
                                    }
                                    reader.endObject();
                                } else if (fieldName.equals(FIELD_LAST_UPDATE)) {
                                    last_update = reader.nextLong();
                                } else if (fieldName.equals(FIELD_LAST_USER_UPDATE)) {
                                    last_user_update = reader.nextLong();
                                } else {
                                    reader.skipValue();
                                }
                            }
                            reader.endObject();
                            long result = dc.updateJob(id, name, mtime,
                                    type,
                                    owner, password, password_protected,
                                    appHost, thumbHost, videoHost,
                                    last_update, last_user_update,
                                    revision);
                            // A result of -1 from updateJob is a failure, and it skips the
                            // revision cleanup.
                            if (result == -1) {
                                Log.e(TAG, "update failed!");
                                failed = true;
                                break;
                            }
                            sJobuidAuthMap.remove(id);
                            rowCount++;
                        }
                        if (!failed) {
                            dc.removeJobsNotInRevision(revision);
                            dc.setTransactionSuccessful();
                        }
                    } finally {
                        dc.endTransaction();
                        reader.close();
                        is.close();
                    }
                }
                stop_ms = System.currentTimeMillis();

                diff_ms = stop_ms - start_ms;
                if (diff_ms > 0) {
                    // The rate is logged only in debuggable builds.
                    if (SLApplication.isDebuggable()) {
                        long rows_per_s = rowCount * 1000 / diff_ms;
                        Log.i(TAG, "Joblist update done with " + rowCount + " rows at "
                                + rows_per_s + "rows/s");
                    }
                }
            } else {
                Log.e(TAG, "Empty answer from server");
            }
        } catch (ClientProtocolException e) {
            e.printStackTrace();
            return_code = CODE_PROTOCOL_FAIL;
        } catch (IOException e) {
            e.printStackTrace();
            return_code = CODE_IO_FAIL;
        }
        return return_code;
    }

    /**
     * Reads up to contentLength bytes with a single read call and returns them as text. A length
     * of 0 or an unknown length (-1) returns "". Used only to log error bodies.
     */
    private String getDataFromInputStream(InputStream is, long contentLength) {
        String result = "";
        if (contentLength > 0) {
            byte[] message = new byte[(int) contentLength];
            try {
                is.read(message);
            } catch (IOException e) {
                e.printStackTrace();
            }
            result = new String(message);
        }
        return result;
    }

    /**
     * Refreshes a job's users from a JSON object holding last_user_update and a users map keyed by
     * user uuid, each entry with name and self. Users are stored with dc.updateUser in one
     * transaction. It is marked successful, and the serial stored for the job, only when no user
     * failed and a serial was present.
     */
    public int updateUserList(String jobid, MetadataDatabaseCache dc) {

        int return_code = HttpStatus.SC_OK;
        Builder uri = getUriBuilder(jobid);
        uri.appendEncodedPath("jobs");
        uri.appendEncodedPath(jobid);
        uri.appendEncodedPath("users");
        HttpGet httpget = new HttpGet(uri.build().toString());
        String auth = getAuthForJobuid(jobid, this);
        if (auth != null) {
            httpget.addHeader("Authorization", auth);
        }
        try {
            HttpResponse response = execute_request(httpget, downloadType());
            return_code = response.getStatusLine().getStatusCode();
            if (return_code != HttpStatus.SC_OK) {
                Log.i(TAG, "updateUserList response: " + response.getStatusLine().toString());
            }

            broadcastIfUnauthorized(return_code);
            HttpEntity entity = response.getEntity();

            if (entity != null) {
                InputStream is = entity.getContent();
                if (return_code != HttpStatus.SC_OK) {
                    Log.e(TAG, getDataFromInputStream(is, entity.getContentLength()));
                    is.close();
                } else {
                    JsonReader reader = new JsonReader(new InputStreamReader(is, "UTF-8"));

                    dc.beginTransaction();
                    Log.i(TAG, "Metadata update started");
                    int user_serial = -1;
                    try {
                        boolean failed = false;
                        reader.beginObject();
                        while (reader.hasNext() && !failed) {
                            String name = reader.nextName();
                            if (name.equals("last_user_update")) {
                                user_serial = reader.nextInt();
                                Log.v(TAG, "Updated user serial for " + jobid + " is "
                                        + user_serial);
                            } else if (name.equals("users")) {
                                reader.beginObject();
                                while (reader.hasNext() && !failed) {
                                    String user_uuid = reader.nextName();
                                    String username = null;
                                    // self is read only for the error log; it is not stored.
                                    boolean self = false;
                                    reader.beginObject();
                                    while (reader.hasNext()) {
                                        name = reader.nextName();
                                        if (name.equals("self")) {
                                            self = reader.nextBoolean();
                                        } else if (name.equals("name")) {
                                            username = reader.nextString();
                                        } else {
                                            reader.skipValue();
                                        }
                                    }
                                    reader.endObject();

                                    boolean result = dc.updateUser(user_uuid, username);

                                    if (!result) {
                                        failed = true;
                                        Log.e(TAG, "Could not update user: " + user_uuid +
                                                " / " + username + " / " + self);
                                    }
                                }
                                reader.endObject();
                            }
                        }
                        reader.endObject();
                        if (!failed && user_serial != -1) {
                            dc.setUpdatedUserListSerial(jobid, user_serial);
                            dc.setTransactionSuccessful();
                        }
                    } finally {
                        dc.endTransaction();
                        reader.close();
                        is.close();
                    }
                }
            } else {
                Log.e(TAG, "Empty answer from server");
            }
        } catch (ClientProtocolException e) {
            e.printStackTrace();
            return_code = CODE_PROTOCOL_FAIL;
        } catch (IOException e) {
            e.printStackTrace();
            return_code = CODE_IO_FAIL;
        }
        return return_code;
    }

    /**
     * Checked exception thrown by initialAuthenticate, carrying a short reason text.
     */
    public static class SLAuthenticationException extends Exception {
        private static final long serialVersionUID = -426848229676923750L;

        public SLAuthenticationException(String string) {
            super(string);
        }
    }

    /**
     * Hashes the telephony device id joined with a fixed text. A null telephony id becomes the
     * text "null" through string concatenation, so a hash is still produced.
     */
    private String getDeviceId() {
        final TelephonyManager tm = (TelephonyManager)mContext.getSystemService(Context.TELEPHONY_SERVICE);
        final String tmDevice = tm.getDeviceId();
        final String tmSerial = "Ola Nordmann";
        return SMLib.generate_hash(tmDevice + tmSerial);
    }

    /**
     * Like getUriBuilder, but on the login host from SLApplication, independent of jobs and the
     * host cache, and without the empty-host check.
     */
    public Builder getLoginUriBuilder() {
        Builder uri = new Uri.Builder();
        uri.scheme(getHostScheme());
        uri.authority(mApplication.getLoginHost());
        uri.path(getMainUriPrefix());
        String api_key = getApiKey();
        if (!api_key.equals("")) {
            uri.appendQueryParameter("key", api_key);
        }
        return uri;
    }

    /**
     * Starts registration for a phone number. A 503 gives SERVER_BUSY and a 400 gives
     * INVALID_MSISDN. A 200 result maps to PIN_VERIFICATION_NEEDED, USER_ALREADY_EXISTS or
     * UNSUPPORTED_MSISDN, and anything else, including an unparsable reply, gives UNKNOWN_REPLY;
     * this method never returns OK.
     */
    public int register(String msisdn) {
        Builder uri = getLoginUriBuilder();
        uri.appendPath("connect");
        uri.appendPath("register");
        uri.appendQueryParameter("msisdn", msisdn);
        uri.appendQueryParameter("locale", Locale.getDefault().toString());

        String url = uri.build().toString();
        ByteArrayOutputStream data = new ByteArrayOutputStream();
        int return_code = postRequest(url, null, 0, data);
        Log.i(TAG, "Data from register(" + return_code + "): " + data.toString());
        if (return_code == HttpStatus.SC_SERVICE_UNAVAILABLE) {
            return SERVER_BUSY;
        }
        if (return_code == HttpStatus.SC_BAD_REQUEST) {
            return INVALID_MSISDN;
        }
        if (return_code == HttpStatus.SC_OK) {
            try {
                JSONObject register_data = new JSONObject(data.toString());
                Log.i("Authentication data:", data.toString());

                String result = register_data.getString(LOGIN_RESULT);
                if (result.equals("pin-verification-needed")) {
                    return PIN_VERIFICATION_NEEDED;
                } else if (result.equals("user-already-exists")) {
                    return USER_ALREADY_EXISTS;
                } else if (result.equals("unsupported-msisdn")) {
                    // Keep the error url for the caller
                    mErrorUrl = register_data.getString(ERROR_URL_RESULT);
                    return UNSUPPORTED_MSISDN;
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return UNKNOWN_REPLY;
    }

    /**
     * The error-url of the last UNSUPPORTED_MSISDN reply on this instance, or null until one
     * arrives.
     */
    public String getErrorUrl() {
        return mErrorUrl;
    }

    /**
     * Completes registration with the PIN step's access token and an email. A 400 carries a
     * plain-text reason, and a 200 carries JSON whose result decides the code. On login-succeeded
     * the auth string, account information and service hosts are stored, and OK is returned.
     */
    public int registerWithPin(String email, String access_token) {
        Builder uri = getLoginUriBuilder();
        uri.appendPath("connect");
        uri.appendPath("login_with_pin");
        uri.appendQueryParameter("device_id", getDeviceId());
        uri.appendQueryParameter("device_name", mClientName);
        uri.appendQueryParameter("msisdn_access_token", access_token);
        uri.appendQueryParameter("email", email);
        uri.appendQueryParameter("locale", Locale.getDefault().toString());

        String url = uri.build().toString();
        ByteArrayOutputStream data = new ByteArrayOutputStream();
        int return_code = postRequest(url, null, 0, data);
        Log.i(TAG, "Data from registerWithPin(" + return_code + ")");
        if (return_code == HttpStatus.SC_SERVICE_UNAVAILABLE) {
            return SERVER_BUSY;
        }
        if (return_code == HttpStatus.SC_BAD_REQUEST) {
            String message = data.toString();
            // Exact text match, so any other wording from the server gives UNKNOWN_REPLY.
            if (message.equals("Invalid e-mail address"))
                return INVALID_EMAIL;
            else if (message.equals("e-mail missing"))
                return EMAIL_MISSING;
            else if (message.equals("msisdn_access_token not specified"))
                return MSISDN_TOKEN_MISSING;
            else {
                Log.w(TAG, "Unknown reply: (400) " + message);
                return UNKNOWN_REPLY;
            }
        }
        if (return_code == HttpStatus.SC_OK) {
            try {
                JSONObject auth_data = new JSONObject(data.toString());
                String status = auth_data.getString(LOGIN_RESULT);

                if (status.equals("user-already-exists")) {
                    return USER_ALREADY_EXISTS;
                } else if (status.equals("oauth-token-rejected")) {
                    return OAUTH_TOKEN_REJECTED;
                } else if (status.equals("nonexisting-email")) {
                    return NONEXISTING_EMAIL;
                } else if (status.equals("invalid-email-address")) {
                    return INVALID_EMAIL;
                }

                if (status.equals(LOGIN_RESULT_SUCCEEDED)) {
                    // Update server settings
                    JSONObject account_info = auth_data.getJSONObject(ACCOUNT_INFO_JSON_KEY);
                    if (!auth_data.isNull(AUTH_JSON_KEY)) {
                        setBasicAuthentication("", auth_data.getString(AUTH_JSON_KEY));
                    }
                    updateAccountInformation(account_info);
                    updateServiceInfo(auth_data);
                    return OK;
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return UNKNOWN_REPLY;
    }

    /**
     * Logs in with an OAuth token, an optional phone-number access token and whether terms were
     * accepted. Named results map to their codes, and a 200 with any other result gives
     * UNKNOWN_REPLY.
     */
    public int login(String oauthToken, String access_token, boolean tos_accepted) {
        Builder uri = getLoginUriBuilder();
        uri.appendPath("connect");
        uri.appendPath("login");
        uri.appendQueryParameter("device_id", getDeviceId());
        uri.appendQueryParameter("device_name", mClientName);
        uri.appendQueryParameter("access_token", oauthToken);
        if (access_token != null) {
            uri.appendQueryParameter("msisdn_access_token", access_token);
        }
        uri.appendQueryParameter("tos_accepted", tos_accepted ? "1" : "0");

        String url = uri.build().toString();
        ByteArrayOutputStream data = new ByteArrayOutputStream();
        int return_code = postRequest(url, null, 0, data);
        if (return_code == HttpStatus.SC_SERVICE_UNAVAILABLE) {
            return SERVER_BUSY;
        }
        if (return_code == HttpStatus.SC_OK) {
            try {
                JSONObject auth_data = new JSONObject(data.toString());
                String status = auth_data.getString(LOGIN_RESULT);
                if (status.equals("user-missing-email")) {
                    return USER_MISSING_EMAIL;
                } else if (status.equals("tos-not-accepted")) {
                    return TOS_NOT_ACCEPTED;
                } else if (status.equals("missing-msisdn")) {
                    return MISSING_MSISDN;
                } else if (status.equals("oauth-token-rejected")) {
                    return OAUTH_TOKEN_REJECTED;
                } else if (status.equals("cannot-transfer-msisdn")) {
                    return CANNOT_TRANSFER_MSISDN;
                } else if (status.equals(LOGIN_RESULT_SUCCEEDED)) {
                    // Here auth is stored before account_info is read, so a reply missing
                    // account_info keeps the new auth but returns UNKNOWN_REPLY.
                    if (!auth_data.isNull(AUTH_JSON_KEY)) {
                        setBasicAuthentication("", auth_data.getString(AUTH_JSON_KEY));
                    }
                    JSONObject account_info = auth_data.getJSONObject(ACCOUNT_INFO_JSON_KEY);
                    updateAccountInformation(account_info);
                    updateServiceInfo(auth_data);
                    return OK;
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return UNKNOWN_REPLY;
    }

    /**
     * Requests a password reset mail; reset-mail-sent maps to OK, and replies other than 200 or
     * 503 give UNKNOWN_REPLY.
     */
    public int resetPassword(String email) {
        Builder uri = getLoginUriBuilder();
        uri.appendPath("connect");
        uri.appendPath("reset_password");
        uri.appendQueryParameter("email", email);
        uri.appendQueryParameter("locale", Locale.getDefault().toString());
        String url = uri.build().toString();
        ByteArrayOutputStream data = new ByteArrayOutputStream();
        int return_code = postRequest(url, null, 0, data);
        if (return_code == HttpStatus.SC_SERVICE_UNAVAILABLE) {
            return SERVER_BUSY;
        }
        if (return_code == HttpStatus.SC_OK) {
            try {
                JSONObject register_data = new JSONObject(data.toString());
                Log.i("Authentication data:", data.toString());

                String result = register_data.getString(LOGIN_RESULT);
                if (result.equals("reset-mail-sent")) {
                    return OK;
                } else if (result.equals("nonexisting-email")) {
                    return NONEXISTING_EMAIL;
                } else if (result.equals("invalid-email-address")) {
                    return INVALID_EMAIL;
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return UNKNOWN_REPLY;
    }

    /**
     * Stores the account-wide hosts from a reply's service object into SLApplication, each only
     * when present. sJobHostNames keeps hosts already cached until resetHostNames clears it.
     */
    private void updateServiceInfo(JSONObject auth_data) throws JSONException {
        if (!auth_data.isNull(SERVICE_INFO_JSON_KEY)) {
            JSONObject serviceInfo = auth_data.getJSONObject(SERVICE_INFO_JSON_KEY);
            if (!serviceInfo.isNull(SERVICE_INFO_APP_HOST_JSON_KEY)) {
                mApplication.setAppHost(serviceInfo.getString(SERVICE_INFO_APP_HOST_JSON_KEY));
            }
            if (!serviceInfo.isNull(SERVICE_INFO_THUMB_HOST_JSON_KEY)) {
                mApplication.setThumbHost(serviceInfo.getString(SERVICE_INFO_THUMB_HOST_JSON_KEY));
            }
            if (!serviceInfo.isNull(SERVICE_INFO_VIDEO_HOST_JSON_KEY)) {
                mApplication.setVideoHost(serviceInfo.getString(SERVICE_INFO_VIDEO_HOST_JSON_KEY));
            }
            if (!serviceInfo.isNull(SERVICE_INFO_POLL_HOST_JSON_KEY)) {
                mApplication.setPollHost(serviceInfo.getString(SERVICE_INFO_POLL_HOST_JSON_KEY));
            }
        }
    }
}
