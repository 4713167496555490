/*
 * A launch screen that shows a pulsing progress indicator while it drives the startup sequence. It
 * checks for login, fetches the default job, starts a full reset or an update of metadata,
 * optionally asks the auto-upload questions, then opens the timeline. Each step is a service
 * request whose result comes back as a broadcast. Most broadcast outcomes call fillData again,
 * which reads the flags and application state to pick the next step. While the activity is in the
 * foreground, authReceiver handles the broadcasts. Between onPause and onResume, or until onStop,
 * mBackgroundReceiver takes over the same filter and only records whether the metadata fetch
 * finished.
 */
package no.zenvefen.android.safestorage;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.app.ActivityManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.widget.TextView;

import com.comoyo.capture.R;
import com.localytics.android.Localytics;

import java.util.Locale;

public class MainActivity extends SLActivity {

	private static final String TAG = "MainActivity";

	/**
	 * Data URI from the launching intent. startTimeline hands it to the timeline once and then
	 * clears it.
	 */
	private Uri mSubscribeUri = null;

	/**
	 * True once a metadata request has been sent. It stops fillData from starting a second full
	 * reset, and the connectivity branch uses it to retry.
	 */
	private boolean mWaitingForFileList = false;
	private boolean mFileListDone = false;
	private boolean mFirstTime = false;
	private boolean mUploadQuestionsShowed =false;
	/**
	 * Set once the timeline has been started. After that, returning here with valid login finishes
	 * this activity instead of running the startup again.
	 */
	private boolean mTimelineHasBeenShown = false;

	private TextView mProgressText;
	private View mOverlay;
	private View mCloud, mPropeller; 
	private String mStateTextFormat;
	private String mDeepLinkTo;
	private boolean mHasBeenPaused = false;

	private static final int OVERLAY_ANIM_DURATION = 600;
	private static final int PROGRESS_VIEW_DELAY = 600;
	private static final float OVERLAY_MAX_ALPHA = 0.15f;
	
	// Serial used as an approximation for cancelling running animations.
	int mAnimSerial;

	private IntentFilter mIntentFilter;

