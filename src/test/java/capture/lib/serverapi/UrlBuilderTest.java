/*
 * Checks how UrlBuilder appends query parameters to a URL that already has one, how bit flags are
 * written, and that a value containing & stays a single parameter.
 */
package capture.lib.serverapi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

public class UrlBuilderTest {

    @Test
    public void flagsGoOutAsOneOrZeroAndValuesStayOneParameter() {
        // Flag value 5 is binary 101: bit 1 is set and bit 2 is not, so allow_comments should go
        // out as 1 and allow_uploads as 0.
        UrlBuilder builder = new UrlBuilder().init("https://a.example/st/4/jobs?public=1")
                .param("name", "Summer & friends")
                .paramFlag("allow_comments", 5, 1)
                .paramFlag("allow_uploads", 5, 2);

        Set<String> query = new HashSet<>(Arrays.asList(builder.getUrl().getQuery().split("&")));
        // Four parameters: public, name and the two flags; if the & in the name were left raw,
        // splitting on & would give five parts.
        assertEquals(4, query.size());
        assertTrue(query.contains("allow_comments=1"));
        assertTrue(query.contains("allow_uploads=0"));
        // get returns the value as it was given, not its encoded form.
        assertEquals("Summer & friends", builder.get("name"));
    }
}
