/*
 * Turns battery broadcast intents into a power status code and a level fraction, then passes both
 * to the device service. The two static decoders also take the sticky battery-changed intent from
 * PlatformDelegateImpl, so both paths share the same codes: 0 for charging or full, 2 for a
 * low-battery broadcast, 1 otherwise.
 */
package capture.app.libimpl;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.BatteryManager;

import capture.app.App;

import com.google.common.collect.ImmutableSet;

public class PowerStatusReceiver extends BroadcastReceiver {

    private static final ImmutableSet validActions = ImmutableSet.of(
        Intent.ACTION_BATTERY_LOW,
        Intent.ACTION_BATTERY_OKAY,
        Intent.ACTION_POWER_CONNECTED,
        Intent.ACTION_POWER_DISCONNECTED);

    @Override
    public void onReceive(Context context, Intent intent) {
        if (intent == null) {
            return;
        }

        // Intents whose action is in validActions return here; any other action is decoded and
        // forwarded.
        if (validActions.contains(intent.getAction())) {
            return;
        }

        int powerStatus = getPowerStatusFromIntent(intent);
        float level = getPowerLevelFromIntent(intent);

        App.getServiceProvider(context).getDeviceService().onPowerStatusChange(powerStatus, level);
    }

    public static int getPowerStatusFromIntent(Intent intent) {
        boolean isBatteryLow = Intent.ACTION_BATTERY_LOW.equals(intent.getAction());
        int status = intent.getIntExtra(BatteryManager.EXTRA_STATUS, -1);

        if (status == BatteryManager.BATTERY_STATUS_CHARGING ||
            status == BatteryManager.BATTERY_STATUS_FULL) {
            return 0;
        }

        // Charging or full takes priority, so a low-battery intent while charging still gives 0.
        // Otherwise the result is 2 for ACTION_BATTERY_LOW and 1 for anything else, including a
        // missing status extra (-1).
        return isBatteryLow ? 2 : 1;
    }

    public static float getPowerLevelFromIntent(Intent intent) {
        int level = intent.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
        int scale = intent.getIntExtra(BatteryManager.EXTRA_SCALE, -1);

        // Level over scale gives a fraction, so 45 of 100 is 0.45; if either extra is missing
        // (-1), the level is reported as full, 1.
        if (level >= 0 && scale >= 0) {
            return (float) level / (float) scale;
        }

        return 1;
    }
}
