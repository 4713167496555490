/*
 * A settings preference holding the folder name used for auto upload, shown in its summary with a
 * leading "/". Clicking opens a FolderChooser for the job set through setJobId, and the chosen
 * folder is persisted and shown at once.
 */
package no.zenvefen.android.safestorage;

import android.content.Context;
import android.preference.Preference;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

import com.comoyo.capture.R;

public class SLChooseFolderPreference extends Preference {
    private String mJobId;
    private FolderChooser mFolderChooser;


    @Override
    protected View onCreateView(ViewGroup parent) {
        SLApplication application = (SLApplication) getContext().getApplicationContext();
        setPersistent(true);
        // Falls back to the application's auto-upload folder when nothing is stored, then writes
        // the value back so a value is always persisted.
        String storedDefault = getPersistedString(application.getAutoUploadFolderPreference());
        persistString(storedDefault);
        setDefaultValue(storedDefault);
        setSummary("/" + storedDefault);
        return super.onCreateView(parent);
    }



    public SLChooseFolderPreference(Context context) {
        super(context);
    }

    public SLChooseFolderPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setJobId(String jobId) {
        mJobId = jobId;
    }

    @Override
    protected void onClick() {
        super.onClick();
        // A new chooser is built on each click, using the job id set most recently.
        mFolderChooser = new FolderChooser(getContext(), mJobId);
        mFolderChooser.setOnChooseListener(new FolderChooser.OnChooseListener() {
                @Override
                public void onClick(String jobid, String chosenFolder) {
                    setSummary("/" + chosenFolder);
                    persistString(chosenFolder);
                }
        });
        mFolderChooser.setTitle(R.string.choose_folder_for_autoupload);
        mFolderChooser.show();

    }

    @Override
    protected void onSetInitialValue(boolean restoreValue, Object defaultValue) {
        super.onSetInitialValue(restoreValue, defaultValue);
        // Shows the persisted value, or the given default when none is stored.
        setSummary("/" + getPersistedString((String) defaultValue));

    }
    
}
