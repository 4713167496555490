package capture.lib.util.checksum;

import capture.lib.Checksum;
import capture.lib.util.async.CancellationToken;

import java.io.IOException;
import java.io.InputStream;

/**
 * Checksums whole streams.
 */
public final class ChecksumUtil {
    private static final int BUFFER_SIZE = 64 * 1024;

    /**
     * The checksum of a stream and the number of bytes read.
     */
    public static final class ChecksumResult {
        public final Checksum checksum;
        public final long fileSize;

        public ChecksumResult(Checksum checksum, long fileSize) {
            this.checksum = checksum;
            this.fileSize = fileSize;
        }
    }

    private ChecksumUtil() {
    }

    /**
     * Reads the stream to its end; the token is checked between reads (CancellationException).
     */
    public static ChecksumResult checksumStream(InputStream in, ChecksummerFactory factory, CancellationToken ct) throws IOException {
        // A fresh checksummer for each stream, so nothing carries over between calls.
        Checksummer checksummer = factory.createSha1Checksummer();
        byte[] buffer = new byte[BUFFER_SIZE];
        long total = 0;
        int read;
        // read gives -1 only at the end; a read of 0 bytes just loops. The stream is left open for
        // the caller.
        while ((read = in.read(buffer)) != -1) {
            // Checked after each read returns, so a blocked read delays cancellation; the partial
            // digest is discarded.
            ct.throwIfCancellationRequested();
            checksummer.update(buffer, 0, read);
            // A long, so streams above 2 GiB are counted correctly.
            total += read;
        }
        return new ChecksumResult(new Checksum(checksummer.finish()), total);
    }
}
