/*
 * Button whose background is a blurred, rounded snapshot of the screen behind it, with a lighter
 * version shown while pressed. The constructors stash and remove the theme background, and a stage
 * field then drives drawing. Nothing is drawn until reblur sets UNINITIALIZED; the next onDraw
 * then schedules createBlurredBackground. That method snapshots the nearest story_header ancestor
 * or the root, crops the button's area, blurs it with RenderScript, builds a StateListDrawable and
 * marks the blur ready so later draws go to Button. setBlurEnabled rebuilds the background with a
 * transparent base instead of the screenshot.
 */
package no.zenvefen.android.safestorage;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PorterDuff;
import android.graphics.RectF;
import android.graphics.Region;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.StateListDrawable;
import android.os.Build;
import android.os.Handler;
import android.renderscript.Allocation;
import android.renderscript.Element;
import android.renderscript.RenderScript;
import android.renderscript.ScriptIntrinsicBlur;
import android.util.AttributeSet;
import android.util.Log;
import android.util.StateSet;
import android.view.View;
import android.view.ViewParent;
import android.widget.Button;

import com.comoyo.capture.R;

public class BlurredButton extends Button {

    private static final String TAG = "BlurredButton";

    boolean mBlurEnabled;
    Drawable mKeptBackground;
    private enum Stage {INVISIBLE, UNINITIALIZED, CREATING_BLUR, BLUR_READY}
    /**
     * Starting as INVISIBLE means onDraw draws neither text nor background until reblur is called,
     * or setBlurEnabled is called with a changed value.
     */
    Stage mStage = Stage.INVISIBLE;

    public BlurredButton(Context context) {
        super(context);
        mBlurEnabled = true;
        init();
    }

