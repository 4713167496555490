/*
 * Checks the SHA-1 checksummers and ChecksumUtil.checksumStream: both Checksummer implementations
 * give the same digest, a DefaultSha1Checksummer can be resumed from a state saved partway
 * through, and stream checksumming handles empty input and a token that is already cancelled.
 */
package capture.lib.util.checksum;

import capture.lib.Checksum;
import capture.lib.util.async.CancellationToken;

import org.junit.Test;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.util.Random;
import java.util.concurrent.CancellationException;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

public class ChecksummerTest {

    /**
     * Feeds all of data in one update, then finishes.
     */
    private static byte[] sha1(Checksummer checksummer, byte[] data) {
        checksummer.update(data, 0, data.length);
        return checksummer.finish();
    }

    @Test
    public void bothChecksummersGiveTheStandardDigest() {
        byte[] abc = "abc".getBytes(StandardCharsets.US_ASCII);
        // The expected digest is given as 40 hex characters, and toString is expected to give the
        // same text back.
        Checksum expected = new Checksum("a9993e364706816aba3e25717850c26c9cd0d89d");
        assertEquals(expected, new Checksum(sha1(new DefaultSha1Checksummer(), abc)));
        assertEquals(expected, new Checksum(sha1(new BuiltinSha1Checksummer(), abc)));
        assertEquals("a9993e364706816aba3e25717850c26c9cd0d89d", expected.toString());
    }

    @Test
    public void resumedChecksumMatchesOneRun() {
        // 200,001 bytes split at 70,013, which is not a multiple of the 64-byte SHA-1 block size,
        // so resuming has to work in the middle of a block.
        byte[] data = new byte[200_001];
        // A fixed seed keeps the data the same on every run.
        new Random(1).nextBytes(data);
        DefaultSha1Checksummer first = new DefaultSha1Checksummer();
        first.update(data, 0, 70_013);
        DefaultSha1Checksummer resumed = new DefaultSha1Checksummer(first.state());
        resumed.update(data, 70_013, data.length - 70_013);

        // Compared with the builtin checksummer run over all the bytes at once.
        assertArrayEquals(sha1(new BuiltinSha1Checksummer(), data), resumed.finish());
    }

    @Test
    public void streamChecksumCountsBytes() throws Exception {
        ChecksummerFactory factory = new ChecksummerFactory() {
            public Checksummer createSha1Checksummer() {
                return new DefaultSha1Checksummer();
            }

            public Checksummer createSha1Checksummer(byte[] state) {
                return new DefaultSha1Checksummer(state);
            }
        };
        // An empty stream gives Checksum.Empty and a size of 0.
        ChecksumUtil.ChecksumResult empty = ChecksumUtil.checksumStream(new ByteArrayInputStream(new byte[0]), factory, CancellationToken.none);
        assertEquals(Checksum.Empty, empty.checksum);
        assertEquals(0, empty.fileSize);

        CancellationToken ct = new CancellationToken();
        // The token is cancelled before the call, so checksumStream is expected to throw
        // CancellationException instead of returning.
        ct.cancel();
        try {
            ChecksumUtil.checksumStream(new ByteArrayInputStream(new byte[10]), factory, ct);
            throw new AssertionError("expected cancellation");
        } catch (CancellationException expected) {
            // expected
        }
    }
}
