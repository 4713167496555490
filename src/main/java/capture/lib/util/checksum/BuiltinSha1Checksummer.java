package capture.lib.util.checksum;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * SHA-1 by the platform's MessageDigest: faster, but its state cannot be exported. The
 * constructor throws IllegalStateException where the platform has no SHA-1.
 */
public class BuiltinSha1Checksummer implements Checksummer {
    private final MessageDigest digest;

    public BuiltinSha1Checksummer() {
        try {
            // The name is looked up once per checksummer; the instance is not shared between
            // threads.
            digest = MessageDigest.getInstance("SHA-1");
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    @Override
    public void update(byte[] buffer, int offset, int length) {
        digest.update(buffer, offset, length);
    }

    @Override
    public byte[] finish() {
        // digest() also resets the MessageDigest, so later updates start a new checksum.
        return digest.digest();
    }

    @Override
    public boolean supportsResuming() {
        return false;
    }

    @Override
    public byte[] state() {
        // Callers must check supportsResuming() before asking for the state.
        throw new UnsupportedOperationException("the built-in SHA-1 cannot export its state");
    }
}
