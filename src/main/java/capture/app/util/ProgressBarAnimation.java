package capture.app.util;

import android.view.animation.Animation;
import android.view.animation.Transformation;
import android.widget.ProgressBar;

/**
 * Custom class to handle Animations with a ProgressBar.
 *
 */
public class ProgressBarAnimation extends Animation {
  private ProgressBar progressBar;
  private float from;
  private float to;

  private long timeElapsed;
  private boolean paused;

  public ProgressBarAnimation(ProgressBar progressBar, float from, float to) {
    this.progressBar = progressBar;
    this.from = from;
    this.to = to;
  }

  /**
   * Keeps the start time moving along while paused so the animation doesn't advance.
   */
  public boolean getTransformation(long currentTime, Transformation outTransformation) {
    // Elapsed time is captured only at the first frame after pause(), which resets it to zero.
    if (paused && timeElapsed == 0) {
      timeElapsed = currentTime - getStartTime();
    }
    if (paused) {
      // Moving the start time forward with the clock keeps elapsed time fixed, so progress holds
      // while paused.
      setStartTime(currentTime - timeElapsed);
    }

    return super.getTransformation(currentTime, outTransformation);
  }

  /**
   * Sets the progress interpolated between from and to.
   */
  @Override
  protected void applyTransformation(float interpolatedTime, Transformation t) {
    super.applyTransformation(interpolatedTime, t);
    // For example, from 20 to 80 at interpolatedTime 0.5 gives 50; the cast truncates toward zero.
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
    cancel();
  }
}
