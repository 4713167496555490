/*
 * Shows the app's settings screen, built from a preference resource, and wires each preference to
 * a listener that opens dialogs, starts the client, uploader or thumbnail services, and records
 * analytics attributes and instrumentation events. A broadcast receiver, registered in onResume
 * and unregistered in onPause, refreshes the used-space and queue summaries and drives the
 * reset-file-tree progress dialog from service broadcasts. Slow work (cache size, cache clearing,
 * file counting) runs on plain threads and posts results back through mHandler to the UI thread.
 * The static showDev flag outlives each instance and decides whether the developer category stays
 * on screen.
 */
package no.zenvefen.android.safestorage;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.DialogInterface.OnClickListener;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.preference.CheckBoxPreference;
import android.preference.EditTextPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.Preference.OnPreferenceChangeListener;
import android.preference.Preference.OnPreferenceClickListener;
import android.preference.PreferenceActivity;
import android.preference.PreferenceCategory;
import android.preference.PreferenceScreen;
import android.text.Html;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.method.LinkMovementMethod;
import android.text.style.ForegroundColorSpan;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.comoyo.capture.R;

/**
 * The whole screen comes from addPreferencesFromResource plus findPreference lookups by key; each
 * lookup in onCreate is dereferenced at once, so every key used here must exist in the settings
 * resource.
 */
public class SettingsActivity extends PreferenceActivity {
	private static final String TAG = "SettingsActivity";

	/**
	 * Boolean intent extra; when true, onCreate sets both showDev and mIsSecretSettings, so the
	 * developer category shows at once and the login-server notice dialog is skipped.
	 */
	public final static String EXTRA_IS_SECRET = "no.zenvefen.android.safestorage.EXTRA_IS_SECRET";
	
	private SLApplication mApplication;
	
	/**
	 * Format string filled with the int progress value from METADATA_UPDATE_STATUS broadcasts.
	 */
	private String mStateTextFormat;
	/**
	 * Created only by the reset-file-tree click; the receiver updates its message and closes it on
	 * GOT_METADATA or on a failed reset.
	 */
	private ProgressDialog mProgressDialog;
	/**
	 * Created on the UI thread in onCreate, so Runnables posted from worker threads run on the UI
	 * thread, where preference summaries can be changed.
	 */
	private Handler mHandler;
	private LocalyticsContext mLocalyticsContext;
	
	private Preference mResetFileTree;
	private Preference mClearCache;
	/**
	 * Per-instance copy of the secret flag, unlike showDev, which persists across instances.
	 */
	private boolean mIsSecretSettings;
	private PreferenceCategory mDevCategory;
	/**
	 * Static, so once unlocked the developer category stays visible in later openings of this
	 * screen for the life of the process; this class only ever sets it to true.
	 */
	private static boolean showDev = false;
	
