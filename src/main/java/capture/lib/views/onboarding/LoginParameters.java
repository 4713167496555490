/*
 * Holds the values finishLogin stores on login: auth token, service hosts, signup and onboarding
 * state, and upload, mobile and messaging flags. They come from one of three constructors: a
 * server JSON reply, explicit hosts, or a token with fixed hosts. Each constructor sets every
 * field itself, and the fields are final after construction.
 */
package capture.lib.views.onboarding;

import capture.lib.util.SafeTypeConverter;

import java.util.HashMap;

public class LoginParameters {
    public final String authToken;
    public final String appHost;
    public final String thumbHost;
    public final String videoHost;
    public final String downloadHost;
    /**
     * May be null, since neither the map constructor nor getSearchHostUrlOrNull supplies a
     * default.
     */
    public final String searchHost;
    public final boolean wasSignup;
    public final int countryCode;
    public final boolean autoUpload;
    public final boolean useMobile;
    public final boolean uploadOld;
    public final boolean hasDoneOnboarding;
    public final boolean inAppMessages;
    public final boolean notAnsweredConsents;

    /**
     * Throws "error: " plus the reply's reason unless status is exactly "success". Hosts under
     * data.service are taken as given, and the upload, onboarding and messaging flags are fixed
     * here, not read from the reply.
     */
    public LoginParameters(HashMap<String, Object> map) {
        String status = (String) map.get("status");
        if (!"success".equals(status)) {
            String reason = (String) map.get("reason");
            throw new RuntimeException("error: " + reason);
        }

        HashMap<String, Object> data = (HashMap<String, Object>) map.get("data");
        HashMap<String, Object> service = (HashMap<String, Object>) data.get("service");

        this.authToken = (String) data.get("auth");
        this.appHost = (String) service.get("app-host");
        this.thumbHost = (String) service.get("thumb-host");
        this.videoHost = (String) service.get("video-host");
        this.searchHost = (String) service.get("search-host");
        this.downloadHost = (String) service.get("download-host");
        this.wasSignup = SafeTypeConverter.toBoolean(data.get("user_creation"));
        this.countryCode = SafeTypeConverter.toInt(data.get("country_code"));
        this.autoUpload = true;
        this.useMobile = SafeTypeConverter.toBoolean(data.get("use_cellular"));
        this.uploadOld = true;
        this.hasDoneOnboarding = false;
        this.inAppMessages = true;
        this.notAnsweredConsents = false;
    }

    /**
     * Used by the test paths: always a non-signup with onboarding marked done, countryCode 47, and
     * mobile upload and in-app messages off.
     */
    public LoginParameters(String authToken, String appHost, String thumbHost, String videoHost, String searchHost, String downloadHost, boolean autoUpload, boolean uploadOld) {
        this.authToken = authToken;
        this.appHost = appHost;
        this.thumbHost = thumbHost;
        this.videoHost = videoHost;
        this.searchHost = searchHost;
        this.downloadHost = downloadHost;
        this.wasSignup = false;
        this.countryCode = 47;
        this.autoUpload = autoUpload;
        this.useMobile = false;
        this.uploadOld = uploadOld;
        this.hasDoneOnboarding = true;
        this.inAppMessages = false;
        this.notAnsweredConsents = false;
    }

    /**
     * Hosts are fixed, and showRegisterOnboarding sets wasSignup and the inverse of
     * hasDoneOnboarding; for example, true gives wasSignup=true and hasDoneOnboarding=false.
     */
    public LoginParameters(String authToken, boolean showRegisterOnboarding, boolean inAppMessaging) {
        this.authToken = authToken;
        this.appHost = "https://a0-client.storage-backend.example";
        this.thumbHost = "https://t0-client.storage-backend.example";
        this.videoHost = "https://v0-client.storage-backend.example";
        this.searchHost = "https://search-client.storage-backend.example";
        this.downloadHost = "https://d0-client.storage-backend.example";
        this.wasSignup = showRegisterOnboarding;
        this.countryCode = 47;
        this.autoUpload = false;
        this.useMobile = false;
        this.uploadOld = true;
        this.hasDoneOnboarding = !showRegisterOnboarding;
        this.inAppMessages = inAppMessaging;
        this.notAnsweredConsents = false;
    }
}
