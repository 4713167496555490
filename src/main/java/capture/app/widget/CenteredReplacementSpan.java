/*
 * A text span that replaces its characters with a drawable. It reserves the drawable's bounds
 * width and draws it centred on the line's font height.
 */
package capture.app.widget;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.text.style.ReplacementSpan;

public class CenteredReplacementSpan extends ReplacementSpan {
    private int iconSize;
    private final Drawable icon;

    public CenteredReplacementSpan(Drawable icon) {
        this.icon = icon;
        // The bounds must be set before the span is built. draw also uses this width as the icon's
        // height, so centring fits square bounds.
        this.iconSize = icon.getBounds().width();
    }

    @Override
    public int getSize(Paint paint, CharSequence text, int start, int end, Paint.FontMetricsInt fm) {
        return icon.getBounds().width();
    }

    @Override
    public void draw(Canvas canvas, CharSequence text, int start, int end, float x, int top, int y, int bottom, Paint paint) {
        canvas.save();
        Paint.FontMetricsInt metrics = paint.getFontMetricsInt();
        int shift = (metrics.bottom - metrics.top) / 2;
        // getSize leaves the font metrics alone, so the line height stays the text's. With bottom
        // 100, metrics from -30 to 8 and size 24, the shift is 19 and y is 100 - 19 - 12 = 69.
        canvas.translate(x, (bottom - shift) - iconSize / 2);
        icon.draw(canvas);
        canvas.restore();
    }
}
