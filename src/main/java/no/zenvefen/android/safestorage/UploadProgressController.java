/*
 * Keeps an upload progress overlay in step with one upload job. A broadcast receiver listens for
 * uploader events carrying that job id, moves the progress bar and calls update(). update() counts
 * the job's queued items and either shows the overlay with that count or hides it. setViews() must
 * run before update() can change anything. register() and unregister() attach and detach the
 * receiver and should be called in pairs.
 */
package no.zenvefen.android.safestorage;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.comoyo.capture.R;

public class UploadProgressController {
	private static final String TAG = "UploadProgressController";
	private Activity mParentActivity = null;
	private View mParentView = null;
	private ProgressBar mProgressBar;
	private TextView mProgressText;
	private UploadQueue mUploadQueue;
	private IntentFilter mIntentFilter;
	private String mJobid;
	private BroadcastReceiver mReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			
			// Out-of-space broadcasts return before the extras are read, so they need no jobid.
			if (action.equals("no.zenvefen.telenor.SLUploader.OUT_OF_SPACE")) 
				return;
			
			Bundle data = intent.getExtras();
			String jobid = data.getString("jobid");

			if (action.equals("no.zenvefen.telenor.SLClientService.NOT_CONNECTED_TO_INTERNET")) {
				// Ignore
			} else if (action.equals("android.net.conn.CONNECTIVITY_CHANGE")) {
				// Ignore
			} else if (UploadProgressController.this.mJobid.equals(jobid)) {
				// Reached only when the broadcast's jobid equals this controller's job. A finished
				// file fills the bar and then recounts the queue.
				if (action.equals("no.zenvefen.telenor.SLClientService.FILE_UPLOADED")) {
					if (mProgressBar != null)
						mProgressBar.setProgress(100);
					update();
				} else if (action.equals("no.zenvefen.telenor.SLUploader.UPDATE_QUEUE_ITEM_STATUS")) {
					int progress = data
							.getInt("no.zenvefen.telenor.SLUploader.QUEUE_ITEM_PROGRESS");
					int index = data.getInt("no.zenvefen.telenor.SLUploader.QUEUE_ITEM_STATUS");
					// The status extra is compared with a string resource id. A rejected item
					// leaves the queue, so the count is refreshed.
					if (index == R.string.upload_item_rejected) {
						update();
					}
					if (mProgressBar != null)
						mProgressBar.setProgress(progress);
				} else if (action.equals("no.zenvefen.telenor.SLUploader.UPLOAD_ITEM_ACCEPTED")) {
					update();
				}
			}
		}
	};

	public UploadProgressController(Activity parentActivity, String jobid) {
		mParentActivity = parentActivity;
		mJobid = jobid;
		// The field is always null in a new instance, so each controller creates its own queue.
		if (mUploadQueue == null)
			mUploadQueue = new UploadQueue(mParentActivity);

		mIntentFilter = new IntentFilter();
		mIntentFilter.addAction("no.zenvefen.telenor.SLClientService.NOT_CONNECTED_TO_INTERNET");
		mIntentFilter.addAction("no.zenvefen.telenor.SLClientService.FILE_UPLOADED");
		mIntentFilter.addAction("android.net.conn.CONNECTIVITY_CHANGE");
		mIntentFilter.addAction("no.zenvefen.telenor.SLUploader.UPDATE_QUEUE_ITEM_STATUS");
		mIntentFilter.addAction("no.zenvefen.telenor.SLUploader.UPLOAD_ITEM_ACCEPTED");
		mIntentFilter.addAction("no.zenvefen.telenor.SLUploader.OUT_OF_SPACE");
	}

	public void setViews() {
		mProgressBar = (ProgressBar) mParentActivity
				.findViewById(R.id.progress_overlay_bar);
		mProgressText = (TextView) mParentActivity
				.findViewById(R.id.progress_overlay_text);
		mParentView = mParentActivity
				.findViewById(R.id.progress_overlay_parent);
	}

	/**
	 * Refreshes at once so the overlay matches the queue before any broadcast arrives.
	 */
	public void register() {
		mParentActivity.registerReceiver(mReceiver, mIntentFilter);
		update();
	}

	public void unregister() {
		mParentActivity.unregisterReceiver(mReceiver);
	}

	public void update() {
		// Does nothing until setViews() has found all three views.
		if (mParentView != null && mProgressBar != null
				&& mProgressText != null) {
			int totalQueue = mUploadQueue.getCountPerJob(mJobid);
			if (totalQueue > 0) {
				if (mParentView.getVisibility() != View.VISIBLE) {
					mParentView.setVisibility(View.VISIBLE);
				}
				// The count is passed both to choose the plural form and as the format argument.
				// For example, 3 queued items give the plural text formatted with 3.
				mProgressText.setText(mParentActivity.getResources()
						.getQuantityString(R.plurals.upload_overlay_text,
								totalQueue, totalQueue));
			} else {
				// When the job has no queued items left, the overlay is hidden, and only if it is
				// currently visible.
				if (mParentView.getVisibility() == View.VISIBLE) {
					mParentView.setVisibility(View.GONE);
				}
			}
		}
	}
}
