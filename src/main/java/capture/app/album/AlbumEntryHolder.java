/*
 * Holds and binds the views of one full-width album entry: the image, owner row, love and comment
 * bar, preview comment and video info. Clicks and long presses are forwarded to an AlbumItemBinder
 * created from the factory in the constructor, and content comes back in through the FlowItemView
 * setters. Two fixed AlbumEntryHolderInfo snapshots, one for select mode and one for normal mode,
 * are computed once from the screen width. setSelectMode applies one of them at once, and
 * AlbumAnimator reads the resulting view values back through its holder infos and animates between
 * them with setFrom.
 */
package capture.app.album;

import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.MainThread;
import androidx.recyclerview.widget.RecyclerView;

import capture.app.R;
import capture.app.album.comments.CommentViewImpl;
import capture.app.chromecast.ChromecastManager;
import capture.app.util.ViewUtil;
import capture.app.widget.LayoutSuppressibleFrameLayout;
import capture.app.widget.UserIcon;
import capture.lib.media.Image;
import capture.lib.views.album.AlbumItemBinder;
import capture.lib.views.album.AlbumItemBinderFactory;
import capture.lib.views.album.AlbumItemView;
import capture.lib.views.album.comments.CommentView;
import capture.lib.views.misc.UserIconView;

import com.google.common.base.Strings;

class AlbumEntryHolder extends RecyclerView.ViewHolder implements AlbumItemView.FlowItemView {

    /**
     * The image container's height is the screen width divided by this; a 1080 px wide screen
     * gives a 720 px container.
     */
    private static final float aspectRatio = 1.5f;

    private final UserIcon ownerIcon;
    private final TextView ownerName;
    private final TextView loveLabel;
    private final ImageView loveIcon;
    private final LinearLayout commentBar;
    private final TextView commentCountView;
    private final LinearLayout commentSection;
    private final CommentViewImpl commentView;
    private final TextView viewAllComments;
    private final ImageView livePhotoIcon;
    private final ImageView burstPhotoIcon;
    private final AlbumAnimator.AlbumEntryHolderInfo selectModeInfo;
    private final AlbumAnimator.AlbumEntryHolderInfo normalModeInfo;

    private final TextView videoDuration;
    final ImageView image;
    final ImageView overlay;
    final LinearLayout ownerContainer;
    final LinearLayout other;
    final LinearLayout videoInfoContainer;
    final LayoutSuppressibleFrameLayout imageContainer;

    final AlbumItemBinder itemBinder;

    /**
     * Read by AlbumEntryHolderInfo.setFrom to decide which mode a snapshot belongs to.
     */
    private boolean selectMode;
    private final ImageView castingIndicatorOverlay;

    private final int padding;
    /**
     * Full display width in pixels rather than the parent's width; used both for the image height
     * and for the select-mode scale.
     */
    private float imageWidth;

    /**
     * Returns the id of the item the binder currently holds.
     */
    public long getId() {
        return itemBinder.getCurrentItemId();
    }

    boolean isInSelectMode() {
        return selectMode;
    }

