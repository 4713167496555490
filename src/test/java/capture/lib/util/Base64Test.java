/*
 * Checks how the flags of the project's Base64 encoder choose the alphabet, padding and line
 * endings, and that DEFAULT wraps long output at 76 characters.
 */
package capture.lib.util;

import org.junit.Test;

import java.nio.charset.StandardCharsets;

import static org.junit.Assert.assertEquals;

public class Base64Test {

    @Test
    public void flagsFollowAndroidMeanings() {
        // 0xfb 0xff 0x01 encode to +/8B, which uses both characters that differ between the
        // standard and URL-safe alphabets; the lone 0x02 gives Ag plus two padding characters.
        byte[] bytes = {(byte) 0xfb, (byte) 0xff, 0x01, 0x02};
        assertEquals("+/8BAg==", Base64.encodeToString(bytes, Base64.NO_WRAP));
        // 11 = URL_SAFE | NO_WRAP | NO_PADDING, as the album share links use it
        assertEquals("-_8BAg", Base64.encodeToString(bytes, 11));
        // DEFAULT ends even short output with a newline, and CRLF ends it with a carriage return
        // and a newline.
        assertEquals("+/8BAg==\n", Base64.encodeToString(bytes, Base64.DEFAULT));
        assertEquals("+/8BAg==\r\n", Base64.encodeToString(bytes, Base64.CRLF));
    }

    @Test
    public void defaultWrapsLinesAt76Characters() {
        byte[] bytes = new byte[60];
        String encoded = Base64.encodeToString(bytes, Base64.DEFAULT);
        // 60 bytes give 80 characters: 76 on the first line, a newline, the remaining 4, and a
        // final newline, 82 in all.
        assertEquals(76 + 1 + 4 + 1, encoded.length());
        assertEquals('\n', encoded.charAt(76));
        assertEquals("AAAA\n", encoded.substring(77));
        // Empty input gives an empty string, with no trailing newline.
        assertEquals("", Base64.encodeToString("".getBytes(StandardCharsets.UTF_8), Base64.DEFAULT));
    }
}
