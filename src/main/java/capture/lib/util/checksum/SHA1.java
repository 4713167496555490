/*
 * Computes SHA-1 digests incrementally over a byte stream. init() loads the starting chaining
 * words, the update overloads pack bytes into a 64-byte block and call transform() each time the
 * block fills, and finish() appends the padding and the bit length and returns the 20-byte digest.
 * All methods share the fields state, block, count and blockIndex, so an instance holds one
 * message in progress and calls must run init(), then any updates, then finish(). saveState() and
 * init(byte[]) snapshot and restore that progress so hashing can resume later with the same
 * result.
 */
package capture.lib.util.checksum;

import capture.lib.util.serialize.BinaryBuffer;

/**
 * Call init() before the first update: a fresh instance starts with all-zero chaining words, not
 * the SHA-1 starting values, and would produce a different digest.
 */
public final class SHA1 {
    /**
     * The five 32-bit chaining words. transform() adds each block's result into them, and finish()
     * serialises them big-endian as the digest.
     */
    private final int[] state = new int[5];
    /**
     * Sixteen words holding the current 64-byte block. update packs byte n into word n/4 with the
     * lowest-addressed byte in the low bits, and transform() byte-swaps the words before use.
     * After a transform the words hold expanded schedule values, not zeros, which is why update
     * clears each byte slot before writing it.
     */
    private int[] block = new int[16];
    /**
     * Total message length in bits, 8 per byte. Long arithmetic wraps modulo 2^64, which matches
     * the width of the length field finish() appends.
     */
    private long count;
    /**
     * Number of bytes already in the current block, from 0 to 63. It returns to 0 as soon as a
     * transform consumes a full block.
     */
    private int blockIndex;

    /**
     * Serialises the full hashing progress in a fixed order: 5 state ints, the count long, 16
     * block ints and blockIndex, which is 20 + 8 + 64 + 4 = 96 bytes. That fits the 128-byte
     * buffer.
     */
    public byte[] saveState() {
        BinaryBuffer buf = new BinaryBuffer(128);

        for (int i = 0; i < state.length; i++)
            buf.putInt(state[i]);

        buf.putLong(count);

        for (int i = 0; i < block.length; ++i)
            buf.putInt(block[i]);

        buf.putInt(blockIndex);

        // Returns only the bytes actually written, so the result is 96 bytes rather than the
        // buffer's capacity.
        return buf.copyWrittenBytes();
    }

    /**
     * Restores progress from a saveState() snapshot. The array must hold at least the 96 bytes in
     * exactly the order saveState() wrote them, because the reads below mirror that order field by
     * field.
     */
    public void init(byte[] saved) {
        BinaryBuffer buf = new BinaryBuffer(saved);
        // Marks the whole saved array as written content before reading it back.
        buf.writePos(saved.length);

        for (int i = 0; i < state.length; i++)
            state[i] = buf.getInt();

        this.count = buf.getLong();

        for (int i = 0; i < block.length; ++i)
            block[i] = buf.getInt();

        this.blockIndex = buf.getInt();
    }

    /**
     * Resets the chaining words to the SHA-1 starting values and zeroes count and blockIndex,
     * which starts a new message. The block words are left as they are, because update clears each
     * byte slot before writing it.
     */
    public void init() {
        state[0] = 0x67452301;
        state[1] = 0xefcdab89;
        state[2] = 0x98badcfe;
        state[3] = 0x10325476;
        state[4] = 0xc3d2e1f0;

        count = 0;
        blockIndex = 0;
    }

    /**
     * Appends one byte. This mirrors the inner step of the array overload but works directly on
     * the fields, and finish() uses it to append the padding.
     */
    public void update(byte x) {
        // Bit offset of this byte inside its word. For example, blockIndex 5 gives (5 & 3) << 3 =
        // 8, so the byte goes into bits 8..15 of block[1].
        final int shift = (blockIndex & 3) << 3;

        count += 8L;
        // Clears the target byte first, because the word may still hold a stale value from an
        // earlier block or schedule expansion, and OR-ing into it would mix old and new bits.
        block[blockIndex >> 2] &= ~(0xff << shift);
        // Masking with 0xff stops a negative byte from sign-extending into the other three bytes.
        // The compound assignment narrows back to int, so shift 24 places the byte in the top
        // eight bits.
        block[blockIndex >> 2] |= ((x & 0xffL) << shift);

        blockIndex++;
        // A full 64-byte block is compressed into state at once, so blockIndex never reaches 64
        // between calls.
        if (blockIndex == 64) {
            transform();
            blockIndex = 0;
        }
    }

