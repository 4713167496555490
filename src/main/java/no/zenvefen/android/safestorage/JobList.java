/*
 * Shows the user's storage jobs as a list and opens a job's file list when one is picked. On
 * create it sends the user to LogInActivity if no auth data is stored; otherwise it fills the list
 * from the job list cached in SLApplication. When that cache is empty it shows a spinner,
 * authenticates and asks SLClientService to refresh metadata; the receiver, registered only
 * between onResume and onPause, dismisses the spinner and reloads the list when a GOT_METADATA
 * broadcast reports OK. If there is exactly one job, it goes straight to that job's files and
 * closes the list.
 */
package no.zenvefen.android.safestorage;

import android.app.AlertDialog;
import android.app.ListActivity;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Toast;

import com.comoyo.capture.R;

import java.util.List;

public class JobList extends ListActivity {
	private SLApplication mApplication;

	private List<SLJob> mJobs;
	/**
	 * Job used by onContextItemSelected when the selected menu item carries no adapter position
	 * info.
	 */
	private SLJob mShareSelect;
	/**
	 * One spinner reused across refreshes; the broadcast receiver dismisses it when a reply or a
	 * connection error arrives.
	 */
	private ProgressDialog dialog;

	/**
	 * Set in onResume and read in onPause, so each foreground stretch is added once to the
	 * application's visible time.
	 */
	private long mVisibleStart;
	private IntentFilter mIntentFilter;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.job_list);

		mApplication = (SLApplication) getApplication();

		if (!mApplication.hasAuthData()) {
			// User is not authenicated
			Intent i = new Intent(this, LogInActivity.class);
			startActivity(i);
		} else {
			// User is authenticated
			fillData();
		}

		// Start listening to new content on the server
		startService(new Intent(this, NewContentListener.class));

		// Only built here; it is registered in onResume, which always runs after onCreate, so it
		// is never null there.
		mIntentFilter = new IntentFilter();
		mIntentFilter.addAction("no.zenvefen.telenor.SLClientBase.AUTHENTICATION");
		mIntentFilter.addAction("no.zenvefen.telenor.SLClientService.GOT_JOBS");
		mIntentFilter.addAction("no.zenvefen.telenor.SLClientService.GOT_METADATA");
		mIntentFilter.addAction("no.zenvefen.telenor.SLClientService.NOT_CONNECTED_TO_INTERNET");
	}

	@Override
	protected void onPause() {
		super.onPause();
		// For example, resumed at 1000 ms and paused at 4000 ms adds 3000 ms.
		mApplication.addVisibleTimeMillis(System.currentTimeMillis() - mVisibleStart);

		// Pairs with the registration in onResume, so broadcasts are handled only while this
		// activity is in the foreground.
		unregisterReceiver(authReceiver);
	}

	@Override
	protected void onResume() {
		super.onResume();
		mVisibleStart = System.currentTimeMillis();

		registerReceiver(authReceiver, mIntentFilter);

		// Covers the return from LogInActivity: onCreate skipped fillData, so the list is loaded
		// on the first resume after auth data exists.
		if (mJobs == null && mApplication.hasAuthData())
			fillData();
	}

	private BroadcastReceiver authReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			Bundle data = intent.getExtras();

			if (action.equals("no.zenvefen.telenor.SLClientService.NOT_CONNECTED_TO_INTERNET")) {
				// Shows the toast only when a spinner was up, that is, when a request from this
				// screen was still waiting.
				if (dialog != null && dialog.isShowing()) {
					dialog.dismiss();
					Toast.makeText(JobList.this, getString(R.string.inadequate_internet_connection), Toast.LENGTH_LONG).show();
				}

			} else if (action.equals("no.zenvefen.telenor.SLClientBase.AUTHENTICATION")) {
				if (dialog != null)
					dialog.dismiss();
				// Any status other than this exact string only dismisses the spinner.
				if (data.getString("status").equals("AUTHENTICACTION FAILED")) {
					Intent i = new Intent(context, LogInActivity.class);
					startActivity(i);
				}
			} else if (action.equals("no.zenvefen.telenor.SLClientService.GOT_METADATA")) {
				if (dialog != null)
					dialog.dismiss();
				// fillData then reads the list that the service has just stored in the
				// application.
				if (data.getString("status").equals("OK")) {
					fillData();
				}
			}
		}
	};

	/**
	 * Reads the cached list: null starts a server refresh, one job opens directly, and any other
	 * size, including zero, is shown as a list.
	 */
	private void fillData() {
		// Fill the job list
		mJobs = mApplication.getJobList();

		if (mJobs != null) {
			// With a single job the list is skipped, and finish() means Back does not return to a
			// one-row screen.
			if (mJobs.size() == 1) {
				startFileView(mJobs.get(0));
				finish();
			} else {
				JobListAdapter jobs = new JobListAdapter(this, R.layout.job_row, mJobs);
				setListAdapter(jobs);
			}
		} else {
			// Get metadata
			updateJobList();
		}
	}

	private void startFileView(SLJob job) {
		Intent i = new Intent(this, FileList.class);
		i.putExtra("no.zenvefen.android.safestorage.EXTRA_JOBNAME", job.getName());
		i.putExtra("no.zenvefen.android.safestorage.EXTRA_JOBID", job.getId());
		startActivity(i);
	}

	/**
	 * The result is not returned here; it arrives later as a GOT_METADATA broadcast that calls
	 * fillData again.
	 */
	private void updateJobList() {
		if (dialog == null) {
			dialog = new ProgressDialog(this);
		}
		dialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		dialog.setMessage(getResources().getString(R.string.dialog_get_joblist));
		dialog.show();

		mApplication.authenticate();

		Intent i = new Intent(JobList.this, SLClientService.class);
		i.putExtra("Action", SLClientBase.Action.UPDATE_METADATA);
		startService(i);
	}

	private void createJob() {
		AlertDialog.Builder alert = new AlertDialog.Builder(this);
		alert.setTitle(getResources().getString(R.string.create_folder_dialog_title));
		alert.setMessage(getResources().getString(R.string.create_folder_dialog_message));

		final EditText input = new EditText(this);
		alert.setView(input);

		alert.setPositiveButton(R.string.positive_button, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				String jobname = input.getText().toString();

				// The typed name is sent as is, including an empty one.
				mApplication.authenticate();

				Intent i = new Intent(JobList.this, SLClientService.class);
				i.putExtra("Action", SLClientBase.Action.CREATE_JOB);
				i.putExtra("jobname", jobname);
				startService(i);
			}
		});

		alert.setNegativeButton(R.string.negative_button, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				dialog.dismiss();
			}
		});

		alert.show();
	}

	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
		super.onListItemClick(l, v, position, id);
		// ArrayAdapter uses the position as the row id, so id indexes mJobs directly.
		startFileView(mJobs.get((int) id));
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.job_options_menu, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean ret = true;
		int itemid = item.getItemId();

		if (itemid == R.id.refresh) {
			updateJobList();
		} else if (itemid == R.id.settings) {
			Intent i = new Intent(this, SettingsActivity.class);
			startActivity(i);
		} else if (itemid == R.id.new_folder) {
			createJob();
		} else {
			ret = super.onOptionsItemSelected(item);
		}
		return ret;
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		boolean ret = true;
		SLJob job;
		AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();

		// Without adapter info there is no row position, so the stored job is used instead.
		if (info == null)
			job = mShareSelect;
		else
			job = mJobs.get(info.position);

		if (item.getItemId() == R.id.context_open_folder) {
			startFileView(job);
		} else if (item.getItemId() == R.id.context_delete_folder) {
			// Deleting folders is not supported; the item is consumed without action
		} else {
			ret = super.onContextItemSelected(item);
		}

		return ret;
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.folder_context_menu, menu);
		AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;

		// The header shows the name of the long-pressed job, taken from the application's current
		// job list at that position.
		menu.setHeaderTitle(mApplication.getJobList().get(info.position).getName());
	}
}
