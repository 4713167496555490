package capture.lib.objectstore;

import capture.lib.objectstore.objects.SettingObject;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

public class ChangeSetTest {

    /**
     * Every setting shares id 1000, so these are versions of one object.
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
        // Arguments are (after, before).
        changes.addChange(new ChangeSet.Change(second, original));
        changes.addChange(new ChangeSet.Change(third, second));

        ChangeSet.Change merged = changes.getChangeForObject(1000L);
        assertSame(original, merged.before);
        assertSame(third, merged.after);
        // size() reports 2 here, even though both changes concern object 1000.
        assertEquals(2, changes.size());
        // Copying the set keeps the same merged Change instance.
        assertSame(merged, new ChangeSet(changes).getChangeForObject(1000L));
    }

    @Test
    public void createdThenDeletedKeepsTheLastChange() {
        SettingObject created = setting("a", false);
        ChangeSet changes = new ChangeSet();
        changes.addChange(new ChangeSet.Change(created, null));
        ChangeSet.Change deletion = new ChangeSet.Change(null, created);
        // A creation (before null) followed by a deletion (after null) leaves the deletion
        // instance itself.
        changes.addChange(deletion);

        assertSame(deletion, changes.getChangeForObject(1000L));
    }

    @Test
    public void pendingDeletionCountsAsAbsent() {
        ChangeSet.Change change = new ChangeSet.Change(setting("a", true), setting("a", false));
        // After is pending deletion and before is not, so the count drops by 1.
        assertEquals(-1, change.getCountDiff());
    }
}
