/*
 * Maps an integer card type to the name used for it in analytics; a code that no case lists yields
 * null.
 */
package capture.lib.analytics;

/**
 * Declared abstract with only a static method, so it is not instantiated directly; callers use
 * getAnalyticsCardTypeName statically.
 */
public abstract class CardTypeNames {

    /**
     * Each case sets result and breaks, so each listed code returns exactly one name; the order of
     * cases is irrelevant because the switch matches exact values, as with 504 appearing before
     * 502.
     */
    public static String getAnalyticsCardTypeName(int cardType) {
        String result = null;
        // Any code without its own case here reports as null, so a new card type has to be added
        // as a case to get a name.
        switch (cardType) {
            case 2:
                result = "upload_status_progress";
                break;
            case 4:
                result = "upload_status_finished";
                break;
            case 5:
                result = "upload_in_background";
                break;
            case 10:
                result = "upload_status_impediment_storage";
                break;
            case 12:
                result = "upload_status_impediment_battery";
                break;
            case 14:
                result = "upload_status_impediment_no_wifi";
                break;
            case 16:
                result = "upload_status_impediment_no_connection";
                break;
            case 18:
                result = "upload_status_impediment_auto_off";
                break;
            case 20:
                result = "upload_status_preparing";
                break;
            case 22:
                result = "upload_status_impediment_no_permission";
                break;
            // Codes from 113 to 127 are not contiguous: 115 and 121 have no case and return null.
            case 113:
                result = "info_icloud_issue";
                break;
            case 114:
                result = "info_background_uploading";
                break;
            case 504:
                result = "download_finished";
                break;
            case 502:
                result = "download_progress";
                break;
            case 506:
                result = "download_with_error";
                break;
            case 302:
                result = "album_joined";
                break;
            case 304:
                result = "album_comment";
                break;
            case 306:
                result = "album_photos_added";
                break;
            case 308:
                result = "album_love";
                break;
            case 122:
                result = "info_import_favorite_photos";
                break;
            case 116:
                result = "info_android_battery_optimizations_whitelist";
                break;
            case 124:
                result = "info_android_permission_auto_reset";
                break;
            // Several codes share one name: 401, 402 and 406 all return other.
            case 401:
            case 402:
            case 406:
                result = "other";
                break;
            // Likewise 403, 404 and 405 all give service_message.
            case 403:
            case 404:
            case 405:
                result = "service_message";
                break;
            // Both 411 and 412 give backend.
            case 411:
            case 412:
                result = "backend";
                break;
            case 414:
                result = "collections";
                break;
            case 120:
                result = "info_celebrate_location_based_uploading";
                break;
            case 117:
                result = "info_service_status";
                break;
            case 123:
                result = "info_celebrate_photos_permissions";
                break;
            case 118:
                result = "info_buy_storage";
                break;
            case 127:
                result = "try_facial_grouping";
                break;
            case 125:
                result = "info_deleting_photos";
                break;
            case 126:
                result = "info_full_resolution_backup";
                break;
            case 410:
                result = "upload_tip";
                break;
            case 119:
                result = "info_optimize_upload_speed";
                break;
            // Unlisted codes, for example 3 or 121, end here and leave result null, so callers
            // must handle a null name.
            default:
                break;
        }
        return result;
    }
}