    AlbumEntryHolder(LayoutInflater inflater, ViewGroup parent, AlbumItemBinderFactory itemBinderFactory) {
        super(inflater.inflate(R.layout.view_album_entry, parent, false));

        imageContainer = (LayoutSuppressibleFrameLayout) itemView.findViewById(R.id.container_image);
        image = (ImageView) imageContainer.findViewById(R.id.thumb);
        // Returning false leaves the touch unconsumed, so the click and long-click listeners set
        // below still fire after the keyboard is hidden.
        image.setOnTouchListener((v, event) -> {
            ViewUtil.hideKeyboardFrom(v);
            return false;
        });

        overlay = (ImageView) imageContainer.findViewById(R.id.overlay);

        videoDuration = (TextView) imageContainer.findViewById(R.id.thumb_video_duration);
        videoInfoContainer = (LinearLayout) imageContainer.findViewById(R.id.thumb_video_info_container);

        ownerContainer = (LinearLayout) itemView.findViewById(R.id.owner_container);
        ownerIcon = (UserIcon) itemView.findViewById(R.id.owner_icon);
        ownerName = (TextView) itemView.findViewById(R.id.owner_name);

        other = (LinearLayout) itemView.findViewById(R.id.other);

        commentSection = (LinearLayout) itemView.findViewById(R.id.comment_section);
        commentBar = (LinearLayout) itemView.findViewById(R.id.comment_bar);
        commentCountView = (TextView) commentBar.findViewById(R.id.comment_count);
        loveIcon = (ImageView) commentBar.findViewById(R.id.icon_love);
        View loveTouchTarget = commentBar.findViewById(R.id.love_touch_target);
        loveLabel = (TextView) commentBar.findViewById(R.id.love_label);

        livePhotoIcon = (ImageView) itemView.findViewById(R.id.thumb_live_photo_icon);
        burstPhotoIcon = (ImageView) itemView.findViewById(R.id.thumb_burst_photo_icon);

        commentView = (CommentViewImpl) commentSection.findViewById(R.id.comment_view);
        viewAllComments = (TextView) commentSection.findViewById(R.id.view_all_comments);

        itemView.requestFocus();

        // padding and imageWidth must be set before calcStateInfo below, which reads both.
        padding = ViewUtil.getPxFromDp(image.getContext(), 16);
        imageWidth = itemView.getResources().getDisplayMetrics().widthPixels;

        imageContainer.getLayoutParams().height = (int)(imageWidth / aspectRatio);

        selectModeInfo = calcStateInfo(true);
        normalModeInfo = calcStateInfo(false);

        // setFrom reads this binder for icon visibility, so setFrom must not run before this
        // assignment.
        itemBinder = itemBinderFactory.createFlowItemBinder(this);

        image.setOnLongClickListener(v -> itemBinder.wasLongPressed());
        image.setOnClickListener(v -> itemBinder.openSlideshowWasPressed(false));
        commentBar.setOnClickListener(v -> itemBinder.openSlideshowWasPressed(true));
        commentSection.setOnClickListener(v -> itemBinder.openSlideshowWasPressed(true));
        loveTouchTarget.setOnClickListener(v -> itemBinder.loveWasPressed());
        loveLabel.setOnClickListener(ViewUtil.delayed(v -> itemBinder.loveLabelWasPressed()));

        castingIndicatorOverlay = (ImageView)itemView.findViewById(R.id.thumb_casting_indicator);
    }

    /**
     * In select mode the scaled image width is imageWidth minus padding on each side: with 48 px
     * padding on a 1080 px screen, scale is 1 - 96/1080 ≈ 0.911 and imageTY is 0.5 * 48 / 1.5 = 16
     * px, with text and the other section at alpha 0 and other 1 px high. Normal mode is unscaled,
     * fully opaque and WRAP_CONTENT.
     */
    private AlbumAnimator.AlbumEntryHolderInfo calcStateInfo(boolean select) {
        if (select) {
            float imageS = 1F - 2F * padding / imageWidth;
            float imageTY = 0.5F * padding / aspectRatio;
            return new AlbumAnimator.AlbumEntryHolderInfo(true, imageS, imageTY, 0F, 0F, 1);
        }
        return new AlbumAnimator.AlbumEntryHolderInfo(false, 1F, 0F, 1F, 1F, ViewGroup.LayoutParams.WRAP_CONTENT);
    }

    /**
     * Applies a snapshot instantly; AlbumAnimator calls it with the pre state at animation start
     * and the post state at the end. other's scaleY follows otherA, so alpha 0 also flattens the
     * section.
     */
    void setFrom(AlbumAnimator.AlbumEntryHolderInfo info) {
        imageContainer.setScaleX(info.imageSX);
        imageContainer.setScaleY(info.imageSY);
        imageContainer.setTranslationY(info.imageTY);
        ownerContainer.setAlpha(info.authorA);
        overlay.setAlpha(info.overlayA);
        other.setAlpha(info.otherA);
        other.setScaleY(info.otherA);
        other.getLayoutParams().height = info.otherH;
        videoInfoContainer.setAlpha(info.videoA);

        // Select mode always hides the live and burst icons; in normal mode they follow the binder
        // only while it is bound, and an unbound binder leaves them as they were.
        if (info.select) {
            setLiveIconVisible(false);
            setBurstIconVisible(false);
        } else if (!itemBinder.isUnbound()) {
            setLiveIconVisible(itemBinder.isConsideredLivePhoto());
            setBurstIconVisible(itemBinder.isConsideredBurstPhoto());
        }
    }

