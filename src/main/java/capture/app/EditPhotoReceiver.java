/*
 * Receives the chooser callback after a photo edit app is picked and reports that app's package to
 * analytics. The report also carries the offered edit apps joined with commas, or an empty list
 * when that extra is absent. Nothing is reported when no component was chosen.
 */
package capture.app;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;

import capture.lib.ServiceProvider;
import capture.lib.util.MiscUtil;

import java.util.ArrayList;

public class EditPhotoReceiver extends BroadcastReceiver {

    public static final String EXTRA_EDIT_APPS = "EXTRA_EDIT_APPS";

    @Override
    public void onReceive(Context context, Intent intent) {
        ComponentName photoEditApp = intent.getParcelableExtra(Intent.EXTRA_CHOSEN_COMPONENT);

        if (photoEditApp != null) {
            ArrayList<String> editApps = intent.getStringArrayListExtra(EXTRA_EDIT_APPS);

            if (editApps == null) {
                editApps = new ArrayList<>();
            }

            ServiceProvider serviceProvider = App.getServiceProvider(context);
            serviceProvider.getAnalytics().editPhotoStarted(photoEditApp.getPackageName(), MiscUtil.join(", ", editApps));
        }
    }
}
