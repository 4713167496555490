/*
 * Provides the HTTP plumbing shared by this package's API clients: it builds request URLs carrying
 * client, device and API-key parameters, opens HTTPS connections, attaches the Authorization
 * header, checks status codes and reads bodies as JSON maps, strings or bytes. A caller typically
 * builds the URL with getUrl, opens it with openUrlConnection, adds auth, calls verifyStatusCode,
 * then reads the body. Auth values and the API key are read from serviceInfo on each call rather
 * than kept. Checked failures leave unchecked through rethrow, so most methods declare nothing.
 */
package capture.lib.serverapi;

import capture.lib.ServiceProvider;
import capture.lib.json.JsonParseException;
import capture.lib.json.JsonReader;
import capture.lib.json.JsonReaderFactory;
import capture.lib.json.JsonUtil;
import capture.lib.logger.Logger;
import capture.lib.platform.PlatformDelegate;
import capture.lib.util.MiscUtil;

import com.fasterxml.jackson.core.exc.StreamConstraintsException;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.Proxy;
import java.net.URL;
import java.nio.charset.Charset;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.UUID;

import javax.net.ssl.HttpsURLConnection;

public class ApiClientHelper {
    /**
     * Receives 401 responses from verifyStatusCode, which calls it directly, so it must be set
     * with setDelegate before a 401 can arrive.
     */
    private ApiClientHelperDelegate delegate;
    private final ServiceInfo serviceInfo;
    private final JsonReaderFactory jsonReaderFactory;
    private final PlatformDelegate platformDelegate;

    static final Charset UTF8_CHARSET = Charset.forName("UTF-8");

    public ApiClientHelper(ServiceInfo serviceInfo, JsonReaderFactory jsonReaderFactory, PlatformDelegate platformDelegate) {
        this.serviceInfo = serviceInfo;
        this.jsonReaderFactory = jsonReaderFactory;
        this.platformDelegate = platformDelegate;
    }

    public interface ApiClientHelperDelegate {
        void handleUnauthorizedError() throws IOException;
    }

    public void setDelegate(ApiClientHelperDelegate delegate) {
        this.delegate = delegate;
    }

    JsonReader createJsonReader(InputStream is) {
        return jsonReaderFactory.createJsonReader(is);
    }

    /**
     * getInputStream throws IOException for error statuses; that and any parse failure escape
     * unchecked via rethrow.
     */
    HashMap readJsonObject(HttpURLConnection con) {
        try {
            return readJsonObject(new BufferedInputStream(con.getInputStream()));
        } catch (Throwable t) {
            throw rethrow(t);
        }
    }

    HashMap readJsonObject(InputStream inputStream) throws JsonParseException, com.fasterxml.jackson.core.JsonParseException, StreamConstraintsException {
        return readJsonObject(inputStream, jsonReaderFactory);
    }

    private static HashMap readJsonObject(InputStream inputStream, JsonReaderFactory jsonReaderFactory) throws JsonParseException, com.fasterxml.jackson.core.JsonParseException, StreamConstraintsException {
        try (JsonReader jr = jsonReaderFactory.createJsonReader(inputStream)) {
            return (HashMap) JsonUtil.parseObject(jr);
        }
    }

    String readString(HttpURLConnection con) {
        try {
            return readString(con.getInputStream());
        } catch (Throwable t) {
            throw rethrow(t);
        }
    }

    /**
     * getErrorStream returns null when there is no error body, and readString turns that into an
     * empty string.
     */
    String readErrorString(HttpURLConnection con) throws IOException {
        return readString(con.getErrorStream());
    }

    private static String readString(InputStream is) throws IOException {
        if (is == null) {
            return "";
        }
        return new String(readBytes(is), UTF8_CHARSET);
    }

    byte[] readBytes(HttpURLConnection con) {
        try {
            return readBytes(con.getInputStream());
        } catch (Throwable t) {
            throw rethrow(t);
        }
    }

    /**
     * Copies the stream in 512-byte chunks until read returns -1 at end of stream, and closes it
     * in the finally block even when a read fails, so callers never close it.
     */
    private static byte[] readBytes(InputStream is) throws IOException {
        try {
            ByteArrayOutputStream os = new ByteArrayOutputStream();
            byte[] buf = new byte[512];
            int length;
            while ((length = is.read(buf, 0, buf.length)) > 0) {
                os.write(buf, 0, length);
            }
            os.flush();
            return os.toByteArray();
        } finally {
            is.close();
        }
    }

    /**
     * Both this and requireAuthHeader throw MissingAuthTokenException only for null; an empty
     * string passes.
     */
    String requireAuthToken() {
        String authToken = serviceInfo.authToken;
        if (authToken == null) {
            throw new ApiClient.MissingAuthTokenException();
        }
        return authToken;
    }

    String requireAuthHeader() {
        String authHeader = serviceInfo.authHeader;
        if (authHeader == null) {
            throw new ApiClient.MissingAuthTokenException();
        }
        return authHeader;
    }

    void addAuthHeader(HttpURLConnection con) {
        con.setRequestProperty("Authorization", requireAuthHeader());
    }

    /**
     * Unlike addAuthHeader, sends the request unauthenticated instead of throwing when no header
     * is stored.
     */
    void addAuthHeaderIfAuthenticated(HttpURLConnection con) {
        String authHeader = serviceInfo.authHeader;
        if (authHeader != null) {
            con.setRequestProperty("Authorization", authHeader);
        }
    }

