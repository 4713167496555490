/*
 * Defines the named local broadcasts and the string extras each one carries. createIntent builds
 * an intent whose action is the broadcast name and fills every declared extra in order from the
 * given values, using each extra's default when a value is not supplied.
 */
package no.zenvefen.android.safestorage;

import android.content.Intent;
import android.util.Log;

import java.util.Arrays;
import java.util.List;

public class LocalBroadcast {
	@SuppressWarnings("unused")
	private static final String TAG = "LocalBroadcast";

	/** Enum for local broadcast names - names are used in the broadcast intents */
	public enum BroadcastName {
		// fmt=off
		ACTIVITY_CHANGED ("ActivityChanged",
				ExtraName.ACTIVITY, ExtraName.ACTIVITY_MODE, ExtraName.PREVIOUS_ACTIVITY)
		// fmt=on
		;
		
		private final String mName;
		private final ExtraName[] mExtraNames;
		
		/**
		 * The order of extraNames sets which positional value in createIntent goes to which extra.
		 */
		private BroadcastName(String name, ExtraName... extraNames) {
			mName = name;
			mExtraNames = extraNames;
		}
		
		@Override
		public String toString() {
			return mName;
		}
		
		public List<ExtraName> getExtraNames() {
			return Arrays.asList(mExtraNames);
		}
		
		/**
		 * For example, ACTIVITY_CHANGED.createIntent("Main") puts "Main" under Activity, and
		 * ActivityMode and PreviousActivity get their defaults.
		 */
		public Intent createIntent(String... extraValues) {
			Intent ret = new Intent(mName);

			// Surplus values are logged and then ignored, because the loop below runs only over
			// the declared extras.
			if (extraValues.length > mExtraNames.length) {
				Log.w(TAG, "Trying to create a local broadcast intent with more extra values than defined extra fields");
			}
			for (int i = 0; i < mExtraNames.length; i++) {
				ret.putExtra(mExtraNames[i].toString(), i < extraValues.length ? extraValues[i] : mExtraNames[i].getDefaultValue());
			}

			return ret;
		}
	}
	
	/** Enum for extras for the local broadcasts */
	public enum ExtraName {
		// fmt=off
		ACTIVITY ("Activity"),
		ACTIVITY_MODE ("ActivityMode"),
		PREVIOUS_ACTIVITY ("PreviousActivity")
		// fmt=on
		;
		
		private final String mName;
		private final String mDefaultVal;
		
		/**
		 * Delegates to the two-argument form with a fixed default, which every constant here uses.
		 */
		private ExtraName(String name) {
			this(name, "");
		}
		private ExtraName(String name, String defaultVal) {
			mName = name;
			mDefaultVal = defaultVal;
		}
		
		@Override
		public String toString() {
			return mName;
		}
		
		public String getDefaultValue() {
			return mDefaultVal;
		}
	}
}
