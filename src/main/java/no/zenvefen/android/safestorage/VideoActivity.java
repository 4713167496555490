/*
 * Plays a server-hosted video in one of two qualities, high or low, and lets the user switch
 * between them during playback. onCreate builds both stream paths from the job and file ids in the
 * launching intent. It picks a starting quality from the stored preference and connection type,
 * then polls the server in the background until the video is ready. Only after that does it wire
 * up the video view, a media controller with an HD toggle, and the prepare and completion
 * listeners. A modal progress dialog covers each wait, and pressing back on it sets mClosed, which
 * ends the polling loop and stops later callbacks from opening dialogs. onPause, onResume and
 * handleOnPrepared share mStartOnPrepared, mVideoPosition and mResumeVideoOnActivityResume, so
 * playback restarts at the saved position only when it should.
 */
package no.zenvefen.android.safestorage;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Configuration;
import android.graphics.PixelFormat;
import android.media.MediaPlayer;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.FrameLayout;
import android.widget.MediaController;
import android.widget.ToggleButton;

import com.comoyo.capture.R;

public class VideoActivity extends SLActivity {
	private static final String TAG = "VideoActivity";
	public static final String FILE_ID = "file_id";
	public static final String JOB_ID = "job_id";
	private static final String DUMMY_HIGH = "https://media-test.example/streaming-test/big-buck-bunny-high.mp4";
	private static final String DUMMY_LOW = "https://media-test.example/streaming-test/big-buck-bunny-low.mp4";
	private String mVideoPathHigh;
	private String mVideoPathLow;
	private SLVideoView mVideoView;
	/**
	 * Holds the dialog most recently opened by showProgressDialog; closeDialog and the back-key
	 * handler dismiss through this reference.
	 */
	private static ProgressDialog mProgressDialog;
	/**
	 * Cleared in onPause and set again in onResume; handleOnPrepared reads it to choose between
	 * starting playback now and leaving it to onResume.
	 */
	private boolean mStartOnPrepared = true;
	private int mVideoPosition;
	/**
	 * Set when onResume should restart playback: either the video was playing at onPause, or a
	 * source finished preparing while the activity was paused.
	 */
	private boolean mResumeVideoOnActivityResume;
	/**
	 * Set once the user backs out of a progress dialog; it ends the readiness poll, makes
	 * onPostExecute return early and keeps showProgressDialog from opening any more dialogs.
	 */
	private boolean mClosed = false;
	private final static int LOW = 0;
	private final static int HIGH = 1;
	/**
	 * Starts at 0, i.e. LOW; with the automatic preference and a connection that is neither mobile
	 * nor Wi-Fi, onCreate leaves it there, so playback begins in low quality.
	 */
	private int mQuality;
	private SLServer mServer;

	/**
	 * Public interface to listen for clicks on the hd button.
	 */
	public interface OnQualityChangedListener {
		public void onQualityChanged(CompoundButton view, boolean value);
	}

	/**
	 * Media controller that adds an HD toggle to its layout; the toggle mirrors m_HDQuality and
	 * reports each change to the registered OnQualityChangedListener.
	 */
	public class MediaControllerCustomButton extends MediaController {
		ToggleButton m_button;
		OnQualityChangedListener m_oqcl;
		boolean m_HDQuality = false;
		Context m_context;

		public MediaControllerCustomButton(Context context, boolean HDQuality) {
			super(context);
			m_context = context;
			m_HDQuality = HDQuality;
		}

		@Override
		public void setAnchorView(View view) {
			super.setAnchorView(view);
			Log.i("setAnchorView", "called");

			FrameLayout.LayoutParams frameParams = new FrameLayout.LayoutParams(
					ViewGroup.LayoutParams.WRAP_CONTENT,
					ViewGroup.LayoutParams.WRAP_CONTENT);
			frameParams.gravity = Gravity.RIGHT;

			// Each call creates a new toggle initialised from m_HDQuality, so the button always
			// shows the quality last chosen.
			m_button = new ToggleButton(m_context);
			m_button.setText("HD");
			m_button.setTextOn("HD");
			m_button.setTextOff("HD");
			m_button.setChecked(m_HDQuality);

			m_button.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

				@Override
				public void onCheckedChanged(CompoundButton view,
						boolean isChecked) {
					// Stored before the listener runs, so a later setAnchorView call recreates the
					// button in the same state.
					m_HDQuality = isChecked;
					if (m_oqcl != null)
						m_oqcl.onQualityChanged(view, isChecked);
				}
			});

