/*
 * Shows the files of one directory, or the timeline, as a full-screen swipeable gallery backed by
 * a DBGalleryAdapter, with a fading header that holds the current item's timestamp and path plus
 * delete, download and share controls. onCreate reads the launch extras and calls
 * initViewAndAdapter, which fills the adapter either from row ids handed over through
 * TimelineRowIdPasser or from a database cursor built by getCursor. Each selection change asks the
 * cache updater for small and big thumbnails, and the updater's replies reach the Handler from
 * getHandler, which redraws the visible view or retries after a delay. A broadcast receiver,
 * registered in onResume and unregistered in onPause, reacts to service events, and a metadata
 * refresh swaps the cursor and closes the activity once no items remain.
 */
package no.zenvefen.android.safestorage;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.format.Time;
import android.util.Log;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.comoyo.capture.R;

public class ImageGallery extends SLFileActivity implements ActivityTracker.HasActivityMode {

    private static final String TAG = "ImageGallery";

    /**
     * Keys of the launch extras read in onCreate; each falls back to false or -1 when the bundle
     * or the key is absent.
     */
    public static final String EXTRA_TIMELINE = "no.zenvefen.android.safestorage.EXTRA_TIMELINE";
    public static final String EXTRA_ROWID_VERSION = "no.zenvefen.android.safestorage.EXTRA_ROWID_VERSION";
    public static final String EXTRA_SELECTED_ID = "no.zenvefen.android.safestorage.EXTRA_SELECTED_ID";
    public static final String EXTRA_SUGGESTED_POSITION = "no.zenvefen.android.safestorage.EXTRA_SUGGESTED_POSITION";

    protected DBGalleryAdapter mAdapter;
    protected OneStopGallery mGalleryView;
    /**
     * Position hint passed with mSelectedId to getPositionId when choosing the first item to show;
     * -1 when not supplied.
     */
    protected int mSuggestedPosition;
    /**
     * Version the launcher paired with the timeline row ids; only when it equals
     * TimelineRowIdPasser.dataVersion are those ids reused instead of querying a cursor.
     */
    protected long mTimelineDataversion;
    protected boolean mTimeline;
    protected LinearLayout mHeadView;

    protected int mCloudMenuAnimationType = 0;
    protected int mCloudMenuAnimationDirection = 0;
    protected int mAnimationDuration = 300;

    /**
     * Row id of the item to show first; onCreate overwrites the 0 default with the extra, or with
     * -1 when it is absent.
     */
    protected long mSelectedId = 0;

    /**
     * 1 while the header overlay is shown and 0 while it is hidden; tapping toggles it, and the
     * delete and download buttons act only while it is above 0.
     */
    protected int mOverlayState = 0;

    // localytics
    protected LocalyticsContext mLocalyticsContext;
    /**
     * Chosen in onResume by mode and counted per viewed row id in onItemSelected.
     */
    protected LocalyticsContext.AttrName mLocalyticsCountAttr;
    protected LocalyticsContext mLocalyticsSessionContext;
    /**
     * Left null in files mode, so session counts are only kept while browsing the timeline.
     */
    protected LocalyticsContext.AttrName mLocalyticsSessionCountAttr;

    // just a flag to not send any instrumentation events when this is all starting up
    protected boolean mJustStartedInstrumentationFlag = true;

    /**
     * Full directory path of mPath, matched lower-cased against the dir column in getCursor.
     */
    private String mDir;
    private TextView mTimestampView;
    private TextView mFilenameView;
    /**
     * Pattern from resources that Time.format applies to the header timestamp.
     */
    private String mTimeFormat;

    public static final String ACTIVITY_MODE_TIMELINE = "Timeline";
    public static final String ACTIVITY_MODE_OTHER = "Other";

    /**
     * Actions handled by authReceiver; built once in onCreate and registered again on each
     * onResume.
     */
    private IntentFilter mIntentFilter;

    /**
     * Created lazily in getHandler so a single instance receives all cache-updater messages.
     */
    private Handler mHandler;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        Log.v(TAG, "ImageGallery.onCreate");
        super.onCreate(savedInstanceState);

