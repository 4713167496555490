/*
 * Shows a story's photos full screen, with a comment panel that slides over the current photo.
 * initViewAndAdapter reads the story id from the launching intent and loads the story's photo row
 * ids into a DBGalleryAdapter. It then wires the keep, delete, comment and send controls.
 * Selecting a photo records its id in mPhotoId, and the comment count and the keep/delete buttons
 * are refreshed from StoriesManager. The panel is open while mHeadView is visible, and
 * hideComments and showComments switch between the two modes. updateOnDataChanged reloads comments
 * and closes the screen if the story or the current photo is gone.
 */
package no.zenvefen.android.safestorage;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.util.Log;
import android.view.GestureDetector;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.comoyo.capture.R;

public class StoriesGallery extends ImageGallery {

    /**
     * Intent extra holding the story id as a long. initViewAndAdapter throws if it is absent,
     * because -1 is read as missing.
     */
    public static final String STORY_ID = "no.zenvefen.android.safestorage.StoriesGallery.STORY_INDEX";
    /**
     * Intent extra that, when true, opens the screen with comments already shown and makes Back
     * leave the screen instead of collapsing them.
     */
    public static final String SHOW_COMMENTS = "no.zenvefen.android.safestorage.StoriesGallery.SHOW_COMMENTS";

    private static final String TAG = "StoriesGallery";

    private LinearLayout mCommentContainer;
    private FrameLayout mHeadCommentContainer;
    private ImageView mKeepView;
    private ImageView mBottomRightView;
    private TextView mCommentCount;
    private TextView mHeadCommentCount;
    private TextView mNoCommentsText;
    private ListView mCommentList;
    private EditText mCommentField;

    private boolean mShowComments;
    private GestureDetector mDetector;

    private StoriesManager mStoriesManager;
    /**
     * Id of the photo currently selected in the gallery, set in onItemSelected. Keep, delete, the
     * visibility checks and updateOnDataChanged all act on this id.
     */
    private long mPhotoId;
    private long mStoryId;

    /**
     * Opens the comment panel for the selected photo. A fresh CommentAdapter is built on every
     * call, so the list always belongs to the current photo rather than to the photo of an earlier
     * opening.
     */
    protected void showComments() {
        Log.i(TAG, "Showing comments");
        mCommentAdapter = new CommentAdapter(mGalleryView.getSelectedItemId());
        mHeadView.setVisibility(View.VISIBLE);
        mCommentContainer.setVisibility(View.GONE);

        // Hide the keep/delete buttons while comments are shown
        mBottomRightView.setVisibility(View.INVISIBLE);
        mKeepView.setVisibility(View.INVISIBLE);
        mCommentList.setAdapter(mCommentAdapter);
        // With no comments yet, the keyboard opens at once so the user can write the first one.
        if (getCommentCount() == 0) {
            showKeyboardOnField(mCommentField);
        }
        mInstrumentation.sendActionEvent("story_show_all_comments");
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The analytics context is set again on every resume, so counts made while this screen is
        // in front go to the story summary.
        mLocalyticsContext = LocalyticsContext.getStorySummary();
        mLocalyticsCountAttr = LocalyticsContext.AttrName.PHOTOS_VIEWED_FULLSCREEN;
        mLocalyticsSessionCountAttr = LocalyticsContext.AttrName.STORY_PHOTOS_VIEWED_FULLSCREEN;
        LocalyticsHelper.getInstance().tagScreen(LocalyticsHelper.LocalyticsScreen.STORY_PHOTO_FULLSCREEN);
    }

