/*
 * Fixed aggregation windows, each holding its length in seconds from TimeUtil and printed as
 * hours, minutes and seconds.
 */
package capture.lib.analytics;

import capture.lib.util.TimeUtil;

import java.util.Locale;
import java.util.concurrent.TimeUnit;

/**
 * Encapsulates some predefined aggregate periods and prints them as h:mm:ss.
 */
public enum AggregatePeriod {

  ONE_HOUR(TimeUtil.timeInSeconds(1L, TimeUnit.HOURS)),
  TWELVE_HOURS(TimeUtil.timeInSeconds(12L, TimeUnit.HOURS)),
  ONE_DAY(TimeUtil.timeInSeconds(1L, TimeUnit.DAYS));

  public final double seconds;

  AggregatePeriod(double seconds) {
    this.seconds = seconds;
  }

  @Override public String toString() {
    // Fractional seconds are dropped by the int cast.
    long secs = (int)this.seconds;
    // For 43200 seconds this gives 12:00:00; hours never wrap at a day, so 90000 gives 25:00:00.
    return String.format(Locale.getDefault(), "%d:%02d:%02d", secs / 3600L, (secs % 3600L) / 60L, (secs % 60L));
  }
}
