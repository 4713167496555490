package no.zenvefen.android.safestorage;

import android.content.res.AssetManager;
import android.util.Log;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;

/**
 * Lazily created singleton. It loads every file under assets/licenses once, on first access.
 */
public class LicensesManager {
	private static final String TAG = "LicensesManager";
	private static LicensesManager sInstance;

	private static final String LICENSE_DIR = "licenses";
	private boolean mDidLoad;
	private License[] mLicenses;
	private AssetManager mAssets;

	public static LicensesManager getInstance() {
		if (sInstance == null) {
			sInstance = new LicensesManager();
		}
		return sInstance;
	}
	
	/**
	 * @return The asset manager associated with the global application object
	 */
	protected AssetManager getAssets() {
		if (mAssets == null) {
			// Uses the application singleton. If it does not exist yet, this throws
			// NullPointerException, which getLicenseFilenames catches.
			mAssets = SLApplication.getApp().getAssets();
		}
		return mAssets;
	}

	/** Log the number of licenses and the title of each */
	public void logLicenseTitles() {
		License[] licenses = getLicenses();
		Log.d(TAG, "License count: " + licenses.length);
		for (License l : licenses) {
			Log.d(TAG, "License: " + l.getTitle());
		}
	}

	/** @return Array of licenses */
	public License[] getLicenses() {
		if (!mDidLoad) {
			loadLicenses();
		}
		return mLicenses;
	}

	/**
	 * Each file's title is its first non-empty line, trimmed. Files with no such line are skipped.
	 * On an IOException, mDidLoad stays false, so the next call tries again.
	 */
	private void loadLicenses() {
		BufferedReader br = null;
		try {
			ArrayList<License> licenses = new ArrayList<License>();

			for (String filename : getLicenseFilenames()) {
				InputStream is = getAssets().open(LICENSE_DIR + '/' + filename);
				br = new BufferedReader(new InputStreamReader(is));
				String line;
				String title = null;
				StringBuilder text = new StringBuilder();
				while ((line = br.readLine()) != null) {
					if (title == null && !SLUtil.isEmpty(line)) {
						title = line.trim();
					}
					text.append(line + "\n");
				}
				if (title != null) {
					licenses.add(new License(title, text.toString()));
				}
				br.close();
			}

			// mLicenses is only assigned here. If the load failed, getLicenses returns null and
			// getLicenseCount throws.
			mLicenses = licenses.toArray(new License[0]);
			mDidLoad = true;
			
		} catch (IOException e) {
			Log.w(TAG, "Error loading licenses: " + e.getMessage());
			try {
				if (br != null) {
					br.close();
				}
			} catch (IOException ioe) {
				Log.w(TAG, "Error closing reader: " + ioe.getMessage());
			}
		}
	}

	/** @return Array of every file in the assets/licenses directory */
	public String[] getLicenseFilenames() {
		try {
			return getAssets().list(LICENSE_DIR);
		}
		catch (NullPointerException e) {
			// Application context was not created yet
			Log.w(TAG, "App context not created yet");
		}
		catch (IOException e) {
			Log.w(TAG, "IO error while reading licenses directory");
		}
		// Both failure paths return an empty list, which gives a successful load with zero
		// licenses.
		return new String[0];
	}
	
	/** @return The number of licenses */
	public int getLicenseCount() {
		if (!mDidLoad) {
			loadLicenses();
		}
		return mLicenses.length;
	}

	/** Information about each license */
	public static class License {
		private String mTitle;
		private String mText;

		public License(String title, String text) {
			mTitle = title;
			mText = text;
		}

		/** @return Title of the license, the first non-empty line of its file */
		public String getTitle() {
			return mTitle;
		}

		/** @return License text */
		public String getText() {
			return mText;
		}

	}
}
