/*
 * Runs the story-creation flow: onCreate launches the timeline picker for a result, and
 * onActivityResult records which of three sources the media came from and shows a preview. The
 * action bar's next item then checks the title, may ask for an author name, and calls createStory,
 * which calls the addStory overload that matches mSelectType. Whether a name is needed arrives
 * later through the application's needName callback. If the user presses next before it arrives, a
 * blocking dialog stays up until the callback dismisses it and continues the flow. On success the
 * preview drawable is handed to the success screen through a static field.
 */
package no.zenvefen.android.safestorage;

import android.app.ActionBar;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.media.ExifInterface;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v4.view.MenuItemCompat;
import android.text.InputType;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.comoyo.capture.R;

import java.io.IOException;
import java.util.Arrays;

public class NewStory extends SLActivity {

    /**
     * Request code that marks the picker's result in onActivityResult; results with any other code
     * go to the superclass.
     */
    private static final int SELECT_IMAGES_REQUEST = 254;
    private static final String TAG = "NewStory";

    /**
     * Ids picked from the timeline; read only when mSelectType is the timeline constant.
     */
    private long[] mImageIds;
    /**
     * One of the TimelineActivity STORY_SELECT constants, or -1 if the result lacked the extra;
     * with -1 no switch case matches, so getCount returns 0 and do_createStory adds no story.
     */
    private int mSelectType;
    private String mImageFromCamera;
    private String mTitle;
    private Drawable mImage;
    private long[] mImagesFromGallery;
    private long[] mVideosFromGallery;
    private MenuItem mCreateChoice;
    /**
     * Kept in a field because the menu may be created after the name callback has already chosen
     * the title; onCreateOptionsMenu applies whatever value is stored here.
     */
    private int mNextButtonTitle = R.string.next_button_text;
    private TextView mCounterView;
    private MenuItem mLockMenuItem;
    /**
     * mPassword is non-null exactly when mLocked is true: a non-empty entry sets both, and an
     * empty entry or removal clears both.
     */
    private boolean mLocked;
    private String mPassword;
    private StoriesManager mStoriesManager;
    /**
     * Starts as the application's stored name; the name callback or the name field can replace it
     * before createStory runs.
     */
    private String mName;
    /**
     * Stays true until the needName callback runs; while true, pressing next with no name shows
     * mWaitingForNameDialog instead of the name screen.
     */
    private boolean mWaitingForName = true;
    /**
     * Non-null only after the user pressed next while waiting; the callback checks this to decide
     * whether it must continue the flow itself.
     */
    private ProgressDialog mWaitingForNameDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The orientation is locked before super.onCreate, so on small screens the first layout
        // pass is already portrait.
        if (!isLargeScreen()) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }

        super.onCreate(savedInstanceState);

        setContentView(R.layout.new_story);

        mName = mApplication.getName();
        // The callback clears the waiting flag. It acts on the flow only if the user is already
        // blocked on the waiting dialog; otherwise it just sets the next item's title so a later
        // press takes the right branch.
        mApplication.needName(new SLApplication.NeedNameListener() {
            @Override
            public void nameNeeded(boolean isNameNeeded) {
                mWaitingForName = false;

                // A name is needed, so the title stays "next" because another step follows; a
                // waiting user is moved straight to the name screen.
                if (isNameNeeded) {
                    if (mWaitingForNameDialog != null) {
                        SMLib.safeDialogDismiss(mWaitingForNameDialog);
                        showAskForNameScreen();
                    }

                    mNextButtonTitle = R.string.next_button_text;
                    if (mCreateChoice != null) {
                        mCreateChoice.setTitle(mNextButtonTitle);
                    }
                } else {
                    // No name is needed: mName is refreshed from the application, a waiting user's
                    // story is created at once, and the title becomes "create" because no step
                    // follows.
                    mName = mApplication.getName();

                    if(null != mWaitingForNameDialog) {
                        SMLib.safeDialogDismiss(mWaitingForNameDialog);
                        createStory();
                    }

                    mNextButtonTitle = R.string.new_story_create;
                    if (mCreateChoice != null) {
                        mCreateChoice.setTitle(mNextButtonTitle);
                    }
                }
            }
        }, this);

        final EditText storyTitleEditText = (EditText)findViewById(R.id.storyTitle);
        final InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.showSoftInput(storyTitleEditText, InputMethodManager.SHOW_IMPLICIT);  /**activating the keyboard**/
        final View storyTitleBackground = findViewById(R.id.storyTitleBackground);
        storyTitleBackground.setOnClickListener(new View.OnClickListener() { /**forcing the EditTextField click to make the keyboard active**/
            @Override
            public void onClick(View v) {
                storyTitleEditText.requestFocus();
                imm.showSoftInput(storyTitleEditText, InputMethodManager.SHOW_IMPLICIT);
            }
        });

        // The picker opens in select mode for the default job as soon as the activity starts;
        // RESULT_OK continues to the title screen, and any other result finishes this activity.
        final Intent i = new Intent(this,
                TimelineActivity.class).setAction("SELECT")
            .putExtra("no.zenvefen.android.safestorage.EXTRA_JOBID", mApplication.getDefaultJobId());
        startActivityForResult(i, SELECT_IMAGES_REQUEST);

        mInstrumentation.sendActionEvent("new_story_enter_choose_photos_screen");

        mStoriesManager = mApplication.getStoriesManager();

        final ActionBar actionbar = getActionBar();
        actionbar.setDisplayHomeAsUpEnabled(true);
        actionbar.setHomeButtonEnabled(true);
    }

    /**
     * Counts items for the chosen source: the timeline ids, always 1 for the camera, or gallery
     * images plus videos with a null array counted as 0; an unknown source gives 0. For example, 3
     * gallery images and 2 videos give 5.
     */
    protected int getCount() {
        int count = 0;
        switch (mSelectType) {
            case TimelineActivity.STORY_SELECT_FROM_TIMELINE: // from timeline
                count = (mImageIds != null) ? mImageIds.length : 0;
                break;
            case TimelineActivity.STORY_SELECT_FROM_CAMERA: // from camera
                count = 1;
                break;
            case TimelineActivity.STORY_SELECT_FROM_PHONE_GALLERY: // from phone gallery
                count = ((mImagesFromGallery != null) ? mImagesFromGallery.length : 0) +
                        ((mVideosFromGallery != null) ? mVideosFromGallery.length : 0);
                break;
        }
        return count;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == SELECT_IMAGES_REQUEST) {
            if (resultCode == Activity.RESULT_OK) {
                // With the -1 default none of the cases match, so no preview is set, but the title
                // screen still proceeds below.
                mSelectType = data.getIntExtra("no.zenvefen.android.safestorage.TimelineActivity.STORY_SELECT_TYPE", -1);

                switch (mSelectType) {
                    case TimelineActivity.STORY_SELECT_FROM_TIMELINE: // from timeline
                        mInstrumentation.sendActionEvent("new_story_photo_selected_capture");
                        addFromTimeline(data.getExtras().getLongArray("no.zenvefen.android.safestorage.TimelineActivity.KEY_SELECTED_IDS"));
                        break;
                    case TimelineActivity.STORY_SELECT_FROM_CAMERA: // from camera
                        mInstrumentation.sendActionEvent("new_story_photo_selected_from_camera");
                        addFromCamera(data.getStringExtra("no.zenvefen.android.safestorage.TimelineActivity.KEY_PHOTO_FILE"));
                        break;
                    case TimelineActivity.STORY_SELECT_FROM_PHONE_GALLERY: // from phone gallery
                        mInstrumentation.sendActionEvent("new_story_photo_selected_from_native_gallery");

                        long[] imageIds = data.getLongArrayExtra("no.zenvefen.android.safestorage.MultiselectFromGallery.IMAGE_IDS");
                        long[] videoIds = data.getLongArrayExtra("no.zenvefen.android.safestorage.MultiselectFromGallery.VIDEO_IDS");
                        addFromPhoneGallery(imageIds, videoIds);
                        break;
                }

                // The counter is updated only if the menu already exists; otherwise
                // onCreateOptionsMenu reads getCount itself when it builds the menu.
                mInstrumentation.sendActionEvent("new_story_photo_select_press_next");
                if (mCounterView != null) {
                    mCounterView.setText(String.valueOf(getCount()));
                }
                showKeyboardOnField(findViewById(R.id.storyTitle));

                mInstrumentation.sendActionEvent("new_story_enter_set_title_screen");
                LocalyticsHelper.getInstance().tagScreen(LocalyticsHelper.LocalyticsScreen.CREATE_STORY_ENTER_TITLE);
            } else {
                mInstrumentation.sendActionEvent("new_story_photo_select_press_cancel");
                finish();
            }
        } else {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    /**
     * The drawable is also kept in mImage so showAskForNameScreen can restore it after swapping
     * layouts and showSuccessScreen can pass it on.
     */
    private void updateImage(Drawable drawableFromFile) {
        mImage = drawableFromFile;
        ImageView imageView = (ImageView)findViewById(R.id.backgroundImage);
        imageView.setImageDrawable(drawableFromFile);
    }

    /**
     * A null or empty selection finishes the activity. Only the first id is previewed:
     * getSingleThumb delivers the big thumbnail through the callback, and when it returns false
     * the application's small thumbnail is shown directly.
     */
    private void addFromTimeline(long[] imageids) {
        if (imageids == null || imageids.length == 0) {
            finish();
            return;
        }
        Log.i(TAG, Arrays.toString(imageids));
        mImageIds = imageids;

        final long imageid = imageids[0];

        SLCacheUpdater cacheUpdater = new SLCacheUpdater(this);

        final boolean hadThumb = cacheUpdater.getSingleThumb(
                mStoriesManager.getPhotoFile(imageid),
                SLCacheUpdater.ThumbType.BIG,
                new SLCacheUpdater.ThumbCallback() {
                    @Override
                    public void onDone(Drawable drawable) {
                        Log.i("TAG", "get gallery thumb done");
                        updateImage(drawable);
                    }
                });

        if (!hadThumb) {
            updateImage(mApplication.getSmallThumbFromFile(imageid));
        }
    }

    /**
     * Returns src itself when rotate is 0; otherwise returns a new bitmap turned by that many
     * degrees through a matrix. For example, 90 turns a 640x480 bitmap into 480x640.
     */
    private Bitmap rotateBitmap(Bitmap src, int rotate) {
        Bitmap bmp = src;
        if (rotate != 0) {
            Matrix matrix = new Matrix();
            matrix.postRotate(rotate);
            bmp = Bitmap.createBitmap(bmp, 0, 0,
                bmp.getWidth(), bmp.getHeight(), matrix, false);
        }
        return bmp;
    }

    /**
     * Finishes only when both arrays are null or empty, so images alone or videos alone are
     * enough; the preview uses the first image if there is one, else the first video.
     */
    private void addFromPhoneGallery(long[] imageids, long[] videoids) {
        if ((imageids == null || imageids.length == 0)
                && (videoids == null || videoids.length == 0)) {
            finish();
            return;
        }
        mImagesFromGallery = imageids;
        mVideosFromGallery = videoids;

        if (imageids != null && imageids.length > 0) {
            final long firstImage = mImagesFromGallery[0];

            int rotate = 0;
            // Reads the first image's stored orientation in degrees from the media store, so the
            // mini thumbnail can be turned upright; if no row is found, rotate stays 0.
            final Cursor cursor = getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                new String[]{MediaStore.Images.ImageColumns.ORIENTATION}, MediaStore.Images.Media._ID + "==?",
                new String[]{String.valueOf(firstImage)}, null);
            if (cursor != null && cursor.moveToFirst()) {
                rotate = cursor.getInt(cursor.getColumnIndex(MediaStore.Images.ImageColumns.ORIENTATION));
            }

            updateImage(new BitmapDrawable(getResources(), rotateBitmap(
                MediaStore.Images.Thumbnails.getThumbnail(getApplicationContext().getContentResolver(), firstImage, MediaStore.Images.Thumbnails.MINI_KIND, null), rotate)));
        } else {
            // Video thumbnails are shown without any rotation step.
            updateImage(new BitmapDrawable(getResources(),
                    MediaStore.Video.Thumbnails.getThumbnail(getApplicationContext().getContentResolver(), mVideosFromGallery[0], MediaStore.Video.Thumbnails.MINI_KIND, null)));
        }
    }

    private void addFromCamera(String imagename) {
        // An empty or missing file path finishes the activity, as the other sources do on an empty
        // selection.
        if (SLUtil.isEmpty(imagename)) {
            finish();
            return;
        }

        mImageFromCamera = imagename;

        // The EXIF orientation value maps 3 to 180, 6 to 90 and 8 to 270 degrees; the default 1,
        // any other value, or an unreadable file (ei stays null) leaves the rotation at 0.
        int orientation = 0;
        ExifInterface ei = null;
        try {
            ei = new ExifInterface(mImageFromCamera);
        } catch (IOException e) {
            e.printStackTrace();
        }
        if (ei != null) {
            orientation = ei.getAttributeInt(ExifInterface.TAG_ORIENTATION, 1);
        }
        int rotate = 0;
        switch (orientation) {
            case 3: { // ORIENTATION_ROTATE_180
                rotate = 180;
                break;
            }
            case 6: { // ORIENTATION_ROTATE_90
                rotate = 90;
                break;
            }
            case 8: { // ORIENTATION_ROTATE_270
                rotate = 270;
                break;
            }
        }

        final BitmapFactory.Options options = new BitmapFactory.Options();
        // A sample size of 8 decodes at one eighth of the width and height, so a 4000x3000 photo
        // becomes 500x375, which is enough for a background preview.
        options.inSampleSize = 8;
        final Bitmap bitmap = BitmapFactory.decodeFile(mImageFromCamera, options);
        updateImage(new BitmapDrawable(getResources(), rotateBitmap(bitmap, rotate)));
    }

    /**
     * Stores the menu items in fields so later callbacks can update them. The selection item gets
     * a custom action view holding the counter. The next item takes the current mNextButtonTitle,
     * which the name callback may already have changed.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.create_story, menu);
        mLockMenuItem = menu.findItem(R.id.action_password);
        MenuItem sel = menu.findItem(R.id.action_selection);
        MenuItemCompat.setActionView(sel, R.layout.feed_selection_count);
        mCounterView = (TextView) MenuItemCompat.getActionView(sel).findViewById(R.id.b_selection);
        mCounterView.setText(String.valueOf(getCount()));
        mCreateChoice = menu.findItem(R.id.action_next);
        mCreateChoice.setTitle(mNextButtonTitle);

        return super.onCreateOptionsMenu(menu);
    }

    /**
     * Null and empty count as missing; a string of only spaces counts as present.
     */
    private boolean badString(String str) {
        return str == null || str.equals("");
    }

    /**
     * The drawable goes through a static field, not the intent, and must be set before
     * startActivity because the success screen reads it in onCreate; finishing here means back
     * from the success screen does not return to this flow.
     */
    private void showSuccessScreen() {
        final Intent i = new Intent(this, NewStorySuccessScreen.class);
        NewStorySuccessScreen.sBackgroundDrawable = mImage;
        startActivity(i);
        
        finish();
    }

    /**
     * When uploads are paused, the user is asked first: unpausing resumes uploads and creates the
     * story, while cancel leaves them on the current screen with nothing created.
     */
    private void createStory() {
        if(mApplication.getUploadingPaused()) {
            new AlertDialog.Builder(this)
                .setTitle(R.string.uploads_paused_warning_title)
                .setMessage(R.string.uploads_paused_warning_message_on_create_story)
                .setPositiveButton(getString(R.string.uploads_paused_warning_unpause_button_text),
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            mApplication.setUploadingPaused(false);
                            do_createStory();
                            dialog.dismiss();
                        }
                    })
                .setNegativeButton(getString(android.R.string.cancel),
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    })
                .show();
        } else {
            do_createStory();
        }
    }

    /**
     * Shows a spinner the user cannot cancel, records the file count, source and photo/video flags
     * in the story-created analytics context, then calls the addStory overload for the source.
     * Only the first onDone acts, so a repeated callback cannot open the success screen or show
     * the toast twice. On failure the message is toasted and the user stays on the screen.
     */
    private void do_createStory() {
        final ProgressDialog pd = new ProgressDialog(this);
        pd.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        StoriesManager.StoryListener sl = new StoriesManager.StoryListener() {
            private boolean allreadyShown = false;
            @Override
            public void onDone(boolean succeeded, String message) {
                if (!allreadyShown) {
                    SMLib.safeDialogDismiss(pd);
                    if (succeeded) {
                        showSuccessScreen();
                    } else {
                        Toast.makeText(NewStory.this, message, Toast.LENGTH_LONG).show();
                    }
                    allreadyShown = true;
                }
            }
        };

        pd.setMessage(getString(R.string.story_creating));
        pd.setCancelable(false);
        pd.show();

        // The context entered here is left in NewStorySuccessScreen.onStop, so attributes set here
        // and on the success screen go to the same context.
        final LocalyticsContext storyCreatedContext = LocalyticsContext.getStoryCreatedContext();
        storyCreatedContext.enter();
        storyCreatedContext.setAttr(LocalyticsContext.AttrName.NUMBER_OF_FILES, getCount());

        switch (mSelectType) {
            case TimelineActivity.STORY_SELECT_FROM_TIMELINE: // from timeline
                storyCreatedContext.setAttr(LocalyticsContext.AttrName.PHOTOS_SOURCE, "Capture Timeline");

                setPhotosAndVideosAttrs(storyCreatedContext, mImageIds);

                mStoriesManager.addStory(mTitle, mPassword, mImageIds, sl);
                break;
            case TimelineActivity.STORY_SELECT_FROM_CAMERA: // from camera
                storyCreatedContext.setAttr(LocalyticsContext.AttrName.PHOTOS_SOURCE, "Camera New");
                mStoriesManager.addStory(mTitle, mPassword, mImageFromCamera, sl, this);
                break;
            case TimelineActivity.STORY_SELECT_FROM_PHONE_GALLERY: // from phone gallery
                storyCreatedContext.setAttr(LocalyticsContext.AttrName.PHOTOS_SOURCE, "Phone Gallery");
                if (mImagesFromGallery != null && mImagesFromGallery.length > 0) {
                    storyCreatedContext.setAttr(LocalyticsContext.AttrName.PHOTOS_INCLUDED, true);
                }
                if (mVideosFromGallery != null && mVideosFromGallery.length > 0) {
                    storyCreatedContext.setAttr(LocalyticsContext.AttrName.VIDEOS_INCLUDED, true);
                }

                mStoriesManager.addStory(mTitle, mPassword, mImagesFromGallery, mVideosFromGallery, sl, this);
        }
    }

    /**
     * Stops scanning once both a photo and a video have been seen, and sets only the flags that
     * are true. For example, ids for a photo, a video and a photo stop after the second; an
     * all-photo list reads every file.
     */
    private void setPhotosAndVideosAttrs(LocalyticsContext storyCreatedContext, long[] imageIds) {
        boolean hasPhoto = false;
        boolean hasVideo = false;
        for (int i = 0; i < imageIds.length; i++) {
            SLFile file = mStoriesManager.getPhotoFile(imageIds[i]);
            hasVideo = hasVideo || file.isVideo();
            hasPhoto = hasPhoto || !file.isVideo();
            if (hasPhoto && hasVideo) {
                break;
            }
        }

        if (hasPhoto) {
            storyCreatedContext.setAttr(LocalyticsContext.AttrName.PHOTOS_INCLUDED, true);
        }
        
        if (hasVideo) {
            storyCreatedContext.setAttr(LocalyticsContext.AttrName.VIDEOS_INCLUDED, true);
        }
    }

    /**
     * Replaces the whole layout with the name-entry layout, so the title and preview are restored
     * from mTitle and mImage. From then on the presence of R.id.storyCreator tells
     * onOptionsItemSelected and onBackPressed which screen is showing.
     */
    private void showAskForNameScreen() {
        setContentView(R.layout.new_story_input_name);
        mCreateChoice.setTitle(R.string.new_story_create);
        ((EditText)findViewById(R.id.storyTitle)).setText(mTitle);
        if (mImage != null) {
            ImageView iv = (ImageView)findViewById(R.id.backgroundImage);
            iv.setImageDrawable(mImage);
        }

        final EditText storyOwnerEditText = (EditText)findViewById(R.id.storyCreator);
        showKeyboardOnField(storyOwnerEditText);
        final View storyCreatorBackground = findViewById(R.id.storyCreatorBackground);
        storyCreatorBackground.setOnClickListener(new View.OnClickListener() { /**forcing the EditTextField click to make the keyboard active**/
            @Override
            public void onClick(View v) {
                showKeyboardOnField(storyOwnerEditText);
            }
        });

        mNextButtonTitle = R.string.new_story_create;
        if (mCreateChoice != null) {
            mCreateChoice.setTitle(mNextButtonTitle);
        }

        mInstrumentation.sendActionEvent("new_story_enter_set_name_screen");
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean ret = true;

        int id = item.getItemId();

        // The title is checked first. With no stored name on the title screen, the user either
        // waits for the callback or moves to the name screen. On the name screen an empty author
        // is an error; otherwise the name is saved and the story is created.
        if (id == R.id.action_next) {
            EditText titleView = (EditText)findViewById(R.id.storyTitle);
            EditText ownerView = (EditText)findViewById(R.id.storyCreator);

            mTitle = titleView.getText().toString();

            if (badString(mTitle)) {
                titleView.setError(getString(R.string.new_story_missing_title));
            } else if (badString(mName) && (ownerView == null)) {
                mInstrumentation.sendActionEvent("new_story_set_title_press_next");
                if (mWaitingForName) {
                    mWaitingForNameDialog = new ProgressDialog(this);
                    mWaitingForNameDialog.setMessage(getString(R.string.waiting_for_name_from_server_dialog_title));
                    mWaitingForNameDialog.setCancelable(false);
                    mWaitingForNameDialog.show();
                } else {
                    showAskForNameScreen();
                }
            } else if (ownerView != null && badString(ownerView.getText().toString())) {
                ownerView.setError(getString(R.string.new_story_missing_author));
            } else {
                if (ownerView != null) {
                    mName = ownerView.getText().toString();
                    // The entered name is sent to the client service with the SET_NAME action, and
                    // story creation goes ahead without waiting for that call.
                    final Intent nameIntent = new Intent(this, SLClientService.class);
                    nameIntent.putExtra("Action", SLClientBase.Action.SET_NAME);
                    nameIntent.putExtra("username", mName);
                    startService(nameIntent);

                    mInstrumentation.sendActionEvent("new_story_set_name_press_next");
                } else {
                    mInstrumentation.sendActionEvent("new_story_set_title_press_next");
                }
                createStory();
            }
        } else {
            // Toggles the lock: when locked, confirming the dialog removes the password; when
            // unlocked, a password dialog opens, and an empty entry leaves the story unlocked.
            if (id == R.id.action_password) {
                if (mLocked) {
                    new AlertDialog.Builder(this)
                        .setTitle(R.string.new_story_remove_password_title)
                        .setPositiveButton(android.R.string.ok,
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    mPassword = null;
                                    mLocked = false;
                                    mLockMenuItem.setIcon(R.drawable.menu_unlocked);
                                    dialog.dismiss();
                                    mInstrumentation.sendActionEvent("new_story_press_yes_unlock_story_dialog");
                                }
                            })
                        .setNegativeButton(android.R.string.cancel,
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                    mInstrumentation.sendActionEvent("new_story_press_no_unlock_story_dialog");
                                }
                            })
                    .show();

                    mInstrumentation.sendActionEvent("new_story_unlock_story");

                } else {
                    final EditText password = new EditText(this);
                    password.setHint(R.string.password);
                    password.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);

                    new AlertDialog.Builder(this)
                        .setTitle(R.string.new_story_password_title)
                        .setMessage(R.string.new_story_password_message)
                        .setView(password)
                        .setPositiveButton(android.R.string.ok,
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    mInstrumentation.sendActionEvent("new_story_press_ok_in_set_password");
                                    mPassword = password.getText().toString();
                                    if (mPassword.length() > 0) {
                                        mLocked = true;
                                        mLockMenuItem.setIcon(R.drawable.menu_locked);
                                    } else {
                                        mPassword = null;
                                    }
                                    dialog.dismiss();
                                }
                            })
                        .setNegativeButton(android.R.string.cancel,
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    mInstrumentation.sendActionEvent("new_story_press_cancel_in_set_password");
                                    dialog.dismiss();
                                }
                            })
                        .show();

                    // The keyboard is requested after show so the dialog's password field can take
                    // input at once.
                    showKeyboardOnField(password);

                    mInstrumentation.sendActionEvent("new_story_lock_story");

                }
            }
            // Home finishes without creating a story; every other item, including the password
            // item handled above, is also passed to the superclass.
            if (id == android.R.id.home) {
                finish();

                // The name field is absent on the title screen, so the cancel event is logged only
                // when leaving from the title step.
                if (findViewById(R.id.storyCreator) == null) {
                    mInstrumentation.sendActionEvent("new_story_set_title_press_cancel");
                }
            } else {
                ret = super.onOptionsItemSelected(item);
            }
        }

        return ret;
    }

    @Override
    public void onBackPressed() {
        // As with home, the back event is logged only when the name field is absent, that is, on
        // the title screen.
        if (findViewById(R.id.storyCreator) == null) {
            mInstrumentation.sendActionEvent("new_story_back_from_set_title_screen");
        }

        super.onBackPressed();
    }

}
