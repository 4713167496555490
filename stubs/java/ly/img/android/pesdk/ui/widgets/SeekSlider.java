// Stand-in for the editor SDK's missing ui.widgets.SeekSlider: a horizontal slider over min..max that
// snaps to its snap value when dragged near it and shows its value in a tooltip while dragged; drawn as
// a line with a thumb.
package ly.img.android.pesdk.ui.widgets;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import kotlin.jvm.functions.Function1;

/**
 * A horizontal slider that maps a touch's x between the paddings onto min..max, clamps the value
 * to that range, snaps to the snap value when within 2% of the range, and draws a dim full line, a
 * bright line from the clamped neutral point to the value, and a thumb. A tooltip opens on touch
 * down only when a label maker is set; the listener hears every down and move, but a release or
 * cancel gets only the thumb-release call.
 */
public class SeekSlider extends View {

    /** Told about value changes and the release of the thumb. */
    public interface OnSeekBarChangeListener {
        void onOnSeekBarValueChange(SeekSlider slider, float value);

        void onOnSeekBarThumbLeaved(SeekSlider slider, float value);
    }

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private float min = 0f;
    private float max = 1f;
    private float value = 0f;
    private Float snapValue = null;
    private float neutralStartPoint = 0f;
    private Function1<Float, String> toolTipLabelMaker;
    private OnSeekBarChangeListener listener;
    private ImgLyTooltip tooltip;

    public SeekSlider(Context context) {
        this(context, null);
    }

    public SeekSlider(Context context, AttributeSet attrs) {
        super(context, attrs);
        paint.setColor(Color.WHITE);
        paint.setStrokeWidth(2 * getResources().getDisplayMetrics().density);
    }

    public float getMin() {
        return min;
    }

    public void setMin(float min) {
        this.min = min;
        invalidate();
    }

    public float getMax() {
        return max;
    }

    public void setMax(float max) {
        this.max = max;
        invalidate();
    }

    /** Sets the range at once. */
    public void setAbsoluteMinMaxValue(float min, float max) {
        this.min = min;
        this.max = max;
        invalidate();
    }

    public float getValue() {
        return value;
    }

    public void setValue(float value) {
        this.value = Math.max(min, Math.min(max, value));
        invalidate();
    }

    public Float getSnapValue() {
        return snapValue;
    }

    public void setSnapValue(Float snapValue) {
        this.snapValue = snapValue;
    }

    public float getNeutralStartPoint() {
        return neutralStartPoint;
    }

    /** The value the filled part of the line starts at. */
    public void setNeutralStartPoint(float neutralStartPoint) {
        this.neutralStartPoint = neutralStartPoint;
        invalidate();
    }

    public Function1<Float, String> getToolTipLabelMaker() {
        return toolTipLabelMaker;
    }

    public void setToolTipLabelMaker(Function1<Float, String> toolTipLabelMaker) {
        this.toolTipLabelMaker = toolTipLabelMaker;
    }

    public void setOnSeekBarChangeListener(OnSeekBarChangeListener listener) {
        this.listener = listener;
    }

    private float xOf(float value) {
        float width = getWidth() - getPaddingLeft() - getPaddingRight();
        return getPaddingLeft() + (max > min ? (value - min) / (max - min) : 0f) * width;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float y = getHeight() / 2f;
        paint.setAlpha(100);
        canvas.drawLine(xOf(min), y, xOf(max), y, paint);
        paint.setAlpha(255);
        canvas.drawLine(xOf(Math.max(min, Math.min(max, neutralStartPoint))), y, xOf(value), y, paint);
        canvas.drawCircle(xOf(value), y, getHeight() / 4f, paint);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        float width = getWidth() - getPaddingLeft() - getPaddingRight();
        if (width <= 0) {
            return false;
        }
        float newValue = min + (max - min) * Math.max(0f, Math.min(1f, (event.getX() - getPaddingLeft()) / width));
        if (snapValue != null && Math.abs(newValue - snapValue) < (max - min) * 0.02f) {
            newValue = snapValue;
        }
        setValue(newValue);
        String label = toolTipLabelMaker != null ? toolTipLabelMaker.invoke(value) : null;
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                if (label != null) {
                    tooltip = ImgLyTooltip.showIn(this, label);
                }
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (tooltip != null) {
                    tooltip.remove();
                    tooltip = null;
                }
                if (listener != null) {
                    listener.onOnSeekBarThumbLeaved(this, value);
                }
                return true;
            default:
                if (tooltip != null && label != null) {
                    tooltip.setText(label);
                    tooltip.updatePos(xOf(value), 0f);
                }
        }
        if (listener != null) {
            listener.onOnSeekBarValueChange(this, value);
        }
        return true;
    }
}
