/*
 * Shows the current upload queue as a list and keeps it in step with broadcasts from the uploader
 * service. update() reloads rows from UploadQueue into mQueueRows, which UploadQueueAdapter
 * renders. Per-file progress and status arrive through mReceiver and are kept in mStatusMap, keyed
 * by source path; they are looked up as each row is drawn. The receiver is registered in onResume
 * and unregistered in onPause, so updates arrive only while the screen is in the foreground.
 * Options and context menus let the user pause or resume all uploads, clear the queue, and delete
 * or retry single rows.
 */
package no.zenvefen.android.safestorage;

import android.app.ActionBar;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.comoyo.capture.R;

import java.io.File;
import java.util.ArrayList;
import java.util.Hashtable;

import no.zenvefen.android.safestorage.UploadQueue.QueueRow;

public class UploadQueueList extends SLActivity {
	private static final String TAG = "UploadQueueList";
	private UploadQueue mUploadQueue;
	/**
	 * Latest progress and status resource for each file, keyed by source path as sent in the
	 * status broadcast. Rows with no entry are drawn with mDefaultStatus.
	 */
	private Hashtable<String, ItemStatus> mStatusMap;
	/**
	 * Static and created once in onCreate. getView compares against it by identity to tell a row
	 * that has had no broadcast from one that has.
	 */
	private static ItemStatus mDefaultStatus;
	/**
	 * Snapshot of the queue taken by update(). The adapter and click handlers index into it by
	 * list position, and removals from it here change only this snapshot.
	 */
	private ArrayList<QueueRow> mQueueRows;
	private ListView mView;
	private UploadQueueAdapter mAdapter;
	private IntentFilter mIntentFilter;

	/**
	 * Progress value and status string resource id from one status broadcast. mStatus is also the
	 * id passed to getString when the row is drawn.
	 */
	private class ItemStatus {
		private int mProgress;
		private int mStatus;

		public ItemStatus(int progress, int status) {
			mProgress = progress;
			mStatus = status;
		}

		public int getProgress() {
			return mProgress;
		}

		public int getStatus() {
			return mStatus;
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.upload_queue_list);
		if (mUploadQueue == null)
			mUploadQueue = new UploadQueue(this);
		if (mStatusMap == null)
			mStatusMap = new Hashtable<String, ItemStatus>();
		mView = (ListView) findViewById(android.R.id.list);
		mAdapter = new UploadQueueAdapter();
		mView.setAdapter(mAdapter);
		registerForContextMenu(mView);

