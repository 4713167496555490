package capture.lib.util.checksum;

/**
 * SHA-1 by the SHA1 class, whose state can be saved and restored, so it supports resuming.
 */
public class DefaultSha1Checksummer implements Checksummer {
    private final SHA1 sha1 = new SHA1();

    public DefaultSha1Checksummer() {
        // init() must run before any update; the resuming constructor uses init(state) instead.
        sha1.init();
    }

    /**
     * Resumes from a state given by state().
     */
    public DefaultSha1Checksummer(byte[] state) {
        sha1.init(state);
    }

    @Override
    public void update(byte[] buffer, int offset, int length) {
        sha1.update(buffer, offset, length);
    }

    @Override
    public byte[] finish() {
        return sha1.finish();
    }

    @Override
    public boolean supportsResuming() {
        return true;
    }

    @Override
    public byte[] state() {
        // Can be taken mid-stream and later passed to the state constructor to continue from the
        // same point.
        return sha1.saveState();
    }
}