        setFullscreenBasedOnOrientation();

        Bundle extras = getIntent().getExtras();
        // Each extra reads its default both when getExtras returns null and when the key is
        // missing, e.g. a plain intent gives mTimeline false and mSelectedId -1.
        mTimeline = extras != null ? extras.getBoolean(EXTRA_TIMELINE, false) : false;
        mTimelineDataversion = extras != null ? extras.getLong(EXTRA_ROWID_VERSION, -1) : -1;
        mSelectedId = extras != null ? extras.getLong(EXTRA_SELECTED_ID, -1) : -1;
        mSuggestedPosition = extras != null ? extras.getInt(EXTRA_SUGGESTED_POSITION, -1) : -1;

        // mPath is inherited from the superclass; the derived directory feeds the non-timeline
        // query.
        mDir = SLFile.getFullDirPath(mPath);

        mIntentFilter = new IntentFilter();
        mIntentFilter.addAction("no.zenvefen.telenor.SLClientService.NOT_CONNECTED_TO_INTERNET");
        mIntentFilter.addAction("no.zenvefen.telenor.SLClientService.DELETED_FILE");
        mIntentFilter.addAction("no.zenvefen.telenor.SLClientBase.AUTHENTICATION");
        mIntentFilter.addAction("no.zenvefen.telenor.SLServer.RE_AUTHENTICATE");
        mIntentFilter.addAction("no.zenvefen.telenor.SLClientService.GOT_METADATA");
        mIntentFilter.addAction("no.zenvefen.telenor.SLUploader.OUT_OF_SPACE");
        mIntentFilter.addAction("no.zenvefen.telenor.SLClientService.GOT_ACCOUNT_INFO");

        // -1 is not above 0, so the first item is found from mSelectedId and mSuggestedPosition
        // rather than a fixed index.
        initViewAndAdapter(-1);
        // Marks the header shown until the delayed showOverlays(false) scheduled in
        // initViewAndAdapter hides it, so the buttons respond in the meantime.
        mOverlayState = 1;

        mLocalyticsSessionContext = LocalyticsContext.getSessionSummary();

