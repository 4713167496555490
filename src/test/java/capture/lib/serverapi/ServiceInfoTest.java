/*
 * Checks what the ServiceInfo constructor derives from its arguments: the Basic authorization
 * header, whose user name depends on the auth type and whose password is the token plus the secret
 * if one is given, and host URLs normalized to https.
 */
package capture.lib.serverapi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

public class ServiceInfoTest {

    /**
     * Expected header value: Basic followed by the Base64 of the UTF-8 credentials, as in HTTP
     * Basic authentication.
     */
    private static String basic(String credentials) {
        return "Basic " + Base64.getEncoder().encodeToString(credentials.getBytes(StandardCharsets.UTF_8));
    }

    @Test
    public void authHeaderNamesTheUserByAuthType() {
        // Auth type 0 with no secret expects user USER and password token; auth type 1 expects
        // FOREIGN+PUBLIC, with token and secret joined by a space; a null token gives no header at
        // all.
        assertEquals(basic("USER:token"),
                new ServiceInfo("key", "a", "t", "v", "s", "d", 0, "token", null).authHeader);
        assertEquals(basic("FOREIGN+PUBLIC:token secret"),
                new ServiceInfo("key", "a", "t", "v", "s", "d", 1, "token", "secret").authHeader);
        assertNull(new ServiceInfo("key", "a", "t", "v", "s", "d", 0, null, null).authHeader);
    }

    @Test
    public void hostsGetHttpsOnce() {
        ServiceInfo info = new ServiceInfo("key", "localhost:8443", "https://t.example", null, "s", "d", 0, "x", null);
        assertEquals("https://localhost:8443", info.appHost);
        assertEquals("https://t.example", info.thumbHost);
        assertNull(info.videoHost);
    }
}
