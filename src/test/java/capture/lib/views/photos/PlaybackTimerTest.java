/*
 * Checks PlaybackTimer's pause and reset against real time. The test plays a 10-second timer for
 * about 300 ms and pauses it, then checks the time left and that the callback has not run.
 * Finally, reset must restore the full duration.
 */
package capture.lib.views.photos;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import java.util.concurrent.atomic.AtomicBoolean;

public class PlaybackTimerTest {

    @Test
    public void pauseKeepsTheUnplayedTimeAndResetRestoresTheDuration() throws InterruptedException {
        AtomicBoolean ran = new AtomicBoolean();
        PlaybackTimer timer = new PlaybackTimer(() -> ran.set(true), 10_000);
        timer.play();
        Thread.sleep(300);
        timer.pause();

        long remaining = timer.getTimeRemaining();
        // After 300 ms of sleep at least 300 ms has passed, so at most 9700 ms is left. The low
        // bound of 5000 ms leaves room for a slow or busy machine.
        assertTrue("remaining " + remaining, remaining >= 5_000 && remaining <= 9_700);
        assertFalse(ran.get());

        timer.reset();
        assertEquals(10_000, timer.getTimeRemaining());
        timer.cancel();
    }
}
