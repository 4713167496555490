/*
 * Checks that a GENERIC_MESSAGE_1 message counts as supported only once both title and primary_cta
 * are present and its card id is non-null.
 */
package capture.lib.dataobject;

import org.junit.Test;

import java.util.HashMap;
import java.util.Map;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

public class FullScreenMessageTest {

    @Test
    public void genericMessageNeedsACardIdAndItsRequiredFields() {
        Map<String, Object> values = new HashMap<>();
        values.put("title", "Hello");
        assertFalse(new FullScreenMessage(FullScreenMessage.Template.GENERIC_MESSAGE_1, "card", values).isSupported());
        // Even an empty map counts as a present primary_cta value.
        values.put("primary_cta", new HashMap<>());
        assertTrue(new FullScreenMessage(FullScreenMessage.Template.GENERIC_MESSAGE_1, "card", values).isSupported());
        // These are the same complete values, but with no card id.
        assertFalse(new FullScreenMessage(FullScreenMessage.Template.GENERIC_MESSAGE_1, null, values).isSupported());
    }
}
