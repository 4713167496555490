/*
 * Lists the text of each notification StoriesManager holds, in the manager's index order. Each
 * time the screen resumes it clears the new-notification count. While resumed, it listens for
 * changes and rebuilds the list from the manager's current count.
 */
package no.zenvefen.android.safestorage;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

/**
 * The stories' notifications (photos and comments added by others), newest first as
 * StoriesManager keeps them; opening one marks it seen and shows its story.
 */
public class StoriesNotificationsActivity extends SLActivity implements StoriesManager.NotificationListener {

	private StoriesManager mStoriesManager;
	private ArrayAdapter<String> mAdapter;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mStoriesManager = mApplication.getStoriesManager();

		ListView list = new ListView(this);
		mAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1);
		list.setAdapter(mAdapter);
		list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// The row position is used directly as the manager's notification index. This
				// holds because refresh fills the adapter in index order, starting from 0.
				StoriesManager.AppNotif n = mStoriesManager.getNotification(position);
				mStoriesManager.setNotificationSeen(n);
				Intent i = new Intent(StoriesNotificationsActivity.this, StoryActivity.class);
				i.putExtra(StoryActivity.EXTRA_STORY_ID, n.getStoryId());
				startActivity(i);
			}
		});
		setContentView(list);
	}

	@Override
	protected void onResume() {
		super.onResume();
		mStoriesManager.addNotificationListener(this);
		// Resetting on every resume means notifications stop counting as new as soon as this
		// screen is shown.
		mStoriesManager.resetNewNotificationCount();
		refresh();
	}

	@Override
	protected void onPause() {
		mStoriesManager.removeNotificationListener(this);
		super.onPause();
	}

	@Override
	public void notificationsChanged() {
		// refresh clears and refills the adapter, so it is posted to the UI thread whatever thread
		// the change is reported on.
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				refresh();
			}
		});
	}

	private void refresh() {
		mAdapter.clear();
		// The count is read once, and rows are added for indexes 0 to count-1, matching the
		// positions the click handler uses.
		int count = mStoriesManager.getNotificationCount();
		for (int i = 0; i < count; i++) {
			mAdapter.add(mStoriesManager.getNotification(i).getText());
		}
	}
}
