/*
 * One cell of the album grid. It looks up its thumbnail, comment, reaction, live, burst, selection
 * and casting views, forwards taps to an AlbumItemBinder built by the factory, and implements the
 * GridItemView setters that binder calls to fill the cell. Visual states are GridEntryHolderInfo
 * values holding a thumbnail scale and several alphas, and setFrom applies them. Three states,
 * normal, selected and unselected, are computed once in the constructor. selectMode is set from
 * outside and decides whether setSelectionOverlayVisible keeps the select background or resets to
 * the normal state. The Video subclass inflates its own layout with a duration box, which it also
 * scales and fades.
 */
package capture.app.album;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import capture.app.R;
import capture.app.chromecast.ChromecastManager;
import capture.app.util.ViewUtil;
import capture.app.widget.LayoutSuppressibleLayout;
import capture.lib.media.Image;
import capture.lib.views.album.AlbumItemBinder;
import capture.lib.views.album.AlbumItemBinderFactory;
import capture.lib.views.album.AlbumItemView;

class GridEntryHolder extends RecyclerView.ViewHolder implements AlbumItemView.GridItemView {

  final ImageView thumb;
  final ImageView livePhotoIcon;
  final ImageView burstPhotoIcon;
  private final ImageView selectOverlay;
  final View comment;
  final TextView commentCount;
  final View reaction;
  final TextView reactionCount;
  private final Drawable unSelectedIcon;
  private final Drawable selectedIcon;
  private final int normalModeBackgroundColor;
  private final int selectModeBackgroundColor;
  private final AlbumAnimator.GridEntryHolderInfo normalModeInfo;
  private boolean selectMode;
  private final AlbumAnimator.GridEntryHolderInfo unselectedModeInfo;
  private final AlbumAnimator.GridEntryHolderInfo selectedModeInfo;
  /**
   * Assigned last in the constructor, after the click listeners are registered; the listeners read
   * it only when a tap happens.
   */
  final AlbumItemBinder itemBinder;
  private final ImageView castingIndicatorOverlay;
  /**
   * Full display width in pixels, used as the base of the selected-state shrink, not the cell
   * width.
   */
  private float imageWidth;
  private final int  padding;

  GridEntryHolder(LayoutInflater inflater, ViewGroup parent, AlbumItemBinderFactory factory) {
    // Public path for photo cells; Video passes its own inflated layout straight to the private
    // constructor.
    this(inflater.inflate(R.layout.view_album_square, parent, false), factory);
  }

