/*
 * Checks how EventUpsyncer filters a batch of events through the app-settings blacklist and
 * whitelist, posts the rest, and reports the whole batch as finished. delegate() builds proxies:
 * the ApiClient records each posted event's name or throws postFailure, and the
 * AbstractSyncer.Delegate captures the ids and error code passed to batchOperationWasFinished.
 * upsync sends events 10 and 11 with the given settings, after which each test reads postedNames,
 * finishedIds and finishedError.
 */
package capture.lib.sync;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import capture.lib.objectstore.StoredObject;
import capture.lib.objectstore.objects.EventObject;
import capture.lib.serverapi.ApiClient;
import capture.lib.serverapi.ApiClientFactory;
import capture.lib.testplatform.FakeAppSettingsService;
import capture.lib.util.async.CancellationToken;

import com.google.common.collect.ImmutableMap;
import com.google.common.collect.ImmutableSet;

import org.junit.Test;

import java.lang.reflect.Proxy;
import java.net.ProtocolException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class EventUpsyncerTest {
    private final List<String> postedNames = new ArrayList<>();
    /**
     * When set, every ApiClient call throws it before anything is recorded.
     */
    private Exception postFailure;
    private long[] finishedIds;
    /**
     * Starts at -1 and is overwritten with the error code the batch is reported with.
     */
    private int finishedError = -1;

    private AbstractSyncer.Delegate delegate() {
        ApiClient client = (ApiClient) Proxy.newProxyInstance(getClass().getClassLoader(), new Class[]{ApiClient.class}, (p, m, args) -> {
            if (postFailure != null) throw postFailure;
            // Any client method is treated as the post: its first argument must be a list of
            // EventObject, whose names are recorded in order.
            for (Object event : (List<?>) args[0]) postedNames.add(((EventObject) event).name);
            return new ArrayList<>();
        });
        ApiClientFactory factory = (ApiClientFactory) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class[]{ApiClientFactory.class}, (p, m, args) -> client);
        return (AbstractSyncer.Delegate) Proxy.newProxyInstance(getClass().getClassLoader(), new Class[]{AbstractSyncer.Delegate.class}, (p, m, args) -> {
            if (m.getName().equals("getApiClientFactory")) return factory;
            if (m.getName().equals("batchOperationWasFinished")) {
                // Takes the second and third arguments as the finished ids and the error code; the
                // first argument is not inspected.
                finishedIds = (long[]) args[1];
                finishedError = (Integer) args[2];
            }
            return null;
        });
    }

    private static StoredObject event(long id, String name) {
        EventObject.Builder builder = new EventObject.Builder();
        builder.id = id;
        builder.parent = 3L;
        builder.owner = 3L;
        builder.name = name;
        return new EventObject(builder);
    }

    private void upsync(FakeAppSettingsService settings) {
        new EventUpsyncer(delegate(), settings).startBatchOperation(15,
                Arrays.asList(event(10, "photos_viewed"), event(11, "album_opened")), new CancellationToken());
    }

    @Test
    public void blacklistedEventsAreFinishedWithoutBeingPosted() {
        upsync(new FakeAppSettingsService(ImmutableMap.of("backendAnalyticsBlacklist", ImmutableSet.of("album_opened"))));
        // album_opened is blacklisted, so only photos_viewed is posted, yet both ids are reported
        // finished with no error.
        assertEquals(Arrays.asList("photos_viewed"), postedNames);
        assertArrayEquals(new long[]{10, 11}, finishedIds);
        assertEquals(OperationError.ERROR_NONE, finishedError);
    }

    @Test
    public void nonEmptyWhitelistKeepsOnlyItsEvents() {
        upsync(new FakeAppSettingsService(ImmutableMap.of("backendAnalyticsWhitelist", ImmutableSet.of("album_opened"))));
        // A non-empty whitelist turns the selection around: only album_opened is posted.
        assertEquals(Arrays.asList("album_opened"), postedNames);
    }

    @Test
    public void networkFailureIsReportedForTheWholeBatch() {
        // A ProtocolException from the post is expected to be classified as a network failure and
        // reported for both ids.
        postFailure = new ProtocolException("connection reset");
        upsync(new FakeAppSettingsService(ImmutableMap.of()));
        assertArrayEquals(new long[]{10, 11}, finishedIds);
        assertEquals(OperationError.ERROR_NETWORK_FAILURE, finishedError);
    }
}
