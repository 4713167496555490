package capture.app.widget;

import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;

import capture.app.util.ImagesUtil;

/**
 * A view to intercept click events which are happening near to a already active EditText.
 * If the click is to be treaded as a event for the EditText it will apply a minimum hit box
 * on the edit text of 96x48 units in dp.
 * If that didn't pass, a check for additional views (which can be passed over)
 * which also have a min hit box of 48x48 units in dp.
 * <p>
 * If it failed all those hit tests the click is eaten and the view is deactivated
 * (where the edit text is losing focus).
 */

public class EditTextCanceller extends View {
	private int minTouchSize, editTextMinHeight, editTextMinWidth;
	private EditText editText;
	private View[] exemptViews;
	/**
	 * Reused buffers so touch handling allocates nothing per event.
	 */
	private int[] viewLocationOnScreen = new int[2];
	private int[] myLocationOnScreen = new int[2];
	private int eventXOnScreen, eventYOnScreen;
	private Rect viewBoundsOnScreen = new Rect();

	public EditTextCanceller(Context context) {
		super(context);
		init(context);
	}

	public EditTextCanceller(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	public EditTextCanceller(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
		init(context);
	}

	public EditTextCanceller(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
		super(context, attrs, defStyleAttr, defStyleRes);
		init(context);
	}

	private void init(Context context) {
		minTouchSize = (int) ImagesUtil.dp2px(context, 48);
		editTextMinHeight = minTouchSize;
		editTextMinWidth = (int) ImagesUtil.dp2px(context, 96);
	}

	public void activateFor(EditText editText, View... exemptViews) {
		this.editText = editText;
		// A null varargs array is replaced with an empty one so the exempt-view loop in
		// onTouchEvent never sees null.
		this.exemptViews = exemptViews == null ? new View[0] : exemptViews;
	}

	public void deactivate() {
		this.editText = null;
		this.exemptViews = null;
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (editText == null) {
			return super.onTouchEvent(event);
		}

		// convert the event position to screen coordinates
		this.getLocationOnScreen(myLocationOnScreen);
		// Both the event and the views are compared in screen coordinates, since the edit text and
		// exempt views may sit in other parents.
		eventXOnScreen = (int) event.getX() + myLocationOnScreen[0];
		eventYOnScreen = (int) event.getY() + myLocationOnScreen[1];

		if (hitTest(editText, editTextMinWidth, editTextMinHeight)) {
			return super.onTouchEvent(event);
		}

		for (View v : exemptViews) {
			if (hitTest(v, minTouchSize, minTouchSize)) {
				return super.onTouchEvent(event);
			}
		}

		// Taking focus here pulls it off the edit text, which is how the click ends editing.
		requestFocusFromTouch();
		// we have to deactivate ourselves or the 'if' above will pass every time (we're doing expanding hit tests)
		deactivate();
		// Returning true consumes the touch so nothing underneath receives it.
		return true;
	}

	/**
	 * Uses the eventX/YOnScreen fields, so onTouchEvent must set them before calling this.
	 */
	private boolean hitTest(View v, int minWidth, int minHeight) {
		v.getLocationOnScreen(viewLocationOnScreen);

		// expand the hit area for the view with specified min bounds.
		int expandWidthBy = Math.max(0, minWidth - v.getWidth());
		// Only grows a view smaller than the minimum, e.g. a 30px high view with a 48px minimum
		// grows by 18px, 9px on each side; larger views keep their own size.
		int expandHeightBy = Math.max(0, minHeight - v.getHeight());

		viewBoundsOnScreen.left = viewLocationOnScreen[0] - expandWidthBy / 2;
		viewBoundsOnScreen.top = viewLocationOnScreen[1] - expandHeightBy / 2;
		viewBoundsOnScreen.right = viewBoundsOnScreen.left + v.getWidth() + expandWidthBy;
		viewBoundsOnScreen.bottom = viewBoundsOnScreen.top + v.getHeight() + expandHeightBy;

		return viewBoundsOnScreen.contains(eventXOnScreen, eventYOnScreen);
	}
}
