/*
 * Shows the user's stored photos and videos as a month-sectioned thumbnail grid, with a right-hand
 * date menu for jumping between sections, and also works as a picker that returns chosen items to
 * a caller that is creating a story. onCreate reads the launching intent (a SELECT action, a start
 * URL or a deep-link word), shows a waiting layout and registers the lifetime receiver. onResume
 * then uses the application's serial and change timestamps to decide between a metadata refresh
 * and an adapter rebuild; the first rebuild creates the adapter on a background thread and posts
 * back to install one of three layouts. The normal, multi-select and select-for-story views share
 * mAdapter, mSectionedListView and the date menu, and each one resets the content view and every
 * listener. Thumbnail requests go to the cache updater for the grid range computed from the
 * visible list rows.
 */
package no.zenvefen.android.safestorage;

import android.annotation.SuppressLint;
import android.app.ActionBar;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.support.v4.app.ActivityCompat;
import android.support.v4.view.MenuItemCompat;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.ActionMode;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.comoyo.capture.R;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;

import no.zenvefen.android.safestorage.SLCacheUpdater.ThumbType;

/**
 * Implements the stories notification listener so the inbox badge can be recounted whenever
 * notifications change; the listener is added in onResume and removed in onPause, so updates
 * arrive only while resumed.
 */
public class TimelineActivity extends SLFileActivity implements StoriesManager.NotificationListener
{
  /**
   * Deep-link word that maybeDoDeepLink handles by turning video auto-upload off and setting the
   * auto-upload preference to 1.
   */
  private static final String AUTO_UPLOAD_ALWAYS_DEEP_LINK = "auto_upload_always";
private static final String TAG = "TimelineActivity";
   /**
    * Application serial seen at the last adapter rebuild; onResume compares it with the current
    * serial to spot a stale grid. It starts at 0 and onResume rejects a serial of 0, so the first
    * resume always differs and triggers the first load.
    */
   private long mLastEventSerial = 0;
   /**
    * Section the date list is scrolled to when the date menu is built.
    */
   private int mLastSection = 0;

   private SectionedTimelineAdapter mAdapter;

   /**
    * Section titles taken from the adapter in every view setup and in reinitializeAdapter; its
    * length bounds scrollDateListTo, and it is cast to String[] when handed to the date menu
    * adapter.
    */
   private Object[] mSectionNames;
   private TimeMenuAdapter mTimeMenuAdapter;
   private SectionedListView mSectionedListView;
   private SlideInController mDateSlideMenu;
   private ViewGroup mRootView;
   private ListView mDateList;

   private LocalyticsContext mLocalyticsContext;
   private Handler mHandler;
   private IntentFilter mIntentFilter;
   private IntentFilter mLifetimeFilter;
   private SLFile shareSelect;
   /**
    * Action mode of the current select view; setActionModeTitle writes the selected count into it.
    */
   private ActionMode mSelectActionMode;
   /**
    * Extra holding a URL that interpretStartUrl turns into either a deep-link word or a story id.
    */
   public static final String EXTRA_START_URL = "no.zenvefen.android.safestorage.TimelineActivity.EXTRA_START_WITH_STORIES";
   public static final String EXTRA_OPEN_DEEP_LINK = "open_deep_link";
   public static final String EXTRA_IS_TOP_ACTIVITY = "no.zenvefen.android.safestorage.TimelineActivity.EXTRA_IS_TOP_ACTIVITY";
   /**
    * Values returned by getActivityMode; only the SELECT action in onCreate switches to the
    * story-select mode.
    */
   public static final String ACTIVITY_MODE_OTHER = "Other";
   public static final String ACTIVITY_MODE_SELECT_FOR_STORY = "Select for Story";
   private String mActivityMode;
   

   /**
    * Reports to the base class which mode this screen runs in, as chosen in onCreate.
    */
   @Override
   protected String getActivityMode() {
      return mActivityMode;
   }

 /**
  * Grid position of the last item tapped in the normal view, passed to the image gallery as the
  * suggested start position.
  */
 private int mSelectedGridPosition = 0;
   
   /**
    * Set only by the SELECT action; it makes initInBackground build the picker view instead of the
    * normal grid and makes onResume tag a different screen.
    */
   private boolean mSelectForStories = false;
   /**
    * Story id taken from a start URL; maybeDoDeepLink opens it once, clears it, and gives it
    * priority over mDeepLinkTo.
    */
   private String mStartWithStory = null;
   /**
    * One of the accepted deep-link words; maybeDoDeepLink consumes and clears it after the first
    * view is built.
    */
   private String mDeepLinkTo = null;
   
   /**
    * Source codes stored under STORY_SELECT_TYPE in the result, telling the caller whether it got
    * timeline ids, a gallery result or a camera file.
    */
   public static final int STORY_SELECT_FROM_TIMELINE = 3000;
   public static final int STORY_SELECT_FROM_CAMERA = 3001;
   public static final int STORY_SELECT_FROM_PHONE_GALLERY = 3002;
   public static final String STORY_SELECT_TYPE="no.zenvefen.android.safestorage.TimelineActivity.STORY_SELECT_TYPE";  
   /**
    * Key used both to keep the camera output path across recreation and to return that path in the
    * camera result.
    */
   public static final String KEY_PHOTO_FILE = "no.zenvefen.android.safestorage.TimelineActivity.KEY_PHOTO_FILE";
   
   /**
    * Request codes for the two picker sub-activities; onActivityResult handles them itself and
    * sends every other code to the base class.
    */
   protected static final int REQUEST_IMAGE_CAPTURE_FOR_STORY = 202;
   protected static final int SELECT_FROM_GALLERY_FOR_STORY = 201;
   /**
    * Temp file the camera writes into. It is saved in onSaveInstanceState and restored in
    * onCreate, so the path is still known if the activity is recreated while the camera is in
    * front.
    */
   private File mCameraPhotoFile;


   
   /**
    * Result key for the long array of timeline ids chosen in picker mode.
    */
   public static final String KEY_SELECTED_IDS="no.zenvefen.android.safestorage.TimelineActivity.KEY_SELECTED_IDS";

   /**
    * Counter badge inside the inbox action view; it stays null until the options menu is created,
    * and until then setNewNotificationCount does nothing.
    */
   private TextView mNotificationCounterView;
   private StoriesManager mStoriesManager; 
   private UploadProgressController mUploadProgressController;
   
   @Override
   protected void onCreate(Bundle savedInstanceState)
   {
       super.onCreate(savedInstanceState);
       // The camera path is restored before anything else because onActivityResult reads it for a
       // capture that finished while the activity was recreated.
       if(savedInstanceState != null && savedInstanceState.getString(KEY_PHOTO_FILE) != null)
          mCameraPhotoFile = new File(savedInstanceState.getString(KEY_PHOTO_FILE));
       
       // Static setup of the adapter class, done before any adapter instance is built in
       // initInBackground.
       SectionedTimelineAdapter.initWithContext(this);
       
       Bundle extras = getIntent().getExtras();
       String action = getIntent().getAction();
       mActivityMode = ACTIVITY_MODE_OTHER;

       // Only one reading of the intent applies: the SELECT action wins over a start URL, which
       // wins over a bare deep-link word. With no extras at all, even a SELECT action is ignored
       // and the mode stays Other.
       if(extras != null)
       {
          if(action != null && action.equals("SELECT"))
          {
            mSelectForStories = true;
            mActivityMode = ACTIVITY_MODE_SELECT_FOR_STORY;
          }
          else if(extras.containsKey(EXTRA_START_URL)) 
          {
             interpretStartUrl(extras.getString(EXTRA_START_URL));
          }
          else if( extras.containsKey(EXTRA_OPEN_DEEP_LINK ))
          {
             tryInterpretDeepLink(extras.getString(EXTRA_OPEN_DEEP_LINK));
          }
       }
       
       // The thumbnail dimension comes from the computed column width before any grid layout
       // exists.
       mApplication.setThumbDim(calculateColumnWidth());
       // Placeholder layout, shown until initInBackground posts one of the real grid layouts.
       setContentView(R.layout.timeline_waiting);
       mApplication.sendStats();

       // Actions handled by mReceiver only while the activity is resumed; it is registered in
       // onResume and unregistered in onPause.
       mIntentFilter = new IntentFilter();
       mIntentFilter.addAction("no.zenvefen.telenor.SLClientService.NOT_CONNECTED_TO_INTERNET");
       mIntentFilter.addAction("no.zenvefen.telenor.SLClientBase.AUTHENTICATION");
       mIntentFilter.addAction("no.zenvefen.telenor.SLClientService.DELETED_FILE");
       mIntentFilter.addAction("no.zenvefen.telenor.SLClientService.FOLDER_CREATED");
       mIntentFilter.addAction("no.zenvefen.telenor.SLClientService.FILE_UPLOADED");
       mIntentFilter.addAction("no.zenvefen.telenor.SLClientService.FILE_DOWNLOADED");
       mIntentFilter.addAction(android.net.ConnectivityManager.CONNECTIVITY_ACTION);
       mIntentFilter.addAction("no.zenvefen.telenor.SLServer.RE_AUTHENTICATE");
       mIntentFilter.addAction("no.zenvefen.telenor.SLClientService.EMAIL_SHARE_DONE");
       mIntentFilter.addAction("no.zenvefen.telenor.SLUploader.OUT_OF_SPACE");
       mIntentFilter.addAction("no.zenvefen.telenor.SLClientService.GOT_ACCOUNT_INFO");
       
       // Actions that must reach the activity even while it is paused, such as metadata results
       // that rebuild the adapter; mPersistentReceiver is registered here and unregistered only in
       // onDestroy.
       mLifetimeFilter = new IntentFilter();
       mLifetimeFilter.addAction("no.zenvefen.telenor.SLClientService.GOT_METADATA");
       mLifetimeFilter.addAction("no.zenvefen.telenor.SLClientService.SMS_SHARE_DONE");
       mLifetimeFilter.addAction("no.zenvefen.telenor.SLServer.METADATA_UPDATE_STATUS");
       
       registerReceiver(mPersistentReceiver, mLifetimeFilter);

       ActionBar actionBar = getActionBar();
       actionBar.setDisplayHomeAsUpEnabled(true);
       actionBar.setHomeButtonEnabled(true);
       
       SLUtil.setActionBarHomeAsUpIndicator(this, actionBar);
       
       // Source of the new-notification count; the listener registration happens in onResume.
       mStoriesManager = mApplication.getStoriesManager();
       
       // Looks up views from the waiting layout set just above, so it must come after that
       // setContentView.
       doDelayedWaitingIndication();
       
       // Tracks upload progress for the default job; its views are bound in each view setup and
       // its registration follows onResume and onPause.
       mUploadProgressController = new UploadProgressController(this, mApplication.getDefaultJobId());
   }

