/*
 * Finishes the activity when the logout broadcast arrives, so subclasses close themselves once the
 * user logs out.
 */
package no.zenvefen.android.safestorage;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.util.Log;

public class FinishOnLogoutActivity extends SLActivity
{
    private BroadcastReceiver mLogoutReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context arg0, Intent arg1) {
            Log.i("FinishOnLogoutActivity", "Received logout. Commiting suicide.");
            FinishOnLogoutActivity.this.finish();
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // Registered in onCreate and unregistered in onDestroy, so the receiver lives as long as
        // the activity does. Without the unregister call, the receiver would outlive the activity.
        registerReceiver(mLogoutReceiver, new IntentFilter("no.zenvefen.telenor.SLApplication.LOGGED_OUT"));
    }

    @Override
    protected void onDestroy()
    {
        super.onDestroy();
        unregisterReceiver(mLogoutReceiver);
    }
}
