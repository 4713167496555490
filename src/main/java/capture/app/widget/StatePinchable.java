/*
 * Callbacks for pinch gestures, with checks whether each pinch applies.
 */
package capture.app.widget;

public interface StatePinchable {
  void pinchIn();
  void pinchOut(float x, float y);
  boolean canPinchIn();
  boolean canPinchOut();
}
