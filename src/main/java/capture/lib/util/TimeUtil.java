package capture.lib.util;

import capture.lib.CaptureStrings;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;
import java.util.concurrent.TimeUnit;

/**
 * Time helpers. Timestamps are seconds since the epoch, held as doubles, unless a name says
 * otherwise.
 */
public final class TimeUtil {
    private static final double MINUTE = 60;
    private static final double HOUR = 60 * MINUTE;
    private static final double DAY = 24 * HOUR;

    private TimeUtil() {
    }

    public static double currentTimeSeconds() {
        return System.currentTimeMillis() / 1000.0;
    }

    public static long currentTimeInSecondsAsLong() {
        return System.currentTimeMillis() / 1000;
    }

    /**
     * Seconds to milliseconds.
     */
    public static long timeInMillis(double seconds) {
        // Rounds to the nearest millisecond: 2.0004 seconds gives 2000.
        return Math.round(seconds * 1000);
    }

    /**
     * Milliseconds to seconds.
     */
    public static double timeInSeconds(long millis) {
        return millis / 1000.0;
    }

    /**
     * Whole seconds, rounded down.
     */
    public static long timeInSeconds(double seconds) {
        // floor rather than a cast, so -1.5 gives -2, not -1.
        return (long) Math.floor(seconds);
    }

    /**
     * The duration in seconds.
     */
    public static double timeInSeconds(long duration, TimeUnit unit) {
        // toMillis truncates first, so 1500 microseconds gives 0.001 seconds.
        return unit.toMillis(duration) / 1000.0;
    }

    /**
     * Days from the timestamp to now.
     */
    public static double daysAgo(double timestamp) {
        return (currentTimeSeconds() - timestamp) / DAY;
    }

    /**
     * Whole calendar years from the timestamp's year to this year.
     */
    public static int yearsAgo(double timestamp) {
        // Counts calendar years only, so a timestamp on the last day of last year gives 1.
        return Calendar.getInstance().get(Calendar.YEAR) - getYear(timestamp);
    }

    /**
     * Calendar year of the timestamp in the local time zone.
     */
    public static int getYear(double timestamp) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(timeInMillis(timestamp));
        return calendar.get(Calendar.YEAR);
    }

    /**
     * True when both times (milliseconds) fall on the same local calendar day.
     */
    public static boolean areTimestampsSameDay(long millis1, long millis2) {
        Calendar c1 = Calendar.getInstance();
        c1.setTimeInMillis(millis1);
        Calendar c2 = Calendar.getInstance();
        c2.setTimeInMillis(millis2);
        return c1.get(Calendar.YEAR) == c2.get(Calendar.YEAR)
                && c1.get(Calendar.DAY_OF_YEAR) == c2.get(Calendar.DAY_OF_YEAR);
    }

    /**
     * How long before now the timestamp was: "a few seconds ago", "5 minutes ago", ... up to
     * days, then the date. Prepositioned picks the forms that follow a preposition ("on 3 March").
     */
    public static String getDateLabel(double timestamp, double now, boolean prepositioned) {
        String prefix = prepositioned ? "Generic_Time_Prepositioned_" : "Generic_Time_";
        // A timestamp after now counts as zero elapsed, so it reads as "a few seconds ago".
        double elapsed = Math.max(0, now - timestamp);
        if (elapsed < MINUTE) {
            return CaptureStrings.getString(prefix + "AFewSecondsAgo");
        } else if (elapsed < HOUR) {
            // Counts are truncated: 119 seconds gives 1 minute, and 90 minutes gives 1 hour.
            return CaptureStrings.getMaybePlural((long) (elapsed / MINUTE), prefix + "MinuteAgo", prefix + "MinutesAgo");
        } else if (elapsed < DAY) {
            return CaptureStrings.getMaybePlural((long) (elapsed / HOUR), prefix + "HourAgo", prefix + "HoursAgo");
        } else if (elapsed < 7 * DAY) {
            return CaptureStrings.getMaybePlural((long) (elapsed / DAY), prefix + "DayAgo", prefix + "DaysAgo");
        }
        // Seven days or more shows the date, in the default locale and time zone.
        String date = DateFormat.getDateInstance(DateFormat.MEDIUM).format(new Date(timeInMillis(timestamp)));
        return CaptureStrings.formatString(prefix + "OnDate", date);
    }

    /**
     * The date label of the timestamp relative to now.
     */
    public static String getTimeStampedLabel(double timestamp) {
        return getDateLabel(timestamp, currentTimeSeconds(), true);
    }

    /**
     * Parses an EXIF date ("yyyy:MM:dd HH:mm:ss", local time); returns 0 when it cannot.
     */
    public static double getEpochTimeInSecondsFromExifDateFormat(String exifDate) {
        if (exifDate == null) {
            return 0;
        }
        try {
            // A new format is made per call because SimpleDateFormat is not thread-safe. Locale.US
            // keeps the parse independent of the device locale.
            SimpleDateFormat format = new SimpleDateFormat("yyyy:MM:dd HH:mm:ss", Locale.US);
            // parse reads from the start and ignores trailing text. It is lenient, so out-of-range
            // fields roll over instead of failing.
            return format.parse(exifDate.trim()).getTime() / 1000.0;
        } catch (ParseException e) {
            return 0;
        }
    }

    /**
     * ISO 8601 in UTC of a time in milliseconds, e.g. "2024-03-01T12:00:00.000Z".
     */
    public static String getIsoTimestamp(long millis) {
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US);
        // The literal 'Z' in the pattern is true only because the zone is forced to UTC.
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return format.format(new Date(millis));
    }
}
