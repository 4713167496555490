/*
 * Animates one scroll gesture frame by frame. It runs either a velocity fling that slows under
 * exponential damping and constant friction and springs back after passing the scrollable's
 * bounds, or an eased auto-scroll to a target anchor and offset. The caller invokes
 * updateScrollPos once per frame; it rewrites the given ScrollPos, returns how far the offset
 * moved, and advances status toward STATUS_FINISHED. Scrolling integrates velocity from
 * lastAnimTime, while bounces and auto-scroll evaluate a FlingCurve at the seconds since
 * bounceStartTime and add offsetGoal.
 */
package capture.app.widget;

import android.view.animation.AnimationUtils;

import capture.lib.util.MathUtil;

public class Fling<T> {

  public static final int STATUS_SCROLLING = 0;
  public static final int STATUS_FINISHED = 1;
  public static final int STATUS_BOUNCE_TOP = 2;
  public static final int STATUS_BOUNCE_BOTTOM = 3;
  public static final int STATUS_AUTO_SCROLL = 4;

  /**
   * These are scaled by density at use: friction is in dip per second squared, and a fling stops
   * once its speed falls under 50 dip per second.
   */
  private static final float FLING_FRICTION_DECELERATION_DIP = 250;
  private static final float STOP_VELOCITY_DIP = 50;
  private static final double FLING_VELOCITY_HALF_TIME = 0.5d;
  private static final float UNDAMPENED_BOUNCE_TIME = 0.25f;
  private final Scrollable scrollable;
  private T srcAnchor;
  private T destAnchor;
  /**
   * Source offset minus pos.offsetY at construction; it keeps the reported delta continuous when
   * the anchor switches.
   */
  private int anchorSwitchOffset;

  private long lastAnimTime;
  private long bounceStartTime;
  private int status = STATUS_SCROLLING;
  private int overflowAmount = 0;
  private float frictionDeceleration;
  private float density;
  private float velocity;
  private FlingCurve curve;
  /**
   * Rest value that every curve settles on; only the auto-scroll constructor sets it, so a
   * velocity fling's bounces settle exactly on the bound.
   */
  private int offsetGoal;
  private int distanceTravelled = 0;

  /**
   * If the offset already lies past a bound, the fling skips scrolling and eases that overflow
   * back; e.g. 30 px over the top starts at max + 30 and glides to max.
   */
  public Fling(Scrollable scrollable, float velocity) {
    this.scrollable = scrollable;
    this.velocity = velocity;
    lastAnimTime = AnimationUtils.currentAnimationTimeMillis();
    density = scrollable.getDensity();
    frictionDeceleration = FLING_FRICTION_DECELERATION_DIP * density;
    if (scrollable.getOffsetY() > scrollable.getMaxOffsetY()) {
      status = STATUS_BOUNCE_TOP;
      bounceStartTime = lastAnimTime;
      overflowAmount = scrollable.getOffsetY() - scrollable.getMaxOffsetY();
      curve = new EasedDecelerateCurve(overflowAmount);
    } else if (scrollable.getOffsetY() < scrollable.getMinOffsetY()) {
      status = STATUS_BOUNCE_BOTTOM;
      bounceStartTime = lastAnimTime;
      overflowAmount = scrollable.getMinOffsetY() - scrollable.getOffsetY();
      curve = new EasedDecelerateCurve(overflowAmount);
    }
  }

  public Fling(final Scrollable scrollable, final T destAnchor,
               final int offsetGoal, final int srcOffset,
               final ScrollPos<T> pos) {
    this.scrollable = scrollable;
    this.destAnchor = destAnchor;
    this.srcAnchor = pos.anchor;
    this.anchorSwitchOffset = srcOffset - pos.offsetY;
    density = scrollable.getDensity();
    this.offsetGoal = offsetGoal;
    bounceStartTime = AnimationUtils.currentAnimationTimeMillis();
    curve = new EaseInEaseOutCurve(srcOffset - offsetGoal);
    status = STATUS_AUTO_SCROLL;
  }

  public int getStatus() {
    return status;
  }

  public float getVelocity() {
    return velocity;
  }

  public int getAnchorSwitchOffset() {
    return anchorSwitchOffset;
  }

