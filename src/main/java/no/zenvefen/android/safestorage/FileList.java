/*
 * Shows one folder of a storage job as a list backed by a database cursor, and keeps it in step
 * with broadcasts from the sync service. onCreate settles the path and title, builds the broadcast
 * filter and the list, but the list is only built once the application reports a nonzero last
 * serial; until then the waiting layout stays on screen. mReceiver is registered in onResume and
 * unregistered in onPause, so changes that arrive while paused are caught in onResume by comparing
 * the synced serial with the one read by the last getCursor call. Thumbnail results come in
 * through the handler and redraw only rows still on screen. Tapping a row opens subfolders as new
 * instances of this activity, and opens media or other files in viewers, with checks for offline
 * use.
 */
package no.zenvefen.android.safestorage;

import android.annotation.SuppressLint;
import android.app.ActionBar;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.ActivityCompat;
import android.util.Log;
import android.view.ContextMenu;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.comoyo.capture.R;

/**
 * Folder browser activity; every rebuild of the list goes through getCursor, and
 * reinitializeAdapter either swaps the cursor or builds the whole view when none exists yet.
 */
public class FileList extends SLFileActivity {
    protected static final String TAG = "FileList";
    /**
     * Selects which query getCursor runs for the current view type.
     */
    private static final int LIST_VIEW = 0;
    private static final int GRID_VIEW = 1;
    /**
     * Sort types are cycled in this numeric order by switchSortType and also index nextSortOrder,
     * so the sort_orders array resource needs one entry per value, in the same order (0 to 3).
     */
    private static final int ALPHABETIC_SORT = 0;
    private static final int ALPHABETIC_SORT_REVERSE = 1;
    private static final int CTIME_SORT = 2;
    private static final int CTIME_SORT_REVERSE = 3;
    /**
     * Null until initListView has run; the handler and reinitializeAdapter test for null before
     * using it.
     */
    private DBFileListAdapter mAdapter;
    /**
     * Kept across initListView calls so that the old first visible position can be read before the
     * view is looked up again.
     */
    private AbsListView mView;
    /** Serial number the last time we updated the list */
    private long mLastEventSerial = 0;
    /**
     * Job name when showing the root, otherwise the directory name taken from mPath.
     */
    private String mTitle;
    private int mViewType = LIST_VIEW;
    /**
     * Used by onContextItemSelected as the target when a menu item carries no adapter menu info.
     */
    private SLFile shareSelect;
    private int mSortType = ALPHABETIC_SORT;
    /**
     * Static and shared by all instances; the empty array means not yet loaded, so only the first
     * onCreate reads the resource.
     */
    private static String[] nextSortOrder = new String[] {};
    /**
     * Created lazily and only once in getHandler.
     */
    private Handler mHandler;
    /**
     * Set by showFlightMode and hideFlightMode; onPrepareOptionsMenu uses it to enable or disable
     * refresh and upload.
     */
    protected boolean mOnline = false;
    /**
     * Built once in onCreate and reused on every registration in onResume.
     */
    private IntentFilter mIntentFilter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The thumbnail size is set from the column width before any list or thumbnail request is
        // made.
        mApplication.setThumbDim(calculateColumnWidth());

        // The check and the assignment run under one lock, so two instances created at the same
        // time load the array only once.
        synchronized (nextSortOrder) {
            if (nextSortOrder.length == 0)
                nextSortOrder = getResources().getStringArray(R.array.sort_orders);
        }