    /**
     * The key is checked before any platform value is read; parameters are added in the order
     * shown, key last.
     */
    URL getUrl(UrlBuilder ub) {
        if (serviceInfo.apiKey == null) {
            throw new ApiClient.MissingApiKeyException();
        }
        return ub
                // Current app language and locale.
                .param("app_lang", platformDelegate.getAppLanguage())
                .param("locale", platformDelegate.getLocaleLanguageTag())
                .param("client_v", platformDelegate.getVersion())
                .param("device_id", platformDelegate.getDeviceId())
                .param("session_id", platformDelegate.getSessionId())
                .param("client", platformDelegate.getDeviceModel())
                .param("key", serviceInfo.apiKey)
                .getUrl();
    }

    /**
     * The result is cast to HttpsURLConnection, so the URL must use https; a null or empty host
     * becomes an IOException that rethrow lets escape.
     */
    HttpURLConnection openUrlConnection(URL url) {
        try {
            HttpsURLConnection con;
            String host = url.getHost();
            if (host == null || host.isEmpty()) {
                throw new IOException("Invalid URL host: " + url.toString());
            }
            // Outside iOS, bypass any proxy; fall back to the default if that is not supported.
            if (!platformDelegate.getPlatform().equals("iOS")) {
                try {
                    con = (HttpsURLConnection) url.openConnection(Proxy.NO_PROXY);
                } catch (UnsupportedOperationException e) {
                    con = (HttpsURLConnection) url.openConnection();
                }
            } else {
                con = (HttpsURLConnection) url.openConnection();
            }

            // Timeouts are in milliseconds, so 300_000 gives five minutes to connect and five for
            // each read.
            con.setConnectTimeout(300_000);
            con.setReadTimeout(300_000);
            return con;
        } catch (Throwable t) {
            throw rethrow(t);
        }
    }

    /**
     * Returns the status when it is in statusCodes, otherwise logs, reads the body and always
     * throws; with no codes given it can only throw. Example: with 200 and 204 allowed, a 204
     * returns at once without reading a body.
     */
    int verifyStatusCode(HttpURLConnection con, int... statusCodes) {
        try {
            Collection<List<String>> properties;
            // Captured before getResponseCode connects, so the debug log shows what was sent; any
            // other failure logs an empty set.
            try {
                try {
                    properties = con.getRequestProperties().values();
                } catch (IllegalStateException e) {
                    // getRequestProperties() is not allowed once the connection has been made.
                    properties = con.getHeaderFields().values();
                }
            } catch (Exception e) {
                properties = Collections.emptySet();
            }
            final int statusCode = con.getResponseCode();
            for (int c : statusCodes) {
                if (statusCode == c) {
                    return statusCode;
                }
            }
            final String message = con.getResponseMessage();
            Logger.warning("\tGot response code : " + statusCode);
            Logger.warning("\tResponse message : " + message);
            Logger.warning("\tURL : " + con.getRequestMethod() + " " + con.getURL());
            if (ServiceProvider.isDebugBuild()) {
                // This may contain confidential properties, so only do it in debug builds!
                Logger.warning("\tProperties : " + properties);
                Logger.warning("\tHeader : " + (serviceInfo.authHeader != null ? "<set>" : null));
            }
            String bodyMessage = null;
            // The body is read before disconnect so the 400 checks can use it; it stays null only
            // if both reads fail.
            try {
                bodyMessage = readErrorString(con);
                Logger.warning("\tResponse body : " + bodyMessage);
            } catch (IOException e) {
                try {
                    // Fall back to the regular input stream for the error body.
                    bodyMessage = readString(con.getInputStream());
                    Logger.warning("\tResponse body : " + bodyMessage);
                } catch (IOException e2) {
                    // If that fails too, there is no body to inspect.
                }
            }

            // An IOException thrown by the delegate escapes in place of HttpStatusException.
            if (statusCode == HttpURLConnection.HTTP_UNAUTHORIZED) {
                delegate.handleUnauthorizedError();
            }

            con.disconnect();

            // A 400 response may carry a more specific error in its body.
            if (statusCode == HttpURLConnection.HTTP_BAD_REQUEST && bodyMessage != null) {
                // First match wins. Example: a 400 body with ChecksumMismatchError on an
                // /async_upload/ URL skips the next branch but matches the one after, so it still
                // becomes BadChecksumException.
                if (bodyMessage.contains("AlreadyQueuedError")) {
                    throw new ApiClient.AlreadyProcessingException(bodyMessage);
                } else if (bodyMessage.toLowerCase().contains("checksum") && !con.getURL().toString().contains("/async_upload/")) {
                    throw new ApiClient.BadChecksumException(bodyMessage + " for url " + con.getURL());
                } else if (bodyMessage.contains("ChecksumMismatchError")) {
                    throw new ApiClient.BadChecksumException(bodyMessage + " for url " + con.getURL());
                } else if (bodyMessage.toLowerCase().contains("too many identical requests within the grace period")) {
                    throw new ApiClient.RateLimitedException();
                }
            }
            throw new HttpStatusException(statusCode, message);
        } catch (Throwable t) {
            throw rethrow(t);
        }
    }

    static UUID parseUUID(String uuidString) {
        if (uuidString == null) {
            return null;
        }
        return MiscUtil.parseUUID(uuidString);
    }

    // Rethrows any throwable, checked ones included, without declaring it.
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        // T is inferred as RuntimeException at each call and the cast is erased, so the original
        // throwable propagates unchanged; the return type only lets callers write throw
        // rethrow(t).
        throw (T) thrown;
    }
}
