package capture.lib.views.upload;

import capture.lib.util.Identifiable;
import java.util.List;

public interface SecretUploadStatusView {
    /** Provide new list of items */
    void setItems(List<Identifiable> filteredMedia);

    /**
     * Receives whether a user is signed in.
     */
    void setIsLoggedIn(boolean isLoggedIn);

    void setAutoUploadEnabled(boolean autoUploadEnabled);

    void setMobileEnabled(boolean mobileEnabled);

    void setMobileEnabledForVideo(boolean mobileEnabledForVideo);

    /** Callback for notifying whether the timeline has been downsynced */
    void setHasDownsyncedTimeline(boolean hasDownsyncedTimeline);

    /** Callback for notifying that we have network connection */
    void setHasNetwork(boolean hasNetwork);

    /** Callback for notifying that we have WiFi connection */
    void setHasWiFi(boolean hasWiFi);

    /** Callback for notifying that we have available space */
    void setHasAvailableSpace(boolean hasAvailableSpace);

    /**
     * Receives whether files counted as old should still be uploaded.
     */
    void setShouldSyncOldFiles(boolean shouldSyncOldFiles);
}
