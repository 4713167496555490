/*
 * Animates a ProgressBar from one value to another and can hold it in place. While paused, each
 * frame moves the start time forward so the elapsed time stays fixed, and resume lets it advance
 * again.
 */
package capture.app.photos;

import android.view.animation.Animation;
import android.view.animation.Transformation;
import android.widget.ProgressBar;

class ProgressBarAnimation extends Animation {
    private ProgressBar progressBar;
    private float from;
    private float to;
    private boolean paused;
    private long timeElapsed;

    public ProgressBarAnimation(ProgressBar progressBar, float from, float to) {
        super();
        this.progressBar = progressBar;
        this.from = from;
        this.to = to;
    }

    @Override
    public boolean getTransformation(long currentTime, Transformation outTransformation) {
        // On the first frame after pause, timeElapsed is still 0, so the elapsed time is captured
        // once; later paused frames reuse it.
        if (paused && timeElapsed == 0) {
            timeElapsed = currentTime - getStartTime();
        }

        if (paused) {
            this.setStartTime(currentTime - timeElapsed);
        }

        return super.getTransformation(currentTime, outTransformation);
    }

    @Override
    protected void applyTransformation(float interpolatedTime, Transformation t) {
        super.applyTransformation(interpolatedTime, t);
        // Linear blend truncated to int: from 0 to 100 at interpolatedTime 0.5 sets progress to
        // 50.
        float value = from + (to - from) * interpolatedTime;
        progressBar.setProgress((int) value);
    }

    public void pause() {
        timeElapsed = 0;
        paused = true;
    }

    public void resume() {
        paused = false;
    }

    public void end() {
        this.cancel();
    }
}