    /**
     * Appends length bytes starting at x[offset]. Nothing happens when length is zero or negative.
     * Produces the same state as calling update(byte) for each byte in turn.
     */
    public void update(byte[] x, int offset, int length) {
        // blockIndex is kept in a local during the loop and written back at the end. This works
        // because transform() reads and writes only state and the block array, never blockIndex.
        int xOff = 0, blockIndex = this.blockIndex;
        final int[] block = this.block;

        while (xOff < length) {
            final int shift = (blockIndex & 3) << 3;

            count += 8L;
            block[blockIndex >> 2] &= ~(0xff << shift);
            block[blockIndex >> 2] |= ((x[offset + xOff] & 0xffL) << shift);

            xOff++;
            blockIndex++;
            if (blockIndex == 64) {
                transform();
                blockIndex = 0;
            }
        }

        // Publishes the loop's final block position so later calls continue in the same block.
        this.blockIndex = blockIndex;
    }

    /**
     * Hashes the whole array.
     */
    public void update(byte[] x) {
        update(x, 0, x.length);
    }


    /**
     * Pads the message and returns the digest. The padding goes through update, so the object is
     * left mid-stream, and init() must run before hashing another message.
     */
    public byte[] finish() {
        byte[] digest = new byte[20];
        byte[] bytes = new byte[8];

        // Captures the bit length big-endian before any padding is appended, because the padding
        // updates below also add to count. For example, a 3-byte message gives count 24, so the
        // bytes are seven zeros followed by 0x18.
        for (int i = 0; i < bytes.length; i++)
            bytes[i] = (byte) (((count >>> (((7 - i) << 3))) & 0xffL));
        // The 0x80 byte is a single 1 bit that marks the end of the message data.
        update((byte) 128);
        // Zero-fills up to byte 56 of a block, leaving exactly 8 bytes for the length. For a
        // 55-byte message the 0x80 lands at index 55 and no zeros are added. For a 56-byte message
        // the 0x80 lands at index 56, zeros fill the block to 64 (which triggers a transform), and
        // then 56 more zeros start a second block.
        while (blockIndex != 56)
            update((byte) 0);
        // The eight length bytes fill indices 56..63, so this call always completes a block and
        // runs the final transform.
        update(bytes);

        // Writes each chaining word most significant byte first. For example, i = 5 takes state[1]
        // >> 16, and i = 0 takes state[0] >> 24; the & 0xff drops the bits that the arithmetic
        // shift copies in from the sign bit.
        for (int i = 0; i < digest.length; ++i)
            digest[i] = (byte) ((state[i >> 2] >> ((3 - (i & 3)) << 3)) & 0xff);
        return digest;
    }