			addView(m_button, frameParams);
		}

		public void setOnQualityChangedListener(
				OnQualityChangedListener onQualityChanged) {
			m_oqcl = onQualityChanged;
		}
	}

	private void showProgressDialog(int textId) {
		// After the user has backed out, callbacks that arrive later open no dialog.
		if (!mClosed) {
			mProgressDialog = ProgressDialog.show(VideoActivity.this, "",
					getString(textId), true);
			mProgressDialog.setCancelable(false);
			mProgressDialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
	
				@Override
				public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
					// Back finishes the whole activity, not just the dialog; returning true for
					// every key keeps the dialog from reacting to any other key.
					if (keyCode == KeyEvent.KEYCODE_BACK) {
						mClosed = true;
						finish();
						SMLib.safeDialogDismiss(mProgressDialog);
					}
					return true;
				}
	
			});
		}
	}

	private void closeDialog() {
		SMLib.safeDialogDismiss(mProgressDialog);
	}

	/**
	 * Prepares the video to be played.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.video_view);

		String tmpJobId = null;
		String tmpFileId = null;
		Bundle bundle = getIntent().getExtras();
		
		mServer = new SLServer(this, true);
		
		if (bundle != null) {
			tmpJobId = bundle.getString(JOB_ID);
		}
		if (bundle != null) {
			tmpFileId = bundle.getString(FILE_ID);
		}

		// Server paths are built only when both ids are present; otherwise the fixed example URLs
		// are played.
		if (tmpJobId != null && tmpFileId != null) {
			// Generate path
			mVideoPathHigh = mServer.getVideoPath(tmpJobId, tmpFileId, "v-high");
			mVideoPathLow = mServer.getVideoPath(tmpJobId, tmpFileId, "v-low");
            Log.i(TAG, mVideoPathHigh);
            Log.i(TAG, mVideoPathLow);
		} else { // FOR TESTING
			mVideoPathHigh = DUMMY_HIGH;
			mVideoPathLow = DUMMY_LOW;
		}

		// An explicit low or high preference wins; the automatic setting picks low on mobile and
		// high on Wi-Fi, so on Wi-Fi mQuality is HIGH and mVideoPathHigh is played.
		switch (mApplication.getVideoQualityPreference()) {
		case SLApplication.VIDEO_QUALITY_AUTO:
			switch (mApplication.connectionType()) {
			case SLApplication.CONNECT_MOBILE:
				mQuality = LOW;
				break;
			case SLApplication.CONNECT_WIFI:
				mQuality = HIGH;
				break;
			default:
				break;
			}
			break;
		case SLApplication.VIDEO_QUALITY_LOW:
			mQuality = LOW;
			break;
		case SLApplication.VIDEO_QUALITY_HIGH:
			mQuality = HIGH;
			break;
		}
		instrumentation("pressed_video_thumbnail");
		showProgressDialog(R.string.video_progress_text_wait_for_video);
		final String jobIdCopy = tmpJobId;
		final String fileIdCopy = tmpFileId;
		
		new AsyncTask<Void, Void, Integer>() {

			@Override
			protected Integer doInBackground(Void... arg0) {
				// Polls every 500 ms until the server reports the video ready or the user closes
				// the wait dialog; onPostExecute checks mClosed rather than the returned 0.
				while (!mServer.checkIfVideoIsReady(jobIdCopy, fileIdCopy) && !mClosed) {
					try {
						Thread.sleep(500);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				}
				return 0;
			}

			@Override
			protected void onPostExecute(Integer val) {
				// Runs on the UI thread; if the user backed out, the activity is already
				// finishing, so no views or dialogs are set up.
				if (mClosed) return;
				closeDialog();
				mVideoView = (SLVideoView) findViewById(R.id.video_view);
				showProgressDialog(R.string.video_progress_text_buffering);
				// Transparent pixel format for the window
				getWindow().setFormat(PixelFormat.TRANSPARENT);

				String videoPath;

				if (mQuality == HIGH) {
					videoPath = mVideoPathHigh;
				} else
					videoPath = mVideoPathLow;

				// The reference comparison holds exactly when videoPath was assigned from
				// mVideoPathHigh, so the HD toggle starts checked for HIGH quality.
				final MediaControllerCustomButton mediaController = new MediaControllerCustomButton(
						VideoActivity.this, videoPath == mVideoPathHigh);
				// Set play/pause/navigate to anchor view
				mediaController.setAnchorView(mVideoView);
				// Toggle the media controller on clicks on the main view.
				findViewById(R.id.main_view).setOnClickListener(
						new View.OnClickListener() {
							@Override
							public void onClick(View v) {
								Log.i("VideoActivity",
										"Click registered on main view.");

								if (mediaController != null) {
									if (mediaController.isShowing())
										mediaController.hide();
									else
										mediaController.show();
								}
							}
						});
				mediaController
						.setOnQualityChangedListener(new OnQualityChangedListener() {

							@Override
							public void onQualityChanged(
									CompoundButton view, boolean buttonState) {
								mVideoView.pause();
								Log.i("OnQualityChangedListener", "HD is now "
										+ buttonState);

								// Read before the source changes so the new stream can continue at
								// the same point: 42000 ms into the low stream becomes a seek to
								// 42000 ms in the high one.
								int toPosition = mVideoView.getCurrentPosition();
								Log.i("OnQualityChangedListener",
										"Current position is " + toPosition);
								if (buttonState) {
									showProgressDialog(R.string.video_progress_text_change_to_hq);
									mVideoView.setVideoPath(mVideoPathHigh);
									mQuality = HIGH;
								} else {
									showProgressDialog(R.string.video_progress_text_change_to_lq);
									mVideoView.setVideoPath(mVideoPathLow);
									mQuality = LOW;
								}
								
								// The seek is requested before the new source is prepared; the
								// prepared listener set below then starts playback through
								// handleOnPrepared.
								mVideoView.seekTo(toPosition);
								mVideoView.requestFocus();

								// Start playback once the new source is prepared
								mVideoView
										.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
											@Override
											public void onPrepared(
													MediaPlayer mp) {
												handleOnPrepared(mp);
												Log.i("onPrepared",
														"moved to position"
																+ mVideoView
																		.getCurrentPosition());
											}
										});
								instrumentation("pressed_change_playback_quality");
								
						}
					});
				// Handle end of playback
				mVideoView
						.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
							@Override
							public void onCompletion(MediaPlayer mp) {
								// Playback has ended, so any buffering or quality-change dialog is
								// dismissed and the controls stay visible.
								closeDialog();
								mediaController.show();
							}
						});

				mVideoView.setMediaController(mediaController);
				// Set the path to the video.
				mVideoView.setVideoPath(videoPath);
				mVideoView.requestFocus();
				// This first listener also reports the start event; a quality switch replaces it
				// with a listener that reports nothing.
				mVideoView
						.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {

							@Override
							public void onPrepared(MediaPlayer mp) {
								handleOnPrepared(mp);
								instrumentation("started_playing_video");
							}
						});
					
			}
		}.execute();
	}

	/**
	 * Shared by the first preparation and each quality change: it dismisses the buffering dialog
	 * and clears the listener, so it runs once per source.
	 */
	private void handleOnPrepared(MediaPlayer mp) {
		closeDialog();
		mVideoView.setOnPreparedListener(null);
		// Stays false after onPause, so a source that finishes preparing while the activity is
		// paused does not start playing behind another screen; onResume starts it then.
		if (mStartOnPrepared) {
			mVideoView.start();
		} else {
			// Recorded so that onResume seeks back here before it starts playback.
			mVideoPosition = mVideoView.getCurrentPosition();
			mResumeVideoOnActivityResume = true;
		}
	}

	/**
	 * Pauses video on activity pause.
	 */
	@Override
	protected void onPause() {
		super.onPause();
		// Cleared first so that a preparation finishing during the pause defers playback instead
		// of starting it.
		mStartOnPrepared = false;
		// Save the current position.
		mResumeVideoOnActivityResume = mVideoView != null
				&& mVideoView.isPlaying();
		if (mResumeVideoOnActivityResume) {
			mVideoPosition = mVideoView.getCurrentPosition();
			// A stream that can't be paused is stopped instead; onResume still seeks to the saved
			// position and starts it.
			if (mVideoView.canPause()) {
				mVideoView.pause();
			} else {
				mVideoView.stopPlayback();
			}
		}
	}

	/**
	 * Resumes video on activity resume.
	 */
	@Override
	protected void onResume() {
		super.onResume();
		mStartOnPrepared = true;
		if (mVideoView != null) {
			// The saved position is restored and playback started only if playback was running
			// at pause time, so a video that was paused by the user stays paused here.
			if (mResumeVideoOnActivityResume) {
				// The seek happens only when the player allows forward seeking; otherwise playback
				// starts from wherever the view currently is.
				if (mVideoView.canSeekForward()) {
					mVideoView.seekTo(mVideoPosition);
				}
				mVideoView.start();
			}
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_MENU) {
			// Swallow the menu key
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	/**
	 * Tags each event with the stored preference name (auto, low or high; empty for any other
	 * value) and with the quality in actual use, taken from mQuality.
	 */
	private void instrumentation(String event) {
		String selectedQuality = "";
		switch (mApplication.getVideoQualityPreference()) {
			case SLApplication.VIDEO_QUALITY_AUTO:
				selectedQuality = "auto";
				break;
			case SLApplication.VIDEO_QUALITY_LOW:
				selectedQuality = "low";
				break;
			case SLApplication.VIDEO_QUALITY_HIGH:
				selectedQuality = "high";
				break;
		}
		mInstrumentation.sendVideoEvent(event, selectedQuality, mQuality == HIGH ? "high" : "low");
	}
	
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
	}
}
