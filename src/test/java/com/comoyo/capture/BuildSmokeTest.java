/*
 * Robolectric test that starts a small AppCompat activity and checks that an app string resource
 * resolves through R, the theme and the package name.
 */
package com.comoyo.capture;

import static org.junit.Assert.assertEquals;

import android.app.Application;
import android.os.Bundle;
import android.widget.TextView;
import androidx.appcompat.app.AppCompatActivity;
import capture.app.R;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

// Proves the build's wiring: an AppCompat activity on the app's theme
// shows an app string from resources.ap_, under the pinned id, found by name in the manifest's package.
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class BuildSmokeTest {

    public static class ProbeActivity extends AppCompatActivity {
        @Override
        protected void onCreate(Bundle savedInstanceState) {
            // The theme is set before super.onCreate so that AppCompat sets up its window with it.
            // AppCompat throws if the activity's theme is not an AppCompat one.
            setTheme(R.style.AppTheme);
            super.onCreate(savedInstanceState);
            TextView text = new TextView(this);
            // A framework id, so the test can find the view without an app id.
            text.setId(android.R.id.text1);
            text.setText(R.string.Generic_Ok);
            setContentView(text);
        }
    }

    @Test
    public void activityShowsAppStringFromResourcesApk() {
        // setup() runs the activity through create, start and resume, so onCreate has already set
        // the content view.
        ProbeActivity activity = Robolectric.buildActivity(ProbeActivity.class).setup().get();
        TextView text = activity.findViewById(android.R.id.text1);
        assertEquals(activity.getString(R.string.Generic_Ok), text.getText().toString());
        assertEquals("com.comoyo.capture", activity.getPackageName());
        // Compared as a number, so any renumbering of the string resources fails here.
        assertEquals(0x7f1201c7, R.string.Generic_Ok);
        assertEquals(R.string.Generic_Ok,
                activity.getResources().getIdentifier("Generic_Ok", "string", activity.getPackageName()));
    }
}
