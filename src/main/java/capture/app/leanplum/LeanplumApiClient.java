/*
 * Sends user attributes and background events straight to Leanplum's HTTP API with hand-built
 * JSON, without going through the Leanplum SDK. updateUserData and trackBackgroundEvent each
 * resolve a user id and a device id, build a request body and hand it to trySend. trySend posts
 * the body through send, which opens the connection, writes the body and checks the reply, and
 * trySend turns any exception into false. The two ids are cached in fields, so the lookups, some
 * of which block, run only until each one succeeds.
 */
package capture.app.leanplum;

import android.annotation.SuppressLint;
import android.content.Context;
import android.provider.Settings;

import capture.app.App;
import capture.lib.json.JsonParseException;
import capture.lib.json.JsonReaderFactory;
import capture.lib.json.JsonUtil;
import capture.lib.json.JsonWriter;
import capture.lib.json.JsonWriterFactory;
import capture.lib.logger.Logger;
import capture.lib.platform.AppSettingsService;
import capture.lib.platform.PlatformDelegate;
import capture.lib.serverapi.ApiClient;
import capture.lib.serverapi.ApiClientFactory;
import capture.lib.serverapi.HttpStatusException;
import capture.lib.state.State;
import capture.lib.state.StateStore;

import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.google.android.gms.common.GooglePlayServicesNotAvailableException;
import com.google.android.gms.common.GooglePlayServicesRepairableException;
import com.google.android.gms.tasks.Tasks;
import com.google.firebase.messaging.FirebaseMessaging;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.ConnectException;
import java.net.HttpURLConnection;
import java.net.ProtocolException;
import java.net.Proxy;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ExecutionException;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLException;

public class LeanplumApiClient {
    private final PlatformDelegate platformDelegate;
    private final JsonReaderFactory jsonReaderFactory;
    private final JsonWriterFactory jsonWriterFactory;
    private final ApiClientFactory apiClientFactory;
    private final AppSettingsService appSettingsService;
    private final StateStore stateStore;
    private final Context context;

    /**
     * Filled lazily by the public methods and kept once non-null; a null lookup result is retried
     * on the next call.
     */
    private String userId;
    private String deviceId;

    public LeanplumApiClient(Context context, PlatformDelegate platformDelegate, AppSettingsService appSettingsService,
                             JsonReaderFactory jsonReaderFactory, JsonWriterFactory jsonWriterFactory, ApiClientFactory apiClientFactory, StateStore stateStore) {
        this.context = context;
        this.jsonReaderFactory = jsonReaderFactory;
        this.jsonWriterFactory = jsonWriterFactory;
        this.platformDelegate = platformDelegate;
        this.appSettingsService = appSettingsService;
        this.apiClientFactory = apiClientFactory;
        this.stateStore = stateStore;
    }

    /**
     * A stored setting takes priority. Otherwise the account API is asked, but only when it is
     * authenticated, and any failure yields null instead of throwing.
     */
    private String getUserId()
    {
        State state = stateStore.getState();
        String accountId = state.settings.getSetting(1161L, null);
        if(accountId != null)
        {
            return accountId;
        }
        ApiClient client = apiClientFactory.createAccountApiClient();
        if (!client.isAuthenticated()) {
            return null;
        }
        try
        {
            return client.getAccountInfo(false).kissmetricsId;
        }
        // The API client throws its IOExceptions unchecked, so they are caught with the rest.
        catch (Exception e)
        {
            Logger.exception(e, "Failed to get account info");
            return null;
        }
    }

    /**
     * The advertising id is preferred and ANDROID_ID is the fallback. The application context is
     * passed to getAdvertisingId because only an App instance passes its check there.
     */
    private String getDeviceId()
    {
        String deviceId;
        Context applicationContext = context.getApplicationContext();

        deviceId = getAdvertisingId(applicationContext);
        if(deviceId != null)
        {
            return deviceId;
        }
        deviceId = getAndroidId(context);
        return deviceId;
    }

