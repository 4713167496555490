/*
 * Reports card impressions and taps to analytics. maybeTrackCardTypeSeen reports each non-empty
 * card id at most once for as long as the static set lives, and that set is shared by all callers.
 * trackCardTypeClicked maps the numeric card type to an analytics name and reports the tap to the
 * backend. When no card id is given, it also fires a per-type event followed by the generic
 * cardPressed event.
 */
package capture.lib.views.misc;

import capture.lib.analytics.Analytics;
import capture.lib.analytics.CardTypeNames;

import com.google.common.base.Strings;

import java.util.HashSet;
import java.util.Set;

public abstract class CardHelper {
    // Card ids already reported as seen, so each one is tracked only once.
    static Set seenSpamPrevention = new HashSet();

    public static void maybeTrackCardTypeSeen(Analytics analytics, int cardType, String cardId) {
        // Null or empty ids are never tracked. The id is stored before reporting, so a repeat call
        // with the same id does nothing, even with a different card type.
        if (!Strings.isNullOrEmpty(cardId) && !seenSpamPrevention.contains(cardId)) {
            seenSpamPrevention.add(cardId);
            String analyticsName = CardTypeNames.getAnalyticsCardTypeName(cardType);
            analytics.backend().meCardSeen(analyticsName, cardId);
            analytics.backendCardSeen(cardId);
        }
    }

    public static void trackCardTypeClicked(Analytics analytics, int cardType) {
        // Passing null sends every call of this overload down the per-type path.
        trackCardTypeClicked(analytics, cardType, null);
    }

    public static void trackCardTypeClicked(Analytics analytics, int cardType, String cardId) {
        String analyticsName = CardTypeNames.getAnalyticsCardTypeName(cardType);
        // With a card id, the tap goes to the backend together with the generic cardPressed event,
        // and the per-type switch below is skipped.
        if (!Strings.isNullOrEmpty(cardId)) {
            analytics.backend().meCardTap(analyticsName, cardId);
            analytics.backendCardPressed(cardId);
            analytics.cardPressed();
            return;
        } else if (analyticsName != null) {
            analytics.backend().meCardTap(analyticsName);
        }

        switch (cardType) {
            case 2:
                analytics.cardPressedUploadProgress();
                break;
            case 4:
                analytics.cardPressedUploadFinished();
                break;
            case 10:
                analytics.cardPressedUploadImpedimentStorage();
                break;
            case 22:
                analytics.cardPressedUploadImpedimentNoPermission();
                break;
            case 12:
                analytics.cardPressedUploadImpedimentBattery();
                break;
            case 14:
                analytics.cardPressedUploadImpedimentNoWifi();
                break;
            case 16:
                analytics.cardPressedUploadImpedimentNoConnection();
                break;
            case 18:
                analytics.cardPressedUploadImpedimentAutoOff();
                break;
            case 20:
                analytics.cardPressedUploadPreparing();
                break;
            case 110:
                analytics.cardPressedInfoUploadOld();
                break;
            case 108:
                analytics.cardPressedInfoUploadFailure();
                break;

            case 414:
                analytics.cardPressedInfoNewCollectionCard();
                break;
            // Types 402 and 406 share one event.
            case 402:
            case 406:
                analytics.cardPressedRemote();
                break;
            case 121:
                analytics.cardPressedInfoFirstFavoritedPhoto();
                break;
            case 122:
                analytics.cardPressedInfoImportFavoritePhoto();
                break;
            case 116:
                analytics.cardPressedInfoAndroidBatteryOptimizationsWhitelist();
                break;
            case 114:
                analytics.cardPressedBackgroundUploading();
                break;
            case 308:
                analytics.cardPressedAlbumLove();
                break;
            case 306:
                analytics.cardPressedAlbumPhotosAdded();
                break;
            case 304:
                analytics.cardPressedAlbumComment();
                break;
            case 302:
                analytics.cardPressedAlbumJoined();
                break;
            // Unlisted types return here and fire neither a per-type event nor cardPressed. For
            // example, type 2 fires cardPressedUploadProgress and then cardPressed, while type 3
            // fires nothing.
            default:
                return;
        }
        analytics.cardPressed();
    }
}
