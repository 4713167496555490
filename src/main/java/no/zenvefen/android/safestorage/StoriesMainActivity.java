/*
 * Shows the stories StoriesManager knows as a list of titles. Tapping a row, or a story reached
 * through the start extras, opens StoryActivity. The list is rebuilt on resume, and again whenever
 * the manager reports refreshed metadata while the activity is resumed. mStoryIds keeps each row
 * position matched to the story id it shows. Start extras are acted on at first creation and on
 * each new intent, but not when the activity is recreated from saved state.
 */
package no.zenvefen.android.safestorage;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.Toast;

import com.comoyo.capture.R;

import java.util.ArrayList;
import java.util.List;

/**
 * The list of the user's stories. Started from the left menu and deep links (SLFileActivity.startStories,
 * with EXTRA_START_WITH_STORY: the uid of a shared story to subscribe to and open) and from the timeline's
 * "create a story" (EXTRA_START_NEW_STORY: go on to NewStory; its EXTRA_FORCE_SHOW_ONBOARDING has no onboarding
 * screen to show in this version).
 */
public class StoriesMainActivity extends SLActivity implements StoriesManager.MetadataRefresListener {
	public static final String EXTRA_START_NEW_STORY = "no.zenvefen.android.safestorage.StoriesMainActivity.EXTRA_START_NEW_STORY";
	public static final String EXTRA_START_WITH_STORY = "no.zenvefen.android.safestorage.StoriesMainActivity.EXTRA_START_WITH_STORY";

	private StoriesManager mStoriesManager;
	private ArrayAdapter<String> mAdapter;
	/**
	 * Rebuilt together with the adapter in refreshList, so row position i always indexes the id of
	 * the story whose title is in row i.
	 */
	private long[] mStoryIds = new long[0];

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
				openStory(mStoryIds[position]);
			}
		});
		setContentView(list);

		// A recreated activity gets a non-null bundle, so extras that launch other activities are
		// not acted on a second time after, say, a rotation.
		if (savedInstanceState == null) {
			handleStartExtras(getIntent());
		}
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		// An intent delivered to the running activity carries its own extras, which are handled
		// the same way as at first creation.
		handleStartExtras(intent);
	}

	private void handleStartExtras(Intent intent) {
		// The two extras are checked independently, so an intent carrying both starts NewStory and
		// also subscribes to the shared story.
		if (intent.getBooleanExtra(EXTRA_START_NEW_STORY, false)) {
			startActivity(new Intent(this, NewStory.class));
		}
		final String storyUid = intent.getStringExtra(EXTRA_START_WITH_STORY);
		if (storyUid != null) {
			// Subscribing is asynchronous, so the story is opened from the callback and only after
			// it reports success.
			mStoriesManager.subscribeToStory(storyUid, new StoriesManager.StoryListener() {
				@Override
				public void onDone(boolean success, String message) {
					if (!success) {
						// A failure that comes without its own message falls back to the generic
						// unable-to-connect string.
						Toast.makeText(StoriesMainActivity.this, message != null ? message
								: getString(R.string.unable_to_connect_server_failed), Toast.LENGTH_LONG).show();
						return;
					}
					long storyId = mStoriesManager.getStoryIdFromUid(storyUid);
					// Even after a successful subscribe, the uid may not resolve to a local id; in
					// that case nothing is opened.
					if (storyId != StoriesManager.STORY_ID_UNKNOWN) {
						openStory(storyId);
					}
				}
			});
		}
	}

	private void openStory(long storyId) {
		Intent i = new Intent(this, StoryActivity.class);
		i.putExtra(StoryActivity.EXTRA_STORY_ID, storyId);
		startActivity(i);
	}

	@Override
	protected void onResume() {
		super.onResume();
		// The listener is registered only between onResume and onPause. The immediate refreshList
		// picks up any changes that arrived while the listener was off.
		mStoriesManager.addMetadataRefreshListener(this);
		refreshList();
	}

	@Override
	protected void onPause() {
		mStoriesManager.removeMetadataRefreshListener(this);
		super.onPause();
	}

	@Override
	public void metadataRefreshed() {
		// refreshList changes the adapter, so it is posted to the UI thread whatever thread the
		// manager calls back on.
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				refreshList();
			}
		});
	}

	private void refreshList() {
		long[] ids = mStoriesManager.getStoryIds();
		List<String> titles = new ArrayList<String>();
		List<Long> shown = new ArrayList<Long>();
		for (long id : ids) {
			Story story = mStoriesManager.getStory(id);
			// Ids whose story cannot be read are dropped from both lists, which keeps rows and ids
			// aligned. For example, ids {4,7,9} with 7 unreadable give rows for 4 and 9 and
			// mStoryIds {4,9}, so tapping row 1 opens story 9.
			if (story != null) {
				titles.add(story.getTitle());
				shown.add(id);
			}
		}
		mStoryIds = SMLib.convertLongs(shown);
		mAdapter.clear();
		mAdapter.addAll(titles);
	}
}
