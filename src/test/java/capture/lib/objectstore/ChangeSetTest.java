/*
 * Checks how ChangeSet folds several changes to one object id into a single before/after pair, and
 * how a change counts objects. It also checks when a stored backend card is taken to match a card
 * from the API, which is decided from the date range or id in the last path segment of its action
 * URL. Objects are built through their Builder classes with fixed ids, so separate instances stand
 * for the same object.
 */
package capture.lib.objectstore;

import capture.lib.objectstore.objects.BackendCardObject;
import capture.lib.objectstore.objects.SettingObject;
import capture.lib.serverapi.BackendCard;

import org.junit.Test;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

public class ChangeSetTest {

    /**
     * Every setting built here has parent 1 and id 1000, so separate instances are different
     * versions of one object, differing only in value and the pending-deletion mark.
     */
    private static SettingObject setting(String value, boolean pendingDeletion) {
        SettingObject.Builder builder = new SettingObject.Builder();
        builder.parent = 1L;
        builder.id = 1000L;
        builder.value = value;
        builder.setPendingDeletion(pendingDeletion);
        return new SettingObject(builder);
    }

    @Test
    public void changesToOneObjectMergeToEarliestBeforeAndLatestAfter() {
        SettingObject original = setting("a", false);
        SettingObject second = setting("b", false);
        SettingObject third = setting("c", false);
        ChangeSet changes = new ChangeSet();
        // Change takes the new version first and the old one second: here a→b, then b→c.
        changes.addChange(new ChangeSet.Change(second, original));
        changes.addChange(new ChangeSet.Change(third, second));

        // The merged change keeps the first change's before ("a") and the last change's after
        // ("c"), though size() below still reports 2.
        ChangeSet.Change merged = changes.getChangeForObject(1000L);
        assertSame(original, merged.before);
        assertSame(third, merged.after);
        assertEquals(2, changes.size());
        // Copying the set keeps the same merged Change instance rather than rebuilding it.
        assertSame(merged, new ChangeSet(changes).getChangeForObject(1000L));
    }

    @Test
    public void createdThenDeletedKeepsTheLastChange() {
        SettingObject created = setting("a", false);
        ChangeSet changes = new ChangeSet();
        // A creation (no before) followed by a deletion (no after) leaves the deletion as the
        // stored change, not a merged pair with nothing on either side.
        changes.addChange(new ChangeSet.Change(created, null));
        ChangeSet.Change deletion = new ChangeSet.Change(null, created);
        changes.addChange(deletion);

        assertSame(deletion, changes.getChangeForObject(1000L));
    }

    @Test
    public void pendingDeletionCountsAsAbsent() {
        ChangeSet.Change change = new ChangeSet.Change(setting("a", true), setting("a", false));
        // The after version is only marked pending deletion, but it still counts as gone, so the
        // count goes from 1 to 0 and the diff is -1.
        assertEquals(-1, change.getCountDiff());
    }

    private static BackendCard backendCard(String kind, String lastSegment) {
        // The date range or collection id is the last path segment of this URL, which is
        // URL-encoded into the url parameter of the app-scheme action link.
        String url = "https://app.example/st/4/" + kind + "/" + lastSegment;
        return new BackendCard(Map.of("title", "This week", "seen", false,
                "action_url", "capture-app://" + kind + "?url=" + URLEncoder.encode(url, StandardCharsets.UTF_8)), 0, 100L);
    }

    /**
     * Copies the API card's fields into a stored card object with fixed parent, owner and id, so
     * matching depends on the copied fields only.
     */
    private static BackendCardObject storedCard(BackendCard c) {
        BackendCardObject.Builder builder = new BackendCardObject.Builder();
        builder.parent = 50L;
        builder.owner = 3L;
        builder.id = 60L;
        builder.title = c.title;
        builder.bodyText = c.bodyText;
        builder.actionText = c.actionText;
        builder.actionUrl = c.actionUrl;
        builder.imageUrl = c.imageUrl;
        builder.seenEventName = c.seenEventName;
        builder.actionEventName = c.actionEventName;
        builder.coverColor = c.coverColor;
        return builder.createObject();
    }

    @Test
    public void storedCardMatchesABackendCardWhoseDateRangeOverlaps() {
        // Stored range May 1–7 matches May 5–12, which shares May 5–7, but not May 8–12, which
        // starts the day after it ends.
        BackendCardObject stored = storedCard(backendCard("instants", "2024-05-01--2024-05-07"));

        assertTrue(stored.correspondsToApiObject(backendCard("instants", "2024-05-05--2024-05-12")));
        assertFalse(stored.correspondsToApiObject(backendCard("instants", "2024-05-08--2024-05-12")));
    }

    @Test
    public void collectionIdsThatReadAsOneDateDoNotMatch() {
        // Two different collection ids under the same kind must not be taken as the same card.
        BackendCardObject stored = storedCard(backendCard("collections", "12345678-1234-4abc-8def-0123456789ab"));

        assertFalse(stored.correspondsToApiObject(backendCard("collections", "87654321-4321-4fed-8cba-ba9876543210")));
    }
}
