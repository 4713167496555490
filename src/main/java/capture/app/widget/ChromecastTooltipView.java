/*
 * A full-screen overlay that grows a translucent blue circle out of a given icon rectangle, then
 * shows two lines of text and a "got it" child inside it, and shrinks the circle back on close.
 * open() stores the geometry in fields (icon rect, anchor points scaled from dp to px, content
 * rect), rebuilds the children and starts a 300 ms ValueAnimator. Its update listener writes the
 * circle's centre and radius into fields that onDraw reads, while onLayout places the children
 * from the same fields. close() runs the reverse animation, hides the view when that starts and
 * calls the close callback when it ends. open() must run before the view is laid out or drawn
 * while visible, because mIconRect, mContentRect and the texts are only set there.
 */
package capture.app.widget;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.animation.PropertyValuesHolder;
import android.animation.ValueAnimator;
import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.pm.ActivityInfo;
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
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.LinearInterpolator;
import android.widget.ImageView;

import androidx.core.content.ContextCompat;
import androidx.core.graphics.drawable.DrawableCompat;

import capture.app.R;

public class ChromecastTooltipView extends ViewGroup {

    /**
     * These three keys link the PropertyValuesHolders built in open and close to the
     * getAnimatedValue calls in their update listeners; they name no real view property.
     */
    private static final String PROPERTY_X = "circlePositionX";

    private static final String PROPERTY_Y = "circlePositionY";

    private static final String PROPERTY_RADIUS = "circleRadius";

    /**
     * In dp; every use multiplies it by getScale().
     */
    private final static int ROW_PADDING = 16;

    private final Paint mCirclePaint = new Paint();

    private ValueAnimator mAnimator;

    private final TextPaint mTextFirstLinePaint = new TextPaint();

    private final TextPaint mTextSecondLinePaint = new TextPaint();

    /**
     * Animated circle centre, written by the update listeners and read by onDraw only while
     * mAnimator runs; it stays (-1, -1) until the first frame.
     */
    private Point mCircleCurrentPosition;

    /**
     * The caller's icon rect, in this view's coordinates; it is where the circle starts and ends,
     * and it sizes the emphasis rings.
     */
    private Rect mIconRect;

    private Point mCenter;

    /**
     * Offset in px from mContentRect's top-left corner to the first text line; the got-it view
     * shares its x.
     */
    private Point mTextTopLeftAnchorPoint;

    /**
     * Square bounding the fully open circle; its centre and half width are the circle's final
     * centre and radius.
     */
    private Rect mContentRect;

    private Runnable mOnClose;

    private int mRadius;

    private String mFirstLineText;

    private String mSecondLineText;

    /**
     * Built lazily from the current texts and cleared on each open, so new strings are laid out
     * again.
     */
    private StaticLayout mFirstLineLayout;

    private StaticLayout mSecondLineLayout;

    private View mGotItView;

    private ImageView mEmphasisViews[];

    private int mDesignWidth;

    /**
     * Tells onDraw whether the running animation opens or closes the circle, which decides when
     * the text shows.
     */
    private boolean isInOpenAnimation;

    /**
     * Cached display density; 0 means it has not been read yet.
     */
    private float mDensity;

    LinearInterpolator linearInterpolator = new LinearInterpolator();

    public ChromecastTooltipView(Context context) {
        super(context);
        init();
    }

    public ChromecastTooltipView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public ChromecastTooltipView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        // Each ring is a square as wide as the icon, centred on it; the scale animations then
        // enlarge it around that centre.
        if (null != mEmphasisViews) {
            int radius = mIconRect.width() / 2;
            int cx = mIconRect.centerX();
            int cy = mIconRect.centerY();
            for (ImageView emphasisView : mEmphasisViews) {
                emphasisView.layout(
                        cx - radius,
                        cy - radius,
                        cx + radius,
                        cy + radius
                );
            }
        }

