/*
 * View side of a pinch: it takes scale, offset, aspect ratio and alpha, and reports its unpinched
 * aspect ratio.
 */
package capture.app.widget.pinch;

public interface Pinchable {
    /**
     * @param pinchScale the scale to apply
     */
    void applyPinch(float pinchScale, float offsetX, float offsetY, float pinchedAspectRatio);
    void cancelPinch();
    float getUnpinchedAspectRatio();
    void setAlpha(float alpha);
    void setPinchListener(final PinchListener listener);
}
