/*
 * Unit tests for DeeplinkParser, each parsing one link string and checking the DeeplinkRequest it
 * yields: its destination, its parameters and, for one link, its analytics event. Links it cannot
 * match, including text that is not a URI, yield the shared DeeplinkRequest.none, checked by
 * identity. The last test builds a request, turns it into a URI with getUri and parses that again.
 */
package capture.lib.deeplink;

import capture.lib.util.MiscUtil;

import org.junit.Test;

import java.util.UUID;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

public class DeeplinkParserTest {

    @Test
    public void storyShorthandSubscribesToAlbum() {
        UUID uuid = UUID.fromString("0b7c1c5e-2f0a-4c1e-9f53-3a8f4b1d2e6c");
        DeeplinkRequest request = DeeplinkParser.parse("capture-app://story/" + uuid + "?source=spotlight");
        assertSame(Destination.SUBSCRIBE_TO_ALBUM, request.destination);
        // The album parameter holds the UUID as MiscUtil.encodeUUID encodes it, not the dashed
        // string from the link.
        assertEquals(MiscUtil.encodeUUID(uuid), request.parameters.get("album-uuid"));
        assertEquals("Spotlight album result clicked", request.analyticsEvent);
    }

    @Test
    public void universalLinkUsesAlternativePathAndDropsUnknownParameters() {
        DeeplinkRequest request = DeeplinkParser.parse("https://brand-a.example/deeplink/timeline?timestamp=12.5&foo=bar");
        assertSame(Destination.PHOTOS, request.destination);
        // TIMESTAMP's get returns a Double parsed from "12.5"; the zero delta requires it exactly.
        assertEquals(12.5, (Double) Destination.Param.TIMESTAMP.get(request.parameters), 0.0);
        assertNull(request.parameters.get("foo"));
    }

    @Test
    public void redirectIntentCarriesAnAlbumPath() {
        // The intent value is the percent-encoded path /s/abc, and its last segment becomes the
        // album parameter as it stands.
        DeeplinkRequest request = DeeplinkParser.parse("https://goto.shortlink.example/?intent=%2Fs%2Fabc");
        assertSame(Destination.SUBSCRIBE_TO_ALBUM, request.destination);
        assertEquals("abc", request.parameters.get("album-uuid"));
    }

    @Test
    public void aQueryParameterWithoutValueLeavesTheLinkValid() {
        // The parameter "debug" has no value and must not stop card-id from being read.
        DeeplinkRequest request = DeeplinkParser.parse("capture-app://me?card-id=12&debug");
        assertSame(Destination.ME, request.destination);
        assertEquals("12", Destination.Param.CARD_ID.get(request.parameters));
    }

    @Test
    public void unknownLinksGiveNone() {
        assertSame(DeeplinkRequest.none, DeeplinkParser.parse("capture-app://nowhere"));
        assertSame(DeeplinkRequest.none, DeeplinkParser.parse("https://other.example/a/abc"));
        assertSame(DeeplinkRequest.none, DeeplinkParser.parse("not a uri"));
    }

    @Test
    public void getUriSurvivesSeparatorsInValues() {
        String link = "https://partner-one.example/page?a=1&b=2";
        // The link's own ? and & must be encoded by getUri, or parsing would split them into
        // separate parameters.
        DeeplinkRequest request = DeeplinkRequest.of(Destination.EXTERNAL_WEBVIEW, Destination.Param.EXTERNAL_LINK, link);
        DeeplinkRequest parsed = DeeplinkParser.parse(request.getUri());
        assertSame(Destination.EXTERNAL_WEBVIEW, parsed.destination);
        assertEquals(link, Destination.Param.EXTERNAL_LINK.get(parsed.parameters));
    }
}
