/*
 * Lists the media folders (buckets) of the device's external image and video store, each labelled
 * with its combined item count, and lets the user pick one. onCreate fills mBucketList and
 * mCountList from two grouped queries, images first and then videos. The adapter and click
 * listener both read those two shared collections. Tapping a row opens MultiselectFromGallery for
 * that bucket, and a RESULT_OK from it is passed straight back to this activity's caller before
 * the activity finishes.
 */
package no.zenvefen.android.safestorage;

import android.app.ActionBar;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.comoyo.capture.R;

import java.util.ArrayList;
import java.util.HashMap;

public class MultiselectGalleryBucketList extends SLActivity {

	public static final String EXTRA_DEST_FOLDER = "no.zenvefen.android.safestorage.MultiselectGalleryBucketList.DESTINATION_FOLDER";
	public static final String EXTRA_DEST_JOB = "no.zenvefen.android.safestorage.MultiselectGalleryBucketList.DESTINATION_JOB";

	private static final int SELECT_IMAGES = 1;

	private ListView mView;

	/**
	 * Bucket names in row order: image buckets in query order, then buckets that hold only videos,
	 * appended. Each name appears once, and a row's position indexes this list.
	 */
	private ArrayList<String> mBucketList;
	/**
	 * Maps each bucket name to its summed image and video count. Example: a bucket with 12 images
	 * and 3 videos maps to 15.
	 */
	private HashMap<String, Integer> mCountList;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.multiselect_gallery_bucket_list);

		mBucketList = new ArrayList<String>();
		mCountList = new HashMap<String, Integer>();

		// COUNT(*) aliased as "count", together with the grouping in the selection, makes each
		// cursor row one bucket with its item count, read back below by the column name "count".
		String[] projection = new String[] {
				MediaStore.Images.Media.BUCKET_DISPLAY_NAME,
				"COUNT(*) as count"
		};
		
		// The selection closes the WHERE clause early to inject a GROUP BY on the bucket name
		String args[] = new String[] {"0==0)GROUP BY (bucket_display_name"};

		Cursor imagecursor = getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, projection, args[0], null, MediaStore.Images.Media.BUCKET_DISPLAY_NAME );
		if (imagecursor != null)
		{
			int nImages = imagecursor.getCount();
			int count = imagecursor.getColumnIndex("count");
			int bucketname = imagecursor.getColumnIndex(MediaStore.Images.Media.BUCKET_DISPLAY_NAME);
			for (int icnt = 0; icnt < nImages; icnt++)
			{
				imagecursor.moveToPosition(icnt);
				String name = imagecursor.getString(bucketname);
				mBucketList.add(name);
				mCountList.put(name, imagecursor.getInt(count));
			}
			imagecursor.close();
		}

		Cursor videocursor = getContentResolver().query(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, projection, args[0], null, MediaStore.Video.Media.BUCKET_DISPLAY_NAME );
		if (videocursor != null)
		{
			int nImages = videocursor.getCount();
			int count = videocursor.getColumnIndex("count");
			int bucketname = videocursor.getColumnIndex(MediaStore.Video.Media.BUCKET_DISPLAY_NAME);
			for (int icnt = 0; icnt < nImages; icnt++)
			{
				videocursor.moveToPosition(icnt);
				String name = videocursor.getString(bucketname);
				// A bucket already seen among the images gets its video count added rather than a
				// second list entry, which keeps one row per name.
				if (mCountList.containsKey(name))
					mCountList.put(name, mCountList.get(name)+videocursor.getInt(count));
				else {
					mBucketList.add(name);
					mCountList.put(name, videocursor.getInt(count));
				}
			}
			videocursor.close();
		}

		mView = (ListView) findViewById(android.R.id.list);

		mView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> pParent, View pView,
					int pPosition, long pId) {
				Intent i = new Intent(MultiselectGalleryBucketList.this, MultiselectFromGallery.class);
				// The clicked position indexes mBucketList directly, matching getItemId, which
				// returns the position itself.
				i.putExtra("no.zenvefen.android.safestorage.MultiselectFromGallery.BUCKET_NAME", mBucketList.get(pPosition));
				startActivityForResult(i, SELECT_IMAGES);
			}
		});

		BucketListAdapter adapter = new BucketListAdapter();
		mView.setAdapter(adapter);
		
		// With no image or video buckets found, the list view is hidden.
		if (adapter.getCount() == 0)
			mView.setVisibility(View.GONE);

		final ActionBar actionBar = this.getActionBar();
		actionBar.setDisplayHomeAsUpEnabled(true);
		actionBar.setHomeButtonEnabled(true);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// For SELECT_IMAGES, any result other than RESULT_OK leaves this activity open, so the
		// user can choose another bucket.
		if (requestCode == SELECT_IMAGES) {
			if (resultCode == Activity.RESULT_OK) {
				setResult(Activity.RESULT_OK, data);
				finish();
			}
		} else {
			super.onActivityResult(requestCode, resultCode, data);
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem pItem) {
		boolean result;
		// The home button enabled in onCreate closes this activity without setting a result.
		if (pItem.getItemId() == android.R.id.home) {
			finish();
			result = true;
		} else {
			result = super.onOptionsItemSelected(pItem);
		}

		return result;
	}

	private class BucketListAdapter extends BaseAdapter {

		@Override
		public int getCount() {
			return mBucketList.size();
		}

		@Override
		public Object getItem(int arg0) {
			return mBucketList.get(arg0);
		}

		@Override
		public long getItemId(int arg0) {
			return arg0;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {

			LinearLayout iv;

			// Reuses the recycled row ListView passes in and inflates dir_row only when none is
			// given. Both paths assume the row root is a LinearLayout.
			if (convertView == null) {
				LayoutInflater inflater = (LayoutInflater) getSystemService(
						Context.LAYOUT_INFLATER_SERVICE);
				iv = (LinearLayout) inflater.inflate(R.layout.dir_row, parent, false);
			} else {
				iv = (LinearLayout) convertView;
			}

			TextView tmp = (TextView) iv.findViewById(R.id.foldername);
			String bucketName = mBucketList.get(position); 
			// The row shows the name and its total count, e.g. "Camera (15)".
			tmp.setText(bucketName + " (" + mCountList.get(bucketName) + ")");


			return iv;

		}

	} 

	@Override
	protected void onResume() {
		super.onResume();

		//Localytics - analitics
		LocalyticsHelper.getInstance().tagScreen(LocalyticsHelper.LocalyticsScreen.ADD_FILE_CHOOSE_ALBUM);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

}