	// Visibility info
	private IntentFilter mIntentFilter;
	/**
	 * Set in onResume and read in onPause to add this visit's visible time to the application
	 * total.
	 */
	private long mVisibleStart;
	private ComoyoInstrumentation.Helper mInstrumentation;
	
	
	/**
	 * Dispatches on the action string; it only receives between onResume and onPause, so
	 * broadcasts sent while the screen is paused are missed.
	 */
	private BroadcastReceiver mReceiver = new BroadcastReceiver() {
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			Bundle data = intent.getExtras();
			if( action.equals("no.zenvefen.telenor.SLClientService.NOT_CONNECTED_TO_INTERNET")) {
				// A reset that finds no connection ends without GOT_METADATA, so its dialog is
				// closed here.
				if( data != null && data.get("Action") == SLClientBase.Action.RESET_METADATA) {
					SMLib.safeDialogDismiss(mProgressDialog);
					Toast.makeText(SettingsActivity.this, R.string.inadequate_internet_connection, Toast.LENGTH_LONG).show();
				}
			} else if( action.equals("no.zenvefen.telenor.SLClientService.GOT_ACCOUNT_INFO")) {
				// Only a status of "OK" refreshes the summary from the application's stored used
				// and max space.
				String status = data.getString("status");
				if( status.equals("OK")) {
					setUsedSpace();
				}
			} else if( data != null && action.equals("no.zenvefen.telenor.SLUploader.AUTO_UPLOAD_QUEUE_LENGTH")) {
				// Bundle.getInt yields 0 when the extra is missing, which shows as an empty queue.
				int queueLength = data.getInt("no.zenvefen.telenor.SLUploader.EXTRA_QUEUE_LENGTH");
				updateQueueLength(queueLength);
			} else if( action.equals("no.zenvefen.telenor.SLServer.METADATA_UPDATE_STATUS")) {
				// Progress broadcasts can arrive when no reset dialog was ever created, hence the
				// null check.
				if(mProgressDialog != null) {
					int state = data.getInt("no.zenvefen.telenor.SLServer.METADATA_UPDATE_PROGRESS");
					mProgressDialog.setMessage(String.format(mStateTextFormat,state));
				}
			} else if( action.equals("no.zenvefen.telenor.SLClientService.GOT_METADATA")) {
				// Any metadata arrival closes the dialog, whichever request triggered the fetch.
				SMLib.safeDialogDismiss(mProgressDialog);
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		Log.d(TAG,"onCreate started" );
		super.onCreate(savedInstanceState);
		// Must come first: every findPreference call below depends on the inflated hierarchy.
		addPreferencesFromResource(R.layout.settings);
		
		mApplication = (SLApplication)getApplication();
		mInstrumentation = mApplication.getInstrumentation();
		mStateTextFormat = getString(R.string.download_metadata_state_text);
		mHandler = new Handler();
		// Analytics context for this visit; listeners below set attributes on it as the user views
		// or changes things.
		mLocalyticsContext = LocalyticsContext.getSettingsViewed();
		
		// Kept in a field before it may be removed from the screen, so the unlock dialog can add
		// the same category back with its listeners already attached.
		mDevCategory = (PreferenceCategory)findPreference("dev_options");
		
		// Check for secret settings
		Intent intent = getIntent();
		if(intent.getBooleanExtra(EXTRA_IS_SECRET, false)) {
			showDev = true;
			mIsSecretSettings = true;
		}
		
		// Log out 
		Preference logOut = findPreference("logOut");
		String format_text = this.getResources().getString(R.string.logged_in_as);
		// The logged_in_as format receives the visible username.
		logOut.setSummary(String.format(format_text ,mApplication.getVisibleUsername()));
		logOut.setOnPreferenceClickListener(new OnPreferenceClickListener() {
			public boolean onPreferenceClick(Preference preference) {
				logOut();
				return true;
			}
		});
		
		// Used space
		setUsedSpace();


		// Repeated presses on used space unlock the developer options
		findPreference(getString(R.string.usedSpaceKey)).setOnPreferenceClickListener(
				new OnPreferenceClickListener() {
					// mCounter counts presses each less than one second after the previous one;
					// mLastPress starts at 0, so the first press always restarts the count at 1.
					private int mCounter = 0;
					private long mLastPress = 0;
					
					@Override public boolean onPreferenceClick(Preference preference) {
						long now = System.currentTimeMillis();
						// A gap over 1000 ms restarts the run. Example: eight presses 300 ms apart
						// give counts 1 to 8 and the eighth asks; a pause of 1200 ms drops the
						// count back to 1.
						if(now - mLastPress > 1000) {
							mCounter = 1;
						} else {
							mCounter++;
							// Asks on every eighth press of a run (8, 16, ...) and never once
							// showDev is true.
							if(mCounter%8 == 0 && ! showDev) {
								// Ask for showing dev settings.
								AlertDialog.Builder builder = new AlertDialog.Builder(SettingsActivity.this);
								builder.setIcon(android.R.drawable.stat_sys_warning);
								builder.setTitle("Unlock developer/debug options?");
								// Not cancelable, so the user must answer yes or no.
								builder.setCancelable(false);
								builder.setMessage("Using the developer/debug options may cause the " +
										"application to behave unexpectedly or crash. Are you sure you want " +
										"to activate these options?");
								builder.setPositiveButton(android.R.string.yes, new OnClickListener() {
									public void onClick(DialogInterface dialog, int which) {
										// Re-adds the category removed at the end of onCreate;
										// setting showDev keeps it visible for later instances.
										getPreferenceScreen().addPreference(mDevCategory);
										showDev = true;
										scrollToDevSettings();
										dialog.dismiss();
									}
								});
								builder.setNegativeButton(android.R.string.no, new OnClickListener() {
									
									@Override
									public void onClick(DialogInterface dialog, int which) {
										dialog.dismiss();
									}
								});
								builder.show();
							}
						}
						mLastPress = now;
						return true;
					}
			});

		
		// Prepare review alerts
		findPreference(getString(R.string.prepareAlertsKey)).setOnPreferenceClickListener(
				new OnPreferenceClickListener() {
					
					@Override
					public boolean onPreferenceClick(Preference preference) {
						// Prepares rating first, then shows an informational dialog that only
						// needs dismissing.
						mApplication.prepareRating();
						new AlertDialog.Builder(SettingsActivity.this)
							.setTitle("Prepare rate alerts")
							.setMessage("Upload a file to trigger the rate notification. This " +
									"will only work 24 hours after installing this app.")
							.setPositiveButton(android.R.string.ok, new OnClickListener() {
								public void onClick(DialogInterface dialog, int which) {
									dialog.dismiss();
								}
							}).show();
						
						return true;
					}
				});
		
		// Clear cache
		mClearCache = findPreference(getString(R.string.clearCacheKey));
		long usedCache = mApplication.usedCache();
		// A value of -1 is treated as not yet computed, so the summary shows a calculating text
		// until a real size is known.
		if(usedCache == -1) {
			mClearCache.setSummary(R.string.calculating_used_cache);
			new Thread() {
				public void run() {
					// Polls every 500 ms until the size differs from -1; an interrupt is printed
					// and polling simply continues.
					while(mApplication.usedCache() == -1) {
						try {
							Thread.sleep(500);
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
					}
					// The summary is set through mHandler because this loop runs off the UI
					// thread.
					mHandler.post(new Runnable() {
						public void run() {
							mClearCache.setSummary(SLFile.getFormatedSize(mApplication.usedCache()));
						}
					});
				};
			}.start();
		} else {
			mClearCache.setSummary(SLFile.getFormatedSize(usedCache));
		} 
		mClearCache.setOnPreferenceClickListener(new OnPreferenceClickListener() {
			public boolean onPreferenceClick(Preference preference) {
				// The first back press is swallowed and only the second closes the dialog; closing
				// it does not stop the clearing thread.
				final ProgressDialog pd = new ProgressDialog(SettingsActivity.this) {
					private boolean allreadeyPressed = false;

					@Override
					public void onBackPressed() {
						if (allreadeyPressed)
							super.onBackPressed();
						else
							allreadeyPressed = true;
					}
				};
				pd.setProgressStyle(ProgressDialog.STYLE_SPINNER);
				pd.setMessage(getResources().getString(
						R.string.settings_clearing_cache_dialog_text));
				pd.show();

				new Thread() {
					public void run() {
						// Runs off the UI thread; after emptying, the last cached thumb row id
						// goes back to 0.
						mApplication.emptyCache();
						// Reset last updated thumb cache;
						mApplication.setLastCachedThumbRowId(0);
						mHandler.post(new Runnable() {
							public void run() {
								SMLib.safeDialogDismiss(pd);
								mClearCache.setSummary(SLFile.getFormatedSize(mApplication.usedCache()));
								// The dialog is closed and the summary refreshed first; the
								// follow-up dialog is skipped when the activity is finishing,
								// because its window may no longer accept dialogs.
								if (isFinishing()) {
									return;
								}
								String title = "Restart thumbnail downloading";
								String message = "Do you want to restart downloading of all thumbnails " +
										"again?";
								AlertDialog.Builder builder = new AlertDialog.Builder(SettingsActivity.this);
								builder.setTitle(title);
								builder.setMessage(message);
								builder.setPositiveButton(R.string.positive_button, new OnClickListener() {
									public void onClick(DialogInterface dialog, int which) {
										// Yes starts the thumbnail updater service; no just
										// closes.
										startService(new Intent(SettingsActivity.this, PreEmptiveThumbnailCacheUpdater.class));
										dialog.dismiss();
									}
								});
								builder.setNegativeButton(R.string.negative_button, new OnClickListener() {
									public void onClick(DialogInterface dialog, int which) {
										dialog.dismiss();
									}
								});
								builder.show();
							}
						});
					};
				}.start();
				
				return true;
			}
		});
		
		// Reset file tree
		mResetFileTree = findPreference(getString(R.string.resetFileTreeKey));
		mResetFileTree.setOnPreferenceClickListener(new OnPreferenceClickListener() {
			public boolean onPreferenceClick(Preference preference) {
				// Without a connection only a toast is shown: no dialog and no service request.
				if(mApplication.connectionType() == SLApplication.CONNECT_OFF){
					Toast.makeText(SettingsActivity.this, R.string.inadequate_internet_connection, Toast.LENGTH_LONG).show();
				} else {
					// Show progress dialog
					mProgressDialog = new ProgressDialog(SettingsActivity.this);
					// Not cancelable, so only the receiver's GOT_METADATA or no-connection
					// handling closes it.
					mProgressDialog.setCancelable(false);
					mProgressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
					mProgressDialog.setMessage(getResources().getString(
							R.string.setting_resetting_file_tree_dialog_text));
					mProgressDialog.show();
					
					// Reset file tree
					Intent i = new Intent(SettingsActivity.this, SLClientService.class);
					// The same Action value is what the receiver compares against when a
					// no-connection broadcast arrives.
					i.putExtra("Action", SLClientBase.Action.RESET_METADATA);
					SettingsActivity.this.startService(i);
				}
				return true;
			}
		});
		
		// About
		Preference version = findPreference("appVersion");
    	try {
			// If the package lookup throws, the catch below leaves the version summary and its
			// click handler unset.
			final String version_number = getPackageManager().getPackageInfo(getPackageName(), 0 ).versionName;
			version.setSummary(String.format(getResources().getString(R.string.settings_about_summary_text), version_number));
			version.setOnPreferenceClickListener(new OnPreferenceClickListener() {
				public boolean onPreferenceClick(Preference preference) {
					mLocalyticsContext.setAttr(LocalyticsContext.AttrName.ABOUT_VIEWED, true);
					AlertDialog.Builder builder = new AlertDialog.Builder(SettingsActivity.this);
					builder.setTitle(R.string.settings_about);
					String format_string = getString(R.string.settings_about_dialog_text);
					// The about text gets the version, the visible username and the username, then
					// is rendered as HTML.
					String message = String.format(format_string, version_number, 
							mApplication.getVisibleUsername(), mApplication.getUsername());
					builder.setMessage(Html.fromHtml(message));
					builder.setPositiveButton(R.string.positive_button, new OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
						}
					});
					AlertDialog dialog = builder.show();
					// The message view exists only after show(), so links are made clickable
					// afterwards.
					TextView textView = (TextView) dialog.findViewById(android.R.id.message);
					textView.setLinksClickable(true);
					textView.setMovementMethod(LinkMovementMethod.getInstance());
					return true;
				}
			});
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}

		// Licenses
		final PreferenceScreen licenses = (PreferenceScreen)findPreference(getString(R.string.licensesKey));
		try {
			// All license setup is inside one try; any exception is logged and the licenses screen
			// stays as the resource defined it.
			LicensesManager lm = LicensesManager.getInstance();
			final int licenseCount = lm.getLicenseCount();
			// The plural form is chosen by the count and the count fills the text.
			String summary = getResources().getQuantityString(
					R.plurals.format_licenses, licenseCount, licenseCount);
			licenses.setSummary(summary);
			final LayoutInflater inflater = (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			PreferenceCategory prefCat = (PreferenceCategory)licenses.findPreference(
					getString(R.string.licensesCategoryKey));
			
			// Add licenses to preference screen
			for(final LicensesManager.License license : lm.getLicenses()) {
				Preference pref = new Preference(this);
				pref.setTitle(license.getTitle());
				pref.setOnPreferenceClickListener(new OnPreferenceClickListener() {
					// Per-license guard against opening a second dialog; it is reset only by the
					// positive button, and while set the click returns false.
					boolean isInDialog;
					
					@Override
					public boolean onPreferenceClick(Preference preference) {
						if(isInDialog) return false;
						mLocalyticsContext.setAttr(LocalyticsContext.AttrName.LICENSES_VIEWED, true);
						isInDialog = true;
						AlertDialog.Builder builder = new AlertDialog.Builder(SettingsActivity.this);
						builder.setTitle(license.getTitle());
						builder.setPositiveButton(R.string.positive_button, new OnClickListener() {
							public void onClick(DialogInterface dialog, int which) {
								dialog.dismiss();
								isInDialog = false;
							}
						});
						
						View view = inflater.inflate(R.layout.license, null);
						TextView textView = (TextView) view.findViewById(R.id.license_text);
						textView.setText(license.getText());
						builder.setView(view);
						builder.show();
						return true;
					}
				});
				prefCat.addPreference(pref);
			}
			// With no licenses the empty licenses sub-screen is removed from its category.
			if(licenseCount == 0) {
				PreferenceCategory otherStuff = (PreferenceCategory)findPreference(
						getString(R.string.otherStuffKey));
				otherStuff.removePreference(licenses);
			}
		} catch (Exception e) {
			Log.e(TAG, "Error preparing licenses: "+e.getMessage());
		}
		
		// View queue elements
		Preference queue = findPreference(getString(R.string.queueElementsKey));
		queue.setOnPreferenceClickListener(new OnPreferenceClickListener() {
			public boolean onPreferenceClick(Preference preference) {
				Intent i = new Intent(SettingsActivity.this, UploadQueueList.class);
				mLocalyticsContext.setAttr(LocalyticsContext.AttrName.UPLOAD_QUEUE_VIEWED, true);
				SettingsActivity.this.startActivity(i);
				return true;
			}
		});
		
		// Video quality settings
		ListPreference videoQualitySettings = (ListPreference) findPreference(getString(R.string.VideoSettingsKey));
		videoQualitySettings.setOnPreferenceChangeListener(new OnPreferenceChangeListener() {

			@Override
			public boolean onPreferenceChange(Preference preference,
					Object newValue) {
				mLocalyticsContext.setAttr(LocalyticsContext.AttrName.VIDEO_QUALITY_UPDATED, true);
				// The list value is parsed as an int: 0, 1 and 2 each send their own event, and
				// any other number sends none.
				switch (Integer.parseInt(newValue.toString())) {
					case 0:
						mInstrumentation.sendActionEvent("pressed_auto_default_video_quality");
						break;
					case 1:
						mInstrumentation.sendActionEvent("pressed_low_default_video_quality");
						break;
					case 2:
						mInstrumentation.sendActionEvent("pressed_high_default_video_quality");
						break;
				}
				return true;
			}
			
		});
		
		// Auto-upload videos settings
		final CheckBoxPreference include_videoes = (CheckBoxPreference) findPreference(getString(R.string.autoUploadVideoKey));
		// The videos checkbox starts disabled while auto-upload is 0 (off); the auto-upload
		// listener toggles it later.
		if (mApplication.getAutoUploadPreference() == 0) {
			include_videoes.setEnabled(false);
		}
		include_videoes.setOnPreferenceChangeListener(new OnPreferenceChangeListener() {
			public boolean onPreferenceChange(Preference preference, Object newValue) {
				mLocalyticsContext.setAttr(LocalyticsContext.AttrName.AUTO_UPLOAD_UPDATED, true);
				// A checkbox preference delivers its new value as a Boolean.
				boolean isChecked = ((Boolean) newValue).booleanValue();
				if (isChecked) {
					AlertDialog.Builder builder = new AlertDialog.Builder(SettingsActivity.this);
					builder.setTitle(R.string.settings_upload_existing_videos_dialog_title);
					builder.setMessage(R.string.settings_upload_existing_videos_dialog_message);
					builder.setPositiveButton(R.string.yes, new OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
							mInstrumentation.sendActionEvent("action_pressed_yes_to_upload_all_videos_settings");
							SLUploader.uploadAllVideos(SettingsActivity.this, mApplication.getDefaultJobId(),
									mApplication.getAutoUploadFolderPreference());
						}
					});
					builder.setNegativeButton(R.string.no, new OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
							mInstrumentation.sendActionEvent("action_pressed_no_to_upload_all_videos_settings");
						}
					});
					builder.show();
					// The event names the current auto-upload mode: 1 and 2 send their own events,
					// other values send none.
					switch (mApplication.getAutoUploadPreference()) {
						case 1:
							mInstrumentation.sendActionEvent("pressed_auto_upload_videos_always");
							break;
						case 2:
							mInstrumentation.sendActionEvent("pressed_auto_upload_videos_wifi");
							break;
					}
				} else {
					mInstrumentation.sendActionEvent("pressed_auto_upload_videos_off");
				}
				return true;
			}
        });
		
		// Auto-upload settings
		ListPreference autoSettings = (ListPreference) findPreference(getString(R.string.autoUploadKey));
		autoSettings.setOnPreferenceChangeListener(new OnPreferenceChangeListener() {
			public boolean onPreferenceChange(Preference preference,
					final Object newValue) {
				mLocalyticsContext.setAttr(LocalyticsContext.AttrName.AUTO_UPLOAD_UPDATED, true);
				Log.i(TAG, "Auto preference changed to " + newValue);
				// The dialog and uploader start only when moving from off to on while the
				// application still reports 0; switching between 1 and 2 skips both.
				if (!newValue.toString().equals("0")
						&& mApplication.getAutoUploadPreference() == 0) {
					AlertDialog.Builder builder = new AlertDialog.Builder(SettingsActivity.this);
					builder.setTitle(R.string.settings_upload_existing_photos_dialog_title);
					builder.setMessage(R.string.settings_upload_existing_photos_dialog_message);
					builder.setPositiveButton(R.string.yes, 
							new OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
							mInstrumentation.sendActionEvent("action_pressed_yes_to_upload_all_images_settings");
							SLUploader.uploadAllImages(SettingsActivity.this, mApplication.getDefaultJobId(),
									mApplication.getAutoUploadFolderPreference());
						}
					});
					builder.setNegativeButton(R.string.no, new OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
							mInstrumentation.sendActionEvent("action_pressed_no_to_upload_all_images_settings");
						}
					});
					builder.show();

					// Start uploader.
					Log.i(TAG, "Starting uploader after settings change.");
					// The uploader starts right away, whatever the dialog answer; the answer only
					// decides whether existing images are queued too.
					Intent uploadIntent = new Intent(SettingsActivity.this, SLUploader.class);
					uploadIntent.setAction("no.zenvefen.telenor.SLUploader.UPLOAD_START");
					startService(uploadIntent);
				}
				// enable or disable upload videos checkbox according to new settings
				include_videoes.setEnabled(!newValue.toString().equals("0"));

				// Same mapping as the parse above: 0 off, 1 always, 2 wifi only; other values send
				// no event.
				switch (Integer.valueOf(newValue.toString())) {
					case 0:
						// auto upload off.
						mInstrumentation.sendActionEvent("pressed_auto_upload_images_off_settings");
						break;
					case 1:
						// auto upload always
						mInstrumentation.sendActionEvent("pressed_auto_upload_images_always_settings");
						break;
					case 2:
						// auto upload wlan only
						mInstrumentation.sendActionEvent("pressed_auto_upload_images_wifi_settings");
						break;
				}
				return true;
			}
		});
		
		//showUploadNotifications
		Preference showUploadNotifications = findPreference(getString(R.string.showUploadNotificationsKey));
		showUploadNotifications.setOnPreferenceChangeListener(new OnPreferenceChangeListener() {
			public boolean onPreferenceChange(Preference preference, Object newValue) {
				mLocalyticsContext.setAttr(LocalyticsContext.AttrName.UPLOAD_NOTIFICATIONS_UPDATED, true);
				return true;
			}
		});
		
		
		// Count cache elements
		Preference countCacheElements = findPreference(getString(R.string.countCacheElementsKey));
		countCacheElements.setOnPreferenceClickListener(new OnPreferenceClickListener() {
			public boolean onPreferenceClick(Preference preference) {
				// Same two-press back handling as the clear-cache dialog; the counting thread
				// keeps running either way.
				final ProgressDialog pd = new ProgressDialog(SettingsActivity.this) {
					private boolean allreadeyPressed = false;

					@Override
					public void onBackPressed() {
						if (allreadeyPressed)
							super.onBackPressed();
						else
							allreadeyPressed = true;
					}
				};
				pd.setProgressStyle(ProgressDialog.STYLE_SPINNER);
				pd.setMessage("Counting cached files");
				pd.show();
				// Final copy so the posted Runnable can set the summary of the clicked preference.
				final Preference thisPreference = preference;
				new Thread() {
					public void run() {
						// The three thumb counts are gathered off the UI thread; example summary
						// "Thumbs (S/M/L): 120/40/15".
						final int listThumbs = mApplication.getFileCountThumbCache(SLCacheUpdater.ThumbType.SMALL);
						final int mediumThumbs = mApplication.getFileCountThumbCache(SLCacheUpdater.ThumbType.MEDIUM);
						final int galleryThumbs = mApplication.getFileCountThumbCache(SLCacheUpdater.ThumbType.BIG);
						mHandler.post(new Runnable() {
							public void run() {
								SMLib.safeDialogDismiss(pd);
								thisPreference.setSummary("Thumbs (S/M/L): "+listThumbs+"/"+mediumThumbs+"/"+galleryThumbs);
							}
						});
					};
				}.start();
				
				return true;
			}
		});
		
		EditTextPreference proxyPref = (EditTextPreference) findPreference(getString(R.string.proxyKey));
		proxyPref.setOnPreferenceChangeListener(new OnPreferenceChangeListener() {
			@Override
			public boolean onPreferenceChange(Preference preference,
					Object newValue) {
				Log.i(TAG, "Proxy server changed to " + newValue);
				// Resets the server's proxy state so the new value takes effect, and shows the new
				// value because the stored text still holds the old one while this listener runs.
				SLServer.resetProxy();
				preference.setSummary(newValue.toString());
				return true;
			}
		});
		// Initial summary from the stored proxy text.
		proxyPref.setSummary(proxyPref.getText());
		
		
		Preference loginServerPref = findPreference(getString(R.string.loginServerKey));
		loginServerPref.setOnPreferenceChangeListener(new OnPreferenceChangeListener() {
			public boolean onPreferenceChange(Preference preference,
					Object newValue) {
				Log.i(TAG, "Login server changed to " + newValue);
				// The notice is skipped when the screen was opened with EXTRA_IS_SECRET.
				if (!mIsSecretSettings) {
					new AlertDialog.Builder(SettingsActivity.this)
						.setTitle("Login server changed").setMessage("You will have to log out to use the new login server.")
						.setPositiveButton(R.string.positive_button, new OnClickListener() {
							public void onClick(DialogInterface dialog, int which) {
								dialog.dismiss();
							}
						}).show();
				}
				
				return true;
			}
		});

		// Show Use Kissmetrics Test server
		CheckBoxPreference kissmetrics = (CheckBoxPreference) findPreference(getString(R.string.useKissmetricsTestKeyKey));
		kissmetrics.setOnPreferenceChangeListener(new OnPreferenceChangeListener() {
			public boolean onPreferenceChange(Preference preference, Object newValue) {
				// The change is accepted at once; the dialog only offers to restart the
				// application now or later.
				AlertDialog.Builder builder =
					new AlertDialog.Builder(SettingsActivity.this)
						.setMessage(R.string.requires_restart_dialog_message)
						.setPositiveButton(R.string.restart_now,
								new OnClickListener() {
							public void onClick(DialogInterface dialog,
									int which) {
								dialog.dismiss();
								mApplication.restart();
							}
						});
				builder.setNegativeButton(R.string.restart_later, new OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				});
				builder.show();
				return true;
			}
		});
		
		// Show Use local ytics test server
		CheckBoxPreference localytics = (CheckBoxPreference)findPreference(getString(R.string.useLocalyticsTestKeyKey));
		localytics.setOnPreferenceChangeListener(new OnPreferenceChangeListener() {
			@Override
			public boolean onPreferenceChange(Preference preference, Object newValue) {
				// Same restart-now-or-later dialog as the other test-server checkbox.
				AlertDialog.Builder builder =
					new AlertDialog.Builder(SettingsActivity.this)
						.setMessage(R.string.requires_restart_dialog_message)
						.setPositiveButton(R.string.restart_now,
								new OnClickListener() {
							public void onClick(DialogInterface dialog,
									int which) {
								dialog.dismiss();
								mApplication.restart();
							}
						});
				builder.setNegativeButton(R.string.restart_later, new OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				});
				builder.show();
				return true;
			}
		});
		
		// Localytics logging
		final LocalyticsHelper localyticsHelper = LocalyticsHelper.getInstance();
		CheckBoxPreference localyticsLog = (CheckBoxPreference)findPreference(getString(R.string.logLocalyticsToWebKey));
		localyticsLog.setSummary(localyticsHelper.getLogToWebUrl());
		localyticsLog.setOnPreferenceChangeListener(new OnPreferenceChangeListener() {
			@Override
			public boolean onPreferenceChange(Preference preference, Object newValue) {
				// Posted so the update runs after this listener returns true and the framework has
				// stored the new checkbox value.
				new Handler().post(new Runnable() {
					@Override
					public void run() {
						localyticsHelper.updateLogToWebSettings();
					}
				});
				return true;
			}
		});
		
		// Kissmetrics logging
		CheckBoxPreference kissmetricsLog = (CheckBoxPreference)findPreference(getString(R.string.logKissmetricsToWebKey));
		kissmetricsLog.setSummary(mInstrumentation.getLogToWebUrl());
		kissmetricsLog.setOnPreferenceChangeListener(new OnPreferenceChangeListener() {
			@Override
			public boolean onPreferenceChange(Preference preference, Object newValue) {
				// Same deferral as above, so the instrumentation reads the stored new value.
				new Handler().post(new Runnable() {
					@Override
					public void run() {
						mInstrumentation.updateLogToWebSettings();
					}
				});
				return true;
			}
		});
		

		ListPreference quotaPreview = (ListPreference)findPreference(getString(R.string.QuotaNotificationKey));
		quotaPreview.setOnPreferenceChangeListener(new OnPreferenceChangeListener() {
				@Override
				public boolean onPreferenceChange(Preference preference, Object newValue) {
					// 0 asks the client service for the real account info; 1 sets used space to
					// 98% of max (max 10,000,000 gives 9,800,000); 2 sets it equal to max;
					// setUsedSpace then redraws and warnLittleSpace decides the colour.
					switch(Integer.parseInt(newValue.toString())) {
					case 0: // Real
						startService(new Intent(SettingsActivity.this, SLClientService.class)
									.putExtra("Action", 
											  SLClientBase.Action.GET_ACCOUNT_INFORMATION));
						break;
					case 1: //Almost Full
						mApplication.setUsedSpace((long) (mApplication.getMaxSpace()*0.98));
						setUsedSpace();
						break;
					case 2: //Full
						mApplication.setUsedSpace(mApplication.getMaxSpace());
						setUsedSpace();
						break;
					}
					return true;
				}
			});
		
		// Removal happens after all developer listeners are attached, so a later unlock re-adds a
		// fully wired category.
		if(showDev) {
			scrollToDevSettings();
		} else {
			getPreferenceScreen().removePreference(mDevCategory);
		}
		
		// Create intent filter used while the activity is visible
		mIntentFilter = new IntentFilter();
		mIntentFilter.addAction("no.zenvefen.telenor.SLClientService.NOT_CONNECTED_TO_INTERNET");
		mIntentFilter.addAction("no.zenvefen.telenor.SLClientService.GOT_ACCOUNT_INFO");
		mIntentFilter.addAction("no.zenvefen.telenor.SLClientService.GOT_METADATA");
		mIntentFilter.addAction("no.zenvefen.telenor.SLUploader.AUTO_UPLOAD_QUEUE_LENGTH");
		mIntentFilter.addAction("no.zenvefen.telenor.SLServer.METADATA_UPDATE_STATUS");
		
		// trigger service to  update account info
		Intent clientIntent = new Intent(this, SLClientService.class);
		clientIntent.putExtra("Action", SLClientBase.Action.GET_ACCOUNT_INFORMATION);
		startService(clientIntent);

		mApplication.registerSettingsOpened();
		Log.d(TAG,"onCreate done" );
	}
	
	
	/**
	 * Waits 300 ms so the list view has laid out its rows, then scrolls using the category's order
	 * value as its list position.
	 */
	private void scrollToDevSettings() {
		new Handler().postDelayed(new Runnable() {
			@Override
			public void run() {
				int position = mDevCategory.getOrder();
				getListView().smoothScrollToPositionFromTop(position, 0);
			}
		}, 300);
	}


	/**
	 * Shows "used/max" in formatted sizes, coloured over its full length when warnLittleSpace is
	 * true; called from onCreate, the receiver and the quota preview.
	 */
	protected void setUsedSpace() {
		Preference space = findPreference("usedSpace");
		long usedSpace = mApplication.getUsedSpace();
		long maxSpace = mApplication.getMaxSpace();
		Spannable spaceText = new SpannableString(SLFile.getFormatedSize(usedSpace)+"/"
				+SLFile.getFormatedSize(maxSpace));
		// Debug log of the free space, max minus used.
		Log.d(TAG,""+maxSpace+" - "+usedSpace+" = "+(maxSpace-usedSpace));
		if (mApplication.warnLittleSpace()) {
			int litleSpaceColor = getResources().getColor(
					R.color.settings_litle_space_left_color);
			spaceText.setSpan(new ForegroundColorSpan(litleSpaceColor), 0,
					spaceText.length(), 0);
		}
		space.setSummary(spaceText);
	}
	
	/**
	 * The plural form is chosen by the length and the length fills the text.
	 */
	protected void updateQueueLength(int length) {
		Preference queue = findPreference(getString(R.string.queueElementsKey));
		String queueText = getResources().getQuantityString(R.plurals.format_queue_elements,
				length, length);
		queue.setSummary(queueText);
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		// Adds the time since onResume to the application's visible-time total.
		mApplication.addVisibleTimeMillis(System.currentTimeMillis() - mVisibleStart);
		// Reload settings
		mApplication.reloadSettings();
		// unbind ui
		unregisterReceiver(mReceiver);
		mInstrumentation.sendActivityEvent("activity_to_background", this);
		LocalyticsHelper.getInstance().update();
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		// Starts the visible-time clock and registers the receiver before asking the uploader for
		// the queue length, whose broadcasts update the queue summary.
		mVisibleStart = System.currentTimeMillis();
		// bind ui
		registerReceiver(mReceiver, mIntentFilter);
		Intent queueLengthIntent = new Intent(this, SLUploader.class);
		queueLengthIntent.setAction("no.zenvefen.telenor.SLUploader.UPLOAD_QUEUE_LENGTH");
		startService(queueLengthIntent);
		mInstrumentation.sendActivityEvent("activity_to_foreground", this);
		LocalyticsHelper.getInstance().tagScreen(LocalyticsHelper.LocalyticsScreen.SETTINGS);
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		// Every configuration change this activity receives is reported as a rotation event.
		mInstrumentation.sendActionEvent("phone_rotated");
	}
	
	/**
	 * Asks for confirmation; yes shows a non-cancelable progress dialog, starts the application's
	 * log-out and closes the confirmation, and the log-out callback closes the progress and
	 * finishes the activity.
	 */
	private void logOut() {
		AlertDialog.Builder alert = new AlertDialog.Builder(this);
		alert.setTitle(this.getResources().getString(R.string.log_out_dialog_title));
		alert.setMessage(this.getResources().getString(R.string.log_out_dialog_message));
		alert.setPositiveButton(this.getResources().getString(R.string.positive_button),
				new OnClickListener() {
					@Override
					@SuppressLint("InlinedApi")
					public void onClick(DialogInterface dialog, int whichButton) {
						mInstrumentation.sendActionEvent("pressed_log_out");
						final ProgressDialog pd = new ProgressDialog(SettingsActivity.this);
						pd.setProgressStyle(ProgressDialog.STYLE_SPINNER);
						pd.setMessage(getString(R.string.log_out_progress_message));
						pd.setCancelable(false);
						pd.show();
						// The Runnable runs when the application's log-out completes; it is the
						// only thing here that closes the progress dialog.
						mApplication.logOut(new Runnable() {

							@Override
							public void run() {
								SMLib.safeDialogDismiss(pd);
								SettingsActivity.this.finish();
							}
						});
						
						dialog.dismiss();
					}
				});
		alert.setNegativeButton(this.getResources().getString(R.string.negative_button),
				new OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int whichButton) {
						dialog.dismiss();
					}
				});
		alert.show();	
	}

}