    @Override
    protected void initViewAndAdapter(int selectIdx) {
        Log.v(TAG, "ImageGallery.initViewAndAdapter");

        mStoriesManager = mApplication.getStoriesManager();

        // Retrieve story id from intent
        mStoryId = getIntent().getLongExtra(STORY_ID, -1);
        if (mStoryId == -1) throw new RuntimeException("Story index missing");

        mShowComments = getIntent().getBooleanExtra(SHOW_COMMENTS, false);

        setContentView(R.layout.stories_gallery);
        mHeadView = (LinearLayout) findViewById(R.id.gallery_header);

        mBottomRightView = (ImageView) findViewById(R.id.bottomRightView);
        // The delete button asks for confirmation; only OK runs DeletePhotoListener, and cancel
        // just closes the dialog and records the choice.
        mBottomRightView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mInstrumentation.sendActionEvent("story_press_delete_large_photo");
                AlertDialog.Builder builder = new AlertDialog.Builder(StoriesGallery.this);
                builder.setTitle(R.string.delete_single_photo_dialog_title)
                    .setPositiveButton(android.R.string.ok, new DeletePhotoListener())
                    .setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                            mInstrumentation.sendActionEvent("story_press_no_delete_large_photo_dialog");
                        }
                    })
                    .show();
            }
        });

        mKeepView = (ImageView) findViewById(R.id.keepView);
        mKeepView.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                mInstrumentation.sendActionEvent("story_press_keep_large_photo");
                AlertDialog.Builder builder = new AlertDialog.Builder(StoriesGallery.this);
                builder.setTitle(R.string.keep_single_photo_dialog_title)
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // Keeps whichever photo is selected when OK is pressed, since mPhotoId
                            // is read at that moment.
                            mStoriesManager.keepPhoto(mPhotoId, StoriesGallery.this);
                            dialog.dismiss();
                            mInstrumentation.sendActionEvent("story_press_yes_keep_large_photo_dialog");
                            mLocalyticsContext.setAttr(LocalyticsContext.AttrName.PHOTOS_SAVED, true);
                        }
                    })
                    .setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                            mInstrumentation.sendActionEvent("story_press_no_keep_large_photo_dialog");
                        }
                    })
                    .show();
            }
        });

        mCommentCount = (TextView) findViewById(R.id.commentCount);
        mNoCommentsText = (TextView) findViewById(R.id.no_comments_text);

        mCommentContainer = (LinearLayout) findViewById(R.id.commentContainer);
        mHeadCommentCount = (TextView) findViewById(R.id.headCommentCount);
        mHeadCommentContainer = (FrameLayout) findViewById(R.id.overlayCommentContainer);

        mCommentList = (ListView) findViewById(R.id.comment_list);
        mCommentField = (EditText) findViewById(R.id.comment_text);

        // Tapping the collapsed comment count opens the panel; tapping the panel header or the
        // list closes it again.
        mCommentContainer.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                showComments();
            }
        });

        View.OnClickListener commentTap = new View.OnClickListener() {
            public void onClick(View v) {
                hideComments();
            }
        };
        mHeadCommentContainer.setOnClickListener(commentTap);

        //We need to dismiss comments when clicking on the list
        mDetector = new GestureDetector(this,
                new GestureDetector.SimpleOnGestureListener() {
                    @Override
                    public boolean onSingleTapUp(MotionEvent e) {
                        hideComments();
                        return true;
                    }
                });
        mCommentList.setOnTouchListener(new View.OnTouchListener() {
            public boolean onTouch(View v, MotionEvent event) {
                return mDetector.onTouchEvent(event);
            }
        });

        mGalleryView = (OneStopGallery) findViewById(R.id.gallery);

        View sendButton = findViewById(R.id.stories_gallery_send_button);
        sendButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String comment = mCommentField.getText().toString();
                // An empty comment does nothing: no comment is stored, the field is not cleared
                // and no event is sent.
                if (comment == null || comment.equals("")) return;
                // The selected item's id, narrowed to int, is the key passed to addComment and
                // later to getPhotoFile.
                int photoIdx = (int) mGalleryView.getSelectedItemId();
                mStoriesManager.addComment(photoIdx, comment);
                // After sending, the field is cleared and the soft keyboard is hidden using the
                // field's window token.
                mCommentField.setText(null);
                InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(mCommentField.getWindowToken(), 0);
                mInstrumentation.sendActionEvent("story_add_comment");
                mLocalyticsContext.incAttr(LocalyticsContext.AttrName.COMMENTS_ADDED, 1);
                Story story = mStoriesManager.getStory(mStoryId);
                SLFile photo = mStoriesManager.getPhotoFile(photoIdx);
                LocalyticsContext.EventName.COMMENT_ADDED.tagEvent(photo.getId(), story.getUid());
            }
        });

        // A row id list left in TimelineRowIdPasser is used when present; otherwise every photo of
        // the story is loaded from StoriesManager.
        long[] rowIds = TimelineRowIdPasser.rowIds;
        if (rowIds == null) {
            rowIds = mStoriesManager.getPhotos(mStoryId);
        }

        // Images are sized to the full display width and height.
        mAdapter = new DBGalleryAdapter(this, mDatabase, null,
                getWindowManager().getDefaultDisplay().getWidth(),
                getWindowManager().getDefaultDisplay().getHeight());
        mAdapter.setRowIds(rowIds);

        mCacheUpdater.setAdapter(mAdapter);

        mGalleryView.setAdapter(mAdapter);
        // A positive selectIdx selects that position directly. Zero or less asks the adapter to
        // find mSelectedId, with mSuggestedPosition as a hint. For example, 3 selects position 3,
        // but an explicit 0 also goes through the lookup.
        mGalleryView.setSelection(selectIdx <= 0 ? mAdapter.getPositionId(mSelectedId, mSuggestedPosition) : selectIdx);

        mGalleryView.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                        Log.v(TAG, "calling mCacheUpdater.galleryScrolled position = " + position);
                        // Only the newly selected position is queued, once for the small and once
                        // for the big thumbnail. The adapter's data version is passed so work
                        // scheduled for older data can be told apart.
                        mCacheUpdater.scheduleImagesOnScroll(position, position, SLCacheUpdater.ThumbType.SMALL, mAdapter.getDataVersion());
                        mCacheUpdater.scheduleImagesOnScroll(position, position, SLCacheUpdater.ThumbType.BIG, mAdapter.getDataVersion());

                // The selection updates mPhotoId first, because the comment count and the
                // keep/delete visibility below are computed from it.
                mPhotoId = id;
                int commentCount = mStoriesManager.getCommentCount(mStoryId, id);
                updateCommentCountViews(commentCount);

                updateViewVisibility();

                mInstrumentation.sendActionEvent("story_swipe_large_photo");
                mLocalyticsContext.countAttr(LocalyticsContext.AttrName.PHOTOS_VIEWED_FULLSCREEN, mPhotoId);
                mLocalyticsSessionContext.countAttr(mLocalyticsSessionCountAttr, mPhotoId);
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });

        if (mShowComments) {
            showComments();
        }
    }

    /**
     * Writes the same count into the collapsed badge and the panel header. The "no comments" text
     * is shown only when the count is exactly 0.
     */
    void updateCommentCountViews(int commentCount) {
        String commentCountString = String.valueOf(commentCount);
        mCommentCount.setText(commentCountString);
        mHeadCommentCount.setText(commentCountString);
        if (commentCount != 0) {
            mNoCommentsText.setVisibility(View.GONE);
        } else {
            mNoCommentsText.setVisibility(View.VISIBLE);
        }
    }

    /* Update the visibility of keep/delete button.
     */
    void updateViewVisibility() {
        // The buttons are offered only while the panel header is not visible, that is in plain
        // photo mode. Even then, each button is shown only if StoriesManager allows that action
        // for the current story and photo.
        boolean commentsVisible = (mHeadView.getVisibility() != View.VISIBLE);
        if (commentsVisible && mStoriesManager.canKeep(mStoryId, mPhotoId)) {
            mKeepView.setVisibility(View.VISIBLE);
        } else {
            mKeepView.setVisibility(View.INVISIBLE);
        }
        if (commentsVisible && mStoriesManager.canDelete(mStoryId, mPhotoId)) {
            mBottomRightView.setVisibility(View.VISIBLE);
        } else {
            mBottomRightView.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Takes the photo id from the adapter at the gallery's selected position rather than from
     * mPhotoId, so it also works before any selection callback has run.
     */
    int getCommentCount() {
        int position = mGalleryView.getSelectedItemPosition();
        Log.v(TAG, "Getting commentcount on position " + position);
        long photoId = mAdapter.getItemId(position);
        return mStoriesManager.getCommentCount(mStoryId, photoId);
    }

    /**
     * Called when stored data changes. A missing story, or one whose password is missing, closes
     * the screen silently. A photo that no longer exists closes it with a toast. Otherwise
     * comments and buttons are refreshed.
     */
    @Override
    protected void updateOnDataChanged() {
        Story story = mStoriesManager.getStory(mStoryId);
        if (story == null || story.missingPassword()) {
            finish();
            return;
        }

        if (!mStoriesManager.hasFile(mPhotoId)) {
            String msg = getString(R.string.photo_not_found_error);
            Toast.makeText(StoriesGallery.this, msg, Toast.LENGTH_LONG).show();
            finish();
        } else {
            // The comment adapter exists only after showComments has run at least once; before
            // that there is no comment list to refresh.
            if (mCommentAdapter != null) {
                Log.i(TAG, "Updating comments");
                mCommentAdapter.notifyDataSetChanged();
                // After reloading, the list scrolls to its last row and both count labels are
                // updated.
                mCommentList.setSelection(mCommentAdapter.getCount() - 1);
                updateCommentCountViews(getCommentCount());
            }
            updateViewVisibility();
        }
    }

    /**
     * Collapses the panel back to the count badge, then re-evaluates the keep/delete buttons,
     * which may now appear.
     */
    void hideComments() {
        mHeadView.setVisibility(View.GONE);
        mCommentContainer.setVisibility(View.VISIBLE);

        updateViewVisibility();

        mInstrumentation.sendActionEvent("story_enter_large_photo");
    }

    @Override
    public void onBackPressed() {
        // When the screen was opened normally and the panel is showing, the first Back only
        // collapses the panel. When SHOW_COMMENTS was set, Back always leaves the screen.
        if (!mShowComments && mHeadView.getVisibility() != View.GONE) {
            hideComments();
        } else {
            super.onBackPressed();
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The menu key is swallowed, so no options menu opens here.
        if (keyCode == KeyEvent.KEYCODE_MENU) {
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * Stays null until showComments first runs.
     */
    private CommentAdapter mCommentAdapter;

    /**
     * Lists the comments of one photo from a snapshot of comment ids. The snapshot is refreshed
     * only in notifyDataSetChanged, so getCount and getView stay consistent between refreshes.
     */
    private class CommentAdapter extends BaseAdapter {

        private long[] mCommentIds;
        private long mPhotoId;

        public CommentAdapter(long photoIndex) {
            mPhotoId = photoIndex;
            mCommentIds = mStoriesManager.getCommentIds(mPhotoId);
        }

        @Override
        public void notifyDataSetChanged() {
            // Ids are reloaded before the base class notifies observers, so the list sees the new
            // count when it redraws.
            mCommentIds = mStoriesManager.getCommentIds(mPhotoId);
            super.notifyDataSetChanged();
        }

        @Override
        public int getCount() {
            return mCommentIds.length;
        }

        @Override
        public Object getItem(int position) {
            return mStoriesManager.getComment(mCommentIds[position]);
        }

        @Override
        public long getItemId(int position) {
            return mCommentIds[position];
        }

        private class CommentHolder {
            TextView initials;
            TextView author;
            TextView timestamp;
            TextView comment;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup container) {
            CommentHolder holder;

            // Each row view is inflated once and caches its four text views in a holder stored as
            // its tag; recycled rows reuse the holder instead of searching the views again.
            if (convertView == null) {
                LayoutInflater inflater = (LayoutInflater) StoriesGallery.this.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                convertView = inflater.inflate(R.layout.comment_layout, container, false);
                holder = new CommentHolder();

                holder.initials = (TextView) convertView.findViewById(R.id.comment_initials);
                holder.author = (TextView) convertView.findViewById(R.id.comment_author);
                holder.timestamp = (TextView) convertView.findViewById(R.id.comment_timestamp);
                holder.comment = (TextView) convertView.findViewById(R.id.comment_comment);
                convertView.setTag(holder);
            } else {
                holder = (CommentHolder) convertView.getTag();
            }

            StoryComment comment = mStoriesManager.getComment(mCommentIds[position]);
            String author = comment.getAuthor();
            holder.initials.setText(SMLib.makeInitials(author));
            holder.author.setText(author);
            // Comment age is computed in seconds. A timestamp later than now is clamped to 0. For
            // example, with the current time at 1000 and a timestamp of 1005, the delta is -5 and
            // 0 is shown.
            long currentTimeSeconds = System.currentTimeMillis() / 1000;
            long delta = currentTimeSeconds - comment.getTimestamp();
            holder.timestamp.setText(SMLib.formatTime(StoriesGallery.this, delta > 0 ? delta : 0));
            holder.comment.setText(comment.getComment());

            return convertView;
        }
    }

    /**
     * Runs after delete is confirmed. It shows a progress dialog that can't be cancelled and asks
     * StoriesManager to delete mPhotoId. When deletePhoto reports back, the progress dialog is
     * closed.
     */
    private class DeletePhotoListener implements DialogInterface.OnClickListener {
        @Override
        public void onClick(DialogInterface dialog, int which) {
            final ProgressDialog pd = new ProgressDialog(StoriesGallery.this);
            pd.setCancelable(false);
            pd.setMessage(StoriesGallery.this.getString(R.string.deleting_photo_progress_text));
            mStoriesManager.deletePhoto(mStoryId, mPhotoId, new StoriesManager.StoryListener() {
                            @Override
                            public void onDone(boolean success, String errorMessage) {
                                pd.dismiss();
                                if (success) {
                                    // On success, row ids are reloaded from StoriesManager for the
                                    // whole story, replacing any list taken from
                                    // TimelineRowIdPasser, and the gallery is redrawn. On failure,
                                    // the error message is shown as a toast.
                                    mAdapter.setRowIds(mStoriesManager.getPhotos(mStoryId));
                                    mAdapter.notifyDataSetChanged();
                                    mLocalyticsContext.incAttr(LocalyticsContext.AttrName.DELETED, 1);
                                } else {
                                    Toast.makeText(StoriesGallery.this, errorMessage, Toast.LENGTH_LONG).show();
                                }
                            }
            });
            pd.show();
            dialog.dismiss();
            mInstrumentation.sendActionEvent("story_press_yes_delete_large_photo_dialog");
        }
    }
}
