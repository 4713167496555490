/*
 * A RecyclerView of user avatars, laid out horizontally unless the "vertical" attribute is set.
 * After each layout it works out how many icons fit across the measured width and passes that to
 * its UserIconAdapter. It then spreads any leftover width evenly into the gaps, and a
 * SpacingDecorator applies that gap between items.
 */
package capture.app.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.view.ViewCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import capture.app.R;
import capture.app.util.ViewUtil;

public class UserIconList extends RecyclerView {
	private final int iconSpacing;
	private final int iconWidth;

	private UserIconAdapter adapter;
	private int actualSpacing;

	public UserIconList(Context context, AttributeSet attrs) {
		super(context, attrs);

		TypedArray typedArray = context.getTheme().obtainStyledAttributes(attrs, R.styleable.UserIconList, 0, 0);
		boolean isVertical;
		try {
			// The spacing defaults to 8dp when the attribute is absent.
			iconSpacing = typedArray.getDimensionPixelSize(R.styleable.UserIconList_icon_spacing, ViewUtil.getPxFromDp(context, 8));
			isVertical = typedArray.getBoolean(R.styleable.UserIconList_vertical, false);
		} finally {
			typedArray.recycle();
		}

		setLayoutManager(new LinearLayoutManager(context, isVertical ? LinearLayoutManager.VERTICAL : LinearLayoutManager.HORIZONTAL, false));
		addItemDecoration(new SpacingDecorator());
		setOverScrollMode(OVER_SCROLL_NEVER);
		iconWidth = getResources().getDimensionPixelSize(R.dimen.icon_width);
		actualSpacing = iconSpacing;
	}

	@Override
	public void setAdapter(@Nullable Adapter adapter) {
		// The adapter must be a UserIconAdapter, and it must be set before the first layout,
		// because onLayout reads it.
		this.adapter = (UserIconAdapter) adapter;
		super.setAdapter(adapter);
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		super.onLayout(changed, l, t, r, b);

		int width = getMeasuredWidth();
		// width = n * iconWidth + (n-1) * iconSpacing
		// width + iconSpacing = n * iconWidth + (n-1) * iconSpacing + iconSpacing = n * (iconWidth + iconSpacing)
		int maxIconCount = (width + iconSpacing) / (iconWidth + iconSpacing);

		if (maxIconCount != adapter.getMaxIconCount()) {
			// In that example the leftover space becomes (300 - 240) / 5 = 12px per gap. With one
			// icon or none, there is no gap to widen, so the configured spacing is kept.
			actualSpacing = maxIconCount > 1 ? (width - iconWidth * maxIconCount) / (maxIconCount - 1) : iconSpacing;
			// Setting the count triggers a rebind, which lays the list out again with the new
			// spacing.
			adapter.setMaxIconCount(maxIconCount);
		}
	}

	private class SpacingDecorator extends ItemDecoration {

		@Override
		public void getItemOffsets(@NonNull Rect outRect, @NonNull View view, @NonNull RecyclerView parent, @NonNull State state) {
			super.getItemOffsets(outRect, view, parent, state);

			int position = parent.getChildAdapterPosition(view);
			boolean ltr = ViewCompat.getLayoutDirection(parent) == ViewCompat.LAYOUT_DIRECTION_LTR;

			// The gap is added as a left offset. In left-to-right layouts, every item except the
			// first gets it. In right-to-left layouts, where position 0 sits at the right, every
			// item except the last gets it.
			if ((position > 0 && ltr) || (position < state.getItemCount() - 1 && !ltr)) {
				outRect.left += actualSpacing;
			}
		}
	}
}