   private static final String STORIES_DEEP_LINK = "stories";
   private static final String TIMELINE_DEEP_LINK = "timeline";
   private static final String CREATE_STORY_DEEP_LINK = "create_story";
   private static final String NOTIFICATIONS_DEEP_LINK = "notifications";
   private static final String SETTINGS_DEEP_LINK = "settings";
   private static final String UPLOAD_QUEUE_DEEP_LINK = "upload_queue";
   private static final String MANUAL_UPLOAD_DEEP_LINK = "manual_upload";
   private static final String UPLOAD_ALL_DEEP_LINK = "upload_all";

   /**
    * Turns a start URL into a deep-link word or a story id, and ignores strings that begin with
    * amp. For one fixed host the first non-empty path segment becomes the word; for any other host
    * the host itself is tried, so a URL whose host is settings opens settings. If the word is
    * unknown, a story id is pulled from the URI instead.
    */
   private void interpretStartUrl(String url) 
   {
     if (!url.startsWith("amp")) {
        // Recorded before parsing, so a parse failure can pick the story-specific error message.
        boolean maybeStory = url.contains("/story/");
        mDeepLinkTo = null;
        try {
          Uri uri = Uri.parse(url);
          
          String linkTo = uri.getHost();
          if (SLUtil.equals(linkTo, "links.example")) 
          {
             // A path such as /create_story/abc splits into "", "create_story" and "abc"; the loop
             // skips the empty leading piece and picks create_story.
             String comps[] = uri.getPath().split("/");
             for (int i = 0; i < comps.length; i++) 
             {
               if (comps[i].length() > 0) 
               {
                  linkTo = comps[i];
                  break;
               }
            }
          }

          // An unknown word falls through to story extraction, which may leave mStartWithStory as
          // whatever the extractor returns.
          if(!tryInterpretDeepLink(linkTo))
          {
            mStartWithStory = SMLib.extractStoryUidFromUri(uri);
          }
        } catch (IllegalArgumentException e) {
           if (maybeStory) 
           {
              showErrorMessage(R.string.bad_story_url_error_message);
           } 
           else 
           {
              showErrorMessage(R.string.bad_deep_link_url);
           }
        }
     }     
  }

 
  /**
   * Returns true for the timeline word and for the listed words, but stores only the listed ones
   * in mDeepLinkTo, since the grid is already the default screen. Any other word returns false and
   * leaves mDeepLinkTo as it was.
   */
  private boolean tryInterpretDeepLink(String linkTo)
  {
     boolean isDeepLink = true;
     if(SLUtil.equals(linkTo, TIMELINE_DEEP_LINK)) 
     {
        // The timeline is shown anyway
     } 
     else if(SLUtil.anyOf(linkTo, 
                    CREATE_STORY_DEEP_LINK,
                    STORIES_DEEP_LINK,
                    SETTINGS_DEEP_LINK,
                    NOTIFICATIONS_DEEP_LINK,
                    UPLOAD_QUEUE_DEEP_LINK,
                    UPLOAD_ALL_DEEP_LINK,
                    AUTO_UPLOAD_ALWAYS_DEEP_LINK,
                    MANUAL_UPLOAD_DEEP_LINK))
     {
        mDeepLinkTo = linkTo;
     }
     else
     {
        isDeepLink = false;
     }
     
     return isDeepLink;
  }
   
   /**
    * Milliseconds before the waiting indicator starts to fade in.
    */
   private static final int PROGRESS_VIEW_DELAY = 600;
   void doDelayedWaitingIndication()
   {
      final View progressView = findViewById(R.id.list_view_progress);
      final View progressText = findViewById(R.id.progress_text);
      // Alpha is set to zero first so the delayed animation starts fully transparent, and a quick
      // load replaces the layout before anything shows.
      progressView.setAlpha(0f);
      progressText.setAlpha(0f);
      mHandler.postDelayed(new Runnable() { public void run()
      {
         progressView.animate().alpha(1f).start();
         progressText.animate().alpha(1f).start();
      }}, PROGRESS_VIEW_DELAY);
   }
   
