/*
 * Shows the confirmation after a story is created, using the background drawable that NewStory
 * stored in the static field before starting this screen. Either button finishes; share also
 * records the wish to share on the stories manager and marks the analytics context as shared.
 * Leaving that context in onStop closes the story-created context that NewStory entered.
 */
package no.zenvefen.android.safestorage;

import android.content.pm.ActivityInfo;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;

import com.comoyo.capture.R;

public class NewStorySuccessScreen extends SLActivity {

    /**
     * Set by NewStory just before it starts this activity and read in onCreate.
     */
    public static Drawable sBackgroundDrawable;


    public static final String EXTRA_PHOTO_ID = "no.zenvefen.android.safestorage.NewStorySuccessScreen.BackgroundPhotoId";

    public static final String EXTRA_BACKGROUND_BITMAP = "no.zenvefen.android.safestorage.NewStorySuccessScreen.drawable";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        if(!isLargeScreen(this)) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }

        super.onCreate(savedInstanceState);

        setContentView(R.layout.new_story_success);

        mInstrumentation.sendActionEvent("new_story_enter_success_screen");

        // Adds one to the session's created-stories count each time onCreate runs.
        LocalyticsContext.getSessionSummary().incAttr(LocalyticsContext.AttrName.STORIES_CREATED, 1);
        final StoriesManager storiesManager = mApplication.getStoriesManager();

        findViewById(R.id.new_story_success_share).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                LocalyticsContext.getStoryCreatedContext().setAttr(LocalyticsContext.AttrName.SHARED, true);
                // The share choice is recorded on the stories manager, and then the screen closes.
                storiesManager.setWishToShareOpenedStory(true);
                finish();
                mInstrumentation.sendActionEvent("new_story_success_screen_share");
            }
        });

        findViewById(R.id.new_story_success_later).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
                mInstrumentation.sendActionEvent("new_story_success_screen_i_will_do_it_later");
            }
        });

        final ImageView backgroundImageView = (ImageView)findViewById(R.id.new_story_success_background);
        backgroundImageView.setImageDrawable(sBackgroundDrawable);

    }

    @Override
    protected void onResume() {
        super.onResume();
        LocalyticsHelper.getInstance().tagScreen(LocalyticsHelper.LocalyticsScreen.STORY_CREATED_SUCCESS);
    }

    @Override
    protected void onStop() {
        // Leaves the story-created context that do_createStory entered, so the attributes gathered
        // across both screens are closed together.
        LocalyticsContext.getStoryCreatedContext().leave();
        super.onStop();
    }
}
