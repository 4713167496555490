/*
 * Shows the images and videos of one MediaStore bucket in a grid of square thumbnails and lets the
 * user toggle a selection on each cell. onCreate queries both media tables into mItemList and
 * sorts it newest first. It also starts a background HandlerThread. Each scroll event posts the
 * visible range to ThumbLoadHandler, which builds cropped thumbnails into mThumbCache via fixThumb
 * and then posts each finished position to mHandler on the main thread so that cell is redrawn.
 * The upload menu item returns the selected MediaStore ids split into image and video long arrays,
 * and cancel sets RESULT_CANCELED.
 */
package no.zenvefen.android.safestorage;

import android.app.ActionBar;
import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.os.Process;
import android.provider.MediaStore;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.comoyo.capture.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

public class MultiselectFromGallery extends SLActivity {
	private static final String TAG = "MultiselectFromGallery";
	
	/**
	 * Keys for the result extras, which hold long arrays of MediaStore ids, and for the request
	 * extra that names the bucket to list.
	 */
	public static final String IMAGE_IDS = "no.zenvefen.android.safestorage.MultiselectFromGallery.IMAGE_IDS",
			VIDEO_IDS = "no.zenvefen.android.safestorage.MultiselectFromGallery.VIDEO_IDS",
			EXTRA_DEST_JOB = "no.zenvefen.android.safestorage.MultiselectFromGallery.DESTINATION_JOB",
			EXTRA_DEST_FOLDER = "no.zenvefen.android.safestorage.MultiselectFromGallery.DESTINATION_FOLDER",
			// Request Extra
			EXTRA_BUCKET_NAME = "no.zenvefen.android.safestorage.MultiselectFromGallery.BUCKET_NAME";
	
    /**
     * Total number of entries, summed by loadImages and loadVideos. The adapter count and every
     * loop in this class use it instead of mItemList.size(), so the two must stay equal.
     */
    private int mCount = 0;
	private GridView mImagegrid;
    private String mBucketName;
    private ImageAdapter imageAdapter; 
    /**
     * Edge length in pixels of a grid cell and of a thumbnail. It is replaced by the computed
     * column width in onCreate and again on configuration changes, and setThumbnail reads it on
     * the loader thread.
     */
    private int mDim = 110;
    
    /**
     * Thumbnails keyed by MediaStore id. The loader thread writes to it and adapter binding on the
     * main thread reads from it.
     */
    private DrawableCache mThumbCache = new DrawableCache(60);
    
    private ArrayList<MediaItem> mItemList;
    
    /**
     * Looper of the background thumbnail thread. It is quit when a STOP message is handled.
     */
    private volatile Looper mThumbThreadLooper;
    private volatile ThumbLoadHandler mThumbDownloadHandler;
    
    /**
     * Main-thread handler whose message what field carries the adapter position of a freshly
     * loaded thumbnail.
     */
    private Handler mHandler;
    
    private Drawable mDefaultImage;
    
    private LocalyticsContext mLocalyticsContext;
    
	@Override
	public void onCreate(android.os.Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.multiselect_gallery_grid);
		
        Bundle extras = getIntent().getExtras();
        // Without extras the bucket name is null, and null is then passed as the query selection
        // argument.
        mBucketName = extras != null ? extras.getString(EXTRA_BUCKET_NAME) : null;
       
        mDefaultImage = getResources().getDrawable(R.drawable.image_placeholder);
        
        mItemList = new ArrayList<MediaItem>();
        
        mLocalyticsContext = LocalyticsContext.createPhotosFilesAdded();
        
        // Both loaders append to mItemList, so the single sort after them interleaves images and
        // videos by modification time.
        loadImages();
        loadVideos();
        
        // Merge images and videos, newest first
        Collections.sort(mItemList, new MediaItemComparator());
        
        // Thumbnail decoding runs on this thread so the grid never blocks. It starts before the
        // grid exists, so the first scroll callback already has a handler to post to.
        HandlerThread thread = new HandlerThread("ServiceStartArguments", Process.THREAD_PRIORITY_DEFAULT);
        thread.start();
        
        mThumbThreadLooper = thread.getLooper();
		mThumbDownloadHandler = new ThumbLoadHandler(mThumbThreadLooper);
        
        ActionBar actionBar = getActionBar();
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setHomeButtonEnabled(true);