  /**
   * Returns the new offsetY minus the old one; e.g. moving from 100 to 130 returns 30.
   */
  public int updateScrollPos(ScrollPos<T> pos) {
    long curTime = AnimationUtils.currentAnimationTimeMillis();
    int origOffs = -pos.offsetY;

    switch (getStatus()) {
      case STATUS_SCROLLING:
        float oldVelocity = velocity;
        distanceTravelled = getDistanceTravelled(curTime);
        pos.offsetY += distanceTravelled;

        // This is checked before the bounds, so an overflow found below still switches to a
        // bounce, and a slow fling ending past a bound springs back rather than stopping there.
        if (Math.abs(velocity) < STOP_VELOCITY_DIP * density) {
          status = STATUS_FINISHED;
        }

        if (pos.offsetY > scrollable.getMaxOffsetY()) {
          overflowAmount = pos.offsetY - scrollable.getMaxOffsetY();
          // Backdates the spring by overflow divided by speed, as if it began when the edge was
          // crossed; e.g. 20 px at 1000 px/s starts it 20 ms earlier.
          bounceStartTime = calcBounceStartTime(overflowAmount, oldVelocity,
              curTime);
          // Faster flings bounce higher: at 1000 px/s or less the slope is 0 and the curve stays
          // flat, while 2000 px/s gives 400, halved to 200.
          float damperSlope = Math.max(0, oldVelocity * 0.4f - 400.0f);
          curve = new SpringBounceCurve(damperSlope * 0.5f);
          pos.offsetY = scrollable.getMaxOffsetY()
              + getCurveOffset(curTime);
          status = STATUS_BOUNCE_TOP;
        } else if (pos.offsetY < scrollable.getMinOffsetY()) {
          overflowAmount = scrollable.getMinOffsetY() - pos.offsetY;
          bounceStartTime = calcBounceStartTime(overflowAmount, -oldVelocity,
              curTime);
          float damperSlope = Math.max(0, -oldVelocity * 0.4f - 400.0f);
          curve = new SpringBounceCurve(damperSlope * 0.5f);
          pos.offsetY = scrollable.getMinOffsetY()
              - getCurveOffset(curTime);
          status = STATUS_BOUNCE_BOTTOM;
        }

        lastAnimTime = curTime;
        break;
      case STATUS_BOUNCE_TOP:
        pos.offsetY = scrollable.getMaxOffsetY() + getCurveOffset(curTime);
        overflowAmount = pos.offsetY - scrollable.getMaxOffsetY();
        if (overflowAmount <= 0) {
          status = STATUS_FINISHED;
        }
        break;
      case STATUS_BOUNCE_BOTTOM:
        pos.offsetY = scrollable.getMinOffsetY() - getCurveOffset(curTime);
        overflowAmount = scrollable.getMinOffsetY() - pos.offsetY;
        if (overflowAmount <= 0) {
          status = STATUS_FINISHED;
        }
        break;
      case STATUS_AUTO_SCROLL:
        pos.offsetY = getCurveOffset(curTime);
        // Anchors are compared by reference. On the first frame the anchor becomes destAnchor, and
        // origOffs turns into minus srcOffset when pos is unchanged since construction, so the
        // result measures movement in the new anchor's frame.
        if (pos.anchor != destAnchor) {
          pos.anchor = destAnchor;
          origOffs -= anchorSwitchOffset;
        }
        if (pos.offsetY == offsetGoal) {
          status = STATUS_FINISHED;
        }
        break;
    }
    return origOffs + pos.offsetY;
  }

  int getCurveOffset(final long curTime) {
    return (int) (offsetGoal + curve.evaluate(getCurveTime(curTime)));
  }

  float getCurveTime(final long curTime) {
    return (curTime - bounceStartTime) / 1000.0f;
  }

  public int getOverflowAmount() {
    return overflowAmount;
  }

  /**
   * Returns the pixels covered this frame at the velocity held before decay, then decays velocity
   * exponentially and by friction, clamping at 0 instead of reversing. E.g. 1000 px/s, a 14 ms
   * frame and density 2 give 14 px, then 1000 × 0.5^0.028 ≈ 980.8, minus 7 leaves about 973.8.
   */
  private int getDistanceTravelled(long curTime) {
    int ft;
    long d = curTime - lastAnimTime;
    if (d < 14) {
      d = 14;
    }
    float ftt = d / 1000.0f;
    ft = (int) (velocity * ftt);

    double exp = Math.pow(FLING_VELOCITY_HALF_TIME,
        ftt / FLING_VELOCITY_HALF_TIME);
    velocity *= exp;

    float newVelocity;
    if (velocity > 0) {
      newVelocity = velocity - ftt * frictionDeceleration;
    } else {
      newVelocity = velocity + ftt * frictionDeceleration;
    }

    if (velocity * newVelocity < 0) {
      velocity = 0;
    } else {
      velocity = newVelocity;
    }
    return ft;
  }

