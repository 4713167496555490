/*
 * A RecyclerView smooth scroller that scrolls a target item until its top lines up with the top of
 * the list.
 */
package capture.app.widget;

import android.content.Context;
import android.graphics.PointF;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.LinearSmoothScroller;

public class TopSmoothScroller extends LinearSmoothScroller {
	private LinearLayoutManager layoutManager;

	public TopSmoothScroller(@NonNull LinearLayoutManager layoutManager,	@NonNull Context context) {
		super(context);
		this.layoutManager = layoutManager;
	}

	/**
	 * The scroll direction is left to the LinearLayoutManager, which knows the orientation and
	 * whether the layout is reversed.
	 */
	@Nullable
	@Override
	public PointF computeScrollVectorForPosition(int targetPosition) {
		return layoutManager.computeScrollVectorForPosition(targetPosition);
	}

	/**
	 * Snapping to the start makes the target stop at the top edge instead of the nearest visible
	 * edge.
	 */
	@Override
	protected int getVerticalSnapPreference() {
		return SNAP_TO_START;
	}
}