        // A missing path means the job root; it is stored as "/" so that getCursor and onTopLevel
        // both see the root form.
        if (mPath == null) {
            mPath = "/";
            mTitle = mJobName;
        } else {
            // Only subfolders are counted in analytics: the path is counted and the
            // browsed-folders flag is set.
            mTitle = SLFile.getDirName(mPath);
            LocalyticsContext lc = LocalyticsContext.getFilesSummary();
            lc.countAttr(LocalyticsContext.AttrName.FOLDERS_DISPLAYED, mPath);
            lc.setAttr(LocalyticsContext.AttrName.BROWSED_FOLDERS, true);
        }
        Log.i(TAG, this.toString()+" "+mPath);
        // The waiting layout is shown first; initListView replaces it once synced data exists.
        setContentView(R.layout.file_list_waiting);
        mApplication.sendStats();
        // These are the actions mReceiver dispatches on; an action left out of this filter never
        // reaches it.
        mIntentFilter = new IntentFilter();
        mIntentFilter.addAction("no.zenvefen.telenor.SLClientService.NOT_CONNECTED_TO_INTERNET");
        mIntentFilter.addAction("no.zenvefen.telenor.SLClientBase.AUTHENTICATION");
        mIntentFilter.addAction("no.zenvefen.telenor.SLClientService.DELETED_FILE");
        mIntentFilter.addAction("no.zenvefen.telenor.SLClientService.FOLDER_CREATED");
        mIntentFilter.addAction("no.zenvefen.telenor.SLClientService.FILE_UPLOADED");
        mIntentFilter.addAction("no.zenvefen.telenor.SLClientService.FILE_DOWNLOADED");
        mIntentFilter.addAction("no.zenvefen.telenor.SLClientService.GOT_METADATA");
        mIntentFilter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
        mIntentFilter.addAction("no.zenvefen.telenor.SLServer.RE_AUTHENTICATE");
        mIntentFilter.addAction("no.zenvefen.telenor.SLServer.METADATA_UPDATE_STATUS");
        mIntentFilter.addAction("no.zenvefen.telenor.SLUploader.OUT_OF_SPACE");
        mIntentFilter.addAction("no.zenvefen.telenor.SLClientService.GOT_ACCOUNT_INFO");
        // May leave the waiting layout in place when nothing has been synced; reinitializeAdapter
        // builds the list later.
        initView();
        ActionBar actionBar = getActionBar();
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setHomeButtonEnabled(true);
        SLUtil.setActionBarHomeAsUpIndicator(this, actionBar);
    }

    @Override
    @SuppressLint("HandlerLeak")
    protected Handler getHandler() {
        // The handler is created once and reused; it handles small-thumbnail results and failure
        // messages, and passes everything else to Handler's default handleMessage, which ignores
        // it.
        if (mHandler == null) {
            mHandler = new Handler() {
                @Override
                public void handleMessage(Message msg) {
                    switch(msg.what) {
                    // Only small thumbnails are expected here; arg1 holds the result code and arg2
                    // the list position.
                    case SLCacheUpdater.THUMB_DOWNLOADED:
                        if (SLCacheUpdater.thumbTypeFromMessage(msg) !=
                                SLCacheUpdater.ThumbType.SMALL) {
                            Log.w(TAG, "Unexpected thumb type downloaded");
                            return;
                        }
                        final int position = msg.arg2;
                        int code = msg.arg1;
                        // When checkForBusyCode returns true, this message is dropped without a
                        // retry.
                        if (checkForBusyCode(code)) {
                            return;
                        }
                        // A result for a row off screen is dropped; with rows 10 to 20 visible,
                        // position 25 or 8 is ignored.
                        if (mAdapter == null ||
                                position > mView.getLastVisiblePosition() ||
                                position < mView.getFirstVisiblePosition()) {
                            return;
                        }
                        // Any code other than 200 schedules one retry after 2000 ms, and only if
                        // the row is still visible then.
                        if (code != 200) {
                            // Retry the thumbnail later if the item is still on screen
                            postDelayed(new Runnable() {
                                public void run() {
                                    if (mAdapter == null ||
                                            position > mView.getLastVisiblePosition() ||
                                            position < mView.getFirstVisiblePosition()) {
                                        Log.d(TAG, "User has scrolled to another position, " +
                                                "so no need to request new thumbnail for position " +
                                                position);
                                        return;
                                    }
                                    Log.d(TAG, "New request for thumbnail after fail on position " +
                                            position);
                                    // The retry asks for the whole visible range, not only the
                                    // failed position, stamped with the current time.
                                    mCacheUpdater.scheduleImagesOnScroll(mView.getFirstVisiblePosition(),
                                            mView.getLastVisiblePosition(), SLCacheUpdater.ThumbType.SMALL,
                                            System.currentTimeMillis());
                                }
                            }, 2000);
                            break;
                        }
                        // Child views are indexed from the first visible row, so position 12 with
                        // row 10 first on screen maps to child 2.
                        View view = mView.getChildAt(position - mView.getFirstVisiblePosition());
                        if (view != null) {
                            mAdapter.updateImageView(position, view);
                        }
                        break;
                    // The failure text travels in msg.obj; any open dialog is dismissed before the
                    // long toast shows it.
                    case SLCacheUpdater.SHOW_FAIL:
                        SMLib.safeDialogDismiss(mDialog);
                        showToast((String)msg.obj, Toast.LENGTH_LONG);
                        break;
                    default:
                        super.handleMessage(msg);
                    }
                }
            };
        }
        return mHandler;
    }

    /**
     * The DefaultLocale suppression covers the toLowerCase call with no locale given.
     */
    @SuppressLint("DefaultLocale")
    private Cursor getCursor() {
        Cursor cursor = null;
        // The serial is read together with the query, so onResume can tell whether newer data was
        // synced after this cursor was made.
        mLastEventSerial = mDatabase.getJobLastSyncedSerial(mJobId);
        String sorting = null;
        // Both ascending orders sort on isdir descending before the name or ctime key; the reverse
        // orders flip isdir as well, so the two groups swap places along with the key.
        switch (mSortType) {
        case ALPHABETIC_SORT:
            sorting = "isdir DESC,name";
            break;
        case ALPHABETIC_SORT_REVERSE:
            sorting = "isdir,name DESC";
            break;
        case CTIME_SORT:
            sorting = "isdir DESC,ctime";
            break;
        case CTIME_SORT_REVERSE:
            sorting = "isdir,ctime DESC";
            break;
        }
        switch (mViewType) {
        case LIST_VIEW:
            // The list query filters on the directory and on the numeric job id looked up from
            // mJobId; the root is matched as an empty dir and other paths in lower case, so
            // "/Photos" is queried as "/photos".
            long jobid = mDatabase.getJobId(mJobId);
            cursor = mDatabase.getWhere("dir = ? and jobid = ?", 
                    new String[]{ (mPath.equals("/") ? "" : mPath.toLowerCase()), 
                            String.valueOf(jobid)}, null, null, sorting);
            break;
        case GRID_VIEW:
            // The grid query instead filters on directory and type "1", with no job filter and a
            // fixed nname order that ignores mSortType.
            cursor = mDatabase.getWhere("dir = ? and type = ?", 
                    new String[]{ (mPath.equals("/") ? "" : mPath.toLowerCase()), 
                            "1"}, null, null, "nname");
            break;
        default:
            assert false : "FileList.getCursor called with illegal view type";
        }
        return cursor;

    }

    private void initView() {
        // A last serial of 0 means nothing has been synced yet, so the waiting layout is kept.
        if (mApplication.getLastSerial() == 0) return;
        initListView();
    }

    private void checkEmpty() {
        // With no rows the list is set to GONE, so only the rest of the layout shows.
        if (mAdapter.getCount() == 0) {
            mView.setVisibility(View.GONE);
        } else {
            mView.setVisibility(View.VISIBLE);
        }
    }

    @Override
    protected void initMainSlideMenu() {
        super.initMainSlideMenu();

        // The files entry is disabled because this screen already shows files.
        findViewById(R.id.slide_in_left_menu_files).setEnabled(false);

        findViewById(R.id.slide_in_left_menu_images).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                mInstrumentation.sendActionEvent("pressed_left_menu_images");
                viewTimeline();
            }
        });

        // Stories are started, then the drawer is closed and this activity is finished, so it does
        // not stay behind the stories screen.
        findViewById(R.id.slide_in_left_menu_stories).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                mInstrumentation.sendActionEvent("press_stories_in_left_menu");
                startStories(null);
                mDrawerLayout.closeDrawer(Gravity.START);
                finish();
            }
        });

    }

    private void initListView() {
        // Replaces the whole content view, so every view lookup below finds views from the new
        // layout.
        setContentView(R.layout.file_list);

        View view = getWindow().getDecorView();
        view.setBackgroundColor(Color.TRANSPARENT);


        setCloudState();
        initSpaceInfoView();
        setSpaceInfo();

        // The old list's first visible position is read before mView is replaced, so a rebuild
        // keeps the scroll position; on the first build it is 0.
        int startPosition = 0;
        if (mView != null) {
            startPosition = mView.getFirstVisiblePosition();
        }
        mView = (ListView) findViewById(android.R.id.list);
        mView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
                SLFile selectedFile = (SLFile) mAdapter.getItem(position);
                browseTo(selectedFile);
            }
        });
        registerForContextMenu(mView);
        // The cursor from getCursor also refreshes mLastEventSerial; the same adapter is handed to
        // the cache updater so it can reach the rows it loads thumbnails for.
        mAdapter = new DBFileListAdapter(this, mDatabase, getCursor());
        Log.d(TAG, "Adapter initialized with cursor");
        mCacheUpdater.setAdapter(mAdapter);
        Log.d(TAG, "Adapter sendt to mCacheUpdater");
        mView.setOnScrollListener(new ScrollListener());
        Log.d(TAG, "Set onscrollListener");
        ((ListView) mView).setAdapter(mAdapter);
        ((ListView) mView).setSelectionFromTop(startPosition, 0);
        checkEmpty();
        // The slide menu is wired up after the layout change, because its views belong to the new
        // layout.
        initMainSlideMenu();
    }

    private class ScrollListener implements AbsListView.OnScrollListener {
        public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount,
                int totalItemCount)
        {
            // The last visible index is first plus count minus 1; first 5 with 8 visible reports
            // rows 5 to 12.
            mCacheUpdater.listScrolled(firstVisibleItem, firstVisibleItem+visibleItemCount-1);
        }

        public void onScrollStateChanged(AbsListView view, int scrollState) {}
    }

    protected void onPause() {
        super.onPause();
        // Pairs with registration in onResume; broadcasts sent while paused are not delivered
        // here.
        unregisterReceiver(mReceiver);
    }

    protected void onResume() {
        Log.v(TAG, "FileList.onResume");
        super.onResume();
        registerReceiver(mReceiver, mIntentFilter);
        // Since we don't update cursors when not visible, just check for new serial when we get
        // visible again. Start a new cursor if there is data to show.
        if (mDatabase.getJobLastSyncedSerial(mJobId) != mLastEventSerial) {
            Log.i(TAG, "Serial changed from " + mLastEventSerial + " to " +
                    mDatabase.getJobLastSyncedSerial(mJobId));
            reinitializeAdapter();
        }
        // Connectivity is read again on each resume, since a change made while paused was never
        // delivered.
        if (mApplication.connectionType() == SLApplication.CONNECT_OFF)
            showFlightMode();
        else
            hideFlightMode();

        LocalyticsHelper.getInstance().tagScreen(LocalyticsHelper.LocalyticsScreen.FILES);
        Log.v(TAG, "FileList.onResume done");
    }

    private void browseTo(SLFile file) {
        // A folder opens a new instance of this activity for the same job with the subfolder path,
        // with the transition animation turned off.
        if (file.isDir()) {
            mInstrumentation.sendActionEvent("pressed_subfolder_fileview");
            Intent i = new Intent(this, FileList.class);
            i.putExtra("no.zenvefen.android.safestorage.EXTRA_JOBNAME", mJobName);
            i.putExtra("no.zenvefen.android.safestorage.EXTRA_JOBID", mJobId);
            i.putExtra("no.zenvefen.android.safestorage.EXTRA_PATH", file.getFullDirPath());

            startActivity(i);
            overridePendingTransition(0, 0);
        } else {
            String offline = "Not available for offline viewing";
            // Offline, a file with a thumbnail opens only if its small or big thumbnail is cached;
            // videos go to VideoActivity and other media to the gallery.
            if (file.hasThumbnail()) {
                if (mApplication.connectionType() == SLApplication.CONNECT_OFF &&
                        !mApplication.hasSmallThumbCached(file.getId()) &&
                        ! mApplication.hasBigThumbCached(file.getId())) {
                    showToast(offline, Toast.LENGTH_SHORT);
                } else if (file.isVideo()) {
                    Intent i = new Intent(this, VideoActivity.class);
                    i.putExtra("job_id", mJobId);
                    i.putExtra("file_id", file.getId());
                    startActivity(i);
                    mInstrumentation.sendActionEvent("pressed_video_in_fileview");
                } else {
                    startGallery(file);
                    mInstrumentation.sendActionEvent("pressed_image_in_fileview");
                }
            } else { // file has no thumbnail
                mInstrumentation.sendActionEvent("pressed_file_in_fileview");
                // Offline, a file without a thumbnail opens only if a cached copy exists under its
                // file name.
                if (mApplication.connectionType() == SLApplication.CONNECT_OFF &&
                        !mApplication.getCachedFile(file.getFileName()).exists()) {
                    showToast(offline, Toast.LENGTH_SHORT);
                } else {
                    showFile(file);
                }
            }
        }
    }

    private boolean onTopLevel() {
        // Both an empty path and "/" count as top level, although onCreate turns a null path into
        // "/".
        return mPath.length() == 0 || mPath.compareTo("/") == 0;
    }

    public void onBackPressed() {
        super.onBackPressed();
        mInstrumentation.sendActionEvent("pressed_back_in_fileview");
        // The exit animation is turned off only when leaving a subfolder, to match browseTo
        // opening it with no animation.
        if (!onTopLevel()) {
            overridePendingTransition(0, 0);
        }
    }

    private void startGallery(SLFile file) {
        Intent i = new Intent(this, ImageGallery.class);
        // The gallery gets the file's path, the job and the internal id of the tapped file.
        i.putExtra("no.zenvefen.android.safestorage.EXTRA_PATH", file.getPath());
        i.putExtra("no.zenvefen.android.safestorage.EXTRA_JOBID", mJobId);
        i.putExtra("no.zenvefen.android.safestorage.EXTRA_SELECTED_ID", file.getInternalId());
        startActivity(i);
    }

    protected void showFlightMode() {
        ProgressBar listViewProgress = (ProgressBar) findViewById(R.id.list_view_progress);
        // The lookups may return null when the current layout lacks these views, such as while the
        // waiting layout is shown; the flag and the menu are updated in any case.
        if (listViewProgress != null) {
            listViewProgress.setVisibility(View.GONE);
        }
        LinearLayout listViewFlightMode = (LinearLayout) findViewById(R.id.list_view_flight_mode);
        if (listViewFlightMode != null) {
            listViewFlightMode.setVisibility(View.VISIBLE);
        }
        mOnline = false;
        // Invalidating the menu makes onPrepareOptionsMenu run again and apply the new mOnline
        // value.
        ActivityCompat.invalidateOptionsMenu(this);
    }

    protected void hideFlightMode() {
        ProgressBar listViewProgress = (ProgressBar) findViewById(R.id.list_view_progress);
        if (listViewProgress != null) {
            listViewProgress.setVisibility(View.VISIBLE);
        }
        LinearLayout listViewFlightMode = (LinearLayout) findViewById(R.id.list_view_flight_mode);
        if (listViewFlightMode != null) {
            listViewFlightMode.setVisibility(View.GONE);
        }
        mOnline = true;
        // Same as showFlightMode in reverse: the progress bar shows, the panel hides and the menu
        // is refreshed.
        ActivityCompat.invalidateOptionsMenu(this);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        menu.findItem(R.id.refresh).setEnabled(mOnline);
        menu.findItem(R.id.upload).setEnabled(mOnline);

        MenuItem sorting = menu.findItem(R.id.sort_type);
        // The title comes from nextSortOrder at index mSortType, which is always 0 to 3.
        sorting.setTitle(nextSortOrder[mSortType]);
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.file_options_menu, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = true;

        switch (item.getItemId()) {
        case R.id.refresh:
            mInstrumentation.sendActionEvent("refresh_file_view");
            updatefolder(true);
            break;

        case R.id.upload:
            mInstrumentation.sendActionEvent("pressed_left_menu_add");
            headUploadFile(getResources().getStringArray(R.array.single_or_multiple_or_folder_upload_items));
            break;

        case R.id.sort_type:
            mInstrumentation.sendActionEvent("pressed_sort_in_file_view");
            switchSortType();
            break;

        case android.R.id.home:
            // The home button opens or closes the drawer instead of going up.
            toggleMainMenu();
            break;

        default:
            handled = super.onOptionsItemSelected(item);
        }

        return handled;
    }

    private void switchSortType() {
        // The sort type cycles 0, 1, 2, 3 and back to 0.
        if (mSortType == CTIME_SORT_REVERSE) {
            mSortType = ALPHABETIC_SORT;
        } else {
            mSortType++;
        }
        // The cursor is rebuilt with the new order; the cache updater is then given the visible
        // range, because other rows now occupy those positions.
        reinitializeAdapter();
        if (mView != null) {
            mCacheUpdater.listScrolled(mView.getFirstVisiblePosition(),
                    mView.getLastVisiblePosition());
        }
    }

    private void viewTimeline() {
        Intent i = new Intent(this, TimelineActivity.class);
        // CLEAR_TOP with SINGLE_TOP brings back an existing timeline in the task instead of
        // stacking a new one.
        i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        i.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        i.putExtra("no.zenvefen.android.safestorage.EXTRA_JOBID", mJobId);
        startActivity(i);
    }

    protected void updatefolder(boolean showProgress) {
        updateFileMetadata();
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        boolean handled;

        AdapterView.AdapterContextMenuInfo info =
                (AdapterView.AdapterContextMenuInfo)item.getMenuInfo();
        SLFile listItem;
        // Without adapter menu info the item targets shareSelect; otherwise it targets the row
        // that was long-pressed.
        if (info == null) {
            /* No menu info: use the file selected for sharing */
            listItem = shareSelect;
        } else {
            listItem = (SLFile)mAdapter.getItem(info.position);
        }

        handled = true;
        switch (item.getItemId()) {
        case R.id.context_open_file:
            mInstrumentation.sendActionEvent("longpress_thumbnail_in_files_open");
            browseTo(listItem);
            break;
        case R.id.context_delete_file:
            mInstrumentation.sendActionEvent("longpress_thumbnail_in_files_delete");
            deleteFile(listItem, "longpress_thumbnail_in_files_delete_dialogue_ok", "longpress_thumbnail_in_files_delete_dialogue_cancel");
            break;
        case R.id.context_download_file:
            mInstrumentation.sendActionEvent("longpress_thumbnail_in_files_download");
            downloadFile(listItem);
            break;
        case R.id.context_share_file:
            mInstrumentation.sendActionEvent("longpress_thumbnail_in_files_share");
            shareFile(listItem);
            break;

        // Folder open and delete run the same calls and send the same event names as the file
        // items.
        case R.id.context_open_folder:
            mInstrumentation.sendActionEvent("longpress_thumbnail_in_files_open");
            browseTo(listItem);
            break;
        case R.id.context_delete_folder:
            mInstrumentation.sendActionEvent("longpress_thumbnail_in_files_delete");
            deleteFile(listItem, "longpress_thumbnail_in_files_delete_dialogue_ok", "longpress_thumbnail_in_files_delete_dialogue_cancel");
            break;

        default:
            handled = super.onContextItemSelected(item);
        }
        return handled;
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v,
            ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);
        MenuInflater inflater = getMenuInflater();
        AdapterView.AdapterContextMenuInfo info =
                (AdapterView.AdapterContextMenuInfo) menuInfo;
        // Assumes the menu was raised from the list, so menuInfo carries the row position.
        SLFile chosenFile = (SLFile) mAdapter.getItem(info.position);

        if (chosenFile.isDir()) {
            // Offline, files and folders get the same reduced menu; only the header differs,
            // showing the directory name or the file name.
            if (mApplication.connectionType() == SLApplication.CONNECT_OFF) {
                inflater.inflate(R.menu.offline_available_context_menu, menu);
            } else {
                inflater.inflate(R.menu.folder_context_menu, menu);
            }
            menu.setHeaderTitle(chosenFile.getDirName());
        } else {
            if (mApplication.connectionType() == SLApplication.CONNECT_OFF) {
                inflater.inflate(R.menu.offline_available_context_menu, menu);
            } else {
                inflater.inflate(R.menu.file_context_menu, menu);
            }
            menu.setHeaderTitle(chosenFile.getFileName());
        }
        mInstrumentation.sendActionEvent("longpress_thumbnail_in_files");
    }

    private void reinitializeAdapter() {
        // With an adapter, only the cursor is swapped and emptiness checked again; without one,
        // initView builds the list, but only if the last serial is nonzero.
        if (mAdapter != null ) {
            mAdapter.changeCursor(getCursor());
            mAdapter.notifyDataSetChanged();
            checkEmpty();
        } else {
            initView();
        }
    }

    private BroadcastReceiver mReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Re-authentication and out-of-space need no extras; every other action reads
            // errorcode from the extras first.
            if (action.equals("no.zenvefen.telenor.SLServer.RE_AUTHENTICATE")) {
                reAuthenticate();
            } else if (action.equals("no.zenvefen.telenor.SLUploader.OUT_OF_SPACE")) {
                showOutOfSpaceDialog();
            } else {
                Bundle data = intent.getExtras();
                int code = data.getInt("errorcode");
                // Account info updates the space display whatever the code is; every later branch
                // is skipped when checkForBusyCode returns true.
                if (action.equals("no.zenvefen.telenor.SLClientService.GOT_ACCOUNT_INFO")) {
                    setSpaceInfo();
                } else if (!checkForBusyCode(code)) {
                    if (action.equals("no.zenvefen.telenor.SLClientService.NOT_CONNECTED_TO_INTERNET")) {
                        SMLib.safeDialogDismiss(mDialog);
                        showToast(getString(R.string.inadequate_internet_connection),
                                Toast.LENGTH_LONG);
                    } else if (action.equals(ConnectivityManager.CONNECTIVITY_ACTION)) {
                        // Connectivity changes switch the flight-mode panel the same way onResume
                        // does.
                        if (mApplication.connectionType() == SLApplication.CONNECT_OFF) {
                            showFlightMode();
                        } else {
                            hideFlightMode();
                        }
                    } else if (action.equals("no.zenvefen.telenor.SLClientBase.AUTHENTICATION")) {
                        SMLib.safeDialogDismiss(mDialog);
                        // Only the exact failure status string causes a toast and
                        // re-authentication; any other status only dismisses the dialog.
                        if (data.getString("status").equals("AUTHENTICACTION FAILED")) {
                            showToast(data.getString("status"), Toast.LENGTH_LONG);
                            reAuthenticate();
                        }
                    } else if (action.equals("no.zenvefen.telenor.SLClientService.DELETED_FILE")) {
                        if (!data.getString("status").equals("OK")) {
                            showToast(data.getString("status"), Toast.LENGTH_LONG);
                        }
                        // When something was deleted, the progress dialogue is dismissed
                        // once the metadata has been updated.
                        if (data.getInt("ok_count") > 0) {
                            updatefolder(true);
                        } else {
                            SMLib.safeDialogDismiss(mDialog);
                        }
                    } else if (action.equals("no.zenvefen.telenor.SLClientService.FOLDER_CREATED")) {
                        if (!data.getString("status").equals("OK")) {
                            showToast(data.getString("status"), Toast.LENGTH_LONG);
                        } else {
                            updatefolder(true);
                        }
                    } else if (action.equals("no.zenvefen.telenor.SLClientService.FILE_UPLOADED")) {
                        // The folder is refreshed only after an OK upload that leaves zero queued
                        // items, so a batch triggers one refresh instead of one per file.
                        if (data.getString("status").equals("OK") &&
                                data.getInt("no.zenvefen.telenor.SLUploader.EXTRA_RUNNABLE_QUEUE_ITEMS") == 0) {
                            updatefolder(true);
                        }
                    } else if (action.equals("no.zenvefen.telenor.SLClientService.FILE_DOWNLOADED")) {
                        SMLib.safeDialogDismiss(mDialog);
                        data.getString("status").equals("OK");
                    } else if (action.equals("no.zenvefen.telenor.SLClientService.GOT_METADATA")) {
                         // Success rebuilds the list from the database; code 903 or 902 shows the
                         // connection message, any other failure shows the raw status; the dialog
                         // is dismissed in every case.
                         if (data.getString("status").equals("OK")) {
                            reinitializeAdapter();
                         } else if (code == 903 || code == 902) {
                             showToast(getString(R.string.unable_to_connect), Toast.LENGTH_LONG);
                         } else {
                             showToast("Metadata update failed: "+
                                     data.getString("status"), Toast.LENGTH_LONG);
                         }
                         SMLib.safeDialogDismiss(mDialog);
                    } else if (action.equals("no.zenvefen.telenor.SLServer.METADATA_UPDATE_STATUS")) {
                        // Progress updates are applied only while a dialog is showing, by
                        // formatting the progress value into mUpdateDialogString.
                        if (mDialog != null) {
                            mDialog.setMessage(String.format(mUpdateDialogString, 
                                    data.getInt("no.zenvefen.telenor.SLServer.METADATA_UPDATE_PROGRESS")));
                        }
                    }
                }
            }
        }
    };

}
