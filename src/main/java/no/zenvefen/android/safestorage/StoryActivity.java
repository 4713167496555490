/*
 * Lists the photos of the story given by EXTRA_STORY_ID, naming each row by its file name or, if
 * there is none, by its id. Tapping a row opens StoriesGallery with the story id and that photo's
 * id. The title and list are rebuilt on resume and on each metadata refresh while the activity is
 * resumed.
 */
package no.zenvefen.android.safestorage;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

/**
 * One story: its photos, each opening StoriesGallery at that photo.
 */
public class StoryActivity extends SLActivity implements StoriesManager.MetadataRefresListener {
	public static final String EXTRA_STORY_ID = "no.zenvefen.android.safestorage.StoryActivity.EXTRA_STORY_ID";

	private StoriesManager mStoriesManager;
	private ArrayAdapter<String> mAdapter;
	private long mStoryId;
	/**
	 * Replaced on each refresh in the same order the rows are added, so a row position indexes its
	 * photo id.
	 */
	private long[] mPhotoIds = new long[0];

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mStoriesManager = mApplication.getStoriesManager();
		mStoryId = getIntent().getLongExtra(EXTRA_STORY_ID, -1);

		ListView list = new ListView(this);
		mAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1);
		list.setAdapter(mAdapter);
		list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				Intent i = new Intent(StoryActivity.this, StoriesGallery.class);
				i.putExtra(StoriesGallery.STORY_ID, mStoryId);
				// The row position maps to the photo through mPhotoIds, which refresh fills in the
				// same order as the adapter rows.
				i.putExtra(ImageGallery.EXTRA_SELECTED_ID, mPhotoIds[position]);
				startActivity(i);
			}
		});
		setContentView(list);
	}

	@Override
	protected void onResume() {
		super.onResume();
		mStoriesManager.addMetadataRefreshListener(this);
		refresh();
	}

	@Override
	protected void onPause() {
		mStoriesManager.removeMetadataRefreshListener(this);
		super.onPause();
	}

	@Override
	public void metadataRefreshed() {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				refresh();
			}
		});
	}

	private void refresh() {
		Story story = mStoriesManager.getStory(mStoryId);
		// A story that is gone, or still locked by a password, has nothing to show
		if (story == null || story.missingPassword()) {
			// This check runs on every refresh, so a story that is removed or locked while the
			// screen is open also closes the screen.
			finish();
			return;
		}
		setTitle(story.getTitle());
		mPhotoIds = mStoriesManager.getPhotos(mStoryId);
		mAdapter.clear();
		for (long photoId : mPhotoIds) {
			SLFile file = mStoriesManager.getPhotoFile(photoId);
			// A photo with no readable file is shown by its id, so photo 42 appears as "42".
			mAdapter.add(file != null ? file.getName() : String.valueOf(photoId));
		}
	}
}