  private GridEntryHolder(View itemView, AlbumItemBinderFactory factory) {
    super(itemView);

    thumb = (ImageView) itemView.findViewById(R.id.thumb);
    selectOverlay = (ImageView) itemView.findViewById(R.id.thumb_overlay_select);
    comment = itemView.findViewById(R.id.comment_touch_target);
    commentCount = (TextView) itemView.findViewById(R.id.text_comment_count);
    reaction = itemView.findViewById(R.id.love_touch_target);
    reactionCount = (TextView) itemView.findViewById(R.id.text_love_count);
    livePhotoIcon = (ImageView) itemView.findViewById(R.id.thumb_live_photo_icon);
    burstPhotoIcon = (ImageView) itemView.findViewById(R.id.thumb_burst_photo_icon);

    Context context = itemView.getContext();
    unSelectedIcon = ViewUtil.getDrawable(context, R.drawable.thumb_unselected);
    selectedIcon = ViewUtil.getDrawable(context, R.drawable.material_checked_blue_circle);
    normalModeBackgroundColor = ContextCompat.getColor(context, R.color.Transparent);
    selectModeBackgroundColor = ContextCompat.getColor(context, R.color.CaptureBlue50);
    castingIndicatorOverlay = (ImageView)
        itemView.findViewById(R.id.thumb_casting_indicator);

    thumb.setOnLongClickListener(new View.OnLongClickListener() {
      @Override
      public boolean onLongClick(View v) {
        // The binder's return value decides whether the long press counts as consumed.
        return itemBinder.wasLongPressed();
      }
    });

    thumb.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        itemBinder.wasPressed();
      }
    });

    comment.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        itemBinder.openSlideshowWasPressed(true);
      }
    });

    reaction.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        itemBinder.loveWasPressed();
      }
    });

    // 8 dp converted to pixels for the current screen density.
    padding = ViewUtil.getPxFromDp(thumb.getContext(), 8);
    imageWidth = itemView.getResources().getDisplayMetrics().widthPixels;
    // Must run after padding and imageWidth are set, because calcSelectStateInfo reads both.
    selectedModeInfo = calcSelectStateInfo(true /*selectedState*/);
    unselectedModeInfo = calcSelectStateInfo(false /*selectedState*/);
    normalModeInfo = calcNormalStateInfo();

    /* Wire up DI */
    itemBinder = factory.createGridItemBinder(this);
  }

  public void bind(long mediaId) {
    // The overlay shows only when this media id equals the id ChromecastManager reports as being
    // cast; otherwise it is hidden again, which matters because holders are reused.
    if (ChromecastManager.getSharedInstance().getCastFileId() == mediaId) {
      ViewUtil.setVisible(castingIndicatorOverlay, true);
    } else {
      ViewUtil.setVisible(castingIndicatorOverlay, false);
    }
  }

  private AlbumAnimator.GridEntryHolderInfo calcSelectStateInfo(boolean selectedState) {
    if (selectedState) {
      // Example: padding of 16 px on a 1080 px wide screen gives 1 - 64/1080 ≈ 0.941, so a checked
      // thumbnail is drawn at about 94% size.
      float scale = 1.0f - 4.0f * padding / imageWidth;
      return new AlbumAnimator.GridEntryHolderInfo(true, scale, 1.0f);
    } else {
      return new AlbumAnimator.GridEntryHolderInfo(true, 1.0f, 1.0f);
    }
  }

  private AlbumAnimator.GridEntryHolderInfo calcNormalStateInfo() {
    return new AlbumAnimator.GridEntryHolderInfo(false, 1.0f, 1.0f);
  }

  @Override
  public void setSelectMode(boolean isSelectModeOn) {
    this.selectMode = isSelectModeOn;
  }

  @Override
  public void setImage(Image image) {
    ViewUtil.setImage(thumb, image);
  }

  @Override
  public void setImageContentDescription(String contentDescription) {
    thumb.setContentDescription(contentDescription);
  }

  @Override
  public void setLiveIconVisible(boolean isVisible) {
    ViewUtil.setVisible(livePhotoIcon, isVisible);
  }

  @Override
  public void setBurstIconVisible(boolean isVisible) {
    ViewUtil.setVisible(burstPhotoIcon, isVisible);
  }

  @Override
  public void setLovedByMe(boolean isLovedByMe, boolean checkAnimationMode) {
    reaction.setSelected(isLovedByMe);
  }

  /**
   * The null checks let this run on layouts that lack the live or burst icon.
   */
  public void setFrom(AlbumAnimator.GridEntryHolderInfo info) {
    thumb.setScaleX(info.imageSX);
    thumb.setScaleY(info.imageSY);
    comment.setAlpha(info.socialA);
    commentCount.setAlpha(info.socialA);
    reaction.setAlpha(info.socialA);
    reactionCount.setAlpha(info.socialA);
    if (null != livePhotoIcon) {
      livePhotoIcon.setAlpha(info.liveBurstA);
    }
    if (null != burstPhotoIcon) {
      burstPhotoIcon.setAlpha(info.liveBurstA);
    }

    // Clickability follows the current selectMode each time setFrom runs, so in select mode
    // comment and reaction taps do nothing. setSelectMode on its own does not change it until the
    // next setFrom.
    comment.setClickable(!isInSelectMode());
    reaction.setClickable(!isInSelectMode());
  }

  boolean isInSelectMode() {
    return selectMode;
  }

  @Override
  public void setVideoDuration(String durationString) {
    /* empty for now */
  }

  @Override
  public void setCommentCount(int count) {
    // A count of zero or less hides the comment target, and its text is only updated while it is
    // shown.
    ViewUtil.setVisible(comment, count > 0);
    if (count > 0) {
      ViewUtil.setText(commentCount, Integer.toString(count));
    }
  }

  @Override
  public void setReactionCount(int count) {
    // Unlike comments, the reaction target stays visible and shows an empty count at zero.
    ViewUtil.setText(reactionCount, count > 0 ? Integer.toString(count) : "");
  }

  @Override
  public void setSelectionOverlayVisible(boolean isVisible) {
    ((LayoutSuppressibleLayout) this.itemView).suppressLayout(true);

    // itemView must be a LayoutSuppressibleLayout or the casts around this block throw. In select
    // mode only the background changes, so the scale left by setSelectionOverlayChecked stays.
    // Outside it, the cell is reset to the normal state.
    if (isInSelectMode()) {
      /* Update, but do not default the state of the select overlay */
      itemView.setBackgroundColor(selectModeBackgroundColor);
    } else {
      /* Reset to the default state */
      setFrom(normalModeInfo);
      itemView.setBackgroundColor(normalModeBackgroundColor);
    }

    ((LayoutSuppressibleLayout) this.itemView).suppressLayout(false);

    ViewUtil.setVisible(selectOverlay, isVisible);
  }

  @Override
  public void setSelectionOverlayChecked(boolean isChecked) {
    ((LayoutSuppressibleLayout) this.itemView).suppressLayout(true);

    // Checked cells get the shrunk scale and the checked icon. The distinct content descriptions
    // let accessibility tools tell the two states apart.
    if (isChecked) {
      setFrom(selectedModeInfo);
      selectOverlay.setImageDrawable(selectedIcon);
      selectOverlay.setContentDescription("selected");
    } else {
      setFrom(unselectedModeInfo);
      selectOverlay.setImageDrawable(unSelectedIcon);
      selectOverlay.setContentDescription("unselected");
    }
    ((LayoutSuppressibleLayout) this.itemView).suppressLayout(false);
  }

  public static class Video extends GridEntryHolder {
    private final TextView videoDuration;
    final View videoContainer;

    /**
     * Example: a 300 px cell on a 1080 px screen gives about 0.28 and counts as small; a 360 px
     * cell gives about 0.33 and does not. Before layout getWidth returns 0, which would always
     * count as small.
     */
    private boolean isSmallHolder() {
      float width = (float)itemView.getWidth();
      float screenWidth = (float)ViewUtil.getRealScreenSize(itemView.getContext()).x;
      float ratio = width / screenWidth;
      /* Video holders of at least 30% of the screen width are not small */
      return ratio < 0.3;
    }

    Video(LayoutInflater inflater, ViewGroup parent, AlbumItemBinderFactory factory) {
      super(inflater.inflate(R.layout.view_album_square_video, parent, false), factory);

      videoDuration = (TextView) itemView.findViewById(R.id.thumb_video_duration);
      videoContainer = itemView.findViewById(R.id.thumb_video_container);
    }

    @Override
    public void setVideoDuration(String durationString) {
      ((LayoutSuppressibleLayout) this.itemView).suppressLayout(true);
      videoDuration.setText(durationString);
      ((LayoutSuppressibleLayout) this.itemView).suppressLayout(false);
    }

    @Override
    public void bind(long mediaId) {
      super.bind(mediaId);
      // Posted to the view's queue, so the width is read after binding rather than during it.
      itemView.post(new Runnable() {
        @Override
        public void run() {
          /* Shrink video duration text box for small video item views */
          float scale = 1.0f;
          if (isSmallHolder()) {
            // Small cells draw the duration box at 80%. All others reset it to 100%, because a
            // reused holder may still carry the smaller scale.
            scale = 0.8f;
          }

          videoContainer.setScaleX(scale);
          videoContainer.setScaleY(scale);
        }
      });
    }

    @Override
    public void setFrom(AlbumAnimator.GridEntryHolderInfo info) {
      super.setFrom(info);
      // Video cells also fade the duration box, using the info's separate video alpha.
      videoContainer.setAlpha(info.videoA);
    }
  }
}