        mInstrumentation.sendActionEvent("opened_large_thumbnail");
    }

    @Override
    protected Handler getHandler() {
        // Builds the Handler once; THUMB_DOWNLOADED messages carry the result code in arg1 and the
        // adapter position in arg2.
        if (mHandler == null) {
            mHandler = new Handler() {
                @Override
                public void handleMessage(Message msg) {
                    int action = msg.what;
                    switch (action) {
                    case SLCacheUpdater.THUMB_DOWNLOADED:
                        // Replies that arrive after the database is closed are dropped.
                        if (mDatabase.isOpen()) {
                            final int position = msg.arg2;
                            int code = msg.arg1;
                            // Busy codes are handled by checkForBusyCode and end processing here.
                            if (checkForBusyCode(code)) {
                                return;
                            }

                            // Only positions currently on screen have a child view to refresh, so
                            // results for scrolled-off items are ignored.
                            if (mAdapter == null ||
                                position > mGalleryView.getLastVisiblePosition() ||
                                position < mGalleryView.getFirstVisiblePosition()) {
                                return;
                            }

                            if (code == 200) {
                                // Child views are indexed from the first visible position, e.g.
                                // position 7 with first visible 5 updates child 2.
                                View view = mGalleryView.getChildAt(msg.arg2 - mGalleryView.getFirstVisiblePosition());
                                if (view != null) {
                                    mAdapter.updateImageView(position, view);
                                }
                            } else {
                                // The thumbnail request failed; try again after a delay
                                final SLCacheUpdater.ThumbType thumbType = SLCacheUpdater.thumbTypeFromMessage(msg);
                                // Failed requests are repeated after 2000 ms, and visibility is
                                // checked again when the retry runs rather than when it is posted.
                                postDelayed(new Runnable() {

                                    @Override
                                    public void run() {
                                        // before requesting again, check if the thumb is still needed
                                        if (mAdapter != null  &&
                                             !(position > mGalleryView.getLastVisiblePosition() ||
                                                 position < mGalleryView.getFirstVisiblePosition())) {
                                            Log.d(TAG, "New request for thumbnail after fail on position " + position);
                                            // Uses the thumb type read from the original message
                                            // before posting, so the retry asks for the same size
                                            // that failed.
                                            // The current time is passed where the selection
                                            // listener passes the adapter data version.
                                            mCacheUpdater.scheduleImagesOnScroll(position, position, thumbType, System.currentTimeMillis());
                                        } else {
                                            Log.d(TAG, "User has scrolled to another position, so no need to request new thumbnail for position " + position);
                                        }
                                    }
                                }, 2000L);
                            }
                        }
                        break;

                    // SHOW_FAIL carries its text in obj; the progress dialog is dismissed before
                    // the toast is shown.
                    case SLCacheUpdater.SHOW_FAIL:
                        SMLib.safeDialogDismiss(mDialog);
                        showLongToast((String)msg.obj);
                    }
                }
            };
        }

        return mHandler;
    }

    @Override
    public String getActivityMode() {
        // Reported to ActivityTracker; the mode is fixed by EXTRA_TIMELINE at creation.
        return mTimeline ? ACTIVITY_MODE_TIMELINE : ACTIVITY_MODE_OTHER;
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        int w = getWindowManager().getDefaultDisplay().getWidth();
        int h = getWindowManager().getDefaultDisplay().getHeight();
        // The new display size is set before notifyDataSetChanged so the rebuilt views are sized
        // for the new orientation.
        mAdapter.setSizeParams(w, h);
        mAdapter.notifyDataSetChanged();

        super.onConfigurationChanged(newConfig);

        setFullscreenBasedOnOrientation();
    }

    private int getAlphaDuration(boolean fadeIn) {
        // Fading in takes 200 ms and fading out 600 ms.
        if (fadeIn)
            return 200;
        else return 600;
    }

    private Animation newAlphaAnimation(View v, boolean fadeIn) {
        Animation alphaAnim;
        if (fadeIn) {
            alphaAnim = new AlphaAnimation(0.0f, 1.0f);
        } else {
            alphaAnim = new AlphaAnimation(1.0f, 0.0f);
        }
        // Keeps the end alpha after the animation finishes, so a faded-out header stays at alpha 0
        // instead of snapping back.
        alphaAnim.setFillAfter(true);
        alphaAnim.setDuration(getAlphaDuration(fadeIn));
        return alphaAnim;
    }

    /**
     * Only the header's alpha changes, so its buttons stay in place while faded; that is why they
     * check mOverlayState before acting.
     */
    public void showOverlays(boolean show) {
        Log.d(TAG, "ImageGallery.showOverlays " + show);
        mHeadView.startAnimation(newAlphaAnimation(mHeadView, show));
        mOverlayState = show ? 1 : 0;
    }

    /**
     * Inflates the layout, wires the header buttons and gallery listeners, then builds the
     * adapter; a selectIndex above 0 is selected directly, while 0 or -1 go through the id lookup.
     */
    protected void initViewAndAdapter(final int selectIndex) {
        Log.v(TAG, "ImageGallery.initViewAndAdapter");
        mTimeFormat = getString(R.string.gallery_header_time_format);

        // setContentView replaces any earlier view tree, so every view field below is fetched
        // again.
        setContentView(R.layout.gallery);

        mHeadView = (LinearLayout) findViewById(R.id.gallery_header);
        mTimestampView = (TextView) findViewById(R.id.gallery_timestamp);
        mFilenameView = (TextView) findViewById(R.id.gallery_filename);

        findViewById(R.id.gallery_delete_button).setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                // Delete acts on the gallery's selected item and only while the header is visible.
                if (mOverlayState > 0) deleteFile((SLFile) mGalleryView.getSelectedItem());
            }
        });

        mGalleryView = (OneStopGallery) findViewById(R.id.gallery);
        // A tap toggles the header between shown and hidden.
        mGalleryView.setOnTapListener(new OneStopGallery.OnTapListener() {
            @Override public void onTap() {
                if (mOverlayState > 0) {
                    Log.d(TAG, "Hiding Gallery header");
                    showOverlays(false);
                } else {
                    Log.d(TAG, "Showing Gallery header");
                    showOverlays(true);
                }
            }
        });

        findViewById(R.id.cloud_menu_share).setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                // Share and download act on the adapter item at the last visible position, and
                // share is logged before it starts.
                SLFile f = (SLFile) mAdapter.getItem(mGalleryView.getLastVisiblePosition());
                mInstrumentation.sendActionEvent("pressed_share_in_fullscreen");
                shareFile(f);
            }
        });

        findViewById(R.id.gallery_download_button).setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                if (mOverlayState > 0) {
                    SLFile f = (SLFile) mAdapter.getItem(mGalleryView.getLastVisiblePosition());
                    downloadFile(f);
                }
            }
        });

        Cursor c = null;
        long[] rowIds = null;

        // Reuses the row ids only in timeline mode and only when the version matches; otherwise
        // rowIds stays null and a cursor is queried, so c and rowIds are never both set.
        if (mTimeline && mTimelineDataversion == TimelineRowIdPasser.dataVersion) {
            rowIds = TimelineRowIdPasser.rowIds;
        } else {
            c = getCursor();
        }

        // The adapter gets the current display width and height for sizing its views.
        mAdapter = new DBGalleryAdapter(this, mDatabase, c, getWindowManager().getDefaultDisplay()
                .getWidth(), getWindowManager().getDefaultDisplay().getHeight());
        if (rowIds != null) mAdapter.setRowIds(rowIds);

        // The cache updater and the gallery share this adapter, so thumbnail updates land in the
        // views the gallery shows.
        mCacheUpdater.setAdapter(mAdapter);
        mGalleryView.setAdapter(mAdapter);
        if (selectIndex > 0) {
            mGalleryView.setSelection(selectIndex);
        } else {
            mGalleryView.setSelection(mAdapter.getPositionId(mSelectedId, mSuggestedPosition));
        }

        mGalleryView.setOnItemSelectedListener(new android.widget.AdapterView.OnItemSelectedListener() {

            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {

                Log.v(TAG, "calling mCacheUpdater.galleryScrolled position = " + position);

                // Requests both thumbnail sizes for just the selected position, tagged with the
                // adapter's data version.
                mCacheUpdater.scheduleImagesOnScroll(position, position, SLCacheUpdater.ThumbType.SMALL,
                        mAdapter.getDataVersion());
                mCacheUpdater.scheduleImagesOnScroll(position, position, SLCacheUpdater.ThumbType.BIG, mAdapter
                        .getDataVersion());

                SLFile f = (SLFile) mAdapter.getItem(position);
                if (f != null) {
                    Time t = new Time();
                    // Time.set takes milliseconds, so ctime is multiplied by 1000, e.g. 1000
                    // becomes 1000000.
                    t.set(f.getCtime() * 1000L);
                    mTimestampView.setText(t.format(mTimeFormat));
                    mFilenameView.setText(f.getPath());
                    // The viewed row id is counted in the per-mode context and, in timeline mode,
                    // also in the session context.
                    Long rowId = f.getInternalId();
                    mLocalyticsContext.countAttr(mLocalyticsCountAttr, rowId);
                    if (mLocalyticsSessionCountAttr != null) {
                        mLocalyticsSessionContext.countAttr(mLocalyticsSessionCountAttr, rowId);
                    }
                } else {
                    // Placeholder text when the adapter has no item at this position.
                    mTimestampView.setText("--:--");
                    mFilenameView.setText("<>");
                }

                // The first selection comes from the setSelection call during setup, so it clears
                // the flag instead of being reported as a swipe.
                if (mJustStartedInstrumentationFlag) {
                    mJustStartedInstrumentationFlag = false;
                } else {
                    mInstrumentation.sendActionEvent("swipe_in_fullscreen");
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });

        // Hides the header one second after setup.
        mGalleryView.postDelayed(new Runnable() {

            @Override
            public void run() {
                showOverlays(false);
            }

        }, 1000L);
    }

    /**
     * Timeline mode uses the timeline cursor; otherwise rows in mDir whose type is "1" and whose
     * job id matches are returned, ordered by name.
     */
    protected Cursor getCursor() {
        Log.v(TAG, "ImageGallery.getCursor");
        Cursor c;

        if (mTimeline) {
            c = mDatabase.getTimelineCursor();
        } else {
            // Maps mJobId to the job id stored in the database rows.
            long jobid = mDatabase.getJobId(mJobId);
            String[] args = new String[]{
                "/".equals(mDir) ? "" : mDir.toLowerCase(),
                "1",
                String.valueOf(jobid),
            };

            c = mDatabase.getWhere("dir = ? and type = ? and jobid = ?", args, null, null, "name");
        }

        Log.v(TAG, "ImageGallery.getCursor done");
        return c;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.gallery_options_menu, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean ret = true;
        int itemid = item.getItemId();
        // The target item is taken from the last visible position before the menu id is checked;
        // ids not handled here go to the superclass.
        SLFile f = (SLFile) mAdapter.getItem(mGalleryView.getLastVisiblePosition());

        if (itemid == R.id.gallery_download) { // Download
            downloadFile(f);
        } else if (itemid == R.id.gallery_send) { // Share
            shareFile(f);
        } else if (itemid == R.id.gallery_delete) {
            deleteFile(f);
        } else {
            ret = super.onOptionsItemSelected(item);
        }

        return ret;
    }

    @Override
    protected void downloadFile(SLFile item) {
        // connection type 0 means no connection
        if (mApplication.connectionType() == SLApplication.CONNECT_OFF) {
            showLongToast(R.string.inadequate_internet_connection);
        } else {
            super.downloadFile(item);
            showLongToast(R.string.gallery_downloading_message);
        }
    }

    protected void updatefolder(boolean showProgress) {
        if (showProgress) {
            // Reuses an existing dialog; the later setProgressStyle call leaves it in spinner
            // style.
            if (mDialog == null) {
                mDialog = new ProgressDialog(this);
            }

            mDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
            mDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            mDialog.setMessage(getResources().getString(R.string.dialog_get_filelist));
            mDialog.show();
        }

        // The metadata request runs whether or not a dialog is shown, and its GOT_METADATA reply
        // reloads the cursor.
        updateFileMetadata();
    }

    private void checkEmpty() {
        // Closes the gallery when no items remain, e.g. after its last file was deleted.
        if (mAdapter.getCount() == 0) {
            finish();
        }
    }

    // listens to messages
    private BroadcastReceiver authReceiver = new BroadcastReceiver() {
        // Re-authentication and out-of-space need no extras; every other action reads errorcode
        // and status from the extras.
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (action.equals("no.zenvefen.telenor.SLServer.RE_AUTHENTICATE")) {
                reAuthenticate();
            } else if (action.equals("no.zenvefen.telenor.SLUploader.OUT_OF_SPACE")) {
                showOutOfSpaceDialog();
            } else {
                Bundle b = intent.getExtras();
                int code = b.getInt("errorcode");
                // Account info refreshes the space display without the busy-code check.
                if (action.equals("no.zenvefen.telenor.SLClientService.GOT_ACCOUNT_INFO")) {
                    setSpaceInfo();
                } else {
                    // A busy code stops handling of the remaining actions.
                    if (checkForBusyCode(code))
                        return;
    
                    if (action.equals("no.zenvefen.telenor.SLClientService.NOT_CONNECTED_TO_INTERNET")) {
    
                        if (mDialog != null && mDialog.isShowing()) {
                            SMLib.safeDialogDismiss(mDialog);
                        }
                        showLongToast(R.string.inadequate_internet_connection);
                    }
    
                    else if (action.equals("no.zenvefen.telenor.SLClientBase.AUTHENTICATION")) {
                        SMLib.safeDialogDismiss(mDialog);
                        if (b.getString("status").equals("AUTHENTICACTION FAILED")) {
                            showLongToast(b.getString("status"));
                            reAuthenticate();
                        }
                    }
    
                    else if (action.equals("no.zenvefen.telenor.SLClientService.DELETED_FILE")) {
                        SMLib.safeDialogDismiss(mDialog);
                        // A successful delete triggers a metadata refresh, whose GOT_METADATA
                        // reply then reloads the adapter.
                        if (b.getString("status").equals("OK")) {
                            updateFileMetadata();
                        } else {
                            showLongToast(b.getString("status"));
                        }
                    }
    
                    else if (action.equals("no.zenvefen.telenor.SLClientService.GOT_METADATA")) {
                        if (b.getString("status").equals("OK")) {
                            updateOnDataChanged();
                        } else {
                            showToast("Metadata update failed: " + b.getString("status"), Toast.LENGTH_LONG);
                        }
    
                        // The dialog is dismissed after either outcome.
                        SMLib.safeDialogDismiss(mDialog);
                    }
                }
            }
        }
    };

    @Override
    protected void onPause() {
        super.onPause();
        // Paired with the registration in onResume, so events are only handled while the activity
        // is in the foreground.
        unregisterReceiver(authReceiver);
    }

    @Override
    protected void onResume() {
        super.onResume();

        registerReceiver(authReceiver, mIntentFilter);

        // Contexts are chosen on each resume; in files mode the session attribute is null, so
        // onItemSelected skips the session count.
        if (mTimeline) {
            mLocalyticsContext = LocalyticsContext.getTimelineSummary();
            mLocalyticsCountAttr = LocalyticsContext.AttrName.PHOTOS_VIEWED_FULLSCREEN;
            mLocalyticsSessionCountAttr = LocalyticsContext.AttrName.TIMELINE_PHOTOS_VIEWED_FULLSCREEN;
            if (this.getClass().equals(ImageGallery.class)) {
                // Don't tag if other class inherits from this
                LocalyticsHelper.getInstance().tagScreen(LocalyticsHelper.LocalyticsScreen.TIMELINE_PHOTO_FULLSCREEN);
            }
        } else {
            mLocalyticsContext = LocalyticsContext.getFilesSummary();
            mLocalyticsCountAttr = LocalyticsContext.AttrName.FILES_DISPLAYED;
            mLocalyticsSessionCountAttr = null;
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        boolean ret = true;
        // Context actions target the long-pressed position from the menu info, not the gallery's
        // selection.
        AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
        SLFile listItem = (SLFile) mAdapter.getItem(info.position);

        int itemid = item.getItemId();
        if (itemid == R.id.context_delete_file) {
            mInstrumentation.sendActionEvent("fullscreen_longpress_delete");
            deleteFile(listItem);
        }

        else if (itemid == R.id.context_download_file) {
            mInstrumentation.sendActionEvent("fullscreen_longpress_download");
            downloadFile(listItem);
        }

        else if (itemid == R.id.context_share_file) {
            mInstrumentation.sendActionEvent("fullscreen_longpress_share");
            shareFile(listItem);
        }

        else ret = super.onContextItemSelected(item);
        return ret;
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);
        mInstrumentation.sendActionEvent("fullscreen_longpress_image");
        MenuInflater inflater = getMenuInflater();
        AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
        SLFile chosenFile = (SLFile) mAdapter.getItem(info.position);

        // Offline menu when there is no connection
        if (mApplication.connectionType() == SLApplication.CONNECT_OFF)
            inflater.inflate(R.menu.offline_gallery_context_menu, menu);

        else
            inflater.inflate(R.menu.gallery_context_menu, menu);

        menu.setHeaderTitle(chosenFile.getFileName());
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // 251: share request
        if (requestCode == DO_SHARE) {
            // Only cancelled shares are logged; other request codes go to the superclass.
            if (resultCode == Activity.RESULT_CANCELED)
                mInstrumentation.sendActionEvent("pressed_share_in_fullscreen_cancel");
        } else super.onActivityResult(requestCode, resultCode, data);
    }

    protected void updateOnDataChanged() {
        // The cursor is re-queried and swapped in before checkEmpty, so the count reflects the new
        // data.
        mAdapter.changeCursor(getCursor());
        mAdapter.notifyDataSetChanged();
        checkEmpty();
    }
}
