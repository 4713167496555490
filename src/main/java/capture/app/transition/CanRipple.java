package capture.app.transition;

/**
 * Styles that apply state to trigger ripple
 */
public interface CanRipple {
    /**
     * Set before the transition runs so the animator creation can decide whether to flash the
     * ripple.
     */
    void setDoRipple(boolean doRipple);
}
