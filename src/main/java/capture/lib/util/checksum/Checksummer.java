package capture.lib.util.checksum;

/**
 * Incremental SHA-1. A checksummer that supports resuming can export its state and be created
 * again from it.
 */
public interface Checksummer {
    /**
     * Adds buffer[offset, offset + length) to the digest.
     */
    void update(byte[] buffer, int offset, int length);

    /**
     * The 20-byte digest of everything given to update.
     */
    byte[] finish();

    boolean supportsResuming();

    /**
     * The internal state, for ChecksummerFactory.createSha1Checksummer(byte[]); only when
     * supportsResuming.
     */
    byte[] state();
}
