/*
 * Shows the startup screen where the user chooses whether to upload existing media and whether
 * uploads may use mobile data, then saves those choices and closes. Each checkbox listener records
 * its changes as attributes on an analytics context. The start button writes the final states to
 * mApplication, marks the questions answered and sends instrumentation events. The analytics
 * context is entered in onCreate and on each resume, and left on each pause.
 */
package no.zenvefen.android.safestorage;

import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.view.View;
import android.widget.CompoundButton;

import com.comoyo.capture.R;

public class StartupUploadQuestions extends SLActivity
{

    private LocalyticsContext mLocalyticsContext;


    @Override
    public void onCreate(final Bundle savedInstanceState)
    {
        // Orientation is locked to portrait only when isLargeScreen returns false.
        if (!isLargeScreen()) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }

        super.onCreate(savedInstanceState);

        mLocalyticsContext = new LocalyticsContext(LocalyticsContext.EventName.LOG_IN_SETTINGS_VIEWED);
        mLocalyticsContext.enter();

        setContentView(R.layout.startup_upload_questions);

        final CompoundButton uploadAll = (CompoundButton) findViewById(R.id.UploadAll);
        final CompoundButton useData = (CompoundButton) findViewById(R.id.UseData);

        uploadAll.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
        {
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
            {
                mLocalyticsContext.setAttr(LocalyticsContext.AttrName.UPLOAD_EXISTING_UPDATED, true);
                mLocalyticsContext.setAttr(LocalyticsContext.AttrName.UPLOAD_EXISTING, isChecked);
            }
        });
        // The initial checked state is recorded here because the listener above fires only on
        // later changes, so an untouched box still has a value.
        mLocalyticsContext.setAttr(LocalyticsContext.AttrName.UPLOAD_EXISTING, uploadAll.isChecked());

        useData.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
        {
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
            {
                mLocalyticsContext.setAttr(LocalyticsContext.AttrName.USE_CELLULAR_DATA_UPDATED, true);
                mLocalyticsContext.setAttr(LocalyticsContext.AttrName.USE_CELLULAR_DATA, isChecked);
            }
        });
        mLocalyticsContext.setAttr(LocalyticsContext.AttrName.USE_CELLULAR_DATA, useData.isChecked());

        findViewById(R.id.StartUsing).setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                boolean uploadAllSelected = uploadAll.isChecked();
                boolean useDataSelected = useData.isChecked();

                // Preference code 1 means mobile data is allowed and 2 means it is not, so a
                // checked useData box gives setAutoUploadPreference(1). Video auto-upload is
                // switched on whatever either box says.
                mApplication.setAutoUploadPreference(useDataSelected ? 1 : 2);
                mApplication.setAutoUploadVideo(true);
                mApplication.setUploadOld(uploadAllSelected);
                mApplication.setStartUpQuestionsAnswered(true);

                mLocalyticsContext.setAttr(LocalyticsContext.AttrName.START_TAPPED, true);

                // finish() only schedules the close, so the instrumentation events below still run
                // in this call.
                finish();

                mInstrumentation.sendActionEvent(uploadAllSelected ? "selected_upload_old_images_and_videos_startup_yes"
                        : "selected_upload_old_images_and_videos_startup_no");

                mInstrumentation.sendActionEvent(useDataSelected ? "selected_use_mobile_data_uploads_startup_yes"
                        : "selected_use_mobile_data_uploads_startup_no");

                mInstrumentation.sendActionEvent("pressed_start_using_capture");
            }
        });
    }


    @Override
    protected void onResume()
    {
        super.onResume();
        // This pairs with the leave in onPause. On first launch it follows the enter already made
        // in onCreate.
        mLocalyticsContext.enter();
    }


    @Override
    protected void onPause()
    {
        mLocalyticsContext.leave();
        super.onPause();
    }


    @Override
    public void onBackPressed()
    {
        // Back moves the whole task to the background instead of finishing, so the screen stays
        // until Start is pressed.
        moveTaskToBack(true);
    }
}
