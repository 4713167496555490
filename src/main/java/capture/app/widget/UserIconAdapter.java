/*
 * Feeds a row of user avatars to a RecyclerView, showing at most maxIconCount items. When there
 * are more users than slots, the last slot becomes a "+N" overflow badge instead of a user. Each
 * holder creates a binder from the shared factory, and onBindViewHolder binds it either to a
 * UserObject or to the overflow text. setUsers and setMaxIconCount trigger a full refresh only
 * when the value actually changes.
 */
package capture.app.widget;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import capture.app.R;
import capture.lib.objectstore.objects.UserObject;
import capture.lib.util.Identifiable;
import capture.lib.views.misc.UserIconBinder;
import capture.lib.views.misc.UserIconBinderFactory;

import com.google.common.collect.ImmutableList;

import java.util.List;

public class UserIconAdapter extends RecyclerView.Adapter<UserIconAdapter.Holder> {
	private static final int TYPE_NORMAL = 1;
	private static final int TYPE_COUNT = 2;

	private final LayoutInflater inflater;
	private final UserIconBinderFactory iconBinderFactory;

	private List<? extends Identifiable> users;
	private int maxIconCount = 8;

	public UserIconAdapter(Context context, UserIconBinderFactory iconBinderFactory) {
		// Stable ids come from each item's getId, so two items with the same id would clash.
		setHasStableIds(true);

		inflater = LayoutInflater.from(context);
		this.iconBinderFactory = iconBinderFactory;
		users = ImmutableList.of();
	}

	public void setUsers(List<? extends Identifiable> users) {
		// The check compares references, so changing the contents of the same list instance does
		// not refresh the view.
		if (this.users == users) {
			return;
		}

		this.users = users;
		notifyDataSetChanged();
	}

	@Override
	public long getItemId(int position) {
		return users.get(position).getId();
	}

	@Override
	public int getItemViewType(int position) {
		// The badge takes the last visible slot only when there are more users than slots; exactly
		// maxIconCount users all show as icons.
		if (position == maxIconCount - 1 && users.size() > maxIconCount) {
			return TYPE_COUNT;
		} else {
			return TYPE_NORMAL;
		}
	}

	@Override
	public Holder onCreateViewHolder(ViewGroup parent, int viewType) {
		View rootView = inflater.inflate(R.layout.view_holder_userlist_icon, parent, false);
		return new Holder(rootView, iconBinderFactory);
	}

	@Override
	public void onBindViewHolder(Holder vh, int position) {
		if (getItemViewType(position) == TYPE_COUNT) {
			// With 12 users and 8 slots, positions 0 to 6 show users and position 7 shows "+5",
			// which is 12 - 8 + 1 because the badge replaces one user. The number is capped at 99.
			int overflowCount = Math.min(99, users.size() - maxIconCount + 1);
			String text = "+" + overflowCount;
			vh.iconBinder.bindOverflowCount(text);
		} else {
			// Non-overflow items must be UserObject instances, or this cast fails.
			UserObject user = (UserObject) users.get(position);
			vh.iconBinder.bindUser(user);
		}
	}

	@Override
	public int getItemCount() {
		// The item count is the smaller of the user count and the slot count, so surplus users
		// never get their own view.
		return users == null ? 0 : Math.min(users.size(), maxIconCount);
	}

	void setMaxIconCount(int maxIconCount) {
		if (maxIconCount != this.maxIconCount) {
			this.maxIconCount = maxIconCount;
			notifyDataSetChanged();
		}
	}

	int getMaxIconCount() {
		return maxIconCount;
	}

	static class Holder extends RecyclerView.ViewHolder {
		private final UserIcon icon;
		private final UserIconBinder iconBinder;

		/**
		 * Each holder gets its own binder for its icon view.
		 */
		Holder(View parent, UserIconBinderFactory iconBinderFactory) {
			super(parent);
			icon = parent.findViewById(R.id.user_icon);
			iconBinder = iconBinderFactory.createUserIconBinder(icon);
		}
	}
}
