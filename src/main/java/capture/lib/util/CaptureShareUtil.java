package capture.lib.util;

import capture.lib.platform.PlatformDelegate;

import java.nio.ByteBuffer;
import java.util.UUID;

/**
 * Utility to deal with shared albums
 */

public abstract class CaptureShareUtil {
    /**
     * @param albumId album id as a UUID string
     * @return the 16 bytes of the UUID, base64 encoded, used in shortened urls (e.g. https://share.example/a/123456) for sharing albums public
     */
    private static String uuidToBase64(String albumId) {
        UUID uuid = MiscUtil.parseUUID(albumId);
        // 16 bytes: the most significant 8 bytes first, each long written big-endian (ByteBuffer's
        // default order), so the unpadded result is 22 chars.
        ByteBuffer bb = ByteBuffer.wrap(new byte[16]);
        bb.putLong(uuid.getMostSignificantBits());
        bb.putLong(uuid.getLeastSignificantBits());
        return Base64.encodeToString(bb.array(), 11); // no padding and no wrapping, but URL/filename safe
    }

    public static String generateUrlForAlbum(PlatformDelegate pd, UUID uuid) {
        String id = uuidToBase64(uuid.toString());
        return "https://" + (MiscUtil.isNorway(pd) ? "photos-no.example" : "share.example")  + "/a/" + id;
    }

    /** share text and sharing link */
    public static String generateShareTextForAlbum(String name, String shareUrl) {
        // An empty name gives the link alone. For example "Trip" gives "Trip: " followed by the
        // link.
        return name.isEmpty() ? shareUrl : name + ": " + shareUrl;
    }
}
