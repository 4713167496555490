package no.zenvefen.android.safestorage;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import java.net.HttpURLConnection;

/**
 * Reacts to thumbnail request results on this handler's thread. A 503 shows the busy dialog, a 200
 * refreshes the visible item, and any other code retries after a delay.
 */
public class ThumbnailHandler extends Handler {

	private static final String TAG = "ThumbnailHandler";

	/** request for thumbnail sent */
	public static final int MSG_THUMB_REQUESTED = 1;

	private ThumbnailAdapter mAdapter;

	private SLCacheUpdater mCacheUpdater;

	/**
	 * Delay in milliseconds before a failed thumbnail is requested again.
	 */
	private int THUMB_REQUEST_DELAY = 2000;

	private Context mContext;

	/**
	 * Shared by all instances so the busy dialog is limited across the whole app. It holds the
	 * time in milliseconds the dialog was last shown, and 0 means never.
	 */
	static private Long mLastBusyMessageShown = new Long(0);

	public ThumbnailHandler(Context context, ThumbnailAdapter adapter) {
		mContext = context;
		mAdapter = adapter;
	}

	protected boolean checkForBusyCode(int retCode) {
		boolean isBusy = false;
		if (retCode == HttpURLConnection.HTTP_UNAVAILABLE) {

			synchronized (mLastBusyMessageShown) {
				isBusy = true;
				// The dialog is shown at most once per SLServer.getBusyRetryTime() window, so the
				// first 503 after start always shows it.
				if (mLastBusyMessageShown + SLServer.getBusyRetryTime() < System
						.currentTimeMillis()) {
					SMLib.showServerBusyDialog(mContext);
					mLastBusyMessageShown = System.currentTimeMillis();
				}
			}

		}
		return isBusy;
	}

	public void setCacheUpdater(SLCacheUpdater cacheUpdater) {
		mCacheUpdater = cacheUpdater;
	}

	@Override
	public void handleMessage(Message msg) {

		switch (msg.what) {

		// request for thumbnail
		case MSG_THUMB_REQUESTED:

			// arg2 carries the list position and arg1 the HTTP result code.
			final int position = msg.arg2;
			int res = msg.arg1;

			// if server busy, the busy dialog has been handled
			if (checkForBusyCode(res)) {

			} else if (mAdapter != null)

			// element is not visible - return
			if (position > mAdapter.getLastVisibleThumbnailPosition()
					|| position < mAdapter.getFirstVisibleThumbnailPosition()) {
				// Results for items outside the visible range are dropped without a retry.
				return;
			}

			// thumbnail received
			else if (res == HttpURLConnection.HTTP_OK) {
				// thumbnail received and image should be shown, so invalidate
				// view
				mAdapter.updateImageView(position);

			}

			// other codes
			else {

				// request the thumb later
				final Message retryMsg = Message.obtain(msg);
				postDelayed(new Runnable() {
					// Visibility is checked again when the retry runs, because the user may have
					// scrolled during the delay. mCacheUpdater must be set by then.
					@Override
					public void run() {
						// check that image is visible, if not, don't request a
						// new thumbnail
						if (mAdapter == null
								|| position > mAdapter
										.getLastVisibleThumbnailPosition()
								|| position < mAdapter
										.getFirstVisibleThumbnailPosition()) {

							Log.d(TAG,
									"User has scrolled to another position, so no need to request new thumbnail for position "
											+ position);

							// not visible - return
							return;
						} else {
							Log.d(TAG,
									"New request for thumbnail after fail on position "
											+ position);

							// retry the request
							mCacheUpdater.scheduleImagesOnScroll(position,
									position, SLCacheUpdater
											.thumbTypeFromMessage(retryMsg), System
											.currentTimeMillis());
						}

					}
				}, THUMB_REQUEST_DELAY);
			}

			break;

		}

		return;
	}

	public interface ThumbnailAdapter {

		public void updateImageView(int position);

		public int getLastVisibleThumbnailPosition();

		public int getFirstVisibleThumbnailPosition();
	}

}