   /**
    * Lazily creates the one handler shared by the activity, bound to the looper of the thread that
    * first calls this. The same object serves as the lock in initInBackground and
    * reinitializeAdapter.
    */
   @SuppressLint("HandlerLeak")
   protected Handler getHandler()
   {
      if (mHandler == null)
      {
         mHandler = new Handler()
         {
            public void handleMessage(Message msg)
            {
               switch (msg.what)
               {
               case SLCacheUpdater.THUMB_DOWNLOADED:
                  // Only small-thumbnail downloads matter here, and only while the database is
                  // still open.
                  if(mDatabase.isOpen() && SLCacheUpdater.thumbTypeFromMessage(msg) == SLCacheUpdater.ThumbType.SMALL)
                  {
                     // The cache updater puts the grid position in arg2 and the download result
                     // code in arg1.
                     final int position = msg.arg2;
                     int code = msg.arg1;
                     // A busy result code is handed to checkForBusyCode, and the grid is then left
                     // alone.
                     if (!checkForBusyCode(code))
                     {
                        if(mAdapter != null)
                        {
                           // Results for positions outside the visible grid range are dropped.
                           if(position <= getLastVisibleGridPosition() && position >= getFirstVisibleGridPosition()) {
                              // 200 means the thumbnail arrived, so only that grid cell is
                              // redrawn. Any other code schedules a retry two seconds later, and
                              // the retry runs only if the position is still visible then.
                              if(code == 200)
                              {
                                 mAdapter.updateAtGridPosition(position, mSectionedListView.getRealList());
                              }
                              else
                              {
                                 // Request the thumbnail again if its position is still on screen
                                 postDelayed(new Runnable(){

                                    @Override
                                    public void run() {
                                       if(mAdapter != null && position <= getLastVisibleGridPosition() && position >= getFirstVisibleGridPosition()) {
                                          Log.d(TAG , "New request for thumbnail after fail on position " + position);
                                          // The retry reschedules the whole visible range, using
                                          // the current time as the version stamp.
                                          mCacheUpdater.scheduleImagesOnScroll(getFirstVisibleGridPosition(), getLastVisibleGridPosition(), ThumbType.SMALL, System.currentTimeMillis());
                                       }
                                       else {
                                          Log.d(TAG , "User has scrolled to another position, so no need to request new thumbnail for position " + position);
                                       }
                                    }}, 2000);
                              }
                           }
                        }
                     }
                  }
                  break;
               // The failure text travels in msg.obj as a String; any progress dialog is dismissed
               // first.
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
    * Moves the adapter onto a newly inflated list view and detaches it from the old one first, so
    * two lists never share it. Passing the view that is already set does nothing.
    */
   private void setSectionedListView(SectionedListView sectionedListView)
   {
      if (mSectionedListView != sectionedListView)
      {
         if (mSectionedListView != null)
         {
            mSectionedListView.setSectionedAdapter(null);
         }
         mSectionedListView = sectionedListView;
         mSectionedListView.setSectionedAdapter(mAdapter);
      }
   }

   private void startFiles(){
      Intent i = new Intent(this, FileList.class);
      i.putExtra("no.zenvefen.android.safestorage.EXTRA_JOBID", mJobId);
      startActivity(i);
   }
   
   /**
    * Shows the files entry of the left drawer only when the application allows it; it is run again
    * when account info arrives. Layouts without that entry are skipped.
    */
   protected void initFilesInLeftMenu()
   {
      View files = findViewById(R.id.slide_in_left_menu_files);
      if(files!=null) {
         if(mApplication.showFilesInMenu())
         {
            files.setVisibility(View.VISIBLE);
            files.setOnClickListener(new View.OnClickListener() {
               @Override
               public void onClick(View v) {
                  startFiles();
                  mDrawerLayout.closeDrawer(Gravity.START);
                  mInstrumentation.sendActionEvent("pressed_left_menu_files");
                  mInstrumentation.sendActionEvent("opened_file_view");
               }
            });
         }
         else {
            files.setVisibility(View.GONE);
         }
      }
   }
   
   /**
    * Extends the base drawer setup: the images entry is disabled on this screen, and the files and
    * stories entries get their click handlers.
    */
   @Override
   protected void initMainSlideMenu()
   {

      super.initMainSlideMenu();
      findViewById(R.id.slide_in_left_menu_images).setEnabled(false);
      initFilesInLeftMenu();
      
      findViewById(R.id.slide_in_left_menu_stories).setOnClickListener(new View.OnClickListener() {
         @Override
         public void onClick(View v) {
            mInstrumentation.sendActionEvent("press_stories_in_left_menu");
            startStories(null);
            mDrawerLayout.closeDrawer(Gravity.START);
         }
      });
   }
 
   
   /**
    * Inflates the right-hand date menu into mRootView and links it to the grid: tapping a date
    * turns the list position into a section index and scrolls the grid there. Every view setup
    * replaces the content view, so each one calls this again after mSectionNames is set, because
    * the menu adapter is built from it.
    */
   private void initDateSlideMenu()
   {
      // Set up right menu
      getLayoutInflater().inflate(R.layout.right_menu, mRootView);

      View right_menu = findViewById(R.id.slide_in_right_menu);
      View right_menu_content = findViewById(R.id.slide_in_right_menu_content);

      mDateSlideMenu = new SlideInController(this, right_menu, right_menu_content, 1, false);
      mDateSlideMenu.setSlideOpenListener(new SlideOpenListener() {
         @Override
         public void slideOpened() {
            mInstrumentation.sendActionEvent("opened_timeline_menu");
         }
      });

      mDateList = (ListView) right_menu.findViewById(R.id.slide_in_right_date_list);
      // Replaces the date adapter created in initInBackground with one built from the current
      // section names.
      mTimeMenuAdapter = new TimeMenuAdapter(this, (String[])mSectionNames);

      mDateList.setAdapter(mTimeMenuAdapter);
      mDateList.setOnItemClickListener(new AdapterView.OnItemClickListener()
      {
         @Override
         public void onItemClick(AdapterView<?> parent, View view, int position, long id)
         {
            mInstrumentation.sendActionEvent("press_date_right_menu");    
            // Date list positions are not section indexes, so the adapter maps between the two.
            int sectionIndex = mTimeMenuAdapter.getSectionNameIndex(position);
            mSectionedListView.scrollToSection(sectionIndex);
         }
      });

      scrollDateListTo(mLastSection);
      
      mDateList.setOnScrollListener(new AbsListView.OnScrollListener() {
         
         @Override
         public void onScrollStateChanged(AbsListView view, int scrollState) {
         }
         
         @Override
         public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
         }
      });

   }

   /**
    * Routes touches. While the left drawer is open, only the normal dispatch runs. Otherwise the
    * date menu sees each event first, and the normal dispatch runs only if the menu declines it,
    * so a swipe can drag the date menu. Until both menus exist, every event goes straight to the
    * normal dispatch.
    */
   public boolean dispatchTouchEvent(MotionEvent ev) {
      boolean handledEvent = false;

      if (mDrawerLayout != null &&
            mDateSlideMenu != null) {

         if (mDrawerLayout.isDrawerOpen(Gravity.START)) {
            handledEvent = super.dispatchTouchEvent(ev);
         }
         else if (mDateSlideMenu.isOpen()) {
            // You should capture the return value of the super call and not
            // just use return super.dispatchTouchEvent(ev) because the super
            // implementation may handle it when our local handling is not able
            // to - the reverse is also applicable

            if (mDateSlideMenu.onDispatchedTouchEvent(ev) || super.dispatchTouchEvent(ev)) {
               handledEvent = true;
            }
         }
         else {
            if (mDateSlideMenu.onDispatchedTouchEvent(ev) || super.dispatchTouchEvent(ev)) {
                              handledEvent = true;
            }
         }
      }
      else {
         handledEvent = super.dispatchTouchEvent(ev);
      }

      return handledEvent;
   }

   /**
    * Builds the normal grid and replaces whatever layout is showing. It runs once the adapter
    * exists (posted from initInBackground) and again whenever a select mode ends. It keeps the
    * first visible row of the old list so the user stays in place, then reattaches the adapter,
    * listeners, layout, menus, any pending deep link and the thumbnail requests.
    */
   private void initView()
   {
      setContentView(R.layout.timeline_view);
      setCloudState();
      this.getWindow().getDecorView().setBackgroundColor(0);
      
      mUploadProgressController.setViews();
      mUploadProgressController.update();

      initSpaceInfoView();
      setSpaceInfo();
      
      mRootView = (ViewGroup)findViewById(R.id.timeline_main_view);

      // Read before mSectionedListView is replaced; on the first build there is no old list, so
      // the grid starts at row 0.
      int startPosition = 0;
      if(mSectionedListView != null)
      {
         startPosition = mSectionedListView.getRealList().getFirstVisiblePosition();
      }
      setSectionedListView((SectionedListView) findViewById(R.id.TimelineList));
      mAdapter.setOnItemClickListener(new OnItemClickListener()
      {
         @Override
         public void onItemClick(AdapterView<?> parent, View v, int position, long id)
         {
            mSelectedGridPosition = position;
            showImageOrVideo(mAdapter.getFileAt(position));
         }
      });

      // A horizontal move of more than 30 pixels since the finger went down clears
      // mAllowItemClick, which marks the touch as a swipe. Returning false lets the list handle
      // the event as usual.
      mSectionedListView.setOnTouchListener(new OnTouchListener()
      {
         private float down_x;
         @Override
         public boolean onTouch(View v, MotionEvent event)
         {
            if (event.getAction() == MotionEvent.ACTION_DOWN)
            {
               down_x = event.getX();
               mAllowItemClick = true;
            }
            else
            {
               if (Math.abs(event.getX() - down_x) > 30)
               {
                  mAllowItemClick = false;
               }
            }
            return false;
         }
      });

      // A long press opens multi-select with the pressed item already selected.
      mAdapter.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener()
      {
         @Override
         public boolean onItemLongClick(AdapterView<?> parent, View view, int index, long file_id)
         {
            mInstrumentation.sendActionEvent("longpressed_select_mode_in_timeline");
            initViewForSelect(index);
            return true;
         }
      });
      // Adds the extra header row from the create-story layout; tapping it starts story creation
      // without forcing onboarding.
      mAdapter.setMagicHeaderLayoutId(R.layout.button_create_story);
      mSectionedListView.setOnMagicHeaderClickListener(new OnClickListener()
      {

         @Override
         public void onClick(View v)
         {
            mInstrumentation.sendActionEvent("new_story_press_create_new_story_in_timeline");
            mLocalyticsContext.setAttr(LocalyticsContext.AttrName.TAPPED_TO_NAVIGATE_AWAY, "Create a Story");
            showCreateAStory(false);
         }
      });

      registerForContextMenu(mSectionedListView);

      // The cache updater reports downloads against the adapter's cache view, so it has to be
      // repointed after each rebuild.
      mCacheUpdater.setAdapter(mAdapter.getCacheAdapter());

      mSectionNames = mAdapter.getSectionNames();

      // Listen for scrolling events
      mSectionedListView.setOnScrollListener(new ScrollListener());

      // Columns and cell size are set before the old row is restored, so that row index refers to
      // the current grid.
      recalculateLayout();

      mSectionedListView.getRealList().setSelection(startPosition);
      // With zero sections the list is hidden entirely.
      checkEmpty();


      initMainSlideMenu();
      initDateSlideMenu();

      // Runs only after the grid exists, so any screen a deep link opens sits on top of a built
      // timeline.
      maybeDoDeepLink();
      
      scheduleCacheImages();
   }

   /**
    * Handles pending navigation once: a story id wins, then a stored word. Each is cleared after
    * use, so later initView calls, such as the one after select mode ends, do not repeat it. With
    * nothing pending, the application is asked to show its upsell dialog.
    */
   private void maybeDoDeepLink()
   {
      if(mStartWithStory!=null)
      {
         startStories(mStartWithStory);
         mStartWithStory = null;
      }
      else if(mDeepLinkTo != null)
      {
         if(SLUtil.equals(mDeepLinkTo, CREATE_STORY_DEEP_LINK))
         {
            showCreateAStory(true);
         }
         else if(SLUtil.equals(mDeepLinkTo, STORIES_DEEP_LINK))
         {
            startStories(null);
         }
         else if(SLUtil.equals(mDeepLinkTo, SETTINGS_DEEP_LINK))
         {
            viewSettings();
         }
         else if(SLUtil.equals(mDeepLinkTo, NOTIFICATIONS_DEEP_LINK))
         {
            showNotifications();
         }
         else if(SLUtil.equals(mDeepLinkTo, UPLOAD_QUEUE_DEEP_LINK))
         {
            showUploadQueue();
         }
         else if(SLUtil.equals(mDeepLinkTo, MANUAL_UPLOAD_DEEP_LINK))
         {
          startMultiselectFromGallery();
         }
         else if(SLUtil.equals(mDeepLinkTo, UPLOAD_ALL_DEEP_LINK))
         {
          SLUploader.uploadAllImages(this, 
                                     mApplication.getDefaultJobId(), 
                                     mApplication.getAutoUploadFolderPreference());
         }
         else if(SLUtil.equals(mDeepLinkTo, AUTO_UPLOAD_ALWAYS_DEEP_LINK))
         {
          // The auto_upload_always link turns off video auto-upload and sets the auto-upload
          // preference to 1.
          mApplication.setAutoUploadVideo(false);
          mApplication.setAutoUploadPreference(1);
         }
         
         mDeepLinkTo = null;
      }
      else
      {
        mApplication.showMycontactsUpsellDialog(this);
      }
   }

  /**
   * Marks the upload queue as viewed in the analytics context before opening the queue list.
   */
  private void showUploadQueue()
   {
      Intent i = new Intent(this, UploadQueueList.class);
      mLocalyticsContext.setAttr(LocalyticsContext.AttrName.UPLOAD_QUEUE_VIEWED, true);
      startActivity(i);
   }

   /**
    * Refuses with a toast when the application reports no connection; otherwise opens the stories
    * screen in new-story mode. Onboarding is forced only when this is reached through the
    * create_story deep link.
    */
   private void showCreateAStory(boolean forceShowOnboarding) 
   {
      if(mApplication.connectionType() == SLApplication.CONNECT_OFF)
      {
         showLongToast(R.string.inadequate_internet_connection);
      }
      else
      {
         Intent i = new Intent(this, StoriesMainActivity.class);
         i.putExtra("no.zenvefen.android.safestorage.StoriesMainActivity.EXTRA_START_NEW_STORY", true);
         if(forceShowOnboarding)
         {
           i.putExtra("no.zenvefen.android.safestorage.StoriesMainActivity.EXTRA_FORCE_SHOW_ONBOARDING", true);
         }
         
         startActivity(i);
      }
   }

   /**
    * Uses 3 columns, or 4 when the short side is at least 752 dp, and scales the count by
    * width/height in landscape, rounding to the nearest. Example: 1280x800 at density 2 has a 400
    * dp short side, so 3 columns; in landscape 3*1280/800+0.5 = 5.3 gives 5. Cell size is (width -
    * spacing*(columns+1))/columns, so with 8 px spacing it is (1280-48)/5 = 246 px.
    */
   private void recalculateLayout()
   {
      DisplayMetrics dm = getResources().getDisplayMetrics();

      int columns = 3;

      int minDim = Math.min(dm.widthPixels, dm.heightPixels);
      float density = dm.density;
      if((minDim/density)>=752)
         columns = 4;
      if(dm.widthPixels>dm.heightPixels)
         columns = (int)((float)columns*dm.widthPixels/dm.heightPixels+0.5f);
      mAdapter.setColumns(columns);
      int cellSpacing = getResources().getDimensionPixelSize(R.dimen.grid_vertical_spacing);
      mAdapter.setCellSpace(cellSpacing);

      int spaceSum = cellSpacing * (columns + 1);

      mAdapter.setCellSize((dm.widthPixels - spaceSum) / columns);

   }

   /**
    * Shows a fixed title when nothing is selected and a formatted count otherwise; it does nothing
    * when no action mode has been started.
    */
   private void setActionModeTitle()
   {
      if (mSelectActionMode != null)
      {
         if (mAdapter.selectedCount() == 0)
            mSelectActionMode.setTitle(R.string.timeline_select_title_none_selected);
         else
            mSelectActionMode.setTitle(String.format(getString(R.string.timeline_select_title), mAdapter.selectedCount()));
      }
   }
   
   /**
    * Rebuilds the grid in multi-select mode: taps toggle selection, long press is switched off,
    * the header row is removed, and an action mode offers delete, share and the date menu. A
    * non-negative argument preselects that grid item; -1, used by the options menu, selects
    * nothing. However the mode ends, the selection is cleared and the normal view returns.
    */
   private void initViewForSelect(final int preSelectePosition)
   {
      setContentView(R.layout.timeline_view);
      setCloudState();
      
      mUploadProgressController.setViews();
      
      mRootView = (ViewGroup)findViewById(R.id.timeline_main_view);
      int startPosition = 0;

      if(mSectionedListView != null)
      {
         startPosition = mSectionedListView.getRealList().getFirstVisiblePosition();
      }
      setSectionedListView((SectionedListView) findViewById(R.id.TimelineList));
      mAdapter.setOnItemClickListener(new OnItemClickListener()
      {
         @Override
         public void onItemClick(AdapterView<?> parent, View v, int gridPosition, long id)
         {
            // Toggles the item and redraws just that cell, then refreshes the count in the title.
            mAdapter.toggleSelectedGridPosition(gridPosition);
            mAdapter.updateAtGridPosition(gridPosition, v);
            setActionModeTitle();
         }
      });

      // Long press is switched off while selecting, so a long press only toggles like a tap.
      mAdapter.setOnItemLongClickListener(null);

      if(preSelectePosition>=0)
         mAdapter.toggleSelectedGridPosition(preSelectePosition);

      mCacheUpdater.setAdapter(mAdapter.getCacheAdapter());

      // -1 means no header row in select mode.
      mAdapter.setMagicHeaderLayoutId(-1);

      mSectionNames = mAdapter.getSectionNames();

      // Listen for scrolling events
      mSectionedListView.setOnScrollListener(new ScrollListener());

      recalculateLayout();

      mSectionedListView.getRealList().setSelection(startPosition);
      checkEmpty();
      initDateSlideMenu();
      mSelectActionMode = startActionMode(new ActionMode.Callback()
                  {
                     @Override
                     public boolean onPrepareActionMode(ActionMode mode, Menu menu)
                     {
                        // Returning false tells the framework the menu was not changed.
                        return false;
                     }

                     @Override
                     public void onDestroyActionMode(ActionMode mode)
                     {
                        // Runs whenever the mode ends, whether cancelled or finished by an action:
                        // the selection is cleared and the normal grid is rebuilt.
                        mInstrumentation.sendActionEvent("pressed_select_mode_cancel_in_timeline");
                        mAdapter.removeSelects();
                        initView();

                     }

                     @Override
                     public boolean onCreateActionMode(ActionMode mode, Menu menu)
                     {

                       getMenuInflater().inflate(R.menu.timeline_options_select_menu, menu);
                        return true;
                     }

                     @Override
                     public boolean onActionItemClicked(ActionMode actionMode, MenuItem item)
                     {
                        boolean handled = true;
                        switch (item.getItemId())
                        {
                        case R.id.remove:
                           mInstrumentation.sendActionEvent("pressed_select_mode_do_delete_in_timeline");
                           // Deletion reads the selection before finish, because finishing ends
                           // the mode and onDestroyActionMode clears the selection.
                           removeSelected();
                           actionMode.finish();
                           initView();
                           break;
                        case R.id.share:
                           mInstrumentation.sendActionEvent("pressed_select_mode_do_share_in_timeline");
                           // Sharing, like deleting, reads the selection before finish clears it;
                           // this branch then reports the item as not handled.
                           shareSelected();
                           actionMode.finish();
                           initView();
                           handled = false;
                           break;
                        case R.id.datemenu:
                           toggleDateMenu();
                           break;
                        default:
                           handled = false;

                        }
                        return handled;
                     }
                  });

      setActionModeTitle();

      


      // Looks up the platform's close-button id by name and hides that layout's second child. Any
      // failure, such as an unknown id, a different view type or a missing child, is caught and
      // only logged, and the text stays visible.
      try {
         Window window = this.getWindow();

         // Hide the "Done" text next to the action mode close button
         View v = window.getDecorView();
         int resId = getResources().getIdentifier("action_mode_close_button", "id", "android");
         LinearLayout decorLinearLayout = (LinearLayout) v.findViewById(resId);
         View DummyClosebutton = decorLinearLayout.getChildAt(1);

         if (DummyClosebutton != null) {
            DummyClosebutton.setVisibility(View.GONE);
         }
      }
      catch (Exception e) {
         Log.w(TAG, "Could not remove \"Done\"-text in action mode" );
      }
      
   }
   
   
   /**
    * Creates an empty, uniquely named JPEG in the public pictures directory. The name is JPEG_,
    * the local time in yyyyMMdd_HHmmss form, an underscore, a suffix chosen by createTempFile,
    * then .jpg. On an I/O error mCameraPhotoFile becomes null, and the caller then skips launching
    * the camera.
    */
   private void createCameraPhotoFile() 
   {
       String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
       String imageFileName = "JPEG_" + timeStamp + "_";
       File storageDir = Environment.getExternalStoragePublicDirectory(
               Environment.DIRECTORY_PICTURES);

       try {
         mCameraPhotoFile = File.createTempFile(
               imageFileName,  /* prefix */
               ".jpg",         /* suffix */
               storageDir      /* directory */
         );
      } catch (IOException e) {
         mCameraPhotoFile = null;
         e.printStackTrace();
      }
   }
   
   /**
    * Picker mode for a caller that is creating a story: taps toggle selection, and the header row
    * offers the phone gallery or, when a camera app exists, the camera. Ending the action mode
    * always finishes the activity. Only the next action returns RESULT_OK with the chosen ids; any
    * other way out, such as the close button, returns RESULT_CANCELED.
    */
   private void initViewForSelectToStory()
   {
      setContentView(R.layout.timeline_view);
      mRootView = (ViewGroup)findViewById(R.id.timeline_main_view);
      int startPosition = 0;

      if(mSectionedListView != null)
         startPosition = mSectionedListView.getRealList().getFirstVisiblePosition();

      setSectionedListView((SectionedListView) findViewById(R.id.TimelineList));
      mAdapter.setOnItemClickListener(new OnItemClickListener()
      {
         @Override
         public void onItemClick(AdapterView<?> parent, View v, int position, long id)
         {
            mAdapter.toggleSelectedGridPosition(position);
            mAdapter.updateAtGridPosition(position, v);
            setActionModeTitle();
         }
      });

      mAdapter.setOnItemLongClickListener(null);

      mAdapter.setMagicHeaderLayoutId(R.layout.button_timeline_select_from_other);
      mSectionedListView.setOnMagicHeaderClickListener(new OnClickListener()
      {

         @Override
         public void onClick(View v)
         {
           Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
           String[] choices;
           // The camera choice is listed only when some app can take the capture intent. Gallery
           // is always index 0 and camera index 1, so the dialog's which value maps straight onto
           // the switch cases.
           if (takePictureIntent.resolveActivity(getPackageManager()) != null)
           {
             choices = new String[] {
                   getString(R.string.timeline_story_select_from_gallery),
                   getString(R.string.timeline_story_select_from_camera)
             };
           }
           else
           {
             choices = new String[] {
                   getString(R.string.timeline_story_select_from_gallery)
             };
           }
           new AlertDialog.Builder(TimelineActivity.this)
                 .setItems(choices, new DialogInterface.OnClickListener() 
                 {
                   public void onClick(DialogInterface dialog, int which) 
                   {
                     switch (which)
                     {
                       case 0: {
                         Intent i = new Intent(TimelineActivity.this, MultiselectGalleryBucketList.class);
                         startActivityForResult(i, SELECT_FROM_GALLERY_FOR_STORY);
                         break;
                       }
                       case 1: {
                         Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                         // The capture intent is resolved again and a fresh output file is
                         // created; if the file cannot be made, nothing is launched.
                         if (takePictureIntent.resolveActivity(getPackageManager()) != null) 
                         {
                           createCameraPhotoFile();
                           if (mCameraPhotoFile != null) {
                             // EXTRA_OUTPUT makes the camera write the full image into the temp
                             // file, whose path onActivityResult later returns from
                             // mCameraPhotoFile.
                             takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT,
                                   Uri.fromFile(mCameraPhotoFile));
                             startActivityForResult(takePictureIntent, REQUEST_IMAGE_CAPTURE_FOR_STORY);
                           }
                         }

                         break;
                       }
                     }
                   }
                 })
                 .show();
         }
      });

      mCacheUpdater.setAdapter(mAdapter.getCacheAdapter());

      mSectionNames = mAdapter.getSectionNames();

      // Listen for scrolling events
      mSectionedListView.setOnScrollListener(new ScrollListener());

      recalculateLayout();

      mSectionedListView.getRealList().setSelection(startPosition);
      checkEmpty();
      initDateSlideMenu();
      mSelectActionMode = startActionMode(new ActionMode.Callback()
      {
         // Set only by the next action, so onDestroyActionMode can tell a confirmed choice from a
         // cancel.
         private boolean mNext = false;

         @Override
         public boolean onPrepareActionMode(ActionMode mode, Menu menu)
         {
            return false;
         }

         @Override
         public void onDestroyActionMode(ActionMode mode)
         {
            if(!mNext) {
               setResult(RESULT_CANCELED);
            }
            else {
               Bundle bundle = new Bundle();
               bundle.putInt(STORY_SELECT_TYPE, STORY_SELECT_FROM_TIMELINE);
               // Ids are copied into the result before removeSelects clears the selection.
               bundle.putLongArray(KEY_SELECTED_IDS, mAdapter.getSelectedItemIds());
               Intent intent = new Intent();
               intent.putExtras(bundle);
               setResult(RESULT_OK,intent);
            }
            mAdapter.removeSelects();
            finish();
         }

         @Override
         public boolean onCreateActionMode(ActionMode mode, Menu menu)
         {

           getMenuInflater().inflate(R.menu.timeline_options_select_for_stories_menu, menu);
            return true;
         }

         @Override
         public boolean onActionItemClicked(ActionMode actionMode, MenuItem item)
         {
            boolean handled = true;
            switch (item.getItemId())
            {
            case R.id.action_next:
               mNext = true;
               actionMode.finish();
               initView();
               break;
            case R.id.datemenu:
               toggleDateMenu();
               break;
            default:
               handled = false;

            }
            return handled;
         }
      });

      setActionModeTitle();

      try {
         Window window = this.getWindow();

         // Hide the "Done" text next to the action mode close button
         View v = window.getDecorView();
         int resId = getResources().getIdentifier("action_mode_close_button", "id", "android");
         LinearLayout decorLinearLayout = (LinearLayout) v.findViewById(resId);
         View DummyClosebutton = decorLinearLayout.getChildAt(1);

         if (DummyClosebutton != null) {
            DummyClosebutton.setVisibility(View.GONE);
         }
      }
      catch (Exception e) {
         Log.w(TAG, "Could not remove \"Done\"-text in action mode" );
      }
   }
 
   /**
    * Keeps only the camera output path; everything else is rebuilt from the database on the next
    * resume.
    */
   @Override
   protected void onSaveInstanceState(Bundle outState)
   {
      super.onSaveInstanceState(outState);
      if(mCameraPhotoFile != null)
         outState.putString(KEY_PHOTO_FILE, mCameraPhotoFile.getPath());
   }

   /**
    * Forwards picker results to this activity's caller and finishes. For the gallery, the returned
    * intent is passed on with the source code added. For the camera, the path comes from
    * mCameraPhotoFile, not from the returned data, which may be null, and a files-added counter is
    * increased. Non-OK results for these two codes are ignored, and the picker stays open.
    */
   @Override
   protected void onActivityResult(int requestCode, int resultCode, Intent data) {
     if(requestCode == SELECT_FROM_GALLERY_FOR_STORY)
     {
       if(resultCode == RESULT_OK) {
         data.putExtra(STORY_SELECT_TYPE, STORY_SELECT_FROM_PHONE_GALLERY);
         setResult(RESULT_OK, data);
         finish();
      }
     }
     else if(requestCode == REQUEST_IMAGE_CAPTURE_FOR_STORY)
     {
       if(resultCode == RESULT_OK) {
         Bundle extras = null;
         if(data != null) 
         {
           extras = data.getExtras();
         }
         if(extras == null)
         {
           extras = new Bundle();
         }
         LocalyticsContext sessionSummary = LocalyticsContext.getSessionSummary();
         sessionSummary.enter();
         sessionSummary.incAttr(LocalyticsContext.AttrName.FILES_ADDED, 1);
         extras.putInt(STORY_SELECT_TYPE, STORY_SELECT_FROM_CAMERA);
         extras.putString( KEY_PHOTO_FILE, mCameraPhotoFile.getPath());
         Intent intent = new Intent();
         intent.putExtras(extras);
         setResult(RESULT_OK,intent);
         finish();
       }
     }
     else
     {
        super.onActivityResult(requestCode, resultCode, data);
     }
   }

   /**
    * Deletes every selected file through the base class and clears the selection; with nothing
    * selected it does nothing. The DELETED_FILE broadcast refreshes the grid once at least one
    * deletion succeeds.
    */
   private void removeSelected()
   {
      SLFile[] files = mAdapter.getSelectedItems();
      if(files.length>0) {

         mLocalyticsContext.incAttr(LocalyticsContext.AttrName.PHOTOS_DELETED, files.length);

         for (SLFile f : mAdapter.getSelectedItems())
         {
            Log.d(TAG, "Selected " + f.getPath());
         }

         deleteFiles(files, null, null);

         mAdapter.removeSelects();
      }
   }
   /**
    * A single still image is shared directly; a video, or two or more files, go through
    * shareBySMS. The count goes into the analytics context and the selection is cleared
    * afterwards.
    */
   private void shareSelected()
   {
      SLFile[] files = mAdapter.getSelectedItems();
      if(files.length>0) {
         mLocalyticsContext.incAttr(LocalyticsContext.AttrName.PHOTOS_SHARED, files.length);
         for (SLFile f : mAdapter.getSelectedItems())
         {
            Log.d(TAG, "Selected " + f.getPath());
         }

         if(files.length==1 && !files[0].isVideo()){
            shareFile(files[0]);
         }
         else{
            shareBySMS(files);
         }


         mAdapter.removeSelects();
      }
   }


   protected int calculateColumnWidth()
   {
      return SMLib.calculateColumnWidth(this);
   }
   
   /**
    * The list is hidden when the adapter has no sections; before any list exists nothing changes.
    */
   private void checkEmpty()
   {
      if(mSectionedListView != null)
      {
         if(mAdapter.getSectionCount()==0)
            mSectionedListView.setVisibility(View.GONE);
         else
            mSectionedListView.setVisibility(View.VISIBLE);
      }
   }

   /**
    * Highlights the date-menu entry for a grid section and scrolls the date list to it when the
    * highlight changed or the entry is off screen. Example: if the section maps to menu position
    * 12 while rows 0 to 9 are visible, the list scrolls. The work is posted to the grid so it runs
    * after pending layout.
    */
   private void scrollDateListTo(final int section)
   {
      // Out-of-range sections, including -1 from an unmapped position, return early; mSectionNames
      // must already be set.
      if(section < 0 || section >= mSectionNames.length) {
         return;
      }

      if(mTimeMenuAdapter != null && mSectionedListView != null && mDateList != null) 
      {
         final int position = mTimeMenuAdapter.getPositionForMonth(section);
         final boolean newSelection = mTimeMenuAdapter.setSelected(position);

         int firstVisiblePosition = mDateList.getFirstVisiblePosition();
         int lastVisiblePostion = mDateList.getLastVisiblePosition();

         if (newSelection || firstVisiblePosition > position || position > lastVisiblePostion) 
         {
            Log.d(TAG, "Selected position: " + position + " first visible: " + firstVisiblePosition + " Last visible: " + lastVisiblePostion);
            mSectionedListView.post(new Runnable() {
               @Override
               public void run() {
                  if(newSelection) {
                     mTimeMenuAdapter.notifyDataSetChanged();
                  }
               mDateList.smoothScrollToPosition(position);
               }
            });
         }
      }
   }

   
   /**
    * Constructs the adapter from mDatabase, plus the date-menu adapter, off the UI thread, then
    * posts view setup back through mHandler. Picker mode gets the story-select view and everything
    * else gets the normal grid. The lock on mHandler is the same one reinitializeAdapter takes.
    */
   private void initInBackground()
   {
      new Thread()
      {
         @Override
         public void run()
         {
            synchronized (mHandler)
            {
               Log.d(TAG, "Creating new adapter");
               mAdapter = new SectionedTimelineAdapter(TimelineActivity.this, mDatabase);
               mTimeMenuAdapter = new TimeMenuAdapter(TimelineActivity.this, mAdapter.getSectionNames());
               mHandler.post(new Runnable() {
                  @Override
                  public void run() {
                     if(mSelectForStories) {
                        initViewForSelectToStory();
                     }
                     else {
                        initView();   
                     }
                  }
               });
            }
         }
      }.start();
   }
   
   /**
    * On every scroll, requests small thumbnails for the visible grid range, tagged with the
    * adapter's data version, and keeps the date menu on the section under the top edge.
    */
   private class ScrollListener implements AbsListView.OnScrollListener
   {
      /**
       * The date menu moves only when the first visible row index actually changes, not on every
       * pixel of scrolling.
       */
      private int mLastFirstVisibleItem = 0;
      
      @Override
      public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount)
      {
         mCacheUpdater.scheduleImagesOnScroll(getFirstVisibleGridPosition(), getLastVisibleGridPosition(), ThumbType.SMALL, mAdapter.getDataVersion());
         // Treat the first item as passed once its top reaches the edge of the list
         if(view.getChildCount() > 0 && view.getChildAt(0).getTop() <= 0) {
            firstVisibleItem++;
         }
         int newSection = mAdapter.getSectionForPosition(firstVisibleItem); 
         if(mLastFirstVisibleItem != firstVisibleItem)
         {
            scrollDateListTo(newSection);
            mLastFirstVisibleItem = firstVisibleItem;
         }
      }

      @Override
      public void onScrollStateChanged(AbsListView view, int scrollState)
      {
         // A finger-driven scroll clears the remembered active item, which onConfigurationChanged
         // otherwise uses to restore the position.
         if(scrollState == AbsListView.OnScrollListener.SCROLL_STATE_TOUCH_SCROLL)
            mAdapter.clearActiveItemPath();
      }
   }

   /**
    * Posted so the visible positions are read after the list has laid out its rows.
    */
   void scheduleCacheImages()
   {
      new Handler().post(new Runnable(){
         @Override
         public void run() {
            mCacheUpdater.scheduleImagesOnScroll(getFirstVisibleGridPosition(), getLastVisibleGridPosition(), ThumbType.SMALL, mAdapter.getDataVersion());
         }});
   }

   /**
    * Keeps the same item at the top when rotation changes the column count. The adapter records
    * the item at the old first row, the layout is recalculated, and the new row of that item is
    * looked up. Example: going from 3 to 5 columns, grid item 30 moves from row 10 to row 6. The
    * selection is set in two posted steps: first one row above, then the row itself.
    */
   @Override
   public void onConfigurationChanged(Configuration newConfig)
   {
      super.onConfigurationChanged(newConfig);

      if (mSectionedListView != null)
      {
         final ListView realList = mSectionedListView.getRealList();
         int prePos = realList.getFirstVisiblePosition();
         mAdapter.calcActiveItemPath(prePos);

         recalculateLayout();

         final int postPos = mAdapter.positionOfActiveItemPath();
         
         realList.invalidate();
         mAdapter.notifyDataSetChanged();
         
         mSectionedListView.post(new Runnable()
         {
            @Override
            public void run()
            {
               realList.requestFocusFromTouch();
               realList.setSelectionFromTop(Math.max(postPos-1, 0), 0);
               realList.requestFocus();
               mSectionedListView.post(new Runnable()
               {

                  @Override
                  public void run()
                  {
                     realList.setSelectionFromTop(postPos, 0);

                  }
               });

            }

         }); 
      }
   }
   
   @Override
   protected void onPause()
   {
      super.onPause();
      // Undoes the registrations made in onResume, so broadcasts and notification callbacks stop
      // while paused.
      unregisterReceiver(mReceiver);
      mUploadProgressController.unregister();
      mStoriesManager.removeNotificationListener(this);
   }

   /**
    * Registers the resume-only receivers again, then picks a refresh. Local changes newer than the
    * last serial update trigger a metadata update; otherwise a changed serial rebuilds the
    * adapter, or builds it for the first time in the background. When offline, the adapter is
    * rebuilt as well and flight mode is shown.
    */
   @Override
   protected void onResume()
   {
      Log.v(TAG, "TimelineActivity.onResume");
      super.onResume();

      mUploadProgressController.register();
      
      // The auto-upload folder preference becomes the current path each time the screen resumes.
      mPath = mApplication.getAutoUploadFolderPreference();

      registerReceiver(mReceiver, mIntentFilter);

      // By the time this screen resumes, the application must hold a non-zero serial; zero aborts
      // with a RuntimeException.
      if (mApplication.getLastSerial() == 0)
      {
         throw new RuntimeException("Should never come here again!");
      }

      // Example: if the last local change is newer than the moment the serial was last set, the
      // server data is behind, so metadata is fetched instead of rebuilding from the current
      // serial.
      if (mApplication.getLastLocalChangeTimestamp() > mApplication.getLastSerialSetTimestamp())
      {
         updatefolder(true);
      }
      else if (mApplication.getLastSerial() != mLastEventSerial)
      {
         Log.i(TAG, "Serial changed from " + mLastEventSerial + " to " + mApplication.getLastSerial());
         reinitializeAdapter();
      }

      if (mApplication.connectionType() == SLApplication.CONNECT_OFF)
      {
         showFlightMode();
         reinitializeAdapter();
      }
      else
         hideFlightMode();

      // Redraws rows and re-requests the visible thumbnails, using the current time as the version
      // stamp; skipped until the adapter exists.
      if (mAdapter != null)
      {
         mAdapter.notifyDataSetChanged();
         if(mSectionedListView!=null && mCacheUpdater != null)
         {
            mCacheUpdater.scheduleImagesOnScroll(getFirstVisibleGridPosition(), getLastVisibleGridPosition(), ThumbType.SMALL, System.currentTimeMillis());
         }
      }

      // Stories
      setNewNotificationCount();
      mStoriesManager.addNotificationListener(this);

      // The analytics context is assigned here, so code that writes to mLocalyticsContext relies
      // on onResume having run first.
      mLocalyticsContext = LocalyticsContext.getTimelineSummary();
      
      if(mSelectForStories)
        LocalyticsHelper.getInstance().tagScreen(LocalyticsHelper.LocalyticsScreen.CREATE_STORY_CHOOSE_PHOTOS);
      else
        LocalyticsHelper.getInstance().tagScreen(LocalyticsHelper.LocalyticsScreen.TIMELINE);

      Log.v(TAG, "TimelineActivity.onResume done");
   }

   @Override
   protected void onDestroy()
   {
      super.onDestroy();
      
      // Undoes the lifetime registration from onCreate and stops the pre-emptive thumbnail
      // service.
      unregisterReceiver(mPersistentReceiver);
      stopService(new Intent(this, PreEmptiveThumbnailCacheUpdater.class));
   }
   

   
   /**
    * Offline, an item opens only if a small or big thumbnail is cached; otherwise a short toast is
    * shown.
    */
   private void browseTo(SLFile file)
   {
      String offline = ("Not available for offline viewing");
      if (mApplication.connectionType() == SLApplication.CONNECT_OFF
            && !mApplication.hasSmallThumbCached(file.getId())
            && !mApplication.hasBigThumbCached(file.getId()))
      {
         showToast(offline, Toast.LENGTH_SHORT);
      }
      else
         showImageOrVideo(file);
   }

   @Override
   public void onBackPressed()
   {
      // Back closes an open date menu first; leaving the screen uses no transition animation.
      if (mDateSlideMenu != null && mDateSlideMenu.isOpen())
         mDateSlideMenu.closeView();
      else
      {
         super.onBackPressed();
         overridePendingTransition(0, 0);
      }
   }

   /**
    * Opening the menu is recorded as timeline navigation use; nothing happens before the menu has
    * been built.
    */
   public void toggleDateMenu()
   {
      if (mDateSlideMenu != null)
      {
         if (mDateSlideMenu.isOpen())
         {
            mDateSlideMenu.closeView();
         }
         else
         {
            mDateSlideMenu.openView();
            mLocalyticsContext.setAttr(LocalyticsContext.AttrName.TIMELINE_NAVIGATION_USED, true);
         }
      }
   }

   /**
    * Videos open by file id. Images open in the gallery, which gets the timeline row ids through
    * the static TimelineRowIdPasser together with a time-based version stamp; the same stamp also
    * goes into the intent.
    */
   private void showImageOrVideo(SLFile file)
   {
         if(file.isVideo())
         {
            Intent i = new Intent(this, VideoActivity.class);
            i.putExtra("job_id", mJobId);
            i.putExtra("file_id", file.getId());
            startActivity(i);
         }
         else {
            Intent i = new Intent(this, ImageGallery.class);
            i.putExtra("no.zenvefen.android.safestorage.EXTRA_PATH", file.getPath());
            i.putExtra("no.zenvefen.android.safestorage.EXTRA_JOBID", mJobId);
            i.putExtra("no.zenvefen.android.safestorage.EXTRA_TIMELINE", true);
            i.putExtra("no.zenvefen.android.safestorage.EXTRA_SELECTED_ID", file.getInternalId());
            i.putExtra("no.zenvefen.android.safestorage.EXTRA_SUGGESTED_POSITION", mSelectedGridPosition);

            TimelineRowIdPasser.rowIds = mAdapter.getRowIds();
            TimelineRowIdPasser.dataVersion = System.currentTimeMillis();
            i.putExtra("no.zenvefen.android.safestorage.EXTRA_ROWID_VERSION", TimelineRowIdPasser.dataVersion);

            startActivity(i);
         }
   }

   /**
    * Clearing mOnline and invalidating the menu makes onPrepareOptionsMenu disable refresh, select
    * and add.
    */
   protected void showFlightMode()
   {
      ProgressBar listViewProgress = (ProgressBar) findViewById(R.id.list_view_progress);
      if(listViewProgress != null) 
      {
          listViewProgress.setVisibility(View.GONE);
      }
      mOnline = false;
      ActivityCompat.invalidateOptionsMenu(this);
   }

   /**
    * Shows the list progress bar again and re-enables the online-only menu items.
    */
   protected void hideFlightMode()
   {
      ProgressBar listViewProgress = (ProgressBar) findViewById(R.id.list_view_progress);
      if(listViewProgress != null)
      {
          listViewProgress.setVisibility(View.VISIBLE);
      }

      mOnline = true;
      ActivityCompat.invalidateOptionsMenu(this);
   }

   /**
    * Cleared when a touch moves more than 30 pixels sideways, and set again at the start of every
    * new touch on the grid.
    */
   protected boolean mAllowItemClick = false;
   protected boolean mOnline = false;

   /**
    * Refresh, select and add need a connection, so they follow mOnline.
    */
   @Override
   public boolean onPrepareOptionsMenu(Menu menu)
   {
      menu.findItem(R.id.refresh).setEnabled(mOnline);
      menu.findItem(R.id.select).setEnabled(mOnline);
      menu.findItem(R.id.add).setEnabled(mOnline);
      return super.onPrepareOptionsMenu(menu);
   }

   @Override
   public void notificationsChanged() {
      Log.v(TAG, "Notifications changed");
      setNewNotificationCount();
   }
   
   /**
    * Shows the count when it is positive; otherwise hides the badge while keeping its space, since
    * INVISIBLE still takes part in layout.
    */
   private void setNewNotificationCount()  {
      if(mNotificationCounterView != null) {
         int count = mStoriesManager.getNewNotificationCount();
         if(count > 0) {
            mNotificationCounterView.setText("" + count);
            mNotificationCounterView.setVisibility(View.VISIBLE);
         }
         else {
            mNotificationCounterView.setVisibility(View.INVISIBLE);
         }
      }
   }

   /**
    * Gives the inbox item a custom action view so it can carry a badge. Taps on a custom action
    * view do not reach onOptionsItemSelected, so its button opens notifications itself.
    */
   @Override
   public boolean onCreateOptionsMenu(Menu menu)
   {
      getMenuInflater().inflate(R.menu.timeline_options_menu, menu);

      View view = MenuItemCompat.getActionView(MenuItemCompat.setActionView(menu.findItem(R.id.inbox), R.layout.notification_count));
      mNotificationCounterView = (TextView) view.findViewById(R.id.tv_notifications);
      setNewNotificationCount();
      view.findViewById(R.id.b_notifications).setOnClickListener(new OnClickListener() {
         @Override
         public void onClick(View v) {
            showNotifications();
         }
      });
      return super.onCreateOptionsMenu(menu);
   }

   private void showNotifications() {
      startActivity(new Intent(this, StoriesNotificationsActivity.class));
   }
   
   @Override
   public boolean onOptionsItemSelected(MenuItem item)
   {
      boolean handled = true;
      switch (item.getItemId())
      {
      case R.id.refresh:
         mInstrumentation.sendActionEvent("refresh_timeline");
         mLocalyticsContext.setAttr(LocalyticsContext.AttrName.REFRESHED, true);
         updatefolder(true);
         break;
      case R.id.select:
         mInstrumentation.sendActionEvent("pressed_select_mode_in_timeline");
         initViewForSelect(-1);
         break;
      case R.id.add:
         mInstrumentation.sendActionEvent("add_in_timeline");
        startMultiselectFromGallery();
         break;
      case R.id.datemenu:
         // The menu state is checked before toggling, so the close event is sent only when the
         // menu was open.
         if(mDateSlideMenu != null && mDateSlideMenu.isOpen())
         {
            mInstrumentation.sendActionEvent("closed_timeline_menu");
         }
         toggleDateMenu();
         break;
      case android.R.id.home:
         toggleMainMenu();
         break;
      default:
         handled = super.onOptionsItemSelected(item);
      }

      return handled;
   }

   /**
    * Refreshes through updateFileMetadata in the base class.
    */
   protected void updatefolder(boolean showProgress)
   {
      updateFileMetadata();
   }
   
   /**
    * Handles events only while resumed. Re-authentication and out-of-space need no extras; every
    * other action reads errorcode. Account info is handled before the busy check, and any other
    * action is dropped when checkForBusyCode reports a busy code.
    */
   private BroadcastReceiver mReceiver = new BroadcastReceiver() {
      @SuppressWarnings("deprecation")
      public void onReceive(Context context, Intent intent) {
         String action = intent.getAction();
         if (action.equals("no.zenvefen.telenor.SLServer.RE_AUTHENTICATE")) {
            reAuthenticate();
         }
         else if (action.equals("no.zenvefen.telenor.SLUploader.OUT_OF_SPACE")) {
            showOutOfSpaceDialog();
         }
         else {
            Bundle data = intent.getExtras();
            int code = data.getInt("errorcode");

            if(action.equals("no.zenvefen.telenor.SLClientService.GOT_ACCOUNT_INFO")) {
               initFilesInLeftMenu();
               setSpaceInfo();
            }
            else if(!checkForBusyCode(code))
            {
               if(action.equals("no.zenvefen.telenor.SLClientService.NOT_CONNECTED_TO_INTERNET"))
               {
                  SMLib.safeDialogDismiss(mDialog);
                  showToast(getString(R.string.inadequate_internet_connection), Toast.LENGTH_LONG);
               }
               else if(action.equals(ConnectivityManager.CONNECTIVITY_ACTION)) // Used for flightmode
               {
                  if(mApplication.connectionType() == SLApplication.CONNECT_OFF)
                  {
                     showFlightMode();
                  }
                  else
                  {
                     hideFlightMode();
                  }
               }
               else  if(action.equals("no.zenvefen.telenor.SLClientBase.AUTHENTICATION"))
               {
                  SMLib.safeDialogDismiss(mDialog);
                  // Only this exact status string counts as a failure; the user sees it and is
                  // sent to re-authenticate.
                  if(data.getString("status").equals("AUTHENTICACTION FAILED"))
                  {
                     showToast(data.getString("status"), Toast.LENGTH_LONG);
                     reAuthenticate();
                  }
               }
               else if(action.equals("no.zenvefen.telenor.SLClientService.DELETED_FILE")) 
               {
                  if(!data.getString("status").equals("OK")) {
                     showToast(data.getString("status"), Toast.LENGTH_LONG);
                  }
                  // The grid refreshes only if at least one deletion succeeded; otherwise the
                  // dialog is dismissed right away.
                  int ok_count = data.getInt("ok_count");
                  if(ok_count > 0) {
                     updatefolder(true);
                  }
                  else
                     SMLib.safeDialogDismiss(mDialog);
               }
               else if(action.equals("no.zenvefen.telenor.SLClientService.FILE_UPLOADED")) 
               {
                  // Refreshes only after a successful upload that leaves no runnable items in the
                  // queue. With ten queued uploads, only the last one reports 0, so the grid
                  // refreshes once at the end.
                  if(data.getString("status").equals("OK") 
                        && data.getInt("no.zenvefen.telenor.SLUploader.EXTRA_RUNNABLE_QUEUE_ITEMS") == 0)
                  {
                     updatefolder(true);
                  }
               }
               else if(action.equals("no.zenvefen.telenor.SLClientService.FILE_DOWNLOADED"))
               {
                  SMLib.safeDialogDismiss(mDialog);
                  if(data.getString("status").equals("OK")) {
                  }
               }
               else  if(action.equals("no.zenvefen.telenor.SLClientService.EMAIL_SHARE_DONE"))
               {
                  if(!data.getString("status").equals("OK"))
                  {
                     showToast(data.getString("status"), Toast.LENGTH_LONG);
                  }
                  SMLib.safeDialogDismiss(mDialog);
               }
               
            }
         }



      }
   };

   /**
    * Stays registered for the whole lifetime of the activity, so share results, metadata progress
    * and metadata results are handled even while it is paused. Busy codes skip all handling.
    */
   private BroadcastReceiver mPersistentReceiver = new BroadcastReceiver() {
      @SuppressWarnings("deprecation")
      public void onReceive(Context context, Intent intent) {
         String action = intent.getAction();
         Bundle data = intent.getExtras();
         int code = data.getInt("errorcode");
         if(!checkForBusyCode(code))
         {

            if(action.equals("no.zenvefen.telenor.SLClientService.SMS_SHARE_DONE"))
            {
               if(!data.getString("status").equals("OK"))
               {
                  showToast(data.getString("status"), Toast.LENGTH_LONG);
               }
               else
               {
                  // On success the returned share URL is inserted into the share text and offered
                  // through a plain-text send chooser.
                  Intent sharingIntent = new Intent(android.content.Intent.ACTION_SEND);
                  sharingIntent.setType("text/plain");
                  sharingIntent.putExtra(android.content.Intent.EXTRA_TEXT,
                        String.format(getString(R.string.sms_share_text), 
                              data.getString("share_url")));
                  startActivity(sharingIntent);
               }
               SMLib.safeDialogDismiss(mDialog);
            }
            else if(action.equals("no.zenvefen.telenor.SLServer.METADATA_UPDATE_STATUS"))
            {
                  // The progress value from the broadcast is formatted into the open dialog's
                  // message.
                  if(mDialog != null) 
                  {
                      mDialog.setMessage(String.format(mUpdateDialogString,
                          data.getInt("no.zenvefen.telenor.SLServer.METADATA_UPDATE_PROGRESS")));
                  }
            }
            else if(action.equals("no.zenvefen.telenor.SLClientService.GOT_METADATA"))
            {
               // OK rebuilds the adapter from the new metadata; codes 902 and 903 get the
               // unable-to-connect text, and other failures show the raw status. The dialog is
               // dismissed in every case.
               if(data.getString("status").equals("OK"))
               {
                  reinitializeAdapter();
               }
               else if(code == 903 || code == 902)
               {
                  showToast(getString(R.string.unable_to_connect), Toast.LENGTH_LONG);               
               }
               else 
               {
                  showToast("Metadata update failed: " + data.getString("status"), Toast.LENGTH_LONG);
               }
               SMLib.safeDialogDismiss(mDialog);
            }
         }
      }
   } ;

   /**
    * Refreshes an existing adapter on the handler's thread (data, section names, date menu and
    * empty state), or starts the first build in the background. Either way mLastEventSerial is
    * updated at once, before the posted work runs, so onResume does not rebuild again for the same
    * serial.
    */
   private void reinitializeAdapter()
   {
      if (mAdapter != null)
      {
         synchronized (mHandler)
         {
            mHandler.post(new Runnable() {
               @Override
               public void run() {
                  mAdapter.onChanged();
                  mSectionNames = mAdapter.getSectionNames();
                  try {
                     mTimeMenuAdapter.initData((String[])mSectionNames);
                  }
                  catch(NullPointerException e) {
                     // Rethrown with both values in the message, to show which of the two was
                     // null.
                     throw new RuntimeException("mTimeMenuAdapter = " +  mTimeMenuAdapter + ", mSectionNames = " + mSectionNames);
                  }
                  mTimeMenuAdapter.notifyDataSetChanged();
                  checkEmpty();
   
               }
            });
         }
      }
      else
      { // First load
         initInBackground();
      }
      mLastEventSerial = mApplication.getLastSerial();
   }
   
   /**
    * Turns the last visible list row into a flat grid index: the section's base index plus the
    * last cell of that row, capped at the section's last item. A header row (row -1) counts as the
    * section's first row. Example: 3 columns, base 40, 7 items, row 2 gives min(8, 6)+40 = 46. An
    * undefined index gives 0.
    */
   public int getLastVisibleGridPosition() 
   {
     int gridPosition = 0; 
     int pos = mSectionedListView.getRealList().getLastVisiblePosition();
     SectionedIndex si = SectionedUtil.indexFromPosition(mAdapter, pos);
     if(!SLUtil.equals(si,SectionedIndex.UNDEFINED)) {
       if(si.row == -1) {
         si.row = 0;
       }
       int baseGridPos = mAdapter.getGridPositionForSection(si.section);
       gridPosition = Math.min((si.row+1)*mAdapter.getColumns()-1, mAdapter.getSectionItemCount(si.section)-1)+baseGridPos;
     }
     return gridPosition;
   }
   
   /**
    * Turns the first visible list row into the grid index of its first cell, treating a header row
    * as row 0. Example: 3 columns, base 40, row 1 gives 1*3+40 = 43. An undefined index gives 0.
    */
   public int getFirstVisibleGridPosition()
   {
     int gridPosition = 0;
     int pos = mSectionedListView.getRealList().getFirstVisiblePosition();
     SectionedIndex si = SectionedUtil.indexFromPosition(mAdapter, pos);
     if(!SLUtil.equals(si,SectionedIndex.UNDEFINED)) {
       if(si.row == -1) {
         si.row = 0;
       }
       int baseGridPos = mAdapter.getGridPositionForSection(si.section);
       gridPosition = si.row*mAdapter.getColumns()+baseGridPos;
     }
     return gridPosition;
   }
}