    @SuppressLint("HardwareIds")
    private static String getAndroidId(Context context)
    {
        return Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
    }

    private static String getAdvertisingId(Context context)
    {
        try{
            // A context that is not the App instance skips the query and returns null, which sends
            // getDeviceId to ANDROID_ID. getAdvertisingIdInfo is a blocking call that the Play
            // services library rejects on the main thread.
            if(context instanceof App)
            {
                AdvertisingIdClient.Info adInfo = AdvertisingIdClient.getAdvertisingIdInfo(context);
                if(adInfo != null)
                {
                    String adId = adInfo.getId();
                    if(adId != null)
                    {
                        return adId;
                    }
                }
            }
        } catch (IOException | GooglePlayServicesNotAvailableException | GooglePlayServicesRepairableException e) {
            // Only a warning without the exception detail is logged, and the method then returns
            // null.
            Logger.warning("Failed to get AdvertisingId");
        }
        return null;
    }

    private static void log(Exception exception, String message, final String action, final String eventName)
    {
        // For example, a ConnectException with message "timeout" during action track for event
        // purchase logs "Connection error during action track(purchase): timeout"; a null event
        // name gives empty parentheses.
        Logger.error(message + " during action " + action + "(" + (eventName == null ? "" : eventName) + ")" + ": " + exception.getMessage());
    }

    /**
     * No request is made only when both ids are unknown; if just one is missing, it is sent as an
     * empty string.
     */
    public boolean updateUserData()
    {
        if(userId == null)
        {
            userId = getUserId();
        }
        if(deviceId == null)
        {
            deviceId = getDeviceId();
        }
        if(userId == null && deviceId == null)
        {
            return false;
        }
        byte[] requestData = compileUserData(userId, deviceId);
        return trySend(requestData, "setUserAttributes", null);
    }

    /**
     * Uses the same id resolution as updateUserData, then posts the event under the track action.
     */
    public boolean trackBackgroundEvent(String eventName, Map<String,String> values)
    {
        if(userId == null)
        {
            userId = getUserId();
        }
        if(deviceId == null)
        {
            deviceId = getDeviceId();
        }
        if(userId == null && deviceId == null)
        {
            return false;
        }
        byte[] requestData = compileEvent(eventName, values, userId, deviceId);
        return trySend(requestData, "track", eventName);
    }

    /**
     * The catch order matters because ConnectException is a subclass of SocketException: catching
     * the parent first would make the later clause unreachable, and the compiler rejects that. The
     * final clause catches any other Exception, including JsonParseException and failed casts, so
     * callers only ever see true or false.
     */
    private boolean trySend(byte[] requestData, final String action, final String eventName)
    {
        try
        {
            return send(requestData, action);
        }
        catch (ConnectException exception)
        {
            log(exception, "Connection error", action, eventName);
        }
        catch (UnknownHostException exception)
        {
            log(exception, "Host lookup failed", action, eventName);
        }
        catch (SSLException exception)
        {
            log(exception, "SSL error", action, eventName);
        }
        catch (SocketTimeoutException exception)
        {
            log(exception, "Connection timed out", action, eventName);
        }
        catch (SocketException exception)
        {
            log(exception, "Connection aborted", action, eventName);
        }
        catch (ProtocolException exception)
        {
            log(exception, "Write to socked failed", action, eventName);
        }
        catch (Exception e)
        {
            Logger.exception(e, "Unexpected error during action " + action);
        }
        return false;
    }

    /**
     * The finally block disconnects on both return and throw; the null check covers
     * getHttpURLConnection failing before conn is assigned.
     */
    private boolean send(byte[] data, String action) throws IOException, JsonParseException
    {
        HttpURLConnection conn = null;
        try
        {
            conn = getHttpURLConnection(action);
            writeDataToConnection(conn, data);
            return verifyResult(conn);
        }
        finally
        {
            if (conn != null)
            {
                conn.disconnect();
            }
        }
    }