    public BlurredButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        mBlurEnabled = true;
        init();
    }

    public BlurredButton(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        mBlurEnabled = true;
        init();
    }

    public void reblur() {
        mStage = Stage.UNINITIALIZED;
        // With no background and onDraw drawing nothing, the button leaves itself out of the
        // screenshot taken in createBlurredBackground.
        setBackgroundDrawable(null);
        invalidate();
    }

    private void init() {
        mKeptBackground = getBackground();
        // Hide the background until a blurred one is created
        setBackgroundDrawable(null);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (mStage == Stage.BLUR_READY)
            super.onDraw(canvas);
        else if (mStage == Stage.UNINITIALIZED) {
            // Set before posting so that further onDraw calls while waiting do not post another
            // blur.
            mStage = Stage.CREATING_BLUR;
            // Do blur on next handler tick
            new Handler().post(new Runnable() {
                @Override
                public void run() {
                    createBlurredBackground();
                }
            });
        }
    }

    private void createBlurredBackground() {

        // Only a warning; the background is still rebuilt and replaced.
        if (getBackground() != null)
            Log.w(TAG, "Aborting second blur");

        // A zero width or height makes Bitmap.createBitmap throw, so this needs a button that has
        // been laid out.
        int w = getWidth();
        int h = getHeight();

        Bitmap source;

        if (mBlurEnabled) {
            // Grab a screenshot
            View view = getRootishView(this);
            if (view == null)
                view = getRootView();
            source = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(source);
            view.draw(canvas);

            // Calculate where the button is in the big screenshot
            int locationInRoot[] = new int[2];
            view.getLocationInWindow(locationInRoot);
            int locationInMe[] = new int[2];
            getLocationInWindow(locationInMe);
            // Offset of the button inside the snapshot: with the snapshot at (0,100) and the
            // button at (40,300) in the window, the crop starts at (40,200) and is w by h. A crop
            // reaching past the snapshot throws.
            source = Bitmap.createBitmap(source, locationInMe[0] - locationInRoot[0], locationInMe[1] - locationInRoot[1], w, h);
            // Blur the part of the screenshot we need
            source = getBlur(getContext(), source, 20f);
        }
        else {
            // With blur off the base is fully transparent, leaving only the outline and the
            // pressed fill.
            source = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(source);
            canvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);
        }

        // Path to clip to a rounded rectangle
        Path path = new Path();
        float density = getContext().getResources().getDisplayMetrics().density;
        // 5 dp in pixels, for example 10 px at density 2.
        float cornerRadius = 5 * density;

        RectF rect = new RectF(0, 0, w, h);
        path.addRoundRect(rect, cornerRadius, cornerRadius, Path.Direction.CW);

        // Unpressed bitmap - blurred screenshot clipped to rounded rectangle
        Bitmap unpressed = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(unpressed);
        canvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);
        canvas.clipPath(path);
        canvas.drawBitmap(source,  0, 0, new Paint());

        // Pressed bitmap starts as a copy of the clipped screenshot and gets a semi-transparent white fill;
        // the unpressed bitmap gets a rounded outline

        // Pressed bitmap
        Bitmap pressed = unpressed.copy(unpressed.getConfig(), true /*is mutable*/);

        Paint paint = new Paint();
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(0.5f*density);
        paint.setColor(Color.WHITE);
        paint.setFlags(Paint.ANTI_ALIAS_FLAG);

        // Resets the clip from the rounded path to the full rectangle so the outline stroke along
        // the edges is not cut off.
        canvas.clipRect(rect, Region.Op.REPLACE);
        canvas.drawRoundRect(rect, cornerRadius, cornerRadius, paint);

        // Rounded rectangle fill on the pressed bitmap
        canvas = new Canvas(pressed);
        paint = new Paint();
        paint.setStyle(Paint.Style.FILL_AND_STROKE);
        paint.setStrokeWidth(0.5f * density);
        paint.setColor(Color.argb(196, 255, 255, 255)); // Differentiates Pressed and non-pressed versions
        paint.setFlags(Paint.ANTI_ALIAS_FLAG);

        canvas.drawRoundRect(rect, cornerRadius, cornerRadius, paint);

        // StateListDrawable uses the first matching entry, so a disabled button shows the
        // unpressed image even when pressed.
        StateListDrawable background = new StateListDrawable();

        // Set the background
        background.addState(new int[]{-android.R.attr.state_enabled}, new BitmapDrawable(getContext().getResources(), unpressed));
        background.addState(new int[]{android.R.attr.state_pressed}, new BitmapDrawable(getContext().getResources(), pressed));
        background.addState(StateSet.WILD_CARD, new BitmapDrawable(getContext().getResources(), unpressed));

        setBackgroundDrawable(background);

        // Marked ready before invalidate so the next onDraw calls Button's own drawing with the
        // new background.
        mStage = Stage.BLUR_READY;

        invalidate();
    }

    private View getRootishView(View view) {
        ViewParent parent = view.getParent();
        if (parent instanceof View) {
            View actualParent = (View) parent;
            if (actualParent.getId() == R.id.story_header)
                return actualParent;
            return getRootishView(actualParent);
        } else
            return null;
    }

    @SuppressLint("NewApi")
    public static Bitmap getBlur(Context context, Bitmap src, float radius) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            RenderScript rs = RenderScript.create(context);
            final ScriptIntrinsicBlur blurScript = ScriptIntrinsicBlur.create(rs, Element.U8_4(rs));
            final Allocation tmpIn = Allocation.createFromBitmap(rs, src, Allocation.MipmapControl.MIPMAP_NONE, Allocation.USAGE_GRAPHICS_TEXTURE);
            blurScript.setInput(tmpIn);
            Allocation tmpOut = Allocation.createTyped(rs, tmpIn.getType());
            blurScript.setRadius(radius);
            blurScript.forEach(tmpOut);
            tmpOut.copyTo(src);
            tmpIn.destroy();
            tmpOut.destroy();
            blurScript.destroy();
            rs.destroy();
        }
        return src;
    }

    /**
     * Only a change triggers reblur, so calling this with the current value leaves an INVISIBLE
     * button undrawn.
     */
    public void setBlurEnabled(boolean enabled) {
        if (mBlurEnabled != enabled) {
            mBlurEnabled = enabled;
            reblur();
        }
    }

}
