/*
 * Holds a 20-byte checksum as two longs and an int. It can be built from 40 hex characters, from
 * 20 raw bytes or from the three parts, and can be turned back into bytes or hex. Equality
 * compares all three parts, while hashing uses only part3. Three fixed values are shared as
 * constants.
 */
package capture.lib;

import capture.lib.util.MiscUtil;
import capture.lib.util.serialize.BinaryBuffer;

public class Checksum {
    public static final Checksum Zero = new Checksum("0000000000000000000000000000000000000000");
    public static final Checksum Bypass = new Checksum("0000000000000000000000000000000000000007");
    public static final Checksum Empty = new Checksum("da39a3ee5e6b4b0d3255bfef95601890afd80709");
    public final int part3;
    public final long part1;
    public final long part2;

    public Checksum(long part1, long part2, int part3) {
        this.part1 = part1;
        this.part2 = part2;
        this.part3 = part3;
    }

    /**
     * Rejects null and any length other than 40. The 40 hex characters decode to 20 bytes, which
     * are read in order as part1 (8 bytes), part2 (8 bytes) and part3 (4 bytes).
     */
    public Checksum(String item) {
        if (item == null) {
            throw new IllegalArgumentException("checksum cannot be null");
        } else if (item.length() != 40) {
            throw new IllegalArgumentException("checksum must be 40 chars long, got: '" + item + "'");
        } else {
            byte[] bytes = MiscUtil.hexStringToByteArray(item);
            BinaryBuffer buffer = new BinaryBuffer(bytes);
            buffer.writePos(bytes.length);
            this.part1 = buffer.getLong();
            this.part2 = buffer.getLong();
            this.part3 = buffer.getInt();
        }
    }

    /**
     * Reads the same layout as the string constructor, but takes the 20 bytes directly; the
     * rejection message shows the bad input as hex.
     */
    public Checksum(byte[] bytes) {
        if (bytes == null) {
            throw new IllegalArgumentException("checksum cannot be null");
        } else if (bytes.length != 20) {
            throw new IllegalArgumentException("checksum must be 20 bytes long, got: '" + MiscUtil.byteArrayToHexString(bytes) + "'");
        } else {
            BinaryBuffer buffer = new BinaryBuffer(bytes);
            buffer.writePos(bytes.length);
            this.part1 = buffer.getLong();
            this.part2 = buffer.getLong();
            this.part3 = buffer.getInt();
        }
    }

    /**
     * Writes the parts in the same order the constructors read them, 8 + 8 + 4 = 20 bytes.
     */
    public byte[] getBytes() {
        BinaryBuffer buffer = new BinaryBuffer(20);
        buffer.putLong(this.part1);
        buffer.putLong(this.part2);
        buffer.putInt(this.part3);
        return buffer.buffer();
    }

    public String toString() {
        return MiscUtil.byteArrayToHexString(getBytes());
    }

    /**
     * Uses only part3. This stays consistent with equals, because equal checksums always share
     * part3.
     */
    public int hashCode() {
        return this.part3;
    }

    public boolean equals(Object o) {
        return o instanceof Checksum && equals((Checksum) o);
    }

    /**
     * A null argument gives false rather than an exception.
     */
    public boolean equals(Checksum other) {
        return other != null && this.part1 == other.part1 && this.part2 == other.part2 && this.part3 == other.part3;
    }
}
