/*
 * Header row holder for a sectioned gallery list that serves as the view side of a
 * GalleryHeaderBinder. The factory builds the binder around this holder, and bindDay/bindMonth
 * pass group data to it. The binder then sends text, location and selection state back through the
 * GalleryHeaderView setters. The holder keeps the section and item index of its last binding so
 * that callers can read where it sits.
 */
package capture.app.widget;

import android.view.View;
import android.widget.TextView;

import capture.app.R;
import capture.app.util.ViewUtil;
import capture.app.widget.sectioned.AbstractSectionedAdapter;
import capture.lib.state.derived.FileGrouping;
import capture.lib.views.photos.GalleryBinderFactory;
import capture.lib.views.photos.GalleryHeaderBinder;
import capture.lib.views.photos.GalleryHeaderView;

public class DateHeaderHolder extends AbstractSectionedAdapter.HeaderHolder implements GalleryHeaderView {
	private final GalleryHeaderBinder binder;
	private final TextView monthTextView;
	private final TextView locationTextView;
	private final View selectionOverlay;
	private int itemIndex;
	private int section;

	public DateHeaderHolder(final View itemView, GalleryBinderFactory factory) {
		super(itemView);
		monthTextView = itemView.findViewById(R.id.month_text);
		locationTextView = itemView.findViewById(R.id.location_text);
		selectionOverlay = itemView.findViewById(R.id.overlay_selected);
		binder = factory.createHeaderBinder(this);
		// Taps on the selection overlay go to the binder instead of being handled in this holder.
		selectionOverlay.setOnClickListener(v -> binder.onClick());
	}

	public void bindDay(FileGrouping.Group timeLocationNode, int section, int position) {
		this.section = section;
		itemIndex = position;
		binder.bindDay(timeLocationNode, position);
	}

	public void bindMonth(FileGrouping.Group timeLocationNode, int section) {
		this.section = section;
		// A month header has no row position of its own, so the index is reset to 0. This also
		// clears any position left by an earlier bindDay call on this holder.
		this.itemIndex = 0;
		binder.bindMonth(timeLocationNode);
	}

	public int getSection() {
		return section;
	}

	public int getItemIndex() {
		return itemIndex;
	}

	@Override
	public void setText(String text) {
		monthTextView.setText(text);
	}

	@Override
	public void setLocationText(String text) {
		TextView locationText = locationTextView;
		locationText.setText(text);
	}

	@Override
	public void setCheckable(boolean checkable) {
		// The overlay is both the selection marker and the click target, so hiding it also hides
		// the place to tap.
		ViewUtil.setVisible(selectionOverlay, checkable);
	}

	@Override
	public void setChecked(boolean checked) {
		selectionOverlay.setActivated(checked);
	}
}
