/*
 * Displays one comment row: the owner's icon and the comment text rendered from HTML. A tap goes
 * to the binder's onSingleClick and a long press to onMoreClicked. The adapter supplies the binder
 * through setBinder before calling bind, and bind hands the props to that binder.
 */
package capture.app.album.comments;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.text.Spanned;
import android.util.AttributeSet;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.text.HtmlCompat;

import capture.app.R;
import capture.app.util.ViewUtil;
import capture.app.widget.UserIcon;
import capture.lib.views.album.comments.CommentBinder;
import capture.lib.views.album.comments.CommentView;
import capture.lib.views.misc.UserIconView;

public class CommentViewImpl extends RelativeLayout implements CommentView {

	private CommentBinder itemBinder;

	private UserIcon userIcon;
	private TextView text;

	public CommentViewImpl(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();
		userIcon = findViewById(R.id.user_icon);
		text = findViewById(R.id.comment_text);
		// Both listeners read itemBinder when the event fires, so setBinder must be called before
		// the row can be clicked.
		setOnClickListener(v -> itemBinder.onSingleClick());
		setOnLongClickListener(v -> {
			itemBinder.onMoreClicked();
			// Returning true consumes the long press, so no click is delivered after it.
			return true;
		});

	}

	public void bind(CommentBinder.ItemViewProps props) {
		itemBinder.bind(props);
		text.setContentDescription("album_slideshow_comment_text");
	}

	@Override
	public void setBinder(CommentBinder commentBinder) {
		this.itemBinder = commentBinder;
	}

	@Override
	public UserIconView getCommentOwnerIconView() {
		return userIcon;
	}

	@Override
	public void setCommentText(String comment) {
		ViewUtil.setTextFromHtml(text, comment);
	}

	@Override
	public void populateClipBoard(String comment) {
		// Converts the HTML comment to plain text in compact mode, so markup is not copied to the
		// clipboard.
		Spanned spanned = HtmlCompat.fromHtml(comment, HtmlCompat.FROM_HTML_MODE_COMPACT);
		ClipboardManager clipboardManager = (ClipboardManager) getContext().getSystemService(Context.CLIPBOARD_SERVICE);
		ClipData clip = ClipData.newPlainText("", spanned.toString());
		// getSystemService may return null, in which case nothing is copied.
		if (clipboardManager != null) {
			clipboardManager.setPrimaryClip(clip);
		}
	}
}
