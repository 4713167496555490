package capture.lib.util;

/**
 * Decides how a selection can be shared: as attached files, as a link, or either.
 */
public final class ShareMediaUtil {
    public enum ShareType {
        Attachment,
        Link,
        Both
    }

    /**
     * Above this total size the files are only shared as a link.
     */
    static final long MAX_ATTACHMENT_BYTES = 100L * 1024 * 1024;
    /**
     * Above this many files the files are only shared as a link.
     */
    static final int MAX_ATTACHMENT_COUNT = 25;

    private ShareMediaUtil() {
    }

    /**
     * Link for selections too large to attach; Both otherwise.
     */
    public static ShareType getShareType(long totalBytes, int fileCount) {
        // Exactly 100 MB or exactly 25 files still allow attachment. Attachment is never returned
        // here, only Link or Both.
        if (totalBytes > MAX_ATTACHMENT_BYTES || fileCount > MAX_ATTACHMENT_COUNT) {
            return ShareType.Link;
        }
        return ShareType.Both;
    }
}
