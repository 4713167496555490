/*
 * Adapter for the comment list. Each row is inflated as a CommentViewImpl and receives its own
 * CommentBinder from the list binder once, at creation. Recycled rows are then rebound with the
 * props at their new position. Items are replaced wholesale and keyed by comment id.
 */
package capture.app.album.comments;

import android.view.LayoutInflater;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import capture.app.R;
import capture.lib.views.album.comments.CommentBinder;
import capture.lib.views.album.comments.CommentListBinder;

import java.util.ArrayList;
import java.util.List;

class CommentListAdapter extends RecyclerView.Adapter<CommentListAdapter.CommentHolder> {

	private final CommentListBinder commentListBinder;
	private List<CommentBinder.ItemViewProps> items = new ArrayList<>();

	CommentListAdapter(CommentListBinder commentListBinder) {
		// Stable ids must be enabled before the adapter is attached to a RecyclerView;
		// RecyclerView throws if this changes while observers are registered.
		super.setHasStableIds(true);
		this.commentListBinder = commentListBinder;
	}

	@Override
	public CommentHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		LayoutInflater inflater = LayoutInflater.from(parent.getContext());
		// The cast requires view_comment's root element to be a CommentViewImpl.
		CommentViewImpl commentView = (CommentViewImpl) inflater.inflate(R.layout.view_comment, parent, false);
		// The binder belongs to the view and follows it through recycling; onBindViewHolder only
		// passes new props to it.
		commentView.setBinder(commentListBinder.createCommentBinder(commentView));
		return new CommentHolder(commentView);
	}

	@Override
	public void onBindViewHolder(CommentHolder holder, int position) {
		holder.itemView.bind(items.get(position));
	}

	@Override
	public int getItemCount() {
		return items.size();
	}

	@Override
	public long getItemId(int position) {
		return items.get(position).getId();
	}

	public void setItems(List<CommentBinder.ItemViewProps> comments) {
		// The list is held by reference, and notifyDataSetChanged rebinds every visible row.
		items = comments;
		notifyDataSetChanged();
	}

	class CommentHolder extends RecyclerView.ViewHolder {
		/**
		 * Keeps the row view with its concrete type, so binding needs no cast of the base
		 * itemView.
		 */
		final CommentViewImpl itemView;

		CommentHolder(CommentViewImpl itemView) {
			super(itemView);
			this.itemView = itemView;
		}
	}
}