    /**
     * Returns true only for HTTP 200 with a non-empty "response" array whose first element has a
     * "success" of Boolean true. For example, {"response":[{"success":true}]} gives true, while
     * {"response":[{"success":false}]} falls through to the error-stream logging below. The casts
     * expect the parser to produce ArrayList and HashMap values, and a ClassCastException here
     * reaches trySend's general catch.
     */
    private boolean verifyResult(HttpURLConnection connection) throws IOException, JsonParseException
    {
        String responseMessage;
        InputStream stream;
        try
        {
            try
            {
                connection.getRequestProperties().values();
            }
            catch (IllegalStateException ex)
            {
                connection.getHeaderFields().values();
            }
        }
        catch (Exception e)
        {
            Collections.emptySet();
        }
        // Read here so that the status text can be logged if the request fails.
        responseMessage = connection.getResponseMessage();

        int responseCode = connection.getResponseCode();
        if (responseCode == HttpURLConnection.HTTP_OK)
        {
            stream = new BufferedInputStream(connection.getInputStream());
            Map<String, Object> responseObject = JsonUtil.parseObject(jsonReaderFactory.createJsonReader(stream));
            ArrayList<?> response = (ArrayList<?>) responseObject.get("response");
            if(response != null && !response.isEmpty())
            {
                HashMap<?,?> resp =  (HashMap<?,?>) response.get(0);
                Object success = resp.get("success");
                if(Boolean.TRUE.equals(success))
                {
                    return true;
                }
            }
        }

        // Reached for every non-200 code and for a 200 reply without success; the body is parsed
        // only so that it can be logged.
        stream = new BufferedInputStream(connection.getErrorStream());
        Map<String, Object> errorResponse = JsonUtil.parseObject(jsonReaderFactory.createJsonReader(stream));
        Logger.info("Status code: " + responseCode);
        Logger.info("Response Message: " + responseMessage);
        Logger.info("Response data:" + errorResponse);
        return false;
    }

    private static void writeDataToConnection(HttpURLConnection connection, byte[] data) throws IOException
    {
        // Must be set before getOutputStream, because opening the stream connects, and
        // HttpURLConnection rejects request properties after connecting.
        connection.setRequestProperty("Content-Length", String.valueOf(data.length));
        // Try-with-resources closes the stream, which completes the body before verifyResult reads
        // the response.
        try (OutputStream outputStream = connection.getOutputStream())
        {
            outputStream.write(data, 0, data.length);
        }
    }

    private static HttpURLConnection getHttpURLConnection(String action) throws IOException
    {
        // The action is appended without encoding; the only values passed in this class are
        // setUserAttributes and track.
        URL url = new URL("https://www.leanplum.com/api?action=" + action);
        HttpsURLConnection conn;
        try
        {
            // Proxy.NO_PROXY asks for a direct connection; the cast to HttpsURLConnection holds
            // because the URL always uses https.
            conn = (HttpsURLConnection) url.openConnection(Proxy.NO_PROXY);
        }
        catch (UnsupportedOperationException t)
        {
            // Fall back to the default proxy selection
            conn = (HttpsURLConnection) url.openConnection();
        }
        conn.setRequestMethod("POST");
        conn.addRequestProperty("Accept", "application/json");
        conn.addRequestProperty("Content-Type", "application/json");
        // Without setDoOutput(true), getOutputStream in writeDataToConnection would refuse to give
        // a stream for the POST body.
        conn.setDoOutput(true);

        return conn;
    }

