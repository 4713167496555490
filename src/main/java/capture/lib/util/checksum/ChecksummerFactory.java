package capture.lib.util.checksum;

public interface ChecksummerFactory {
    /**
     * A new checksummer with nothing hashed yet.
     */
    Checksummer createSha1Checksummer();

    /**
     * A checksummer resumed from a state exported by Checksummer.state().
     */
    Checksummer createSha1Checksummer(byte[] state);
}