	private BroadcastReceiver authReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			Log.d(TAG,"Received action: " + action);
			Bundle data = intent.getExtras();
			if(action.equals("no.zenvefen.telenor.SLClientService.NOT_CONNECTED_TO_INTERNET")) {
				mProgressText.setText(getString(R.string.inadequate_internet_connection));
			}
			else if(action.equals(ConnectivityManager.CONNECTIVITY_ACTION)) {
				// When connectivity changes to anything other than CONNECT_OFF while a metadata
				// request is outstanding and the timeline has not yet opened, the waiting flag is
				// cleared so fillData sends the request again.
				if(mApplication.connectionType() != SLApplication.CONNECT_OFF
						&& mWaitingForFileList && !mTimelineHasBeenShown) {
					//Fake not waiting
					mWaitingForFileList = false;
					mProgressText.setText(getString(R.string.default_progress_text));
					fillData();
				}
			}
			else if(action.equals("no.zenvefen.telenor.SLClientBase.AUTHENTICATION")) {
				// A failed login sends the user to the login screen. A successful one restarts the
				// sequence, which can now go on to the default-job or metadata step.
				if(data.getString("status").equals("AUTHENTICACTION FAILED")) {
					Intent i = new Intent(context,LogInActivity.class);
					startActivity(i);
				}
				else if((data.getString("status")).equals("OK")) {
					fillData();
				}
			}
			else if(action.equals("no.zenvefen.telenor.SLClientService.GOT_DEFAULT_JOB")) {
				// Once the default job arrives, fillData runs again and takes the metadata branch
				// instead of calling getDefaultJob.
				if(data.getString("status").equals("OK")) {
					fillData();
				}
				else {
					mProgressText.setText(data.getString("status"));
				}
			}
			else if (action.equals("no.zenvefen.telenor.SLServer.RE_AUTHENTICATE")) {
				Intent i = new Intent(context,LogInActivity.class);
				startActivity(i);
			}
			else if(action.equals("no.zenvefen.telenor.SLClientService.GOT_METADATA")) {
				if(data.getString("status").equals("OK")) {
					mFileListDone = true;
					fillData();
				}
				else {
					int error_code = data.getInt("errorcode", 0);
					// Either of these two error codes gets the generic connection message; any
					// other failure shows its raw status text.
					if((error_code == 903) || (error_code == 902)) {
						mProgressText.setText(getString(R.string.unable_to_connect));
					} else {
						mProgressText.setText("Metadata update failed: " + data.getString("status"));
					}
				}
			}
			else if(action.equals("no.zenvefen.telenor.SLServer.METADATA_UPDATE_STATUS")) {
				// mStateTextFormat is a format resource filled with the integer progress from the
				// broadcast extras.
				mProgressText.setText(String.format(mStateTextFormat, data.getInt("no.zenvefen.telenor.SLServer.METADATA_UPDATE_PROGRESS")));
			}
			else if(action.equals("no.zenvefen.telenor.SLClientService.SUBSCRIBED_TO_STORY")) {
				if(data.getString("status").equals("OK")) {
					mProgressText.setText("Successfully subscribed to story.");
				}
				else {
					mProgressText.setText(data.getString("status"));
				}
			}
		}
	};

	/**
	 * Active only while the activity is paused or stopped. It records a finished metadata fetch in
	 * mFileListDone and reports failures to the progress text, but never calls fillData.
	 */
	private BroadcastReceiver mBackgroundReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {

			String action = intent.getAction();
			Log.d(TAG, "Received action in background: "+action);
			Bundle data = intent.getExtras();
			if(action.equals("no.zenvefen.telenor.SLClientService.GOT_METADATA")) {
				if(data.getString("status").equals("OK")) {
					mFileListDone = true;
				}
				else {
					if(mProgressText != null) {
						int error_code = data.getInt("errorcode", 0);
						if((error_code == 903) || (error_code == 902)) {
							mProgressText.setText(getString(R.string.unable_to_connect));
						} else {
							mProgressText.setText("Metadata update failed: " + data.getString("status"));
						}
					}
				}
			}
		}
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Orientation is requested before super.onCreate. Only large screens are allowed to
		// rotate.
		if(!isLargeScreen()) {
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		}
		super.onCreate(savedInstanceState);
        String action = getIntent().getAction();
        if(action != null && (action.equals(Intent.ACTION_MAIN) || action.equals(Intent.ACTION_VIEW))) {
	       mInstrumentation.sendActionEvent("app_launched");
        }
		Log.i(TAG, "MainActivity started. Locale: " + Locale.getDefault());

		LicensesManager.getInstance().logLicenseTitles();
		
		Intent startIntent = getIntent();
		Uri uri = startIntent.getData();
		// A data URI on the launch intent is kept until startTimeline passes it on.
		if(uri != null) {
			Log.i(TAG,"Got intent with uri: " + uri.toString());
			mSubscribeUri = uri;
		}
		lookForDeepLink(startIntent);

		setContentView(R.layout.comoyo_main);
		if(mApplication.getLocalyticsProjectNumber() != null) {
			Localytics.registerPush("YOUR_GCM_SENDER_ID");
		}
		startService(new Intent(this, NewContentListener.class));
		startService(new Intent(this, PreEmptiveThumbnailCacheUpdater.class));

		// authReceiver and mBackgroundReceiver are registered with this same filter.
		mIntentFilter = new IntentFilter();
		mIntentFilter.addAction("no.zenvefen.telenor.SLClientBase.AUTHENTICATION");
		mIntentFilter.addAction("no.zenvefen.telenor.SLClientService.GOT_DEFAULT_JOB");
		mIntentFilter.addAction("no.zenvefen.telenor.SLClientService.NOT_CONNECTED_TO_INTERNET");
		mIntentFilter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
		mIntentFilter.addAction("no.zenvefen.telenor.SLServer.RE_AUTHENTICATE");
		mIntentFilter.addAction("no.zenvefen.telenor.SLServer.METADATA_UPDATE_STATUS");
		mIntentFilter.addAction("no.zenvefen.telenor.SLClientService.GOT_METADATA");

		mApplication.registerStart();
		mApplication.removeOldCacheFiles();

		mCloud = findViewById(R.id.cloud_image);
		mPropeller = findViewById(R.id.propeller_image);
		mProgressText = (TextView)findViewById(R.id.progress_text);
		mOverlay = findViewById(R.id.progress_overlay);

		mStateTextFormat = getString(R.string.download_metadata_state_text);

		// Make it complain loudly early on.
		if(mProgressText == null) {
			throw new RuntimeException("mProgressText is null");
		}
	    ActivityManager activityManager = (ActivityManager)	getSystemService(Context.ACTIVITY_SERVICE);
	    Log.d(TAG, "This phone has memory class " + activityManager.getMemoryClass());
	    Log.i(TAG, "Debuggable = " + SLApplication.isDebuggable());
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Hands broadcasts over to the background receiver, so a metadata result that arrives
		// while paused is not lost.
		unregisterReceiver(authReceiver);
		registerReceiver(mBackgroundReceiver, mIntentFilter);
		mHasBeenPaused = true;
	}
	@Override
	protected void onResume() {
		super.onResume();
		
		Localytics.handleTestMode(getIntent());
		
		Log.d(TAG, "onResume started");
		
		// The background receiver can only be registered after a pause. It may already have been
		// removed in onStop, in which case unregisterReceiver throws and the exception is logged.
		if(mHasBeenPaused) {
			try {
				unregisterReceiver(mBackgroundReceiver);
			} catch (RuntimeException e) {
				Log.e(TAG, e.getMessage());
			}

		}
		registerReceiver(authReceiver, mIntentFilter);

		Log.d(TAG,"receiver registered");

		// Without auth data the login screen is opened and the flags are reset, so the timeline
		// and the upload questions can be shown again after login.
		if(!mApplication.hasAuthData()) {
			Intent i = new Intent(this,LogInActivity.class);
			startActivity(i);
			mTimelineHasBeenShown = false;
			mUploadQuestionsShowed = false;
		}
		else {
			// We are coming back to login mode from timeline, unwind!
			if(mTimelineHasBeenShown) {
				finish();
				return;
			}
			fillData();
			doDelayedWaitingIndication();
		}
		Log.d(TAG, "onResume ended");
	}

	
	/**
	 * Hides the indicator views and waits PROGRESS_VIEW_DELAY ms before fading them in. If loading
	 * takes less than that, nothing appears. Example: if calls at 0 ms and 300 ms take the serial
	 * to 1 and then 2, the first runnable fires at 600 ms, sees 1 ≠ 2 and yields, and only the
	 * second one animates.
	 */
	void doDelayedWaitingIndication() {
		mOverlay.setAlpha(0.0f);
		mCloud.setAlpha(0.0f);
		mPropeller.setAlpha(0.0f);
		mProgressText.setAlpha(0.0f);
		
		final int myAnimSerial = ++mAnimSerial;

		new Handler().postDelayed(new Runnable() {
			@Override
			public void run() {
				if(myAnimSerial != mAnimSerial) {
					Log.d(TAG, "Yield to new anim handler");
				} else {
					mCloud.animate().alpha(1.0f).start();
					mPropeller.animate().alpha(1.0f).start();
					mProgressText.animate().alpha(1.0f).start();
					animateOverlayIn(myAnimSerial);
				}
			}
		}, PROGRESS_VIEW_DELAY);
	}
	
	/**
	 * animateOverlayIn and animateOverlayOut hand off to each other, pulsing the overlay between
	 * alpha 0 and 0.15 over 600 ms each way. The loop stops when a newer serial exists or
	 * isRunning() returns false.
	 */
	private void animateOverlayIn(final int myAnimSerial) {
		mOverlay.animate()
		.alpha(OVERLAY_MAX_ALPHA)
		.setListener(new AnimatorListenerAdapter() {
			@Override
			public void onAnimationEnd(Animator animation) {
				if(myAnimSerial != mAnimSerial) {
					Log.d(TAG, "Yield to new anim handler");
				} else if(isRunning()) {
					// Posting the next phase rather than starting it inside onAnimationEnd lets
					// the current animation finish before a new listener replaces this one.
					new Handler().post(new Runnable() {
						@Override
						public void run() {
							animateOverlayOut(myAnimSerial);
						}
					});
				}
			}
		})
		.setDuration(OVERLAY_ANIM_DURATION)
		.start();
	}

	private void animateOverlayOut(final int myAnimSerial) {
		mOverlay.animate()
		.alpha(0.0f)
		.setListener(new AnimatorListenerAdapter() {
			@Override
			public void onAnimationEnd(Animator animation) {
				if(myAnimSerial != mAnimSerial) {
					Log.d(TAG, "Yield to new anim handler");
				} else if(isRunning()) {
					new Handler().post(new Runnable() {
						@Override
						public void run() {
							animateOverlayIn(myAnimSerial);
						}
					});
				}
			}
		})
		.setDuration(OVERLAY_ANIM_DURATION)
		.start();
	}
	
	
	@Override
	protected void onStop() {
		// Removes the background receiver added in onPause. This throws if it is not registered,
		// so the exception is caught and logged.
		try {
			unregisterReceiver(mBackgroundReceiver);
		} catch (RuntimeException e) {
			Log.e(TAG, e.getMessage());
		}
		super.onStop();
	}

	@Override
	protected void onNewIntent(Intent intent) {
		// A new launch replaces the subscribe URI and the deep link, and it clears the timeline
		// and waiting flags so the next onResume runs the startup sequence again.
		mSubscribeUri = intent.getData();
		if(mSubscribeUri != null) {
			Log.i(TAG,"onNewIntent - Got intent with uri: " + mSubscribeUri.toString());
		}
		lookForDeepLink(intent);

		mTimelineHasBeenShown = false;
		mWaitingForFileList = false;

		// Lets getIntent, which onResume passes to Localytics.handleTestMode, see the new intent
		// instead of the old one.
		setIntent(intent);
		super.onNewIntent(intent);
	}
	
	private void lookForDeepLink(Intent intent)
	{
		if(intent.hasExtra("open_deep_link"))
		{
			mDeepLinkTo = intent.getExtras().getString("open_deep_link");
		}
		else
		{
			mDeepLinkTo = null;
		}
	}

	private void askForAutoUpload() {
		startActivity(new Intent(this, StartupUploadQuestions.class));
		mFirstTime = false;
		mUploadQuestionsShowed = true;
	}

	/**
	 * Does nothing while mFirstTime is true. Otherwise it opens the timeline with the job name,
	 * the job id and any pending URI or deep link.
	 */
	private synchronized void startTimeline()
	{
		Log.i(TAG, "startTimeline called with first_time = "
				+ mFirstTime + " and fileListDone = " + mFileListDone);

		if(!mFirstTime) {
			Log.d(TAG, "Fire up timeline");
			Intent i1 = new Intent(this,TimelineActivity.class);
			i1.putExtra("no.zenvefen.android.safestorage.EXTRA_JOBNAME", getString(R.string.app_name));
			i1.putExtra("no.zenvefen.android.safestorage.EXTRA_JOBID", mApplication.getDefaultJobId());
			i1.putExtra("no.zenvefen.android.safestorage.TimelineActivity.EXTRA_IS_TOP_ACTIVITY", true);
			if(mSubscribeUri != null) {
				i1.putExtra("no.zenvefen.android.safestorage.TimelineActivity.EXTRA_START_WITH_STORIES", mSubscribeUri.toString());
				mSubscribeUri = null;
			}
			if(mDeepLinkTo != null)
			{
				// Pass the deep link on to the timeline.
				i1.putExtra("open_deep_link", mDeepLinkTo);
			}
			i1.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
			startActivity(i1);

			// The bulk upload of existing images and videos runs only when the upload questions
			// were shown in this session and getUploadOld is set.
			if(mUploadQuestionsShowed) {
				if(mApplication.getUploadOld()) {
					Log.i(TAG, "Telling uploader to upload old files.");
					SLUploader.uploadAllImages(this, mApplication.getDefaultJobId(),
							mApplication.getAutoUploadFolderPreference());
					SLUploader.uploadAllVideos(this, mApplication.getDefaultJobId(),
							mApplication.getAutoUploadFolderPreference());
				}
			}
			mTimelineHasBeenShown = true;
			// Together with FLAG_ACTIVITY_NO_ANIMATION, this suppresses the transition, so the
			// timeline replaces this screen without animation.
			overridePendingTransition(0, 0);
		}
	}

	private void getAccountIformation() {
		Intent GAIIntent = new Intent(this,SLClientService.class);
		GAIIntent.putExtra("Action", SLClientBase.Action.GET_ACCOUNT_INFORMATION);
		startService(GAIIntent);
	}

	/**
	 * Chooses the next step from application state. With no default job it fetches one. With last
	 * serial 0 it runs a one-time full metadata reset and asks the upload questions. Otherwise it
	 * requests a metadata update and then either asks the questions or opens the timeline.
	 */
	private void fillData() {
		if(mApplication.hasAuthData()) {
			Log.d(TAG, "fillData started");
			if(mApplication.getDefaultJobId() != null) {
				Log.d(TAG, "Default job not null");
				if(mApplication.getLastSerial()==0) {
					Log.d(TAG, "Last serial == 0");
					// Guards the full reset, so repeated broadcasts that call fillData before the
					// first reset completes do not start another one.
					if(!mWaitingForFileList && !mUploadQuestionsShowed) {
						mWaitingForFileList = true;
						mFirstTime = true;
						askForAutoUpload();
						Log.i(TAG, "Doing a full reset of metadata.");
						mProgressText.setText(R.string.progress_text_downloading);
						getAccountIformation();
						Intent i1 = new Intent(this,SLClientService.class);
						i1.putExtra("Action",SLClientBase.Action.RESET_METADATA);
						i1.putExtra("jobid",mApplication.getDefaultJobId());
						startService(i1);
					}
				}
				else {

					Log.i(TAG, "Doing an update of metadata.");
					mProgressText.setText(R.string.progress_text_downloading_changes);
					getAccountIformation();
					Intent i1 = new Intent(this,SLClientService.class);
					i1.putExtra("Action",SLClientBase.Action.UPDATE_METADATA);
					i1.putExtra("jobid",mApplication.getDefaultJobId());
					startService(i1);

					// Until the startup questions have been answered, the questions screen is
					// shown instead of the timeline.
					if(!mApplication.getStartUpQuestionsAnswered()) {
						askForAutoUpload();
					} else {
						startTimeline();
					}
					mWaitingForFileList = true;
				}
			} else {
				getDefaultJob();
			}
		}
	}

	/**
	 * Authenticates and then requests the default job. The GOT_DEFAULT_JOB broadcast brings
	 * control back to fillData.
	 */
	private void getDefaultJob() {
		Log.d(TAG, "getDefaultJob started");
		mApplication.authenticate();
		Intent i = new Intent(this,SLClientService.class);
		i.putExtra("Action", SLClientBase.Action.GET_DEFAULT_JOB);
		startService(i);
	}
}
