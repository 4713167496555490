package capture.lib.sync;

import capture.lib.actions.SyncActions;
import capture.lib.logger.Logger;

import java.util.Arrays;
import java.util.Calendar;

/**
 * Counts upload results per day for the last seven days, oldest first and today last, as the
 * uploads chart shows them. SyncService persists the counts in setting 1410 through
 * serializeDayStats and restores them with setDayStats.
 */
class DayStatsService {
    private static final int DAY_COUNT = 7;

    /**
     * Index 0 is six days ago and index 6 is today.
     */
    private long[] successCounts = new long[DAY_COUNT];
    private long[] errorCounts = new long[DAY_COUNT];
    // Start of the day counted in the last slot, in seconds since the epoch
    private double lastDayStart;

    DayStatsService() {
        // A new service starts with zero counts, with today in the last slot.
        lastDayStart = calcSecondsSinceEpochForToday();
    }

    /**
     * Error code 0 counts as a success, any other code as an error, both on today's slot.
     */
    synchronized void addResult(int errorCode) {
        // Shifting first makes a result after midnight land on the new day.
        updateDays();
        if (errorCode == 0) {
            successCounts[DAY_COUNT - 1]++;
        } else {
            errorCounts[DAY_COUNT - 1]++;
        }
    }

    /**
     * Start of the current local day, in seconds since the epoch.
     */
    double calcSecondsSinceEpochForToday() {
        Calendar calendar = Calendar.getInstance();
        calendar.set(Calendar.HOUR_OF_DAY, 0);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        return calendar.getTimeInMillis() / 1000.0;
    }

    /**
     * Moves the counts back by the number of days passed since the last slot's day, so the last
     * slot is today again. Days are rounded, so a daylight saving change still counts as one day.
     */
    synchronized void updateDays() {
        double today = calcSecondsSinceEpochForToday();
        // Rounding absorbs daylight saving: an 82800 s day gives 0.96 and a 90000 s day gives
        // 1.04, both round to 1.
        long days = Math.round((today - lastDayStart) / 86400.0);
        // Zero days, or a negative count from a clock set back, leaves the counts and lastDayStart
        // unchanged.
        if (days <= 0) {
            return;
        }
        successCounts = shift(successCounts, days);
        errorCounts = shift(errorCounts, days);
        lastDayStart = today;
    }

    private static long[] shift(long[] counts, long days) {
        long[] shifted = new long[DAY_COUNT];
        // Slot i takes slot i + days, and the newest days slots stay 0. For days = 2, slots 0..4
        // take old slots 2..6 and slots 5..6 become 0. Seven or more days clears everything.
        for (int i = 0; i + days < DAY_COUNT; ++i) {
            shifted[i] = counts[(int) (i + days)];
        }
        return shifted;
    }

    synchronized SyncActions.UpdateUploadDayStats createUpdateAction() {
        // Copies, so the action does not share arrays that later results change.
        return new SyncActions.UpdateUploadDayStats(successCounts.clone(), errorCounts.clone());
    }

    /**
     * Format: "dayStart;s0,...,s6;e0,...,e6", with the day start in seconds since the epoch.
     */
    synchronized String serializeDayStats() {
        // For example the counts part reads "0,0,0,0,0,1,3;0,0,0,0,0,0,1". The day start is
        // truncated to whole seconds.
        return (long) lastDayStart + ";" + join(successCounts) + ";" + join(errorCounts);
    }

    private static String join(long[] counts) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < counts.length; ++i) {
            if (i > 0) {
                sb.append(',');
            }
            sb.append(counts[i]);
        }
        return sb.toString();
    }

    /**
     * Restores counts written by serializeDayStats and moves them on to today. A value that can't
     * be read is logged and leaves the current counts in place.
     */
    synchronized void setDayStats(String serialized) {
        try {
            // Every part is parsed before any field is assigned, so a bad value leaves all three
            // fields as they were. Missing parts and a null string throw RuntimeExceptions that
            // are caught here.
            String[] parts = serialized.split(";");
            long[] successes = parse(parts[1]);
            long[] errors = parse(parts[2]);
            lastDayStart = Long.parseLong(parts[0]);
            successCounts = successes;
            errorCounts = errors;
        } catch (RuntimeException e) {
            Logger.error("Could not read day stats: " + serialized);
            return;
        }
        // Outside the try: the restored day may be days old, so the counts shift on to today.
        updateDays();
    }

    private static long[] parse(String counts) {
        long[] parsed = Arrays.stream(counts.split(",")).mapToLong(Long::parseLong).toArray();
        // Exactly seven counts are required; a string with six is rejected.
        if (parsed.length != DAY_COUNT) {
            throw new IllegalArgumentException("expected " + DAY_COUNT + " day counts");
        }
        return parsed;
    }
}
