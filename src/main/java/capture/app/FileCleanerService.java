/*
 * Schedules and runs a periodic cleanup of old files. scheduleFileCleanup sets an inexact
 * repeating alarm that starts this IntentService about two minutes later and then roughly every
 * seven days. Each start runs the file cleaner on the service's worker thread.
 */
package capture.app;

import android.app.AlarmManager;
import android.app.IntentService;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;

import capture.lib.ServiceProvider;
import capture.lib.logger.Logger;

import java.util.concurrent.TimeUnit;

public class FileCleanerService extends IntentService {

    private static final long AVERAGE_INITIAL_DELAY_MINUTES = 2;
    private static final long CLEAN_INTERVAL_DAYS = 7;

    public FileCleanerService() {
        super("FileCleanerService");
    }

    public static void scheduleFileCleanup(Context context) {
        Logger.debug("Scheduling file cleanup");
        Intent intent = new Intent(context, FileCleanerService.class);
        // Same request code and intent on every call, so with FLAG_UPDATE_CURRENT rescheduling
        // replaces the earlier alarm instead of adding another.
        PendingIntent pendingIntent = PendingIntent.getService(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        AlarmManager alarmManager = (AlarmManager)context.getSystemService(ALARM_SERVICE);
        alarmManager.setInexactRepeating(
                AlarmManager.ELAPSED_REALTIME,
                SystemClock.elapsedRealtime() + TimeUnit.MINUTES.toMillis(AVERAGE_INITIAL_DELAY_MINUTES),
                TimeUnit.DAYS.toMillis(CLEAN_INTERVAL_DAYS),
                pendingIntent);
    }

    @Override
    public void onHandleIntent(Intent intent) {
        Logger.debug("looking for old files to clean...");

        try {
            ServiceProvider serviceProvider = App.getServiceProvider(getApplicationContext());
            serviceProvider.getFileCleaner().performCleanup();
        } catch (Exception e) {
            // Failures are only logged; the repeating alarm stays in place for the next run.
            Logger.exception(e, "Error cleaning up old files");
        }
    }
}