        // The title always shows the current selection count, which starts at zero.
        actionBar.setTitle(String.format(getString(R.string.timeline_select_title), 0));	
        
        // Gridview
        mImagegrid = (GridView) findViewById(R.id.multiselectgrid);
        mImagegrid.setOnScrollListener(new AbsListView.OnScrollListener() {
			
			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
				// Do nothing
				
			}
			
			@Override
			public void onScroll(AbsListView view, int firstVisibleItem,
					int visibleItemCount, int totalItemCount) {
				// Passes the inclusive range of visible positions. For example, first 8 with 12
				// visible gives 8..19.
				listScrolled(firstVisibleItem, firstVisibleItem + visibleItemCount - 1);
				
			}
		});
        mImagegrid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
        	public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
        		// Toggles the item, redraws only the clicked cell, then recounts all items to
        		// update the title.
        		imageAdapter.toggleSelected(position);
        		imageAdapter.updateImageView(position, v);
        		getActionBar().setTitle(String.format(getString(R.string.timeline_select_title), getSelectedCount()));
        	}
        });
        
        // The width must be known before the adapter is created, because getView sizes new cells
        // with mDim.
        mDim = SMLib.calculateColumnWidth(this);
        mImagegrid.setColumnWidth(mDim);
        imageAdapter = new ImageAdapter();
        mImagegrid.setAdapter(imageAdapter);
        Drawable selector = mImagegrid.getSelector();
        Rect selectorBounds = selector.getBounds();
        Log.i(TAG, "Selector bounds = " + selectorBounds);
        
        mHandler = new Handler() {
        	     @Override
        	     public void handleMessage(Message msg) {
        	    	 // Redraws only when the position is still on screen. The child index is
        	    	 // relative to the first visible position: with first visible 20 and position
        	    	 // 23, the child index is 3.
        	    	 int position= msg.what;
        	         if (imageAdapter != null &&
        	        		 (position <= mImagegrid.getLastVisiblePosition() && 
        	        		 position >= mImagegrid.getFirstVisiblePosition())) {
        	        	View view = mImagegrid.getChildAt(position - mImagegrid.getFirstVisiblePosition());
        	 		    imageAdapter.updateImageView(position, view);
        	         }
        	     }
        	 };
        		 

	}
	@Override
	protected void onResume() {
		super.onResume();
		LocalyticsHelper.getInstance().tagScreen(LocalyticsHelper.LocalyticsScreen.ADD_FILE_SELECT);
	}
	/**
	 * Recomputes the column width for the new screen shape. Recycled cells pick up the new size in
	 * getView through ViewHolder.dimension.
	 */
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		
		// Adjust column size, keep first visible picture in view
		mDim = SMLib.calculateColumnWidth(this);
		
		// Figure out which item is "first" after screen rotation.
		final int position = mImagegrid.getFirstVisiblePosition();
		mImagegrid.setColumnWidth(mDim);
		mImagegrid.setSelection(position);
		
		// Runs after the grid has laid out. It scrolls by the child's top offset so the previously
		// first visible item sits at the top edge.
		mImagegrid.post(new Runnable() {
		    @Override
		    public void run() {
		    	
				View child = mImagegrid.getChildAt(position - mImagegrid.getFirstVisiblePosition());
				if (child != null) {
					mImagegrid.smoothScrollBy(child.getTop(), 0);
				}
		    }
		});


		
	}
    
    
    /**
     * Appends one image entry per row in the bucket and adds the row count to mCount. Its own
     * ordering is superseded by the sort in onCreate.
     */
    private void loadImages() {
		String[] projection = {
                MediaStore.Images.Media._ID,
                MediaStore.Images.Media.DATE_MODIFIED,
                MediaStore.Images.Media.ORIENTATION
                };
        final String orderBy = MediaStore.Images.Media.DATE_MODIFIED + " desc";
        
        final String where = MediaStore.Images.ImageColumns.BUCKET_DISPLAY_NAME + "==?";
        final String [] selectArgs = {mBucketName}; 
        
        // The "==?" selection is bound to mBucketName, so only rows from that bucket are returned.
        Cursor itemCursor = getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, projection, where, selectArgs, orderBy);
        
        int imageidCol = itemCursor.getColumnIndex(MediaStore.Images.Media._ID);     
        int datemodifiedCol = itemCursor.getColumnIndex(MediaStore.Images.Media.DATE_MODIFIED);
        int orientationCol = itemCursor.getColumnIndex(MediaStore.Images.Media.ORIENTATION);
        int cnt = itemCursor.getCount();
        
        for (int i = 0; i < cnt; i++) {
        	itemCursor.moveToPosition(i);
        	final long id = itemCursor.getLong(imageidCol);
        	final long mtime = itemCursor.getLong(datemodifiedCol);
        	final int orientation = itemCursor.getInt(orientationCol);
        	// The int orientation argument selects the image constructor.
        	mItemList.add(new MediaItem(id, mtime, orientation));

        }
        
        itemCursor.close();
        
        mCount += cnt;
        
    }
    
    /**
     * Same as loadImages for the video table. DURATION is in milliseconds and is kept for the
     * duration label.
     */
    private void loadVideos() {
		String[] projection = {
                MediaStore.Video.Media._ID,
                MediaStore.Video.Media.DATE_MODIFIED,
                MediaStore.Video.Media.DURATION
                };
        final String orderBy = MediaStore.Video.Media.DATE_MODIFIED + " desc";
        
        final String where = MediaStore.Video.VideoColumns.BUCKET_DISPLAY_NAME + "==?";
        final String [] selectArgs = {mBucketName}; 
        
        Cursor itemCursor = getContentResolver().query(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, projection, where, selectArgs, orderBy);
        
        int videoidCol = itemCursor.getColumnIndex(MediaStore.Video.Media._ID);     
        int datemodifiedCol = itemCursor.getColumnIndex(MediaStore.Video.Media.DATE_MODIFIED);
        int durationCol = itemCursor.getColumnIndex(MediaStore.Video.Media.DURATION);
        int cnt = itemCursor.getCount();
        
        for (int i = 0; i < cnt; i++) {
        	itemCursor.moveToPosition(i);
        	final long id = itemCursor.getLong(videoidCol);
        	final long mtime = itemCursor.getLong(datemodifiedCol);
        	final long duration = itemCursor.getLong(durationCol);

        	// Because duration is a long, overload resolution picks the video constructor. Passing
        	// an int here would build an image entry instead.
        	mItemList.add(new MediaItem(id, mtime, duration));

        }
        
        itemCursor.close();
        
        mCount += cnt;
        
    }
	
	/*
	 * Adapter showing thumbnails with their selection state
	 */
	public class ImageAdapter extends BaseAdapter {
		private LayoutInflater mInflater;
		private Drawable mCheckedImage;

		
		public ImageAdapter() {
			mInflater = (LayoutInflater) MultiselectFromGallery.this.getSystemService(Activity.LAYOUT_INFLATER_SERVICE);
			mCheckedImage = getResources().getDrawable(R.drawable.selection_overlay2x);
		}
		
		@Override
		public int getCount() {
			// Reports mCount, so mItemList must hold at least that many entries.
			return mCount;
		}

		@Override
		public Object getItem(int position) {
			return mItemList.get(position);
		}

		@Override
		public long getItemId(int position) {
			// Uses the position as the id, since entries have no other stable key within the
			// adapter.
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder;
			if (convertView == null) {
				holder = new ViewHolder();
				// Inflated without a parent, so the square layout params are set explicitly just
				// below.
				convertView = mInflater.inflate(R.layout.multiselect_gallery_grid_item,null);
				holder.imageview = (ImageView) convertView.findViewById(R.id.thumbImage);

				convertView.setLayoutParams(new GridView.LayoutParams(mDim, mDim));
				holder.dimension = mDim;
				
				holder.videoIcon = convertView.findViewById(R.id.videoIcon);
				holder.duration = (TextView) convertView.findViewById(R.id.video_duration);

				convertView.setTag(holder);
			}
			
			else {
				holder = (ViewHolder) convertView.getTag();
				// A recycled cell may carry an older size after a width change. Comparing it with
				// mDim resizes only the cells that need it.
				if (holder.dimension != mDim) {
					// Resize recycled view when the column width changed
					convertView.setLayoutParams(new GridView.LayoutParams(mDim, mDim));
					holder.dimension = mDim;
				}
			}
			
			holder.imageview.setId(position);
			holder.videoIcon.setId(position);
			holder.id = position;

			
			// All per-item state is applied in updateImageView, which the click listener and
			// mHandler also call on already-bound views.
			updateImageView(position, convertView);

			return convertView;
		}
		
		public void toggleSelected(int position) {
				MediaItem currentItem = mItemList.get(position);
				currentItem.setSelected(!currentItem.isSelected());
		}
		
		/**
		 * The thumbnail, or the placeholder, goes in the background, and the selection overlay
		 * goes in the foreground drawable, so selecting a cell never replaces its picture.
		 */
		public void updateImageView(int position, View convertView) {
			ViewHolder holder = (ViewHolder) convertView.getTag();
			MediaItem currentItem = mItemList.get(position);
			
			holder.imageview.setBackgroundDrawable(currentItem.getThumbnail());
			
			if (currentItem.isSelected()) {
				holder.imageview.setImageDrawable(mCheckedImage);
			} else {
				holder.imageview.setImageDrawable(null);
			}
			
			if (currentItem.getType() == MediaItem.VIDEO) {
				holder.duration.setText(currentItem.getFormatedDuration());
				holder.videoIcon.setVisibility(View.VISIBLE);

			} else {
				holder.videoIcon.setVisibility(View.GONE);

			}

		}


	}
	/*
	 * Image/video metadata holder; thumbnails are kept in mThumbCache
	 */
	private class MediaItem {
		/**
		 * Type codes stored in mType and compared in the adapter and the upload handler.
		 */
		public static final int IMAGE = 0, VIDEO = 1;
		private long mId;
		private long mtime;
		private int mType = IMAGE;
		private int mOrientation = 0;
		private long mDuration;
		private boolean selected;
		
		/*
		 * Image constructor
		 */
		MediaItem(long id, long mtime, int orientation) {
			mId = id;
			this.mtime = mtime;
			mOrientation = orientation;
			mType = IMAGE;
		}
		/*
		 * Video constructor
		 */
		MediaItem(long id, long mtime, long duration) {
			mId = id;
			this.mtime = mtime;
			mType = VIDEO;
			mDuration = duration;
		}
		
		public long getId() {
			return mId;
		}
		
		public long getmtime() {
			return mtime;
		}
		
		public int getType() {
			return mType;
		}

		public long getDuration() {
			return mDuration;
		}

		
		/**
		 * A cache miss, including a thumbnail that has left the cache, makes fixThumb load the
		 * thumbnail again.
		 */
		public boolean hasThumbnail() {
			return mThumbCache.containsKey(mId) ;
		}
		
		/**
		 * Falls back to the shared placeholder until the loader thread has stored a thumbnail.
		 */
		public Drawable getThumbnail() {
			Drawable thumb = mThumbCache.get(mId);
			if (thumb == null) {

				thumb = mDefaultImage;
			}
			return thumb;
		}
		
		/**
		 * Runs on the loader thread. A null bitmap throws here, and fixThumb's catch leaves the
		 * placeholder in place.
		 */
		public void setThumbnail(Bitmap thumbnail) {
			// Process thumbnails
			int w = thumbnail.getWidth();
			int h = thumbnail.getHeight();
			
	        float scaleFactor;
	        int x, y, dim;
	        // Crop to square image
	        // Make sure to center image

	        if (w < h) {
	        	// Crops a centred square from the shorter side and scales it to mDim. For 512x384
	        	// with mDim 110, the else branch takes x=64, y=0, dim=384 and scale about 0.286.
	        	scaleFactor = (float) mDim / w;
	        	x = 0;
	        	y = (h-w)/2;
	        	dim = w;
	        } else {
	        	scaleFactor = (float) mDim/h;
	        	x = (w-h)/2;
	        	y = 0;
	        	dim = h;
	        }
	        Matrix matrix = new Matrix();
	        matrix.postScale(scaleFactor, scaleFactor);
	        Bitmap thumb = Bitmap.createBitmap(thumbnail, x, y, dim, dim, matrix, true);	
			
	        // Handle orientation
	        if (mOrientation != 0) {
	        	// Rotate needed
			    matrix = new Matrix();
			    matrix.postRotate(mOrientation);
			    thumb = Bitmap.createBitmap(thumb, 0, 0, mDim, mDim, matrix, false); 
	        } 
	        
	        // Save
	        mThumbCache.put(mId, new BitmapDrawable(thumb));
						
		}
		
		/*
		 * Selection handling
		 */

		public boolean isSelected() {
			return selected;
		}
		
		public void setSelected(boolean selected) {
			this.selected  = selected;
		}
		/**
		 * Formats milliseconds as m:ss with a padded seconds field. For example, 125000 ms gives
		 * min 2 and sek 5, so the result is "2:05".
		 */
		public String getFormatedDuration() {
			long min = mDuration/60000;
			long sek = (mDuration % 60000) / 1000;
			return sek < 10 ? min + ":0" + sek : min + ":" + sek;
		}
	}
	/*
	 * Handling of ordering, latest pics first
	 */
	private static class MediaItemComparator implements Comparator<MediaItem> {
		@Override
		public int compare(MediaItem item1, MediaItem item2) {
			// Compares in reverse order, so larger modification times sort first.
			Long date1 = item1.getmtime();
			Long date2 = item2.getmtime();
			return date2.compareTo(date1);
		}
		
	}
	
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.multiselect_gallery_menu, menu);
        return true;
    }
    
    /**
     * Flags every entry, then notifies the adapter so all visible cells are rebound with the new
     * overlay state.
     */
    private void setAll(boolean selected) {
    	for (int i=0;i<mCount;i++) {
    		mItemList.get(i).setSelected(selected);
    	}
		imageAdapter.notifyDataSetChanged();
    }
    
    /**
     * Counts by scanning all entries each time it is called, since no running total is kept.
     */
    private int getSelectedCount() {
    	int cnt = 0; 
    	for (int i=0;i<mCount;i++) {
    		MediaItem currentItem = mItemList.get(i);
    		if (currentItem.isSelected()) {
    			cnt++;
    		}
    	}
    	return cnt;
    }
    private boolean handleMenuSelection(MenuItem item) {
        boolean result = true; 
        int itemid = item.getItemId();
        if (itemid == R.id.cancel) {
        	// Cancel returns RESULT_CANCELED and aborts the analytics context before closing.
        	setResult(RESULT_CANCELED);
        	mLocalyticsContext.abort();
        	finish();
        } else if (itemid == R.id.upload) {
        	// Collects the selected ids split by type. A list is put in the bundle only when it is
        	// non-empty, so the caller sees the key absent when nothing of that type was chosen.
        	ArrayList<Long> images = new ArrayList<Long>();
        	ArrayList<Long> videos = new ArrayList<Long>();

        	for (int i=0;i<mCount;i++) {
        		MediaItem currentItem = mItemList.get(i);
        		if (currentItem.isSelected()) {
        			if (currentItem.getType() == MediaItem.IMAGE) {
        				images.add(currentItem.getId());
        			} else if (currentItem.getType() == MediaItem.VIDEO) {
        				videos.add(currentItem.getId());
        			}
        		}
        	}
            
        	Bundle bundle = new Bundle();

        	if (images.size() > 0) {
                mLocalyticsContext.setAttr(LocalyticsContext.AttrName.IMAGES_ADDED, true);
                bundle.putLongArray(IMAGE_IDS, SMLib.convertLongs(images));
        	}
            
        	if (videos.size() > 0) {
                mLocalyticsContext.setAttr(LocalyticsContext.AttrName.VIDEOS_ADDED, true);
                bundle.putLongArray(VIDEO_IDS, SMLib.convertLongs(videos));
        	}
            
            // The file count recorded for analytics is the number of images plus the number of
            // videos selected.
            int fileCount = images.size()+videos.size();
            mLocalyticsContext.incCustomerValue(fileCount);
            mLocalyticsContext.setAttr(LocalyticsContext.AttrName.NUMBER_OF_FILES, String.valueOf(fileCount));
            LocalyticsContext.getSessionSummary().incAttr(LocalyticsContext.AttrName.FILES_ADDED, fileCount);
            mLocalyticsContext.leave();
            
        	Intent intent = new Intent();
        	intent.putExtras(bundle);
        	setResult(RESULT_OK, intent);
        	finish();
        } else if (itemid == R.id.select_all) {
            mLocalyticsContext.setAttr(LocalyticsContext.AttrName.SELECTED_ALL, true);
        	setAll(true);
       		getActionBar().setTitle(String.format(getString(R.string.timeline_select_title), getSelectedCount()));	
        } else if (itemid == R.id.deselect_all) {
            mLocalyticsContext.setAttr(LocalyticsContext.AttrName.DESELECTED_ALL, true);
        	setAll(false);       	
       		getActionBar().setTitle(String.format(getString(R.string.timeline_select_title), getSelectedCount()));	
        } else {
        	// handle the logo
        	if (item.getItemId() == android.R.id.home) {
                // The home button aborts analytics and finishes without setting a result
                // explicitly.
                mLocalyticsContext.abort();
        		finish();
        	} else {
        		result = super.onOptionsItemSelected(item);
        	}
        }
        return result;
    }
    
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        return handleMenuSelection(item);
    }
    
    /**
     * Runs on the background looper. shouldStop returns true when any LOAD or STOP message is
     * already queued, so a newer scroll range or shutdown cuts the current batch short and the
     * latest range wins.
     */
    private class ThumbLoadHandler extends Handler {
    		public static final int LOAD = 0, STOP = 1;
    		
    	    private boolean shouldStop() {
    	    		return hasMessages(LOAD) || hasMessages(STOP);
    	    }
    	    
    	    public ThumbLoadHandler(Looper looper) {
    	    		super(looper);
    	    }
    	    
    	    @Override
    	    public void handleMessage(Message msg) {
    	    		int what = msg.what;
    	    		if (what == LOAD) {
    	    			int firstpos = msg.arg1;
    	    			int lastpos = msg.arg2;
    	    			// After the visible range, up to three items on each side are preloaded,
    	    			// alternating one after the range and one before it.
    	    			int maxoffs = 3;
    	    			// Do visible items
    	    			for (int i=firstpos; i <= lastpos; i++) {
    	    				if (shouldStop()) {
    	    					return;
    	    				}
    	    				fixThumb(i);
    	    			}
    	    			// Preload a few items around the visible range
    	    			for (int i=1; i<=maxoffs; i++) {
    	    				if (shouldStop()) {
    	    					return;
    	    				}
    	    				if (lastpos + i < mCount) {
    	    					fixThumb(lastpos + i);
    	    				}
        	    			if (shouldStop()) {
        	    				return;
        	    			}
        	    			if (firstpos - i >= 0) {
        	    				fixThumb(firstpos - i);
        	    			}
    	    			}
    	    		} else if (what == STOP) {
    	    			// Quitting the looper ends the background thread.
    	    			getLooper().quit();
    	    		}
    	    }
    }
    
    /**
     * Loads the MINI_KIND thumbnail for one position unless it is already cached, then posts the
     * position to mHandler for a redraw. An exception is only printed, the item keeps its
     * placeholder, and a later scroll retries it.
     */
    private void fixThumb(int position) {
    	if (position < mCount) { 
			MediaItem currentItem = mItemList.get(position);
    		if (!currentItem.hasThumbnail()) {
				try {
					if (currentItem.getType() == MediaItem.IMAGE) {
	    						currentItem.setThumbnail(MediaStore.Images.Thumbnails.getThumbnail(
	    								getApplicationContext().getContentResolver(), currentItem.getId(),
	    								MediaStore.Images.Thumbnails.MINI_KIND, null));
	    					} else if (currentItem.getType() == MediaItem.VIDEO) {
	    						currentItem.setThumbnail(MediaStore.Video.Thumbnails.getThumbnail(
	    								getApplicationContext().getContentResolver(), currentItem.getId(),
	    								MediaStore.Video.Thumbnails.MINI_KIND, null));
	    					}
					mHandler.sendEmptyMessage(position);

				} catch (Exception e) {
					e.printStackTrace();
				}
    	  }
    	}
    }

    protected void listScrolled(int start, int stop) {
    	// Every scroll callback queues a LOAD message. Earlier unfinished batches notice it
    	// through shouldStop and return.
    	Message msg = mThumbDownloadHandler.obtainMessage(ThumbLoadHandler.LOAD, start, stop);
    	mThumbDownloadHandler.sendMessage(msg);
    }
    
    @Override
    protected void onDestroy() {
    	// The loader checks for a queued STOP between items, so the thread stops promptly even
    	// during a batch.
    	mThumbDownloadHandler.sendEmptyMessage(ThumbLoadHandler.STOP);
    	super.onDestroy();
    }
    
    /**
     * Per-cell view references. dimension records the size last applied to the cell, so it can be
     * compared with mDim when the cell is recycled.
     */
    class ViewHolder {
		ImageView imageview;
		int id;
		int dimension;
		View videoIcon;
		TextView duration;
    }

}
