package capture.lib.util;

import capture.lib.CaptureStrings;
import capture.lib.DialogDisplayer;
import capture.lib.logger.Logger;
import capture.lib.platform.NetworkConnectionType;
import capture.lib.platform.PlatformDelegate;
import capture.lib.serverapi.ApiClient;
import capture.lib.serverapi.ApiClientFactory;
import capture.lib.services.SettingsService;
import capture.lib.util.async.AsyncResult;

import java.util.concurrent.Executor;

/**
 * Helpful functions for data-protection related screens.
 */
public abstract class DataProtectionUtil {
    /**
     * Set the value for the facial grouping, storing it under the deprecated facial recognition setting
     * when the server reports facial recognition as deprecated, and syncs the consent values with the server.
     * The callback is run once this has finished.
     * @param isFacialGrouping The face grouping value to store.
     * @param isNewUser If this is a new-user initializing the settings for the app.
     * @param platformDelegate Provides us the network state.
     * @param settingsService Used for accessing the database information.
     * @param apiClientFactory Used to create the account api clients for getting and updating the consent values.
     * @param dialogDisplayer Displays dialogs to the user.
     * @param executor Used for performing the async operations in the background.
     * @param callback The callback to call when the overlay has completed, on success or failure.
     */
    public static void setFaceGrouping(boolean isFacialGrouping, final boolean isNewUser, final PlatformDelegate platformDelegate,
            final SettingsService settingsService, final ApiClientFactory apiClientFactory, final DialogDisplayer dialogDisplayer,
            final Executor executor, final Runnable callback) {
        // With no connection nothing is stored or sent; the callback still runs, once the error
        // dialog is dismissed, so callers always get it.
        if (platformDelegate.getNetworkConnection() == NetworkConnectionType.NO_CONNECTION) {
            dialogDisplayer.showDialog(null, CaptureStrings.getString("Error_Connection"), DialogDisplayer.Button.Ok, null, null, callback);
            return;
        }
        // For a new user the asked-flag is written first, so it is set even if the server fetch
        // later fails.
        maybeSetHasAskedNewUserAboutFacialGrouping(settingsService, isNewUser)
        .then(input -> {
            // fetch the data protection consent values from the server
            return apiClientFactory.createAccountApiClient().getDataProtectionConsentValues();
        }, executor)
        .then(input -> {
            // store our face-grouping value
            ApiClient.DataProtectionConsentValues dataProtectionConsentValues =
                    (ApiClient.DataProtectionConsentValues)input;
            // Where the face-grouping value goes depends on the server's deprecation flag;
            // getValue() blocks so the write finishes before the next step reads settings.
            settingsService.storeSetting(
                    (dataProtectionConsentValues.isFacialRecognitionDeprecated ?
                            1535L :
                            1530L),
                            Boolean.toString(isFacialGrouping))
                    .getValue();
            // Passed on so the next step can read the same server values without fetching again.
            return dataProtectionConsentValues;
        })
        .then(input -> {
            ApiClient.DataProtectionConsentValues dataProtectionConsentValues =
                    (ApiClient.DataProtectionConsentValues)input;
            // The advanced filtering value comes from the server and is stored only when facial
            // recognition is reported deprecated.
            if (dataProtectionConsentValues.isFacialRecognitionDeprecated) {
                // store our advanced filtering toggle value if deprecated
                settingsService.storeSetting(
                        1536L,
                        Boolean.toString(
                                dataProtectionConsentValues.advancedFilteringAndCategorization))
                        .getValue();
            }
            // store our data protection consent values
            settingsService.storeSettings(
                    1531L, Boolean.toString(dataProtectionConsentValues.helpUsImprove),
                    1532L, Boolean.toString(dataProtectionConsentValues.stayUpToDateEmail),
                    1533L, Boolean.toString(dataProtectionConsentValues.stayUpToDatePushNotification),
                    1534L, Boolean.toString(dataProtectionConsentValues.stayUpToDateSms))
                    .getValue();
            // report whether face recognition is deprecated
            return dataProtectionConsentValues.isFacialRecognitionDeprecated;
        })
        .then(input -> {
            // True means the value went to 1535L, so the old 1530L entry is cleared to leave a
            // single stored face-grouping value.
            if ((Boolean)input) {
                // reset the old face-grouping value if it was set to being deprecated
                return settingsService.clearSetting(1530L);
            }
            return null;
        })
        .then(input -> {
            // Consent values are read back from local settings so the server receives what was
            // just stored, not the fetched copy.
            return settingsService.getDataProtectionConsentValues();
        })
        .snoop((input, error) -> {
            // A failed upload is only logged; the local settings stay as stored.
            try {
                // An earlier step failed: nothing is sent, and the error is logged below.
                if (error != null) {
                    return;
                }
                // send up the data-protection values to the server
                ApiClient.DataProtectionConsentValues dataProtectionConsentValues =
                        (ApiClient.DataProtectionConsentValues)((AsyncResult)input).getValue();
                apiClientFactory.createAccountApiClient().setDataProtectionConsentValues(dataProtectionConsentValues);
            } catch(final Exception ex) {
                Logger.exception(ex, "Failed to update the data protection consent values in the full screen question!");
            }
            finally {
                // Runs in finally so the callback fires whether or not the upload succeeded, and
                // also after a failure in an earlier step, which is logged below.
                if (callback != null) {
                    callback.run();
                }
            }
        }, executor)
        .logException("Failed to finish the facial grouping overlay!");
    }

    // Marks that a new user has been asked about facial grouping.
    private static AsyncResult maybeSetHasAskedNewUserAboutFacialGrouping(SettingsService settingsService, boolean isNewUser) {
        // Existing users get an already-completed result so the chain can start the same way in
        // both cases.
        if (isNewUser) {
            return settingsService.storeSettings(1143L, Boolean.toString(true));
        }
        return AsyncResult.of(null);
    }

    /**
     * Raises the flag to not remind the user about face grouping.
     * @param settingsService Used for accessing the database information.
     * @return Returns an async result used to listen when the settings have been updated.
     */
    public static AsyncResult raiseDoNotRemindMeAboutFaceGroupingFlag(SettingsService settingsService) {
        // Stored as a boolean, unlike the string-encoded booleans in setFaceGrouping.
        return settingsService.storeSetting(1540L, true);
    }
}
