/*
 * Checks how DayStatsService restores seven-day success and error counts from their serialized
 * text, shifts them by the days that have passed since the stored timestamp, and keeps its counts
 * when given text it cannot read.
 */
package capture.lib.sync;

import static org.junit.Assert.assertArrayEquals;

import capture.lib.actions.SyncActions;

import org.junit.Test;

public class DayStatsServiceTest {

    @Test
    public void restoredCountsMoveOnByTheDaysPassed() {
        DayStatsService stats = new DayStatsService();
        // Stamps the stats two days before today's epoch seconds, so restoring should shift each
        // seven-day array by two places.
        long twoDaysAgo = (long) stats.calcSecondsSinceEpochForToday() - 2 * 86400;
        // Format used here: timestamp, then seven success counts, then seven error counts, with
        // semicolons between parts and commas between counts.
        stats.setDayStats(twoDaysAgo + ";1,2,3,4,5,6,7;0,0,0,0,0,0,9");
        stats.addResult(0);
        stats.addResult(6);

        SyncActions.UpdateUploadDayStats action = stats.createUpdateAction();
        // Shifting 1..7 left by two gives 3,4,5,6,7,0,0, and addResult(0) adds one to today's last
        // slot; the error 9 moves from slot 6 to slot 4, and addResult(6) adds one error for
        // today.
        assertArrayEquals(new long[]{3, 4, 5, 6, 7, 0, 1}, action.successCounts);
        assertArrayEquals(new long[]{0, 0, 0, 0, 9, 0, 1}, action.errorCounts);
    }

    @Test
    public void unreadableStatsLeaveTheCountsAlone() {
        DayStatsService stats = new DayStatsService();
        stats.addResult(0);
        // Text that does not parse must leave the count from addResult(0) in place, so serializing
        // and restoring still yields it.
        stats.setDayStats("not day stats");

        DayStatsService restored = new DayStatsService();
        restored.setDayStats(stats.serializeDayStats());
        assertArrayEquals(new long[]{0, 0, 0, 0, 0, 0, 1}, restored.createUpdateAction().successCounts);
    }
}
