/*
 * Shows a tooltip as a translucent circle that grows out of a source rectangle into a large
 * content circle, with a heading and body text beside the source. Optional child views point at
 * the source (a hand, a chevron or three pulsing circles) and hint how to dismiss it (a chevron or
 * an inflated circular button). open() stores fromRect, contentRect and designWidth, builds the
 * children through maybeSetUpVariation and starts a ValueAnimator. On each frame that animator
 * writes the circle position and radius, which onDraw paints. onLayout places the children from
 * the same rectangles. close() runs the reverse animation to a target rectangle, hides the view,
 * stops the looping emphasis animators and starts a caller-supplied animator.
 */
package capture.app.widget;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.animation.PropertyValuesHolder;
import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.LinearInterpolator;
import android.widget.ImageView;

import java.util.ArrayList;
import java.util.List;

import androidx.core.content.ContextCompat;
import androidx.core.graphics.drawable.DrawableCompat;

import capture.app.R;
import capture.lib.CaptureStrings;
import capture.lib.views.photos.PhotosView;

public class LipTooltipView extends ViewGroup {
  /**
   * These keys only link each PropertyValuesHolder to its getAnimatedValue lookup. The animator is
   * a plain ValueAnimator, so they name no real property and only have to match between the
   * holders and the update listeners.
   */
  private static final String PROPERTY_X = "circlePositionX";
  private static final String PROPERTY_Y = "circlePositionY";
  private static final String PROPERTY_RADIUS = "circleRadius";

  private final Paint circlePaint = new Paint();
  private final TextPaint textFirstLinePaint = new TextPaint();
  private final TextPaint textSecondLinePaint = new TextPaint();

  /**
   * Circle animator of the latest open or close, replaced on each call. onDraw checks isRunning on
   * it to choose between the moving circle and the resting one.
   */
  private ValueAnimator animator;
  /**
   * Written by the update listeners on every frame and read only by onDraw while the animator
   * runs.
   */
  private Point circlePosition;
  private int circleRadius;
  /**
   * Top edge of the content circle in pixels; isInReactAreaToClose treats any point above it as a
   * tap to close.
   */
  private int circleTop;
  private Rect contentRect;
  private ImageView pointerView;
  private ImageView chevronCloseView;
  private View notNowView;
  /**
   * Extra lift of the pointer above fromRect: 8dp for HAND and -4dp (lower) for CHEVRON.
   */
  private int pointerOffsetY;
  private ImageView[] pulseViews;
  /**
   * Zero until getScale first reads the display density, then cached.
   */
  private float density;
  /**
   * Set by open() and cleared by close(); onDraw uses it to pick which half of the 300ms animation
   * shows the text.
   */
  private boolean isInOpenAnimation;
  private PhotosView.FabEmphasis fabEmphasis = PhotosView.FabEmphasis.NONE;
  private PhotosView.CloseHint closeHint = PhotosView.CloseHint.NONE;
  LinearInterpolator linearInterpolator = new LinearInterpolator();
  private Rect fromRect;
  /**
   * The width passed to open(), capped at 400dp; the content circle and the not-now button are
   * sized from it.
   */
  private int designWidth;
  /**
   * Endlessly repeating pointer and pulse animators, kept so cancelEmphasisAnimators can stop
   * them.
   */
  private final List<Animator> emphasisAnimators = new ArrayList<>();

  public LipTooltipView(Context context) {
    super(context);
    initDraw();
  }

  public LipTooltipView(Context context, AttributeSet attrs) {
    super(context, attrs);
    initDraw();
  }

  public LipTooltipView(Context context, AttributeSet attrs, int defStyleAttr) {
    super(context, attrs, defStyleAttr);
    initDraw();
  }