    public void bind(long id) {
        // Shows the casting overlay only when this id equals the file id currently being cast.
        if(ChromecastManager.getSharedInstance().getCastFileId() == id){
            ViewUtil.setVisible(castingIndicatorOverlay, true);
        }else{
            ViewUtil.setVisible(castingIndicatorOverlay, false);
        }
    }

    @MainThread
    @Override
    public void setSelectMode(boolean inSelectMode) {
        // The flag is set before the views change, so a holder info taken afterwards records both
        // the new mode and its view values.
        selectMode = inSelectMode;
        if (inSelectMode) {
            setFrom(selectModeInfo);
        } else {
            setFrom(normalModeInfo);
        }
    }

    @MainThread
    @Override
    public void setImage(Image image) {
        // @MainThread is only checked by tools, so this makes an off-thread call fail at runtime
        // before it touches any view.
        if (Looper.myLooper() != Looper.getMainLooper()) {
            throw new RuntimeException("setImage called from non-UI thread!");
        }

        imageContainer.suppressLayout(true);
        ViewUtil.setImage(this.image, image);
        imageContainer.suppressLayout(false);
    }

    @MainThread
    @Override
    public void setImageContentDescription(String description) {
        image.setContentDescription(description);
    }

    @Override
    public void setOwnerVisible(boolean isVisible) {
        ownerContainer.setVisibility(isVisible ? View.VISIBLE : View.GONE);
    }

    @Override
    public void setOwnerName(String ownerName) {
        this.ownerName.setText(ownerName);
    }

    @Override
    public UserIconView getOwnerIconView() {
        return ownerIcon;
    }

    @MainThread
    @Override
    public void setLoveLabel(String loveLabel) {
        this.loveLabel.setText(loveLabel);
    }

    @MainThread
    @Override
    public void setLovedByMe(boolean isLovedByMe, boolean enableAnimation) {
        loveIcon.setSelected(isLovedByMe);
    }

    @MainThread
    @Override
    public void setLoveLabelVisible(boolean isVisible) {
        ViewUtil.setVisible(loveLabel, isVisible);
    }

    @MainThread
    @Override
    public void setLiveIconVisible(boolean isVisible) {
        ViewUtil.setVisible(livePhotoIcon, isVisible);
    }

    @MainThread
    @Override
    public void setBurstIconVisible(boolean isVisible) {
        ViewUtil.setVisible(burstPhotoIcon, isVisible);
    }

    @MainThread
    @Override
    public void setVideoDuration(String videoDurationString) {
        // A null or empty duration hides the whole video info container and leaves the old text in
        // place.
        if (!Strings.isNullOrEmpty(videoDurationString)) {
            videoDuration.setText(videoDurationString);
            videoInfoContainer.setVisibility(View.VISIBLE);
        } else {
            videoInfoContainer.setVisibility(View.GONE);
        }
    }

    @MainThread
    @Override
    public void setCommentCountText(String text) {
        commentCountView.setText(text);
    }

    @MainThread
    @Override
    public void setViewAllCommentsText(String text) {
        // Null or empty text hides the view-all link without clearing its previous text.
        if (!Strings.isNullOrEmpty(text)) {
            viewAllComments.setVisibility(View.VISIBLE);
            viewAllComments.setText(text);
        } else {
            viewAllComments.setVisibility(View.GONE);
        }
    }

    @MainThread
    @Override
    public void setCommentAndLoveBarVisible(boolean isVisible) {
        commentBar.setVisibility(isVisible ? View.VISIBLE : View.GONE);
    }

    @MainThread
    @Override
    public void setPreviewCommentVisible(boolean isVisible) {
        commentSection.setVisibility(isVisible ? View.VISIBLE : View.GONE);
    }

    @Override
    public CommentView getPreviewCommentView() {
        return commentView;
    }
}
