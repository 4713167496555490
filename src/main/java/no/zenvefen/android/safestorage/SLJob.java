package no.zenvefen.android.safestorage;

import java.text.Collator;
import java.util.Comparator;

/**
 * A job (a top folder on the server) as listed by SLApplication.getJobList: its uid and name.
 */
public class SLJob {
	private final String mId;
	private final String mName;

	public SLJob(String id, String name) {
		mId = id;
		mName = name;
	}

	public String getId() {
		return mId;
	}

	public String getName() {
		return mName;
	}

	/**
	 * Sorts jobs by name with the collator of SMLib.getCollator(); a null name sorts first.
	 */
	public static class SLJobComparator implements Comparator<SLJob> {
		/**
		 * One collator per comparator, for the default locale at the time the comparator is made.
		 */
		private Collator mCollator = SMLib.getCollator();

		@Override
		public int compare(SLJob lhs, SLJob rhs) {
			// A null name counts as empty, so it compares equal to a job named "".
			String l = lhs.getName() == null ? "" : lhs.getName();
			String r = rhs.getName() == null ? "" : rhs.getName();
			return mCollator.compare(l, r);
		}
	}
}
