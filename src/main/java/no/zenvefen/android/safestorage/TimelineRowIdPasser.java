package no.zenvefen.android.safestorage;

/**
 * Static holder for passing timeline row ids between components
 *
 */
public class TimelineRowIdPasser {

	/** row ids of timeline items */
	public static long[] rowIds;
	
	/** version of the data set the row ids belong to */
	public static long dataVersion;
	
}
