/*
 * Lays out the comment list together with the new-comment composer. After inflation it finds its
 * child views, then creates the list binder, a snackbar binder and the adapter. The binder pushes
 * items, the composer's text and the composer's visibility through the CommentListView methods,
 * and send clicks hand the raw text back to it. The send button is clickable only while the
 * trimmed text is non-empty, and a colour view scales in or out to show this. The hosting fragment
 * calls onResume and onPause to start and stop the binder's updates.
 */
package capture.app.album.comments;

import android.content.Context;
import android.text.Editable;
import android.util.AttributeSet;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import capture.app.App;
import capture.app.R;
import capture.app.util.SnackbarDelegate;
import capture.app.util.TextWatcherAdapter;
import capture.app.util.ViewUtil;
import capture.app.widget.UserIcon;
import capture.lib.ServiceProvider;
import capture.lib.services.UndoService;
import capture.lib.views.album.comments.CommentBinder;
import capture.lib.views.album.comments.CommentListBinder;
import capture.lib.views.album.comments.CommentListView;
import capture.lib.views.misc.SnackbarBinder;
import capture.lib.views.misc.UserIconView;

import java.util.List;

public class CommentListViewImpl extends LinearLayout implements CommentListView {
	private RecyclerView comments;

	private EditText addComment;
	private View newComment;
	private UserIcon userIcon;
	private View sendButton;
	private View sendColor;

	private SnackbarBinder snackbarBinder;

	private CommentListBinder commentListBinder;
	private CommentListAdapter commentListAdapter;

	public CommentListViewImpl(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();

		newComment = findViewById(R.id.container_new_comment);
		comments = findViewById(R.id.comments);
		userIcon = findViewById(R.id.user_icon);
		addComment = findViewById(R.id.add_comment);
		sendButton = findViewById(R.id.send_button);
		sendButton.setContentDescription("album_slideshow_comment_send");
		sendColor = findViewById(R.id.send_color);

		sendButton.setOnClickListener(v -> {
			// The untrimmed text is passed on, and the binder decides what to do with it.
			commentListBinder.onSendClicked(addComment.getText().toString());
		});
		addComment.setOnFocusChangeListener((view, b) -> ViewUtil.hideKeyboardFrom(CommentListViewImpl.this));
		addComment.addTextChangedListener(new TextWatcherAdapter() {
			@Override
			public void afterTextChanged(Editable s) {
				// Whitespace does not count as text. For example, "  " trims to length 0, which
				// disables send.
				boolean enable = s.toString().trim().length() > 0;
				toggleSend(enable);
			}
		});

		comments.setLayoutManager(new LinearLayoutManager(getContext(), RecyclerView.VERTICAL, false));
		// Touching the list hides the keyboard. Returning false lets the RecyclerView still handle
		// the touch, for example to scroll.
		comments.setOnTouchListener((view, motionEvent) -> {
			ViewUtil.hideKeyboardFrom(view);
			return false;
		});

		ServiceProvider serviceProvider = App.getServiceProvider(this);
		// The binder is created after the child views are found, and the adapter, which needs it,
		// only after that.
		commentListBinder = serviceProvider.createCommentListBinder(this);
		snackbarBinder = serviceProvider.createSnackbarBinder(new SnackbarDelegate(this));

		commentListAdapter = new CommentListAdapter(commentListBinder);
		comments.setAdapter(commentListAdapter);
	}

	private void toggleSend(boolean enable) {
		// Making the button unclickable blocks sends, while the colour view scales to 0 or 1 over
		// 125 ms as the visible cue.
		sendButton.setClickable(enable);
		sendColor.animate()
				.scaleX(enable ? 1 : 0)
				.scaleY(enable ? 1 : 0)
				.setDuration(125L)
				.start();
	}

	public void onResume() {
		commentListBinder.startListeningForUpdates();
		// Re-syncs the send state with whatever text the field holds when the screen returns.
		toggleSend(addComment.getText().toString().trim().length() > 0);
	}

	public void onPause() {
		commentListBinder.stopListeningForUpdates();
		ViewUtil.hideKeyboardFrom(CommentListViewImpl.this);
	}

	@Override
	public UserIconView getAddCommentUserIconView() {
		return userIcon;
	}

	@Override
	public void setItems(List<CommentBinder.ItemViewProps> items) {
		commentListAdapter.setItems(items);
	}

	public void rebindItems() {
		// Rebinds every row from the current list without replacing it.
		commentListAdapter.notifyDataSetChanged();
	}

	@Override
	public void showUndoSnackbar(UndoService.UndoableAction undoableAction, String displayMessage) {
		snackbarBinder.showUndoSnackbar(undoableAction, displayMessage);
	}

	@Override
	public void setAddCommentTextWithFocus(String newCaption, boolean focus) {
		// With focus, the field is filled, focused and fully selected so typing replaces the text,
		// and the keyboard is shown. Without focus, the keyboard is hidden and focus moves to this
		// layout before the text is set.
		if (focus) {
			addComment.setText(newCaption);
			addComment.requestFocus();
			addComment.selectAll();
			ViewUtil.showKeyboard(addComment);
		} else {
			ViewUtil.hideKeyboardFrom(addComment);
			requestFocus();
			addComment.setText(newCaption);
		}
	}

	@Override
	public void setAddCommentVisible(boolean visible) {
		newComment.setVisibility(visible ? View.VISIBLE : View.GONE);
	}

	@Override
	public void ensureNewestCommentVisible() {
		// Skipped on an empty list. Otherwise it scrolls to the last position, for example
		// position 4 of 5 items.
		int itemCount = comments.getAdapter().getItemCount();
		if (itemCount > 0) {
			comments.smoothScrollToPosition(itemCount - 1);
		}
	}

	public CommentListBinder getCommentListBinder() {
		return commentListBinder;
	}
}