        if (mGotItView != null) {
            int startLayoutX = mContentRect.left;
            int startLayoutY = mContentRect.top;

            // A spec of 0 means UNSPECIFIED in both directions, so the got-it view gets its own
            // wrap size.
            mGotItView.measure(0, 0);

            // The got-it view sits under both text lines plus two row paddings: one matches the
            // gap drawText puts between the lines, the other leaves a gap below the second line.
            // At density 2 that is 64 px plus both layout heights.
            int verticalPadding = (int) (getScale() * ROW_PADDING * 2);
            int bottomPadding = verticalPadding + getFirstLineLayout().getHeight() + getSecondLineLayout().getHeight();

            mGotItView.layout(
                    startLayoutX + mTextTopLeftAnchorPoint.x,
                    startLayoutY + mTextTopLeftAnchorPoint.y + bottomPadding,
                    startLayoutX + mTextTopLeftAnchorPoint.x + mGotItView.getMeasuredWidth(),
                    startLayoutY + mTextTopLeftAnchorPoint.y + bottomPadding + mGotItView.getMeasuredHeight()
            );
        }
    }

    private float getScale() {
        // Density is read once and cached; for example, density 2.0 turns 16 dp into 32 px.
        if (mDensity > 0) {
            return mDensity;
        }
        return mDensity = getResources().getDisplayMetrics().density;
    }

    private void init() {
        mCircleCurrentPosition = new Point(-1, -1);

        // Alpha 229 of 255 makes the circle about 90% opaque.
        int circleColor = Color.argb(229, 37, 158, 216);
        mCirclePaint.setColor(circleColor);

        mTextFirstLinePaint.setAntiAlias(true);
        mTextFirstLinePaint.setTypeface(Typeface.create(Typeface.SANS_SERIF, Typeface.BOLD));
        // Sizes are multiplied by density only, so they are dp and do not follow the user's font
        // scale.
        mTextFirstLinePaint.setTextSize(25 * getScale());
        mTextFirstLinePaint.setColor(Color.argb(255, 240, 240, 240));

        mTextSecondLinePaint.setAntiAlias(true);
        mTextSecondLinePaint.setTypeface(Typeface.create(Typeface.SANS_SERIF, Typeface.NORMAL));
        mTextSecondLinePaint.setTextSize(16 * getScale());
        mTextSecondLinePaint.setColor(Color.argb(229, 255, 255, 255));

        setOnTouchListener(new OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Only a touch that starts outside the circle closes the tooltip; returning false
                // leaves the event to the normal dispatch.
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    if (isInReactAreaToClose(new Point((int) event.getX(), (int) event.getY()))) {
                        close();
                    }
                }
                return false;
            }
        });

        // Starts hidden; open and close use the visibility to ignore repeated calls.
        setVisibility(GONE);
    }

    private void setUpTooltipView() {
        // Children are rebuilt on every open, and the cached layouts are dropped so new texts are
        // measured again.
        removeAllViews();
        mEmphasisViews = null;
        mFirstLineLayout = null;
        mSecondLineLayout = null;

        // One tinted drawable is shared by both ring ImageViews.
        Drawable circle = ContextCompat.getDrawable(getContext(), R.drawable.circle_white);
        DrawableCompat.setTint(circle, ContextCompat.getColor(getContext(), (R.color.White)));
        mEmphasisViews = new ImageView[2];

        for (int i = 0; i < mEmphasisViews.length; i++) {
            mEmphasisViews[i] = new ImageView(getContext());
            mEmphasisViews[i].setImageDrawable(circle);
            mEmphasisViews[i].setScaleType(ImageView.ScaleType.FIT_CENTER);
            addView(mEmphasisViews[i]);
        }

        // Inflated without attaching and then added, so the view gets layout params from this
        // parent.
        mGotItView = LayoutInflater.from(getContext()).inflate(R.layout.view_got_it_rectangle_button, this, false);
        addView(mGotItView);
        mGotItView.findViewById(R.id.got_it_button).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                close();
            }
        });

        requestLayout();
    }

    @Override
    public boolean performClick() {
        return super.performClick();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        // With no animation running the circle is drawn at its full open size from mContentRect.
        if (mAnimator == null || !mAnimator.isRunning()) {
            canvas.drawCircle(
                    mContentRect.centerX(),
                    mContentRect.centerY(),
                    mContentRect.width() * 0.5f,
                    mCirclePaint
            );
            drawText(canvas);
        } else {
            canvas.drawCircle(
                    mCircleCurrentPosition.x,
                    mCircleCurrentPosition.y,
                    mRadius,
                    mCirclePaint
            );
            boolean isOpen = isInOpenAnimation;
            long playTime = mAnimator.getCurrentPlayTime();
            // Of the 300 ms animation, opening shows text only in the second half, and closing
            // shows it only in the first half.
            if ((isOpen && playTime > 150) // open and wait 150 ms from open to draw text
                    || (!isOpen && playTime < 150)) { // close and stop drawing text after 150 ms
                drawText(canvas);
            }
        }
    }

    private StaticLayout getFirstLineLayout() {
        if (mFirstLineLayout == null) {
            // Wraps at 200 dp (400 × 0.5); at density 3 that is 600 px. mFirstLineText must
            // already be set by open.
            mFirstLineLayout = new StaticLayout(
                    mFirstLineText,
                    mTextFirstLinePaint,
                    Math.round(400 * 0.5f * getScale()),
                    Layout.Alignment.ALIGN_NORMAL,
                    1f, 0, true
            );
        }
        return mFirstLineLayout;
    }

    private StaticLayout getSecondLineLayout() {
        if (mSecondLineLayout == null) {
            // Wraps at 220 dp, a little wider than the first line.
            mSecondLineLayout = new StaticLayout(
                    mSecondLineText,
                    mTextSecondLinePaint,
                    Math.round(440 * 0.5f * getScale()),
                    Layout.Alignment.ALIGN_NORMAL,
                    1f, 0, true
            );
        }
        return mSecondLineLayout;
    }

    private void drawText(Canvas canvas) {
        float startLayoutX = mTextTopLeftAnchorPoint.x;
        float startLayoutY = mTextTopLeftAnchorPoint.y;

        StaticLayout firstLineLayout = getFirstLineLayout();
        // Each layout is drawn after its own save/translate/restore, so the second line's offset
        // does not add to the first.
        canvas.save();
        canvas.translate(
                mContentRect.left + startLayoutX,
                mContentRect.top + startLayoutY
        );
        firstLineLayout.draw(canvas);
        canvas.restore();

        StaticLayout secondLineLayout = getSecondLineLayout();
        canvas.save();
        // The second line starts below the first line's height plus 16 dp of padding.
        canvas.translate(
                mContentRect.left + startLayoutX,
                mContentRect.top + startLayoutY + ROW_PADDING * getScale() + firstLineLayout.getHeight()
        );
        secondLineLayout.draw(canvas);
        canvas.restore();
    }

    public void setOnClose(Runnable onClose) {
        mOnClose = onClose;
    }

    private Activity getActivity() {
        Context context = getContext();
        // Unwraps the ContextWrapper chain until an Activity is found; returns null if there is
        // none.
        while (context instanceof ContextWrapper) {
            if (context instanceof Activity) {
                return (Activity) context;
            }
            context = ((ContextWrapper) context).getBaseContext();
        }
        return null;
    }

    private void disablePhoneRotate(boolean disable) {
        // With no Activity this does nothing, so the view also works in a non-Activity context.
        if (null == getActivity())
            return;
        if (disable)
            getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LOCKED);
        else
            getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
    }

    /**
     * centerIcon is in px in this view's coordinates; the two design points are in dp and are
     * scaled here.
     */
    public void open(
            Rect centerIcon,
            int displayParentWidth,
            Point designPositionCenter,
            Point designPositionTopLeftText,
            String firstLineText,
            String secondLineText
    ) {
        // A second open while already visible is ignored.
        if (getVisibility() == VISIBLE) return;

        setUpTooltipView();
        disablePhoneRotate(true);

        mIconRect = centerIcon;
        mCenter = new Point((int) (designPositionCenter.x * getScale()), (int) (designPositionCenter.y * getScale()));
        mTextTopLeftAnchorPoint = new Point((int) (designPositionTopLeftText.x * getScale()), (int) (designPositionTopLeftText.y * getScale()));
        mFirstLineText = firstLineText;
        mSecondLineText = secondLineText;

        // The design width is the parent width capped at 400 dp, and the circle is 140% of it. At
        // density 2 with a 1080 px parent: min(1080, 800) = 800, then 1120, so the radius is 560
        // and the circle centre is the icon's top-left plus mCenter.
        int width = Math.min(displayParentWidth, (int) (400 * getScale()));
        mDesignWidth = width;
        width = width * 140 / 100;

        int radius = width / 2;
        int top = mCenter.y + centerIcon.top - radius;
        int left = mCenter.x + centerIcon.left - radius;

        mContentRect = new Rect(
                left,
                top,
                left + width,
                top + width
        );

        setBackgroundColor(Color.TRANSPARENT);
        setVisibility(VISIBLE);
        isInOpenAnimation = true;

        // The old animator is stopped so its listener no longer writes the shared circle fields.
        if (null != mAnimator && mAnimator.isRunning()) {
            mAnimator.cancel();
        }

        // The circle moves from the icon's centre to the content centre, and its radius grows from
        // half the icon width to half the content width.
        PropertyValuesHolder propertyX = PropertyValuesHolder.ofInt(
                PROPERTY_X,
                new Point(mIconRect.centerX(), mIconRect.centerY()).x,
                new Point(mContentRect.centerX(), mContentRect.centerY()).x
        );
        PropertyValuesHolder propertyY = PropertyValuesHolder.ofInt(
                PROPERTY_Y,
                new Point(mIconRect.centerX(), mIconRect.centerY()).y,
                new Point(mContentRect.centerX(), mContentRect.centerY()).y
        );
        PropertyValuesHolder propertyRadius = PropertyValuesHolder.ofInt(
                PROPERTY_RADIUS,
                mIconRect.width() / 2,
                mContentRect.width() / 2
        );

        mAnimator = new ValueAnimator();
        mAnimator.setValues(propertyX, propertyY, propertyRadius);
        mAnimator.setDuration(300);
        mAnimator.setInterpolator(new AccelerateDecelerateInterpolator());
        mAnimator.addUpdateListener(animator -> {
            mCircleCurrentPosition.x = (int) animator.getAnimatedValue(PROPERTY_X);
            mCircleCurrentPosition.y = (int) animator.getAnimatedValue(PROPERTY_Y);
            mRadius = (int) animator.getAnimatedValue(PROPERTY_RADIUS);
            invalidate();
        });
        mAnimator.start();

        for (int i = 0; i < mEmphasisViews.length; i++) {
            ImageView emphasisView = mEmphasisViews[i];
            // Ring 0 grows to 1.3× and ring 1 to 2.0×, each fading from 0 to 0.5 alpha over the
            // same 300 ms.
            float scale = 1.3f + 0.7f * i;

            ValueAnimator scaleXObj = ObjectAnimator.ofFloat(emphasisView, "scaleX", 1f, scale);
            ValueAnimator scaleYObj = ObjectAnimator.ofFloat(mEmphasisViews[i], "scaleY", 1f, scale);
            ValueAnimator alphaObj = ObjectAnimator.ofFloat(mEmphasisViews[i], "alpha", 0f, 0.5f);

            setUpEmphasisAnimator(scaleXObj);
            setUpEmphasisAnimator(scaleYObj);
            setUpEmphasisAnimator(alphaObj);
            alphaObj.setInterpolator(new DecelerateInterpolator(0.8f));

            AnimatorSet set = new AnimatorSet();
            set.playTogether(scaleXObj, scaleYObj, alphaObj);
            set.start();
        }

        // The got-it view is set transparent first, then fades in alongside the circle.
        mGotItView.setAlpha(0);
        ValueAnimator gotItAnimator = ObjectAnimator.ofFloat(mGotItView, "alpha", 0f, 1f);
        gotItAnimator.setDuration(300);
        gotItAnimator.start();

        // Asks for a layout pass so onLayout places the rings and got-it view from the new
        // geometry.
        requestLayout(); // forces onLayout to be called
    }

    private void setUpEmphasisAnimator(ValueAnimator va) {
        va.setInterpolator(linearInterpolator);
        va.setDuration(300);
    }

    public boolean isInReactAreaToClose(Point point) {
        // Distance is taken from the centre of mContentRect, which also gives the radius.
        final double distanceToCenter = Math.hypot(point.x - mContentRect.centerX(), point.y - mContentRect.centerY());
        // Strictly outside the circle counts; with a 1120 px content rect, a point 600 px from the
        // centre returns true and one 560 px away does not.
        return distanceToCenter > mContentRect.width() / 2d;
    }

    public void close() {
        // A close while already hidden is ignored.
        if (getVisibility() == GONE) return;

        isInOpenAnimation = false;
        disablePhoneRotate(false);

        if (null != mAnimator && mAnimator.isRunning()) {
            mAnimator.cancel();
        }

        PropertyValuesHolder propertyX = PropertyValuesHolder.ofInt(
                PROPERTY_X,
                new Point(mContentRect.centerX(), mContentRect.centerY()).x,
                new Point(mIconRect.centerX(), mIconRect.centerY()).x
        );
        PropertyValuesHolder propertyY = PropertyValuesHolder.ofInt(
                PROPERTY_Y,
                new Point(mContentRect.centerX(), mContentRect.centerY()).y,
                new Point(mIconRect.centerX(), mIconRect.centerY()).y
        );
        PropertyValuesHolder propertyRadius = PropertyValuesHolder.ofInt(
                PROPERTY_RADIUS,
                mContentRect.width() / 2,
                mIconRect.width() / 2
        );

        mAnimator = new ValueAnimator();
        mAnimator.setValues(propertyX, propertyY, propertyRadius);
        mAnimator.setDuration(300);
        mAnimator.setInterpolator(new AccelerateDecelerateInterpolator());
        mAnimator.addUpdateListener(animator -> {
            mCircleCurrentPosition.x = (int) animator.getAnimatedValue(PROPERTY_X);
            mCircleCurrentPosition.y = (int) animator.getAnimatedValue(PROPERTY_Y);
            mRadius = (int) animator.getAnimatedValue(PROPERTY_RADIUS);
            invalidate();
        });

        for (int i = 0; i < mEmphasisViews.length; i++) {
            ImageView emphasisView = mEmphasisViews[i];
            // Each ring's scale is restarted from 1 and shrinks to the inverse of its open scale:
            // 1/1.3 ≈ 0.77 for ring 0 and 0.5 for ring 1.
            float scale = 1f / (1.3f + 0.7f * i);

            ValueAnimator scaleXObj = ObjectAnimator.ofFloat(emphasisView, "scaleX", 1f, scale);
            ValueAnimator scaleYObj = ObjectAnimator.ofFloat(mEmphasisViews[i], "scaleY", 1f, scale);
            ValueAnimator alphaObj = ObjectAnimator.ofFloat(mEmphasisViews[i], "alpha", 0.5f, 0f);

            setUpEmphasisAnimator(scaleXObj);
            setUpEmphasisAnimator(scaleYObj);
            setUpEmphasisAnimator(alphaObj);
            alphaObj.setInterpolator(new DecelerateInterpolator(0.8f));

            AnimatorSet set = new AnimatorSet();
            set.playTogether(scaleXObj, scaleYObj, alphaObj);
            set.start();
        }

        // The view is hidden as soon as the shrink starts, and the close callback runs when it
        // ends.
        mAnimator.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animator) {
                setVisibility(GONE);
            }

            @Override
            public void onAnimationEnd(Animator animator) {
                if (mOnClose != null)
                    mOnClose.run();
            }

            @Override
            public void onAnimationCancel(Animator animator) {
                // do nothing
            }

            @Override
            public void onAnimationRepeat(Animator animator) {
                // do nothing
            }
        });
        mAnimator.start();

        // The got-it view fades in 75 ms, a quarter of the circle's time.
        animateAlphaToZeroQuickly(mGotItView);
    }

    private void animateAlphaToZeroQuickly(View view) {
        if (view == null)
            return;
        ValueAnimator animator = ObjectAnimator.ofFloat(view, "alpha", 1f, 0f);
        animator.setDuration(75);
        animator.start();
    }

}