    /**
     * Builds an object of the form {"userId", the required fields, "locale", "devices":[{device
     * fields}]}. The nested starts are closed in reverse order (object, array, object), and they
     * must stay balanced if fields are added.
     */
    private byte[] compileUserData(final String userId, final String deviceId)
    {
        return JsonUtil.withWriter(jsonWriterFactory, writer ->
        {
            writer.writeStartObject();
            // A null id becomes an empty string so that the field is always present as a string.
            JsonUtil.writeField(writer, "userId", userId == null ? "" : userId);
            writeRequiredFields(writer);

            // Locale.toLanguageTag gives a BCP 47 tag such as en-US.
            JsonUtil.writeField(writer, "locale", Locale.getDefault().toLanguageTag());

            writer.writeFieldName("devices");
            writer.writeStartArray();
            writer.writeStartObject();
            JsonUtil.writeField(writer, "deviceId", deviceId == null ? "" : deviceId);
            JsonUtil.writeField(writer, "appVersion", platformDelegate.getVersion());
            JsonUtil.writeField(writer, "systemName", platformDelegate.getPlatform());
            JsonUtil.writeField(writer, "systemVersion", platformDelegate.getOsVersion());
            JsonUtil.writeField(writer, "deviceName", platformDelegate.getDeviceName());
            JsonUtil.writeField(writer, "deviceModel", platformDelegate.getDeviceModel());
            // When Play services are unavailable, the gcmRegistrationId field is left out
            // entirely.
            if (App.areGooglePlayServicesAvailable(context))
            {
                // A saved firebaseToken setting is used first. Otherwise Tasks.await blocks until
                // FirebaseMessaging returns a token, and Tasks.await may not be called on the main
                // thread. On failure the value stays null and is still written.
                String gcmRegistrationId = appSettingsService.getString("firebaseToken", null);
                if(gcmRegistrationId == null)
                {
                    try
                    {
                        gcmRegistrationId = Tasks.await(FirebaseMessaging.getInstance().getToken());
                    }
                    catch (ExecutionException | InterruptedException e)
                    {
                        Logger.exception(e, "getToken() failed");
                    }
                }
                JsonUtil.writeField(writer, "gcmRegistrationId", gcmRegistrationId);
            }
            writer.writeEndObject();
            writer.writeEndArray();
            writer.writeEndObject();
        });
    }

    /**
     * Shared by both request bodies, so the two carry the same credentials. The developer-mode
     * setting picks the dev key with devMode true; otherwise the prod key is used with devMode
     * false.
     */
    private void writeRequiredFields(JsonWriter writer)
    {
        boolean showDebugLogs = LeanplumDelegateImpl.shouldUseLeanplumInDeveloperMode(appSettingsService);
        JsonUtil.writeField(writer, "appId", "YOUR_LEANPLUM_APP_ID");
        JsonUtil.writeField(writer, "clientKey", showDebugLogs ? "YOUR_LEANPLUM_DEV_KEY" : "YOUR_LEANPLUM_PROD_KEY");
        JsonUtil.writeField(writer, "devMode", showDebugLogs);
        JsonUtil.writeField(writer, "apiVersion", "1.0.6");
        JsonUtil.writeField(writer, "createDisposition", "CreateIfNeeded");
    }


    /**
     * Builds the track body with both ids, the required fields, the event name and a fixed passive
     * disposition. "params" is written only for a non-null, non-empty map, so {"a":"1"} adds
     * "params":{"a":"1"}, while null or an empty map leaves the field out.
     */
    private byte[] compileEvent(final String eventName, final Map<String,String> values, final String userId, final String deviceId)
    {
        return JsonUtil.withWriter(jsonWriterFactory, writer ->
        {
            writer.writeStartObject();
            JsonUtil.writeField(writer, "userId", userId == null ? "" : userId);
            JsonUtil.writeField(writer, "deviceId", deviceId == null ? "" : deviceId);
            writeRequiredFields(writer);
            JsonUtil.writeField(writer, "event", eventName);
            JsonUtil.writeField(writer, "disposition", "passive");
            if(values != null && values.size() > 0)
            {
                writer.writeFieldName("params");
                writer.writeStartObject();
                for (Map.Entry<String,String> entry : values.entrySet())
                {
                    JsonUtil.writeField(writer, entry.getKey(), entry.getValue());
                }
                writer.writeEndObject();
            }
            writer.writeEndObject();
        });
    }
}