  /**
   * Starts a bottom bounce from the current velocity unless one is already running, with a steeper
   * slope than scrolling uses: 2000 px/s gives 0.7 × 2000 − 700 = 700, halved to 350.
   */
  public void setBottomOverflowAmount(int overflowAmount) {
    if (getStatus() == Fling.STATUS_BOUNCE_BOTTOM) {
      return;
    }
    this.overflowAmount = overflowAmount;
    float oldVelocity = -velocity;
    bounceStartTime = calcBounceStartTime(overflowAmount, oldVelocity, AnimationUtils.currentAnimationTimeMillis());
    float damperSlope = Math.max(0, oldVelocity * 0.7f - 700.0f);
    curve = new SpringBounceCurve(damperSlope * 0.5f);
    status = STATUS_BOUNCE_BOTTOM;
  }

  long calcBounceStartTime(int overflowAmount, final float oldVelocity,
                           final long curTime) {
    return (long) (curTime - (overflowAmount / oldVelocity) * 1000.0);
  }

  public boolean canBeRemoved() {
    return true;
  }

  interface FlingCurve {
    float evaluate(final float t);
  }

  /**
   * Rises along a sine to its peak at 0.125 s, where sin(4π × 0.125) = 1, then falls from that
   * same peak to 0 along a squared raised cosine over dampenedTime.
   */
  class SpringBounceCurve implements FlingCurve {
    float omega;
    float amplitude, dampenedTime;

    SpringBounceCurve(float damperSlope) {
      this.omega = (float) (4.0 * Math.PI);
      this.amplitude = damperSlope / omega;
      float baseDampenedTime = (float) (100.0 * Math.log(1.0f + amplitude
          / density / 100.0f)) / 200.0f + 0.8f;
      this.dampenedTime = baseDampenedTime * UNDAMPENED_BOUNCE_TIME;
    }

    @Override
    public float evaluate(final float t) {
      if (t > UNDAMPENED_BOUNCE_TIME / 2) { // Dampen
        float dt = t - UNDAMPENED_BOUNCE_TIME / 2;
        if (dt > dampenedTime) {
          return 0.0f;
        }
        float coef = (float) (0.5 * (1.0 + Math.cos(dt * Math.PI / dampenedTime)));
        return coef * coef * amplitude;
      }
      return (float) (amplitude * Math.sin(omega * t));
    }
  }

  /**
   * Starts at the full distance and eases to 0 by dampenedTime, with no rising phase.
   */
  class EasedDecelerateCurve implements FlingCurve {
    float distance;
    float dampenedTime;

    EasedDecelerateCurve(float distance) {
      this.distance = distance;
      float baseDampenedTime = (float) (100.0 * Math.log(1.0f + distance
          / density / 100.0f)) / 300.0f + 0.8f;
      this.dampenedTime = baseDampenedTime * UNDAMPENED_BOUNCE_TIME;
    }

    @Override
    public float evaluate(final float t) {
      if (t > dampenedTime) {
        return 0.0f;
      }
      float coef = (float) (0.5 * (1.0 + Math.cos(t * Math.PI / dampenedTime)));
      return coef * coef * distance;
    }
  }

  class EaseInEaseOutCurve implements FlingCurve {
    float offset, duration;
    float[] controlPoints;
    float[] bezier = new float[1];

    EaseInEaseOutCurve(float offset) {
      this.offset = offset;
      // Duration runs from 0.4 s for tiny distances to 1.2 s at 10000 dip or more.
      float x = Math.min(1, Math.abs(offset / density / 10000));
      duration = 0.2f * (2 + 4 * x);
      // x = 0 gives the straight control points {0, 1/3, 2/3, 1}, while the maximum gives {0, 0,
      // 1, 1}, easing both ends of long scrolls harder.
      x *= 0.33333334f;
      controlPoints = new float[]{0, 0.33333334f - x, 0.6666667f + x, 1};
    }

    @Override
    public float evaluate(float t) {
      t = Math.min(1, t / duration);
      MathUtil.cubicBezier(bezier, t, new float[][]{controlPoints});
      return (1 - 0.5f * (float) (1 - Math.cos(Math.PI * bezier[0])))
          * offset;
    }
  }
}