    /*
     * 80 unrolled SHA-1 rounds. The first 16 words are byte-swapped in place,
     * the rest of the message schedule is expanded in place into the same 16 words.
     */
    private void transform() {
        // Works on copies a..e of the chaining words. Instead of shifting the five values along
        // after each round, the roles rotate through the variable names, and because 80 is a
        // multiple of 5 they end each block back in their starting positions.
        int a, b, c, d, e, t;
        a = state[0];
        b = state[1];
        c = state[2];
        d = state[3];
        e = state[4];
        final int[] block = this.block;

        {
            // Reverses the byte order of the word so the byte that came first in the input becomes
            // the most significant. For example, 0x44332211 becomes 0x33441122 after swapping
            // bytes within each half, then 0x11223344 after swapping the halves. The result is
            // stored back because the schedule expansion reads these words later.
            t = block[0];
            t = (((t & 0xff00ff00) >>> 8) |
                    ((t & 0x00ff00ff) << 8));
            t = (((t & 0xffff0000) >>> 16) |
                    ((t & 0x0000ffff) << 16));
            block[0] = t;
        }
        // The pattern for every round: add rotl(a, 5), the round function of b, c and d, the
        // schedule word and the round constant into e, then rotate b left by 30. Later rounds
        // apply the same pattern with the names shifted by one position each time.
        e += ((a << 5) | (a >>> 27));
        // Rounds 0 to 19 use the selection function: each bit comes from c where b has a 1 and
        // from d where b has a 0.
        e += (b & c | ~b & d);
        e += t + 0x5a827999;
        // rotl(b, 30) written as two shifts. The unsigned >>> keeps sign bits from entering the
        // low bits.
        b = ((b << 30) | (b >>> 2));

        {
            t = block[1];
            t = (((t & 0x00ff00ff) << 8) |
                    ((t & 0xff00ff00) >>> 8));
            t = (((t & 0x0000ffff) << 16) |
                    ((t & 0xffff0000) >>> 16));
            block[1] = t;
        }
        d += ((e << 5) | (e >>> 27));
        d += (a & b | ~a & c);
        d += t + 0x5a827999;
        a = ((a << 30) | (a >>> 2));

        {
            t = block[2];
            t = (((t & 0x00ff00ff) << 8) |
                    ((t & 0xff00ff00) >>> 8));
            t = (((t & 0x0000ffff) << 16) |
                    ((t & 0xffff0000) >>> 16));
            block[2] = t;
        }
        c += ((d << 5) | (d >>> 27));
        c += (e & a | ~e & b);
        c += t + 0x5a827999;
        e = ((e << 30) | (e >>> 2));

        {
            t = block[3];
            t = (((t & 0x00ff00ff) << 8) |
                    ((t & 0xff00ff00) >>> 8));
            t = (((t & 0x0000ffff) << 16) |
                    ((t & 0xffff0000) >>> 16));
            block[3] = t;
        }
        b += ((c << 5) | (c >>> 27));
        b += (d & e | ~d & a);
        b += t + 0x5a827999;
        d = ((d << 30) | (d >>> 2));

        {
            t = block[4];
            t = (((t & 0x00ff00ff) << 8) |
                    ((t & 0xff00ff00) >>> 8));
            t = (((t & 0x0000ffff) << 16) |
                    ((t & 0xffff0000) >>> 16));
            block[4] = t;
        }
        a += ((b << 5) | (b >>> 27));
        a += (c & d | ~c & e);
        a += t + 0x5a827999;
        c = ((c << 30) | (c >>> 2));

        {
            t = block[5];
            t = (((t & 0x00ff00ff) << 8) |
                    ((t & 0xff00ff00) >>> 8));
            t = (((t & 0x0000ffff) << 16) |
                    ((t & 0xffff0000) >>> 16));
            block[5] = t;
        }
        e += ((a << 5) | (a >>> 27));
        e += (b & c | ~b & d);
        e += t + 0x5a827999;
        b = ((b << 30) | (b >>> 2));

        {
            t = block[6];
            t = (((t & 0x00ff00ff) << 8) |
                    ((t & 0xff00ff00) >>> 8));
            t = (((t & 0x0000ffff) << 16) |
                    ((t & 0xffff0000) >>> 16));
            block[6] = t;
        }
        d += ((e << 5) | (e >>> 27));
        d += (a & b | ~a & c);
        d += t + 0x5a827999;
        a = ((a << 30) | (a >>> 2));

        {
            t = block[7];
            t = (((t & 0x00ff00ff) << 8) |
                    ((t & 0xff00ff00) >>> 8));
            t = (((t & 0x0000ffff) << 16) |
                    ((t & 0xffff0000) >>> 16));
            block[7] = t;
        }
        c += ((d << 5) | (d >>> 27));
        c += (e & a | ~e & b);
        c += t + 0x5a827999;
        e = ((e << 30) | (e >>> 2));

        {
            t = block[8];
            t = (((t & 0x00ff00ff) << 8) |
                    ((t & 0xff00ff00) >>> 8));
            t = (((t & 0x0000ffff) << 16) |
                    ((t & 0xffff0000) >>> 16));
            block[8] = t;
        }
        b += ((c << 5) | (c >>> 27));
        b += (d & e | ~d & a);
        b += t + 0x5a827999;
        d = ((d << 30) | (d >>> 2));

        {
            t = block[9];
            t = (((t & 0x00ff00ff) << 8) |
                    ((t & 0xff00ff00) >>> 8));
            t = (((t & 0x0000ffff) << 16) |
                    ((t & 0xffff0000) >>> 16));
            block[9] = t;
        }
        a += ((b << 5) | (b >>> 27));
        a += (c & d | ~c & e);
        a += t + 0x5a827999;
        c = ((c << 30) | (c >>> 2));

        {
            t = block[10];
            t = (((t & 0x00ff00ff) << 8) |
                    ((t & 0xff00ff00) >>> 8));
            t = (((t & 0x0000ffff) << 16) |
                    ((t & 0xffff0000) >>> 16));
            block[10] = t;
        }
        e += ((a << 5) | (a >>> 27));
        e += (b & c | ~b & d);
        e += t + 0x5a827999;
        b = ((b << 30) | (b >>> 2));

        {
            t = block[11];
            t = (((t & 0x00ff00ff) << 8) |
                    ((t & 0xff00ff00) >>> 8));
            t = (((t & 0x0000ffff) << 16) |
                    ((t & 0xffff0000) >>> 16));
            block[11] = t;
        }
        d += ((e << 5) | (e >>> 27));
        d += (a & b | ~a & c);
        d += t + 0x5a827999;
        a = ((a << 30) | (a >>> 2));

        {
            t = block[12];
            t = (((t & 0x00ff00ff) << 8) |
                    ((t & 0xff00ff00) >>> 8));
            t = (((t & 0x0000ffff) << 16) |
                    ((t & 0xffff0000) >>> 16));
            block[12] = t;
        }
        c += ((d << 5) | (d >>> 27));
        c += (e & a | ~e & b);
        c += t + 0x5a827999;
        e = ((e << 30) | (e >>> 2));

        {
            t = block[13];
            t = (((t & 0x00ff00ff) << 8) |
                    ((t & 0xff00ff00) >>> 8));
            t = (((t & 0x0000ffff) << 16) |
                    ((t & 0xffff0000) >>> 16));
            block[13] = t;
        }
        b += ((c << 5) | (c >>> 27));
        b += (d & e | ~d & a);
        b += t + 0x5a827999;
        d = ((d << 30) | (d >>> 2));

        {
            t = block[14];
            t = (((t & 0x00ff00ff) << 8) |
                    ((t & 0xff00ff00) >>> 8));
            t = (((t & 0x0000ffff) << 16) |
                    ((t & 0xffff0000) >>> 16));
            block[14] = t;
        }
        a += ((b << 5) | (b >>> 27));
        a += (c & d | ~c & e);
        a += t + 0x5a827999;
        c = ((c << 30) | (c >>> 2));

        {
            t = block[15];
            t = (((t & 0x00ff00ff) << 8) |
                    ((t & 0xff00ff00) >>> 8));
            t = (((t & 0x0000ffff) << 16) |
                    ((t & 0xffff0000) >>> 16));
            block[15] = t;
        }
        e += ((a << 5) | (a >>> 27));
        e += (b & c | ~b & d);
        e += t + 0x5a827999;
        b = ((b << 30) | (b >>> 2));
        // From round 16 on, schedule word t is rotl1(W[t-3] ^ W[t-8] ^ W[t-14] ^ W[t-16]), held in
        // a 16-slot ring at index t mod 16. For t = 16 the slot is 0, so t-3, t-8, t-14 and t-16
        // map to slots 13, 8, 2 and 0. The old W[0] is overwritten only after it has been read.
        t = (block[13] ^ block[8] ^ block[2] ^ block[0]);
        // Rotates the XOR result left by one bit, which is the only extra step in the schedule
        // expansion.
        t = (t << 1) | (t >>> 31);
        block[0] = t;
        d += ((e << 5) | (e >>> 27));
        d += (a & b | ~a & c);
        d += t + 0x5a827999;
        a = ((a << 30) | (a >>> 2));
        t = (block[14] ^ block[9] ^ block[3] ^ block[1]);
        t = (t << 1) | (t >>> 31);
        block[1] = t;
        c += ((d << 5) | (d >>> 27));
        c += (e & a | ~e & b);
        c += t + 0x5a827999;
        e = ((e << 30) | (e >>> 2));
        t = (block[15] ^ block[10] ^ block[4] ^ block[2]);
        t = (t << 1) | (t >>> 31);
        block[2] = t;
        b += ((c << 5) | (c >>> 27));
        b += (d & e | ~d & a);
        b += t + 0x5a827999;
        d = ((d << 30) | (d >>> 2));
        t = (block[0] ^ block[11] ^ block[5] ^ block[3]);
        t = (t << 1) | (t >>> 31);
        block[3] = t;
        a += ((b << 5) | (b >>> 27));
        a += (c & d | ~c & e);
        a += t + 0x5a827999;
        c = ((c << 30) | (c >>> 2));
        t = (block[1] ^ block[12] ^ block[6] ^ block[4]);
        t = (t << 1) | (t >>> 31);
        block[4] = t;
        // Round 20 starts the second group of twenty rounds, which uses the parity function b ^ c
        // ^ d with its own round constant.
        e += ((a << 5) | (a >>> 27));
        e += b ^ c ^ d;
        e += t + 0x6ed9eba1;
        b = ((b << 30) | (b >>> 2));
        t = (block[2] ^ block[13] ^ block[7] ^ block[5]);
        t = (t << 1) | (t >>> 31);
        block[5] = t;
        d += ((e << 5) | (e >>> 27));
        d += a ^ b ^ c;
        d += t + 0x6ed9eba1;
        a = ((a << 30) | (a >>> 2));
        t = (block[3] ^ block[14] ^ block[8] ^ block[6]);
        t = (t << 1) | (t >>> 31);
        block[6] = t;
        c += ((d << 5) | (d >>> 27));
        c += e ^ a ^ b;
        c += t + 0x6ed9eba1;
        e = ((e << 30) | (e >>> 2));
        t = (block[4] ^ block[15] ^ block[9] ^ block[7]);
        t = (t << 1) | (t >>> 31);
        block[7] = t;
        b += ((c << 5) | (c >>> 27));
        b += d ^ e ^ a;
        b += t + 0x6ed9eba1;
        d = ((d << 30) | (d >>> 2));
        t = (block[5] ^ block[0] ^ block[10] ^ block[8]);
        t = (t << 1) | (t >>> 31);
        block[8] = t;
        a += ((b << 5) | (b >>> 27));
        a += c ^ d ^ e;
        a += t + 0x6ed9eba1;
        c = ((c << 30) | (c >>> 2));
        t = (block[6] ^ block[1] ^ block[11] ^ block[9]);
        t = (t << 1) | (t >>> 31);
        block[9] = t;
        e += ((a << 5) | (a >>> 27));
        e += b ^ c ^ d;
        e += t + 0x6ed9eba1;
        b = ((b << 30) | (b >>> 2));
        t = (block[7] ^ block[2] ^ block[12] ^ block[10]);
        t = (t << 1) | (t >>> 31);
        block[10] = t;
        d += ((e << 5) | (e >>> 27));
        d += a ^ b ^ c;
        d += t + 0x6ed9eba1;
        a = ((a << 30) | (a >>> 2));
        t = (block[8] ^ block[3] ^ block[13] ^ block[11]);
        t = (t << 1) | (t >>> 31);
        block[11] = t;
        c += ((d << 5) | (d >>> 27));
        c += e ^ a ^ b;
        c += t + 0x6ed9eba1;
        e = ((e << 30) | (e >>> 2));
        t = (block[9] ^ block[4] ^ block[14] ^ block[12]);
        t = (t << 1) | (t >>> 31);
        block[12] = t;
        b += ((c << 5) | (c >>> 27));
        b += d ^ e ^ a;
        b += t + 0x6ed9eba1;
        d = ((d << 30) | (d >>> 2));
        t = (block[10] ^ block[5] ^ block[15] ^ block[13]);
        t = (t << 1) | (t >>> 31);
        block[13] = t;
        a += ((b << 5) | (b >>> 27));
        a += c ^ d ^ e;
        a += t + 0x6ed9eba1;
        c = ((c << 30) | (c >>> 2));
        t = (block[11] ^ block[6] ^ block[0] ^ block[14]);
        t = (t << 1) | (t >>> 31);
        block[14] = t;
        e += ((a << 5) | (a >>> 27));
        e += b ^ c ^ d;
        e += t + 0x6ed9eba1;
        b = ((b << 30) | (b >>> 2));
        t = (block[12] ^ block[7] ^ block[1] ^ block[15]);
        t = (t << 1) | (t >>> 31);
        block[15] = t;
        d += ((e << 5) | (e >>> 27));
        d += a ^ b ^ c;
        d += t + 0x6ed9eba1;
        a = ((a << 30) | (a >>> 2));
        t = (block[13] ^ block[8] ^ block[2] ^ block[0]);
        t = (t << 1) | (t >>> 31);
        block[0] = t;
        c += ((d << 5) | (d >>> 27));
        c += e ^ a ^ b;
        c += t + 0x6ed9eba1;
        e = ((e << 30) | (e >>> 2));
        t = (block[14] ^ block[9] ^ block[3] ^ block[1]);
        t = (t << 1) | (t >>> 31);
        block[1] = t;
        b += ((c << 5) | (c >>> 27));
        b += d ^ e ^ a;
        b += t + 0x6ed9eba1;
        d = ((d << 30) | (d >>> 2));
        t = (block[15] ^ block[10] ^ block[4] ^ block[2]);
        t = (t << 1) | (t >>> 31);
        block[2] = t;
        a += ((b << 5) | (b >>> 27));
        a += c ^ d ^ e;
        a += t + 0x6ed9eba1;
        c = ((c << 30) | (c >>> 2));
        t = (block[0] ^ block[11] ^ block[5] ^ block[3]);
        t = (t << 1) | (t >>> 31);
        block[3] = t;
        e += ((a << 5) | (a >>> 27));
        e += b ^ c ^ d;
        e += t + 0x6ed9eba1;
        b = ((b << 30) | (b >>> 2));
        t = (block[1] ^ block[12] ^ block[6] ^ block[4]);
        t = (t << 1) | (t >>> 31);
        block[4] = t;
        d += ((e << 5) | (e >>> 27));
        d += a ^ b ^ c;
        d += t + 0x6ed9eba1;
        a = ((a << 30) | (a >>> 2));
        t = (block[2] ^ block[13] ^ block[7] ^ block[5]);
        t = (t << 1) | (t >>> 31);
        block[5] = t;
        c += ((d << 5) | (d >>> 27));
        c += e ^ a ^ b;
        c += t + 0x6ed9eba1;
        e = ((e << 30) | (e >>> 2));
        t = (block[3] ^ block[14] ^ block[8] ^ block[6]);
        t = (t << 1) | (t >>> 31);
        block[6] = t;
        b += ((c << 5) | (c >>> 27));
        b += d ^ e ^ a;
        b += t + 0x6ed9eba1;
        d = ((d << 30) | (d >>> 2));
        t = (block[4] ^ block[15] ^ block[9] ^ block[7]);
        t = (t << 1) | (t >>> 31);
        block[7] = t;
        a += ((b << 5) | (b >>> 27));
        a += c ^ d ^ e;
        a += t + 0x6ed9eba1;
        c = ((c << 30) | (c >>> 2));
        t = (block[5] ^ block[0] ^ block[10] ^ block[8]);
        t = (t << 1) | (t >>> 31);
        block[8] = t;
        e += ((a << 5) | (a >>> 27));
        // Rounds 40 to 59 use the majority function: each result bit is the value shared by at
        // least two of b, c and d.
        e += b & c | b & d | c & d;
        e += t + 0x8f1bbcdc;
        b = ((b << 30) | (b >>> 2));
        t = (block[6] ^ block[1] ^ block[11] ^ block[9]);
        t = (t << 1) | (t >>> 31);
        block[9] = t;
        d += ((e << 5) | (e >>> 27));
        d += a & b | a & c | b & c;
        d += t + 0x8f1bbcdc;
        a = ((a << 30) | (a >>> 2));
        t = (block[7] ^ block[2] ^ block[12] ^ block[10]);
        t = (t << 1) | (t >>> 31);
        block[10] = t;
        c += ((d << 5) | (d >>> 27));
        c += e & a | e & b | a & b;
        c += t + 0x8f1bbcdc;
        e = ((e << 30) | (e >>> 2));
        t = (block[8] ^ block[3] ^ block[13] ^ block[11]);
        t = (t << 1) | (t >>> 31);
        block[11] = t;
        b += ((c << 5) | (c >>> 27));
        b += d & e | d & a | e & a;
        b += t + 0x8f1bbcdc;
        d = ((d << 30) | (d >>> 2));
        t = (block[9] ^ block[4] ^ block[14] ^ block[12]);
        t = (t << 1) | (t >>> 31);
        block[12] = t;
        a += ((b << 5) | (b >>> 27));
        a += c & d | c & e | d & e;
        a += t + 0x8f1bbcdc;
        c = ((c << 30) | (c >>> 2));
        t = (block[10] ^ block[5] ^ block[15] ^ block[13]);
        t = (t << 1) | (t >>> 31);
        block[13] = t;
        e += ((a << 5) | (a >>> 27));
        e += b & c | b & d | c & d;
        e += t + 0x8f1bbcdc;
        b = ((b << 30) | (b >>> 2));
        t = (block[11] ^ block[6] ^ block[0] ^ block[14]);
        t = (t << 1) | (t >>> 31);
        block[14] = t;
        d += ((e << 5) | (e >>> 27));
        d += a & b | a & c | b & c;
        d += t + 0x8f1bbcdc;
        a = ((a << 30) | (a >>> 2));
        t = (block[12] ^ block[7] ^ block[1] ^ block[15]);
        t = (t << 1) | (t >>> 31);
        block[15] = t;
        c += ((d << 5) | (d >>> 27));
        c += e & a | e & b | a & b;
        c += t + 0x8f1bbcdc;
        e = ((e << 30) | (e >>> 2));
        t = (block[13] ^ block[8] ^ block[2] ^ block[0]);
        t = (t << 1) | (t >>> 31);
        block[0] = t;
        b += ((c << 5) | (c >>> 27));
        b += d & e | d & a | e & a;
        b += t + 0x8f1bbcdc;
        d = ((d << 30) | (d >>> 2));
        t = (block[14] ^ block[9] ^ block[3] ^ block[1]);
        t = (t << 1) | (t >>> 31);
        block[1] = t;
        a += ((b << 5) | (b >>> 27));
        a += c & d | c & e | d & e;
        a += t + 0x8f1bbcdc;
        c = ((c << 30) | (c >>> 2));
        t = (block[15] ^ block[10] ^ block[4] ^ block[2]);
        t = (t << 1) | (t >>> 31);
        block[2] = t;
        e += ((a << 5) | (a >>> 27));
        e += b & c | b & d | c & d;
        e += t + 0x8f1bbcdc;
        b = ((b << 30) | (b >>> 2));
        t = (block[0] ^ block[11] ^ block[5] ^ block[3]);
        t = (t << 1) | (t >>> 31);
        block[3] = t;
        d += ((e << 5) | (e >>> 27));
        d += a & b | a & c | b & c;
        d += t + 0x8f1bbcdc;
        a = ((a << 30) | (a >>> 2));
        t = (block[1] ^ block[12] ^ block[6] ^ block[4]);
        t = (t << 1) | (t >>> 31);
        block[4] = t;
        c += ((d << 5) | (d >>> 27));
        c += e & a | e & b | a & b;
        c += t + 0x8f1bbcdc;
        e = ((e << 30) | (e >>> 2));
        t = (block[2] ^ block[13] ^ block[7] ^ block[5]);
        t = (t << 1) | (t >>> 31);
        block[5] = t;
        b += ((c << 5) | (c >>> 27));
        b += d & e | d & a | e & a;
        b += t + 0x8f1bbcdc;
        d = ((d << 30) | (d >>> 2));
        t = (block[3] ^ block[14] ^ block[8] ^ block[6]);
        t = (t << 1) | (t >>> 31);
        block[6] = t;
        a += ((b << 5) | (b >>> 27));
        a += c & d | c & e | d & e;
        a += t + 0x8f1bbcdc;
        c = ((c << 30) | (c >>> 2));
        t = (block[4] ^ block[15] ^ block[9] ^ block[7]);
        t = (t << 1) | (t >>> 31);
        block[7] = t;
        e += ((a << 5) | (a >>> 27));
        e += b & c | b & d | c & d;
        e += t + 0x8f1bbcdc;
        b = ((b << 30) | (b >>> 2));
        t = (block[5] ^ block[0] ^ block[10] ^ block[8]);
        t = (t << 1) | (t >>> 31);
        block[8] = t;
        d += ((e << 5) | (e >>> 27));
        d += a & b | a & c | b & c;
        d += t + 0x8f1bbcdc;
        a = ((a << 30) | (a >>> 2));
        t = (block[6] ^ block[1] ^ block[11] ^ block[9]);
        t = (t << 1) | (t >>> 31);
        block[9] = t;
        c += ((d << 5) | (d >>> 27));
        c += e & a | e & b | a & b;
        c += t + 0x8f1bbcdc;
        e = ((e << 30) | (e >>> 2));
        t = (block[7] ^ block[2] ^ block[12] ^ block[10]);
        t = (t << 1) | (t >>> 31);
        block[10] = t;
        b += ((c << 5) | (c >>> 27));
        b += d & e | d & a | e & a;
        b += t + 0x8f1bbcdc;
        d = ((d << 30) | (d >>> 2));
        t = (block[8] ^ block[3] ^ block[13] ^ block[11]);
        t = (t << 1) | (t >>> 31);
        block[11] = t;
        a += ((b << 5) | (b >>> 27));
        a += c & d | c & e | d & e;
        a += t + 0x8f1bbcdc;
        c = ((c << 30) | (c >>> 2));
        t = (block[9] ^ block[4] ^ block[14] ^ block[12]);
        t = (t << 1) | (t >>> 31);
        block[12] = t;
        // Rounds 60 to 79 return to the parity function, with the fourth round constant.
        e += ((a << 5) | (a >>> 27));
        e += b ^ c ^ d;
        e += t + 0xca62c1d6;
        b = ((b << 30) | (b >>> 2));
        t = (block[10] ^ block[5] ^ block[15] ^ block[13]);
        t = (t << 1) | (t >>> 31);
        block[13] = t;
        d += ((e << 5) | (e >>> 27));
        d += a ^ b ^ c;
        d += t + 0xca62c1d6;
        a = ((a << 30) | (a >>> 2));
        t = (block[11] ^ block[6] ^ block[0] ^ block[14]);
        t = (t << 1) | (t >>> 31);
        block[14] = t;
        c += ((d << 5) | (d >>> 27));
        c += e ^ a ^ b;
        c += t + 0xca62c1d6;
        e = ((e << 30) | (e >>> 2));
        t = (block[12] ^ block[7] ^ block[1] ^ block[15]);
        t = (t << 1) | (t >>> 31);
        block[15] = t;
        b += ((c << 5) | (c >>> 27));
        b += d ^ e ^ a;
        b += t + 0xca62c1d6;
        d = ((d << 30) | (d >>> 2));
        t = (block[13] ^ block[8] ^ block[2] ^ block[0]);
        t = (t << 1) | (t >>> 31);
        block[0] = t;
        a += ((b << 5) | (b >>> 27));
        a += c ^ d ^ e;
        a += t + 0xca62c1d6;
        c = ((c << 30) | (c >>> 2));
        t = (block[14] ^ block[9] ^ block[3] ^ block[1]);
        t = (t << 1) | (t >>> 31);
        block[1] = t;
        e += ((a << 5) | (a >>> 27));
        e += b ^ c ^ d;
        e += t + 0xca62c1d6;
        b = ((b << 30) | (b >>> 2));
        t = (block[15] ^ block[10] ^ block[4] ^ block[2]);
        t = (t << 1) | (t >>> 31);
        block[2] = t;
        d += ((e << 5) | (e >>> 27));
        d += a ^ b ^ c;
        d += t + 0xca62c1d6;
        a = ((a << 30) | (a >>> 2));
        t = (block[0] ^ block[11] ^ block[5] ^ block[3]);
        t = (t << 1) | (t >>> 31);
        block[3] = t;
        c += ((d << 5) | (d >>> 27));
        c += e ^ a ^ b;
        c += t + 0xca62c1d6;
        e = ((e << 30) | (e >>> 2));
        t = (block[1] ^ block[12] ^ block[6] ^ block[4]);
        t = (t << 1) | (t >>> 31);
        block[4] = t;
        b += ((c << 5) | (c >>> 27));
        b += d ^ e ^ a;
        b += t + 0xca62c1d6;
        d = ((d << 30) | (d >>> 2));
        t = (block[2] ^ block[13] ^ block[7] ^ block[5]);
        t = (t << 1) | (t >>> 31);
        block[5] = t;
        a += ((b << 5) | (b >>> 27));
        a += c ^ d ^ e;
        a += t + 0xca62c1d6;
        c = ((c << 30) | (c >>> 2));
        t = (block[3] ^ block[14] ^ block[8] ^ block[6]);
        t = (t << 1) | (t >>> 31);
        block[6] = t;
        e += ((a << 5) | (a >>> 27));
        e += b ^ c ^ d;
        e += t + 0xca62c1d6;
        b = ((b << 30) | (b >>> 2));
        t = (block[4] ^ block[15] ^ block[9] ^ block[7]);
        t = (t << 1) | (t >>> 31);
        block[7] = t;
        d += ((e << 5) | (e >>> 27));
        d += a ^ b ^ c;
        d += t + 0xca62c1d6;
        a = ((a << 30) | (a >>> 2));
        t = (block[5] ^ block[0] ^ block[10] ^ block[8]);
        t = (t << 1) | (t >>> 31);
        block[8] = t;
        c += ((d << 5) | (d >>> 27));
        c += e ^ a ^ b;
        c += t + 0xca62c1d6;
        e = ((e << 30) | (e >>> 2));
        t = (block[6] ^ block[1] ^ block[11] ^ block[9]);
        t = (t << 1) | (t >>> 31);
        block[9] = t;
        b += ((c << 5) | (c >>> 27));
        b += d ^ e ^ a;
        b += t + 0xca62c1d6;
        d = ((d << 30) | (d >>> 2));
        t = (block[7] ^ block[2] ^ block[12] ^ block[10]);
        t = (t << 1) | (t >>> 31);
        block[10] = t;
        a += ((b << 5) | (b >>> 27));
        a += c ^ d ^ e;
        a += t + 0xca62c1d6;
        c = ((c << 30) | (c >>> 2));
        t = (block[8] ^ block[3] ^ block[13] ^ block[11]);
        t = (t << 1) | (t >>> 31);
        block[11] = t;
        e += ((a << 5) | (a >>> 27));
        e += b ^ c ^ d;
        e += t + 0xca62c1d6;
        b = ((b << 30) | (b >>> 2));
        t = (block[9] ^ block[4] ^ block[14] ^ block[12]);
        t = (t << 1) | (t >>> 31);
        block[12] = t;
        d += ((e << 5) | (e >>> 27));
        d += a ^ b ^ c;
        d += t + 0xca62c1d6;
        a = ((a << 30) | (a >>> 2));
        t = (block[10] ^ block[5] ^ block[15] ^ block[13]);
        t = (t << 1) | (t >>> 31);
        block[13] = t;
        c += ((d << 5) | (d >>> 27));
        c += e ^ a ^ b;
        c += t + 0xca62c1d6;
        e = ((e << 30) | (e >>> 2));
        t = (block[11] ^ block[6] ^ block[0] ^ block[14]);
        t = (t << 1) | (t >>> 31);
        block[14] = t;
        b += ((c << 5) | (c >>> 27));
        b += d ^ e ^ a;
        b += t + 0xca62c1d6;
        d = ((d << 30) | (d >>> 2));
        t = (block[12] ^ block[7] ^ block[1] ^ block[15]);
        t = (t << 1) | (t >>> 31);
        block[15] = t;
        // Round 79 adds into a, and the rotation of c that would normally end this round is folded
        // into the state update below.
        a += ((b << 5) | (b >>> 27));
        a += c ^ d ^ e;
        a += t + 0xca62c1d6;
        // Adds the block's result into the chaining words modulo 2^32. Since 80 rounds bring the
        // roles back to their starting names, a..e add directly into state[0]..state[4].
        state[0] += a;
        state[1] += b;
        // This applies the rotl(c, 30) that round 79 left out, so state[2] gets the same sum as if
        // the rotation had been done inside the round.
        state[2] = ((c << 30) | (c >>> 2)) + state[2];
        state[3] += d;
        state[4] += e;
    }
}
