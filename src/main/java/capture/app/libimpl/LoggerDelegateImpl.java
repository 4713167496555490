/*
 * Sends each log message to Logcat and to a log file, and warnings and errors also go to
 * Crashlytics. File writes run in order on a single background thread, and the file is trimmed to
 * about its last 512 KiB once it grows past 1 MiB. logMessage points to the writing logger only
 * while a file writer is open, and otherwise to a no-op. This means that during trimming, or after
 * the file failed to open, messages reach only Logcat and Crashlytics.
 */
package capture.app.libimpl;

import android.annotation.SuppressLint;
import android.util.Log;

import capture.lib.logger.LoggerDelegate;
import capture.lib.util.FileUtil;

import com.google.firebase.crashlytics.FirebaseCrashlytics;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

public class LoggerDelegateImpl implements LoggerDelegate {

    private static final String TAG = "Capture";

    /**
     * 1 MiB trigger for trimming; REDUCED_SIZE is the 512 KiB tail that is kept.
     */
    private static final int SIZE_REDUCTION_THRESHOLD = 1048576;
    private static final int REDUCED_SIZE = 524288;

    /**
     * One worker thread, so file writes, counter updates and trims run in submission order and
     * never overlap one another.
     */
    private final Executor executor = Executors.newSingleThreadExecutor();

    private final File logFile;
    private final boolean showFilepointer;
    @SuppressLint("SimpleDateFormat")
    private SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm.ss.SSS");

    private FirebaseCrashlytics crashlytics;

    private FileWriter fileWriter;

    /**
     * Running estimate of file size, counted in characters written rather than encoded bytes. It
     * is touched only on the executor thread after construction.
     */
    private long counter = 0;

    @FunctionalInterface
    interface MessageLogger {
        void log(String level, String message);
    }

    private static final MessageLogger dummyLogMessage = (level, msg) -> {};
    private final MessageLogger realLogMessage = (level, msg) -> {
        executor.execute(() -> {
            long bytes = 0;
            try {
                final String formatted = format.format(new Date())
                        + " " + level + ": " + msg + '\n';
                // Each line is flushed right away so it is on disk even if the process dies soon
                // after.
                fileWriter.write(formatted);
                fileWriter.flush();
                bytes = formatted.length();
            } catch(IOException | NullPointerException exc) {
                reportException(exc);
            }
            counter += bytes;
            // Trimming rechecks the real file length itself; the counter is then reset to the kept
            // size as an estimate.
            if(counter > SIZE_REDUCTION_THRESHOLD) {
                maybeReduceLogFileSize();
                counter = REDUCED_SIZE;
            }
        });
    };

    private MessageLogger logMessage = dummyLogMessage;

    /**
     * Order matters: create the file, trim it if oversized, open the appending writer, then seed
     * counter from the resulting length. If opening fails, logMessage stays the no-op.
     */
    public LoggerDelegateImpl(File logFile) {
        this.showFilepointer = false;
        this.logFile = logFile;
        this.crashlytics = FirebaseCrashlytics.getInstance();
        try {
            this.logFile.createNewFile();
            maybeReduceLogFileSize();
            openLogFileWriter();
            counter = logFile.length();
        } catch (IOException exc) {
            reportException(exc);
        }
    }

    private static final String LOG_LEVEL_DEBUG = "DEBUG";
    private static final String LOG_LEVEL_INFO = "INFO";
    private static final String LOG_LEVEL_ERROR = "ERROR";
    private static final String LOG_LEVEL_WARNING = "WARNING";

    /**
     * Synchronized so level dispatch and the choice of logMessage are not mixed between threads;
     * any level other than 0 to 3 is silently dropped everywhere.
     */
    @Override
    public synchronized void outputMessage(int level, String msg) {
        // levels: 0 debug, 1 info, 2 warning, 3 error
        switch(level) {
            case 0:
                Log.d(TAG, msg);
                logMessage.log(LOG_LEVEL_DEBUG, msg);
                break;
            case 1:
                Log.i(TAG, msg);
                logMessage.log(LOG_LEVEL_INFO, msg);
                break;
            case 3:
                Log.e(TAG, msg);
                logMessage.log(LOG_LEVEL_ERROR, msg);
                crashlytics.log(msg);
                break;
            case 2:
                Log.w(TAG, msg);
                logMessage.log(LOG_LEVEL_WARNING, msg);
                crashlytics.log(msg);
                break;
        }
    }

    /**
     * Keeps only the tail of the file. For a file of 1,200,000 bytes it skips 675,712 characters,
     * drops the rest of that partial line, copies the remaining lines to a temp file, then
     * replaces the log with the copy.
     */
    private void maybeReduceLogFileSize() {
        final long length = logFile.length();
        if(length > SIZE_REDUCTION_THRESHOLD) {
            File target = null;
            try {
                // Closing first switches logMessage to the no-op, so messages during the rewrite
                // are not written to the file.
                closeLogFileWriter();
                BufferedReader reader = new BufferedReader(new FileReader(logFile));
                reader.skip(length - REDUCED_SIZE);
                reader.readLine(); // discard partial line
                target = File.createTempFile("CaptureApp","TempLogFile");
                BufferedWriter writer = new BufferedWriter(new FileWriter(target));
                String line;
                while((line = reader.readLine()) != null) {
                    writer.write(line);
                    writer.newLine();
                }
                writer.close();
                reader.close();
                // If any step throws, openLogFileWriter is not reached, so file logging stays off
                // and only the exception is reported.
                if(!logFile.delete()) throw new IOException("Failed to delete log file!");
                FileUtil.copyFile(target.getPath(), 0, target.length(), logFile.getPath());
                openLogFileWriter();
            } catch (IOException exc) {
                reportException(exc);
            } finally {
                // The temp file is deleted whether or not the copy succeeded.
                if(target != null) {
                    //noinspection ResultOfMethodCallIgnored
                    target.delete();
                }
            }
        }
    }

    private void openLogFileWriter() {
        // Does nothing if a writer is already open, so the constructor and trimming cannot open
        // two writers.
        if(fileWriter != null) return;
        try {
            fileWriter = new FileWriter(logFile, true);
            // File logging is switched on only after a writer exists.
            logMessage = realLogMessage;
        } catch (IOException exc) {
            reportException(exc);
        }
    }

    private void closeLogFileWriter() {
        logMessage = dummyLogMessage;
        try {
            if (fileWriter != null) {
                fileWriter.close();
                fileWriter = null;
            }
        } catch(IOException exc) {
            reportException(exc);
        }
    }


    @Override
    public void reportException(Throwable exception) {
        crashlytics.recordException(exception);
    }

}