		mView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View v, int position,
					long id) {
				// The position comes from the list, which the adapter sizes from mQueueRows, so
				// the row is read from that same list.
				QueueRow qr = mQueueRows.get(position);
				AlertDialog.Builder alert = new AlertDialog.Builder(
						UploadQueueList.this);
				alert.setCancelable(false);
				alert.setTitle(SLFile.getFileName(qr.getSourceFile()));
				// The format string receives the source path, target folder, failure count and
				// last failure message, in that order.
				String format_text = String.format(
						getString(R.string.upload_item_details_text),
						qr.getSourceFile(), qr.getFolder(), qr.getFailes(),
						qr.getFailedMessage());
				alert.setMessage(format_text);
				alert.setPositiveButton(R.string.positive_button,
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int whichButton) {
								dialog.dismiss();
							}
						});
				alert.show();
			}
		});
		if (mDefaultStatus == null) {
			mDefaultStatus = new ItemStatus(0, R.string.upload_item_status_waiting);
		}

		// These are the actions the receiver handles. The filter is only used when registering in
		// onResume.
		mIntentFilter = new IntentFilter();
		mIntentFilter
				.addAction("no.zenvefen.telenor.SLClientService.NOT_CONNECTED_TO_INTERNET");
		mIntentFilter.addAction("no.zenvefen.telenor.SLClientService.FILE_UPLOADED");
		mIntentFilter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
		mIntentFilter.addAction("no.zenvefen.telenor.SLUploader.UPDATE_QUEUE_ITEM_STATUS");
		mIntentFilter.addAction("no.zenvefen.telenor.SLUploader.UPLOAD_ITEM_ACCEPTED");
		mIntentFilter.addAction("no.zenvefen.telenor.SLUploader.OUT_OF_SPACE");
	    
		// Up navigation is handled in onOptionsItemSelected through android.R.id.home, which
		// finishes the activity.
		ActionBar actionBar = getActionBar();
		actionBar.setDisplayHomeAsUpEnabled(true);
		actionBar.setHomeButtonEnabled(true);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Matches registerReceiver in onResume, so each resume registers once and each pause
		// unregisters once.
		unregisterReceiver(mReceiver);
	}

	@Override
	protected void onResume() {
		super.onResume();
		registerReceiver(mReceiver, mIntentFilter);
		LocalyticsHelper.getInstance().tagScreen(LocalyticsHelper.LocalyticsScreen.UPLOAD_QUEUE);
		// Reloads the rows because broadcasts sent while paused were not received.
		update();
	}
	
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.upload_queue_options_menu, menu);
        return super.onCreateOptionsMenu(menu);
    }
    
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
    	// Title and icon show the action a tap would take. When paused, the item offers unpause
    	// with a play icon; otherwise it offers pause with a pause icon.
    	menu.findItem(R.id.pause_all).setTitle(mApplication.getUploadingPaused() ? 
    			R.string.upload_queue_unpause_all_button_text : R.string.upload_queue_pause_all_button_text);
    	menu.findItem(R.id.pause_all).setIcon(!mApplication.getUploadingPaused() ?
    			android.R.drawable.ic_media_pause : android.R.drawable.ic_media_play);
    	return super.onPrepareOptionsMenu(menu);
    }
    
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
		boolean pausedState;
        switch (item.getItemId()) {
        case R.id.pause_all:
			// This is the state before the toggle, and the branches below act on it. A true value
			// here means uploads were paused and are now being resumed.
			pausedState = mApplication.getUploadingPaused();
			mApplication.setUploadingPaused(!pausedState);
			item.setTitle(
					!pausedState ? R.string.upload_queue_unpause_all_button_text
							: R.string.upload_queue_pause_all_button_text);

			// Resuming starts SLUploader again. Pausing has already set the flag above, so it only
			// shows a confirmation dialog and swaps the icon when that dialog is confirmed.
			if (pausedState == true) {
				Intent i = new Intent(this, SLUploader.class);
				i.setAction("no.zenvefen.telenor.SLUploader.UPLOAD_START");
				startService(i);
				item.setIcon(android.R.drawable.ic_media_pause);
			} else {
				new AlertDialog.Builder(this)
						.setTitle(R.string.upload_queue_pause_all_dialog_title)
						.setMessage(R.string.upload_queue_pause_all_dialog_text)
						.setPositiveButton(R.string.positive_button,
								new android.content.DialogInterface.OnClickListener() {
									@Override
									public void onClick(
											DialogInterface dialog,
											int whichButton) {
										item.setIcon(android.R.drawable.ic_media_play);
										dialog.dismiss();
									}
								})
						.show();
			}
			break;
        case R.id.clear_all:
			new AlertDialog.Builder(this)
					.setTitle(R.string.upload_queue_clear_all_dialog_title)
					.setMessage(R.string.upload_queue_clear_all_dialog_text)
					.setPositiveButton(R.string.positive_button,
							new android.content.DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog,
										int whichButton) {
				                    // The queue is cleared off the main thread. update() then runs
				                    // in onPostExecute, back on the main thread, to reload the
				                    // list.
				                    new AsyncTask<Void, Void, Void>() {
				                        protected Void doInBackground( Void... args ) {
				                			mUploadQueue.clearAllCurrent();
				                            return null;
				                        }

				                        protected void onPostExecute( Void result ) {
				                            update();
				                        }
				                    }.execute();
									dialog.dismiss();
								}
							})

					.setNegativeButton(R.string.negative_button,
							new android.content.DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog,
										int which) {
									dialog.dismiss();
								}
							})
					.show();
			break;
        case android.R.id.home:
            finish();
            break;
        default:
            return super.onOptionsItemSelected(item);
        }

        return true;
    }
    
	protected void update() {
		// all() may return null; an empty list is put in its place so that later size and get
		// calls have a list to work on.
		mQueueRows = mUploadQueue.all();
		if (mQueueRows == null)
			mQueueRows = new ArrayList<QueueRow>();
		// An empty queue hides the list view entirely rather than showing zero rows.
		if (mQueueRows.isEmpty()) {
			mView.setVisibility(View.GONE);
		} else {
			mView.setVisibility(View.VISIBLE);
		}
		mAdapter.notifyDataSetChanged();
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v,
			ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);
		MenuInflater inflater = getMenuInflater();

		AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
		// getItem returns null for a position past the end of mQueueRows, and in that case no menu
		// is inflated.
		QueueRow row = (QueueRow) mAdapter
				.getItem(info.position);
		if (row != null) {
			// Rows with no failures get the plain menu. Rows that have failed get the menu variant
			// for failed items.
			if (row.getFailes() == 0) {
				inflater.inflate(R.menu.upload_queue_context_menu, menu);
			} else {
				inflater.inflate(R.menu.upload_queue_context_menu_for_failed,
						menu);
			}
			File file = new File(row.getSourceFile());
			menu.setHeaderTitle(file.getName());
		}
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		AdapterView.AdapterContextMenuInfo aci = (AdapterView.AdapterContextMenuInfo) item
				.getMenuInfo();
		QueueRow row = (QueueRow) mAdapter.getItem(aci.position);
		if (row != null) {
			if (item.getItemId() == R.id.context_delete_queue_item) {
				// The row is dropped from the local snapshot only if delete() reports success. The
				// menu event counts as handled either way.
				if (row.delete() == true) {
					mQueueRows.remove(row);
					if (mAdapter.getCount() == 0) {
						Log.d(TAG, "Removing list view");
						mView.setVisibility(View.GONE);
					}
					mAdapter.notifyDataSetChanged();
				}
				return true;
			} else if (item.getItemId() == R.id.context_retry_queue_item) {
				// Retry marks the row, redraws it, then starts SLUploader so the queue is
				// processed. This branch then falls through to the superclass call below.
				row.queueForRetry();
				mAdapter.notifyDataSetChanged();
				Intent i = new Intent(this, SLUploader.class);
				i.setAction("RANDOM TEXT TO INVOKE START OF QUEUE");
				startService(i);
			}
		}
		return super.onContextItemSelected(item);
	}

	private class UploadQueueAdapter extends BaseAdapter {
		@Override
		public int getCount() {
			// Returns 0 before the first update(), so the list can draw before rows are loaded.
			return mQueueRows == null ? 0 : mQueueRows.size();
		}

		@Override
		public Object getItem(int position) {
			// Out-of-range positions give null, which both context menu handlers check for.
			return position < mQueueRows.size() ? mQueueRows.get(position) : null;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			LinearLayout fileView;

			int resource = R.layout.queue_list_item;
			// Reuses a recycled row view when the list supplies one, and inflates a new one
			// otherwise.
			if (convertView == null) {
				String inflater = Context.LAYOUT_INFLATER_SERVICE;
				LayoutInflater vi = (LayoutInflater) UploadQueueList.this
						.getSystemService(inflater);
				fileView = (LinearLayout) vi.inflate(resource, parent, false);
			} else {
				fileView = (LinearLayout) convertView;
			}
			TextView fileText = (TextView) fileView.findViewById(R.id.sourcename);
			QueueRow row = mQueueRows.get(position);
			File file = new File(row.getSourceFile());

			String filename = file.getName();
			fileText.setText(filename);
			// Status is looked up by full source path. With no entry, the shared default is used:
			// progress 0 and the waiting status.
			ItemStatus itemstatus = mStatusMap.get(row.getSourceFile());
			if (itemstatus == null) {
				itemstatus = mDefaultStatus;
			}

			TextView statusView = (TextView) fileView
					.findViewById(R.id.queue_item_status);
			ProgressBar progBar = (ProgressBar) fileView
					.findViewById(R.id.queue_item_progress);
			// Only the uploading status shows the progress bar; any other status shows text
			// instead.
			if (itemstatus.getStatus() != R.string.upload_item_status_uploading) {
				String status;
				// For a row with no broadcast yet, the text is derived from the queue row itself.
				if (itemstatus == mDefaultStatus) {
					long failes = row.getFailes();
					// seconds until the next retry
					long diff = (row.getTimestamp() - System.currentTimeMillis()) / 1000;
					
					// Example: a retry timestamp 90000 ms ahead gives a diff of 90. With one
					// failure below the limit, the failed text shows the count, the limit and 90
					// seconds formatted. At or above TOLERATED_FAILCOUNT the give-up text wins.
					// With no failures, or a retry time already past, the waiting text shows.
					if (failes >= UploadQueue.TOLERATED_FAILCOUNT) {
						status = getString(R.string.upload_item_give_up);
					} else if (failes == 0 || diff < 0) {
						status = getString(itemstatus.getStatus());
					} else {
						status = String.format(getString(R.string.upload_item_failed),
								failes, UploadQueue.TOLERATED_FAILCOUNT, SMLib.formatTime(UploadQueueList.this, diff));
					}
				} else {
					status = getString(itemstatus.getStatus());
				}
				int errorStatusMask = itemstatus.getStatus();
				
				// For automatic uploads, the status text is wrapped in a marker format.
				if (row.getUploadType() == UploadQueue.UPLOAD_TYPE_AUTO)
					status = String.format(getString(R.string.upload_item_auto_upload_marker_on_status), status);
				statusView.setText(status);
				statusView.setVisibility(View.VISIBLE);
				progBar.setVisibility(View.GONE);
			} else {
				progBar.setVisibility(View.VISIBLE);
				statusView.setVisibility(View.GONE);
				progBar.setProgress(itemstatus.getProgress());
			}
			return fileView;
		}
	}

	private BroadcastReceiver mReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			// Out of space is handled before extras are read, so that broadcast needs no extras.
			if (action.equals("no.zenvefen.telenor.SLUploader.OUT_OF_SPACE")) {
				SMLib.showOutOfSpaceDialog(UploadQueueList.this);
				return;
			}
			Bundle data = intent.getExtras();

			// Connectivity broadcasts are received but change nothing here.
			if (action.equals("no.zenvefen.telenor.SLClientService.NOT_CONNECTED_TO_INTERNET") ||
					action.equals(ConnectivityManager.CONNECTIVITY_ACTION)) {
			} else if (action.equals("no.zenvefen.telenor.SLClientService.FILE_UPLOADED")) {
				String filename = data
						.getString("no.zenvefen.telenor.SLUploader.QUEUE_ITEM_NAME");
				removeRow(filename);
			} else if (action
					.equals("no.zenvefen.telenor.SLUploader.UPDATE_QUEUE_ITEM_STATUS")) {
				String itemName = data
						.getString("no.zenvefen.telenor.SLUploader.QUEUE_ITEM_NAME");
				int itemProgress = data
						.getInt("no.zenvefen.telenor.SLUploader.QUEUE_ITEM_PROGRESS");
				int itemStatus = data
						.getInt("no.zenvefen.telenor.SLUploader.QUEUE_ITEM_STATUS");
				// A rejected item leaves the list instead of getting a status entry.
				if (itemStatus == R.string.upload_item_rejected) {
					removeRow(itemName);
				} else {
					Log.i(TAG, itemName + ":" + itemStatus + ", "
							+ itemProgress);
					// Replacing the entry keeps only the latest status per file. Entries are not
					// removed when rows go, so they stay in the map.
					mStatusMap.put(itemName, new ItemStatus(itemProgress,
							itemStatus));
					mAdapter.notifyDataSetChanged();
				}
			} else if (action.equals("no.zenvefen.telenor.SLUploader.UPLOAD_ITEM_ACCEPTED")) {
				// An accepted item means the queue content changed, so the whole snapshot is
				// reloaded.
				update();
			}
		}
	};

	private void removeRow(String filename) {
		// Only the first row with a matching source path is removed, and the break ends the loop
		// right after removal. A name not in the list leaves it unchanged but still refreshes the
		// view.
		for (QueueRow row : mQueueRows) {
			if (row.getSourceFile().equals(filename)) {
				mQueueRows.remove(row);
				break;
			}
		}
		mAdapter.notifyDataSetChanged();
		// Hides the list once the last row is gone, in the same way as update().
		if (mAdapter.getCount() == 0) {
			Log.d(TAG, "Removing list view");
			mView.setVisibility(View.GONE);
		}

	}
}
