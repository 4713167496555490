package capture.lib.util;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

/**
 * Generates dates in various formats for displaying to the user.
 *
 */
public abstract class DateUtil {

	/**
	 * Day is set to 1 before the month so that, e.g., a calendar on the 31st moved to February
	 * does not roll over into March.
	 */
	private static String createMonthTitle(Calendar dateHelperCalendar, DateFormat dateFormat, int month) {
		dateHelperCalendar.set(Calendar.DAY_OF_MONTH, 1);
		dateHelperCalendar.set(Calendar.MONTH, month);
		// Lowercased and stripped of periods, so an abbreviated "Jan." becomes "jan".
		return dateFormat.format(dateHelperCalendar.getTime()).toLowerCase(Locale.getDefault()).replaceAll("\\.", "");
	}

	/**
	 * Uses the given date formatter to generate titles for 12 months, starting with January and ending with December.
	 * @param dateHelperCalendar Independent helper calendar that is modified while generating the titles.
	 * @param dateFormat The date formatter used for generating the month titles. Ex. "MMM" would generate "jan", "feb", ect.
	 * @return An array of the 12 month titles.
	 */
	public static String[] getMonthTitles(Calendar dateHelperCalendar, DateFormat dateFormat) {
		String[] monthTitles = new String[12];
		// Indexes 0..11 match Calendar.MONTH values, January through December.
		for (int i = 0; i < 12; i++) {
			monthTitles[i] = createMonthTitle(dateHelperCalendar, dateFormat, i);
		}
		return monthTitles;
	}

	/**
	 * Determine by month-and-year if a trip spans more than a single month.
	 * @param startTime Left date in UTC seconds.
	 * @param endTime Right date in UTC seconds.
	 * @return True if the two dates fall in different months, false if they are in the same month.
	 */
	public static boolean isTripAcrossMonth(double startTime, double endTime) {
		// Formats in the default time zone, so two UTC instants near a month boundary may compare
		// differently per zone.
		DateFormat dateFormat = new SimpleDateFormat("MM/yyyy");
		// The cast applies before multiplying, so fractional seconds are dropped; 1.9 becomes 1000
		// ms.
		return !dateFormat.format(new Date((long)startTime * 1000L)).equals(
				   dateFormat.format(new Date((long)endTime * 1000L)));
	}
}
