/*
 * Runs a callback once after a delay that can be paused and resumed: play schedules the callback
 * for the time left, pause cancels it and records when, and reset restores the full delay.
 */
package capture.lib.views.photos;

import java.util.Timer;
import java.util.TimerTask;

public class PlaybackTimer extends Timer {

    private final Runnable runnable;
    private TimerTask timerTask;
    private final long originalDuration;
    private long duration;
    private long started;
    private long paused;

    public PlaybackTimer(Runnable runnable, long duration) {
        this.runnable = runnable;
        originalDuration = duration;
        this.duration = duration;
    }

    public void play() {

        if (timerTask != null) {
            timerTask.cancel();
        }

        timerTask = new TimerTask() {
            @Override
            public void run() {
                runnable.run();
            }
        };

        // The stored duration shrinks to the time left, so a 5000 ms timer played at 1000 and
        // paused at 3000 resumes with 3000.
        duration = getTimeRemaining();
        schedule(timerTask, duration);

        started = System.currentTimeMillis();
        paused = -1;
    }

    public void pause() {
        if (timerTask != null) {
            timerTask.cancel();
        }
        paused = System.currentTimeMillis();
    }

    public void reset() {
        if (timerTask != null) {
            timerTask.cancel();
        }
        duration = originalDuration;
        paused = started = -1;
    }

    public long getTimeRemaining() {
        // A paused value of zero or -1 means not paused, so the whole stored duration is returned.
        return paused > 0 ? Math.abs(duration - (paused - started)) : duration;
    }
}
