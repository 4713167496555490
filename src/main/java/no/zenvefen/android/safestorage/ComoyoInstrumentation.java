package no.zenvefen.android.safestorage;

import android.app.Activity;
import android.content.Context;
import android.util.Log;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The app's usage instrumentation (the Kissmetrics events: actions, screens, activities, uploads
 * and video). No Kissmetrics library is part of the build, so the events go to the log only, and,
 * when "log Kissmetrics to web" is set in the settings, to the same web log as LocalyticsHelper.
 */
public class ComoyoInstrumentation {
	private static final String TAG = "ComoyoInstrumentation";

	/**
	 * One per process (SLApplication.getInstrumentation); holds the identity that every event is
	 * sent with.
	 */
	public static class Helper {
		private final SLApplication mApp;
		/**
		 * A LinkedHashMap, so the identity prints in the order its fields were first set.
		 */
		private final Map<String, String> mIdentity = new LinkedHashMap<String, String>();
		private boolean mLogToWeb;
		private String mLogToWebId;

		public Helper(Context context) {
			// The context must belong to SLApplication; any other application class throws
			// ClassCastException.
			mApp = (SLApplication) context.getApplicationContext();
			updateLogToWebSettings();
		}

		public void setUserid(String userid) {
			setIdentity("userid", userid);
		}

		public void setEmail(String email) {
			setIdentity("email", email);
		}

		public void setMsisdn(String msisdn) {
			setIdentity("msisdn", msisdn);
		}

		public void setCountryCode(String countryCode) {
			setIdentity("country_code", countryCode);
		}

		/**
		 * Ties the events sent so far under this device's identity to the server's Kissmetrics id.
		 */
		public void newKissmetricsAlias(String kissmetricsId) {
			setIdentity("alias", kissmetricsId);
		}

		/**
		 * A null value removes the field, so later events no longer carry it.
		 */
		private synchronized void setIdentity(String name, String value) {
			if (value == null) {
				mIdentity.remove(name);
			} else {
				mIdentity.put(name, value);
			}
		}

		public void sendActionEvent(String action) {
			send("action", action);
		}

		public void sendScreenEvent(String screen) {
			send("screen", screen);
		}

		public void sendActivityEvent(String event, Activity activity) {
			send(event, activity.getClass().getSimpleName());
		}

		public void sendUploadEvent(int uploadType, String fileExtension) {
			send("upload", "type " + uploadType + ", extension " + fileExtension);
		}

		public void sendVideoEvent(String event, String selectedQuality, String quality) {
			send("video", event + ", selected quality " + selectedQuality + ", quality " + quality);
		}

		private synchronized void send(String kind, String value) {
			// The identity is appended in Map.toString form, e.g. "screen: home {userid=42}".
			String msg = kind + ": " + value + " " + mIdentity;
			Log.d(TAG, msg);
			// Read only in updateLogToWebSettings, so a settings change takes effect only after
			// that is called.
			if (mLogToWeb) {
				LocalyticsHelper.logToWeb(msg, getLogToWebUrl());
			}
		}

		public synchronized void updateLogToWebSettings() {
			mLogToWeb = mApp.shouldLogKissmetricsToWeb();
			mLogToWebId = mApp.getLogToWebId();
		}

		public String getLogToWebUrl() {
			// The id is appended directly with no separator; a null id gives the text "null".
			return "http://kissmetrics.example/km" + mLogToWebId;
		}
	}
}
