package capture.app;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import capture.lib.logger.Logger;

/**
 * Receives intents declared for this component in the manifest and immediately passes them along to
 * TabsActivity.
 */
public class IntentForwardingActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // onCreate and onNewIntent share one path, so a reused instance forwards each new intent
        // the same way as the first.
        handleIntent(getIntent());
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);

        handleIntent(intent);
    }

    private void handleIntent(Intent intent) {
        Logger.debug("Forward intent to TabsActivity: " + intent.getAction() + " " + intent.getData() + " " + intent.getFlags());
        // Retargets the same intent object, so the action, data and extras reach TabsActivity
        // unchanged.
        intent.setClass(this, TabsActivity.class);

        // Replace the incoming flags: clear anything above TabsActivity and forward any result request.
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_FORWARD_RESULT);
        Logger.debug("TabsActivity modified flags: " + intent.getFlags());
        startActivity(intent);
    }
}