  @Override
  protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    // Only the inflated not-now button is measured here, with an exact width and height equal to
    // fromRect's width. The ImageView children get their bounds from onLayout alone.
    if (notNowView != null) {
      int measureSpec = MeasureSpec.makeMeasureSpec(fromRect.width(), MeasureSpec.EXACTLY);
      notNowView.measure(measureSpec, measureSpec);
    }
  }

  @Override
  protected void onLayout(boolean changed, int l, int t, int r, int b) {
    // The pointer is a 40dp square centred horizontally on fromRect, with its centre 20dp plus
    // pointerOffsetY above fromRect.top. For HAND at density 2 with fromRect.top 1000, the centre
    // is 1000 - 40 - 16 = 944 and the square spans 904 to 984.
    if (pointerView != null) {
      int dipWidth = (int) (20 * getScale());
      int dipHeight = (int) (20 * getScale());
      int rectCenterX = fromRect.centerX();
      int left = rectCenterX - dipWidth;
      int top = fromRect.top - dipHeight - pointerOffsetY;
      pointerView.layout(left, top - dipHeight, rectCenterX + dipWidth, top + dipHeight);
    } else if (pulseViews != null) {
      // This value is the half-side, so each pulse view is a square exactly as wide as fromRect
      // and centred on it.
      int diameter = fromRect.width() / 2;
      int rectCenterX = fromRect.centerX();
      int rectCenterY = fromRect.centerY();
      for (ImageView pulseView : pulseViews) {
        pulseView.layout(rectCenterX - diameter,
                         rectCenterY - diameter,
                         rectCenterX + diameter,
                         rectCenterY + diameter);
      }
    }
    if (chevronCloseView != null) {
      int rectCenterX = contentRect.centerX();
      int destinationHeight = (int) (20 * getScale());
      int destinationWidth = (int) (20 * getScale());
      // Adding the half-height here and subtracting it in layout() puts the chevron's top edge on
      // contentRect.top, in a 40dp square centred horizontally on the circle.
      int top = contentRect.top + destinationHeight;
      chevronCloseView.layout(rectCenterX - destinationWidth,
                              top - destinationHeight,
                              rectCenterX + destinationWidth,
                              top + destinationHeight);
    }
    // The round button is 60dp wide (30dp each side of its centre), with its centre at x =
    // designWidth - 46dp. The centre lies on a circle of radius r1 + m around the content centre,
    // so the button's edge stays 16dp outside the content circle.
    if (notNowView != null) {
      int dimension = (int) (30 * getScale());
      float r1 = contentRect.width() / 2 + 16 * getScale();
      float m = dimension;
      int otherX = (int) (designWidth - 16 * getScale() - m);
      int otherY = 0;
      int fixedPointX = contentRect.centerX();
      int fixedPointY = contentRect.centerY();
      // With otherY at 0, this is the constant term of (y - cy)^2 + (otherX - cx)^2 = (r1 + m)^2
      // rewritten as y^2 - 2cy*y + distance = 0.
      int distance = square(otherX - fixedPointX)
          + square(otherY - fixedPointY)
          - square((int) (r1 + m));
      // The smaller root of that quadratic is taken, which is the upper crossing. If the line x =
      // otherX misses the circle, the square root is NaN, the int cast gives 0 and the centre
      // falls to cy.
      int destinationY = fixedPointY
          - (int) Math.sqrt(square(2 * fixedPointY) - 4 * distance) / 2;
      notNowView.layout(otherX - dimension,
                        destinationY - dimension,
                        otherX + dimension,
                        destinationY + dimension);
    }
  }

  private float getScale() {
    if (density > 0) {
      return density;
    }
    // initDraw calls this from every constructor, so the density is cached before any layout or
    // draw.
    return density = getResources().getDisplayMetrics().density;
  }

  private void initDraw() {
    circlePosition = new Point(-1, -1);
    int alphaCircle = Color.argb(229, 37, 158, 216);
    circlePaint.setColor(alphaCircle);

    textFirstLinePaint.setAntiAlias(true);
    textFirstLinePaint.setTypeface(Typeface.create(Typeface.SANS_SERIF, Typeface.BOLD));
    // Text sizes are dp times density rather than sp, so they ignore the user's font scale.
    textFirstLinePaint.setTextSize(25 * getScale());
    textFirstLinePaint.setColor(Color.argb(255, 240, 240, 240));

    textSecondLinePaint.setAntiAlias(true);
    textSecondLinePaint.setTypeface(Typeface.create(Typeface.SANS_SERIF, Typeface.NORMAL));
    textSecondLinePaint.setTextSize(16 * getScale());
    textSecondLinePaint.setColor(Color.argb(229, 255, 255, 255));
  }

  /**
   * Rebuilds the child views only when the emphasis or hint changes. Repeated opens with the same
   * pair keep the existing views.
   */
  private void maybeSetUpVariation(PhotosView.FabEmphasis fabEmphasis, PhotosView.CloseHint closeHint) {
    // Both fields start as NONE, so opening with NONE and NONE never adds any children.
    if (this.fabEmphasis == fabEmphasis && this.closeHint == closeHint) {
      return;
    }
    this.fabEmphasis = fabEmphasis;
    this.closeHint = closeHint;
    // Clearing the children and all four references means onLayout, getCloseView and close() see
    // only the newly built set.
    removeAllViews();
    pointerView = null;
    notNowView = null;
    pulseViews = null;
    chevronCloseView = null;

    // The pointer is created up front and set back to null when no case supplies a drawable, as
    // with NONE.
    pointerView = new ImageView(getContext());
    pointerView.setScaleType(ImageView.ScaleType.FIT_CENTER);
    Drawable drawable = null;
    switch (fabEmphasis) {
      case HAND:
        drawable = ContextCompat.getDrawable(getContext(), R.drawable.hand_pointing_up);
        // Flipping both axes turns the image by 180 degrees.
        pointerView.setScaleY(-1f);
        pointerView.setScaleX(-1f);
        pointerOffsetY = (int) (getScale() * 8);
        break;
      case CHEVRON:
        drawable = ContextCompat.getDrawable(getContext(), R.drawable.material_chevron_right);
        pointerView.setRotation(90f);
        pointerView.setScaleY(.8f);
        pointerView.setScaleX(.8f);
        pointerOffsetY = (int) (-4 * getScale());
        break;
      case PULSES:
        drawable = ContextCompat.getDrawable(getContext(), R.drawable.circle_white);
        break;
    }
    if (drawable == null) {
      pointerView = null;
    } else {
      DrawableCompat.setTint(drawable, ContextCompat.getColor(getContext(), R.color.White));
      pointerView.setImageDrawable(drawable);
      addView(pointerView);
      // For PULSES the first view becomes pulseViews[0] and pointerView goes back to null.
      // onLayout then takes the pulse branch, and close() has no pointer to fade. All three views
      // share one tinted Drawable.
      if (fabEmphasis == PhotosView.FabEmphasis.PULSES) {
        // when using pulse we are going to add 2 more views in the loop below.
        pulseViews = new ImageView[3];
        pulseViews[0] = pointerView;
        pointerView = null;
        for (int i = 1; i < pulseViews.length; i++) {
          pulseViews[i] = new ImageView(getContext());
          pulseViews[i].setImageDrawable(drawable);
          pulseViews[i].setScaleType(ImageView.ScaleType.FIT_CENTER);
          addView(pulseViews[i]);
        }
      }
    }

    Drawable drawableCloseChevron;
    switch (closeHint) {
      case CHEVRON:
        chevronCloseView = new ImageView(getContext());
        drawableCloseChevron =
            ContextCompat.getDrawable(getContext(), R.drawable.material_chevron_right);
        DrawableCompat.setTint(drawableCloseChevron,
                               ContextCompat.getColor(getContext(), R.color.White));
        chevronCloseView.setRotation(90f);
        chevronCloseView.setScaleType(ImageView.ScaleType.CENTER);
        chevronCloseView.setImageDrawable(drawableCloseChevron);
        addView(chevronCloseView);
        break;
      case NOT_NOW:
        // Inflated without attaching so that addView can add it; its size comes from onMeasure and
        // onLayout.
        notNowView = LayoutInflater
                         .from(getContext())
                         .inflate(R.layout.view_circular_button, this, false);
        addView(notNowView);
    }

    requestLayout();
  }

  @Override
  public boolean performClick() {
    return super.performClick();
  }

  @Override
  protected void onDraw(Canvas canvas) {
    super.onDraw(canvas);
    // Text is drawn only after the first 150ms of the 300ms opening, or during the first 150ms of
    // closing, so it shows only while the circle is near full size.
    if (animator != null && animator.isRunning()) {
      canvas.drawCircle(circlePosition.x, circlePosition.y, circleRadius, circlePaint);
      if (isInOpenAnimation && animator.getCurrentPlayTime() > 150
          || !isInOpenAnimation && animator.getCurrentPlayTime() < 150) {
        drawText(canvas);
      }
    } else {
      // At rest the full content circle is drawn from contentRect; fromRect and contentRect must
      // already be set by open().
      float radius = 0.5f * contentRect.width();
      canvas.drawCircle(contentRect.centerX(), contentRect.centerY(), radius, circlePaint);
      drawText(canvas);
    }
  }

  private void drawText(Canvas canvas) {
    // Both layouts are rebuilt on every draw. The heading wraps at 180dp and is shifted so its
    // bottom sits 20dp above fromRect.top and 26dp right of fromRect.right.
    StaticLayout firstLineStaticLayout = new StaticLayout(CaptureStrings.getString(
        "SearchLip_Tooltip_Heading"),
                                                          textFirstLinePaint,
                                                          Math.round(180 * getScale()),
                                                          Layout.Alignment.ALIGN_NORMAL,
                                                          1.0f,
                                                          0.0f,
                                                          true);
    canvas.save();
    canvas.translate(fromRect.right + getScale() * 26,
                     fromRect.top - 20 * getScale() - firstLineStaticLayout.getHeight());
    firstLineStaticLayout.draw(canvas);
    canvas.restore();

    StaticLayout secondLineStaticLayout = new StaticLayout(CaptureStrings.getString(
        "SearchLip_Tooltip_Text"),
                                                           textSecondLinePaint,
                                                           Math.round(200 * getScale()),
                                                           Layout.Alignment.ALIGN_NORMAL,
                                                           1.0f,
                                                           0.0f,
                                                           true);
    canvas.save();
    // The body wraps at 200dp and starts 2dp above fromRect.top, just under the heading.
    canvas.translate(fromRect.right + 26 * getScale(), fromRect.top - getScale() * 2);
    secondLineStaticLayout.draw(canvas);
    canvas.restore();
  }

  public void open(Rect fromRect,
                   int width,
                   PhotosView.FabEmphasis variation,
                   PhotosView.CloseHint closeHint) {
    // Does nothing while the view is visible, so it must be hidden before the first call. A close
    // whose animation is still running also blocks a new open, because the view stays visible
    // until that animation ends.
    if (getVisibility() == VISIBLE) {
      return;
    }
    maybeSetUpVariation(variation, closeHint);
    this.fromRect = fromRect;

    // With designWidth 400, middleY is 18000 / 100 = 180 and middle (the diameter) is 56000 / 100
    // = 560, so halfSize is 280. The circle spans x -100 to 460 around centre 180 (45% of the
    // width), centred vertically on fromRect, and runs past the left edge.
    this.designWidth = Math.min(width, (int) (400 * getScale()));
    int horizontalDivider = designWidth * 45;
    int h = designWidth * 140;
    int middleY = (horizontalDivider / 100);
    int middle = h / 100;
    int fromRectCenterY = fromRect.centerY();
    int halfSize = middle / 2;
    int circleTop = fromRectCenterY - halfSize;
    int circleLeft = middleY - halfSize;
    this.circleTop = Math.round(circleTop);

    contentRect = new Rect(circleLeft, circleTop, circleLeft + middle, circleTop + middle);
    setBackgroundColor(Color.TRANSPARENT);
    setVisibility(VISIBLE);
    isInOpenAnimation = true;

    if (animator != null && animator.isRunning()) {
      animator.cancel();
    }
    PropertyValuesHolder circleX = PropertyValuesHolder.ofInt(PROPERTY_X,
                                                              fromRect.centerX(),
                                                              contentRect.centerX());
    PropertyValuesHolder circleY = PropertyValuesHolder.ofInt(PROPERTY_Y,
                                                              fromRect.centerY(),
                                                              contentRect.centerY());
    // This local shadows the circleRadius field, which is why the listener writes
    // this.circleRadius.
    PropertyValuesHolder circleRadius = PropertyValuesHolder.ofInt(PROPERTY_RADIUS,
                                                                   fromRect.width() / 2,
                                                                   contentRect.width() / 2);
    animator = new ValueAnimator();
    animator.setValues(circleX, circleY, circleRadius);
    animator.setDuration(300);
    animator.setInterpolator(new AccelerateDecelerateInterpolator());
    // Copies the three animated ints into the fields and invalidates so onDraw paints the new
    // frame.
    animator.addUpdateListener(animation -> {
      circlePosition.x = (int) animation.getAnimatedValue(PROPERTY_X);
      circlePosition.y = (int) animation.getAnimatedValue(PROPERTY_Y);
      this.circleRadius = (int) animation.getAnimatedValue(PROPERTY_RADIUS);
      invalidate();
    });
    animator.start();

    // The pointer and pulse animators repeat forever and are kept so they can be canceled on the
    // next open or when close finishes. The HAND/CHEVRON case relies on pointerView being non-null.
    cancelEmphasisAnimators();
    // NONE matches no case and starts no emphasis animator.
    switch (variation) {
      case HAND:
      case CHEVRON:
        {
          ObjectAnimator appear =
              ObjectAnimator.ofFloat(pointerView, "alpha", 0.0f, 1.0f).setDuration(600);
          appear.start();
          // This local shadows the animator field, so the stored circle animator is left alone. It
          // moves the pointer 8dp up and back every 500ms until canceled.
          ObjectAnimator animator =
              ObjectAnimator.ofFloat(pointerView, "translationY", 0, getScale() * -8.0f)
                  .setDuration(500);
          animator.setRepeatCount(ValueAnimator.INFINITE);
          animator.setRepeatMode(ValueAnimator.REVERSE);
          animator.start();
          emphasisAnimators.add(animator);
          break;
        }
      case PULSES:
        {
          // Each ring grows from 1x to 4x and fades from 0.25 to 0 over 2 seconds, restarting
          // forever. Start delays of 0, 350 and 700ms stagger the three rings.
          for (int i = 0; i < pulseViews.length; ++i) {
            ObjectAnimator scaleX =
                ObjectAnimator.ofFloat(pulseViews[i], "scaleX", 1.0f, 4.0f);
            ObjectAnimator scaleY =
                ObjectAnimator.ofFloat(pulseViews[i], "scaleY", 1.0f, 4.0f);
            ObjectAnimator fade =
                ObjectAnimator.ofFloat(pulseViews[i], "alpha", 0.25f, 0.0f);
            setUpPulseAnimator(scaleX);
            setUpPulseAnimator(scaleY);
            setUpPulseAnimator(fade);
            fade.setInterpolator(new DecelerateInterpolator(.8f));
            AnimatorSet set = new AnimatorSet();
            set.playTogether(scaleX, scaleY, fade);
            set.setStartDelay(i * 350);
            set.start();
            emphasisAnimators.add(set);
          }
          break;
        }
    }

    View closeView = getCloseView();
    if (closeView != null) {
      // Alpha is zeroed before the 100ms start delay so the hint doesn't show at full opacity
      // before its 200ms fade-in begins.
      closeView.setAlpha(0);
      ObjectAnimator animator =
          ObjectAnimator.ofFloat(closeView, "alpha", 0f, 1.0f).setDuration(200);
      animator.setStartDelay(100);
      animator.start();
    }
    requestLayout();
  }

  /**
   * maybeSetUpVariation builds at most one of the two hints, so this returns that one or null.
   */
  private View getCloseView() {
    if (chevronCloseView != null) {
      return chevronCloseView;
    }
    return notNowView;
  }

  private void cancelEmphasisAnimators() {
    // Canceling ends the infinite repeats before the list is cleared. This runs before each open
    // adds new animators and again when close finishes.
    for (Animator emphasisAnimator : emphasisAnimators) {
      emphasisAnimator.cancel();
    }
    emphasisAnimators.clear();
  }

  /**
   * Common pulse settings: linear, 2000ms, repeating from the start forever. The fade then
   * replaces the interpolator with a decelerating one.
   */
  private void setUpPulseAnimator(ValueAnimator animator) {
    animator.setRepeatCount(ValueAnimator.INFINITE);
    animator.setRepeatMode(ValueAnimator.RESTART);
    animator.setInterpolator(linearInterpolator);
    animator.setDuration(2000);
  }

  private static int square(int a) {
    return a * a;
  }

  public boolean isInReactAreaToClose(Point point) {
    View closeView = getCloseView();
    // True above the content circle, or within the close view's horizontal span at or above its
    // bottom edge. There is no upper bound, so any point higher up in that column counts.
    return point.y < circleTop
        || closeView != null
        && closeView.getLeft() <= point.x
        && closeView.getRight() >= point.x
        && closeView.getBottom() >= point.y;
  }

  public void close(Rect toRect, Animator afterAnimation) {
    // Ignored once the view is GONE; the view stays visible until the reverse animation ends.
    if (getVisibility() == GONE) {
      return;
    }

    isInOpenAnimation = false;
    if (animator != null && animator.isRunning()) {
      animator.cancel();
    }
    // Starts from the resting content circle rather than the current animated values, so closing
    // during an open jumps to full size first.
    PropertyValuesHolder circleX =
        PropertyValuesHolder.ofInt(PROPERTY_X, contentRect.centerX(), toRect.centerX());
    PropertyValuesHolder circleY =
        PropertyValuesHolder.ofInt(PROPERTY_Y, contentRect.centerY(), toRect.centerY());
    PropertyValuesHolder circleRadius = PropertyValuesHolder.ofInt(PROPERTY_RADIUS,
                                                                   contentRect.width() / 2,
                                                                   toRect.width() / 2);
    animator = new ValueAnimator();
    animator.setValues(circleX, circleY, circleRadius);
    animator.setDuration(300);
    animator.setInterpolator(new AccelerateDecelerateInterpolator());
    animator.addUpdateListener(animation -> {
      circlePosition.x = (int) animation.getAnimatedValue(PROPERTY_X);
      circlePosition.y = (int) animation.getAnimatedValue(PROPERTY_Y);
      this.circleRadius = (int) animation.getAnimatedValue(PROPERTY_RADIUS);
      invalidate();
    });
    animator.addListener(new Animator.AnimatorListener() {
      @Override
      public void onAnimationStart(Animator animation) {}

      @Override
      public void onAnimationEnd(Animator animation) {
        setVisibility(GONE);
        cancelEmphasisAnimators();
        if (afterAnimation != null) {
          afterAnimation.start();
        }
      }

      @Override
      public void onAnimationCancel(Animator animation) {}

      @Override
      public void onAnimationRepeat(Animator animation) {}
    });
    animator.start();
    // The close hint and pointer fade out within 75ms. Pulse rings get no fade and stop only when
    // onAnimationEnd cancels them.
    animateAlphaToZeroQuickly(getCloseView());
    animateAlphaToZeroQuickly(pointerView);
  }

  private void animateAlphaToZeroQuickly(View view) {
    if (view == null) {
      return;
    }
    // The fade always starts from 1, whatever the current alpha is.
    ObjectAnimator.ofFloat(view, "alpha", 1f, 0f).setDuration(75).start();
  }
}
