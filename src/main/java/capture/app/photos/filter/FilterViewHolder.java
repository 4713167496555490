/*
 * Displays one filter item and relays taps on it. Each holder obtains its own FilterItemBinder
 * from the factory, passing itself as the FilterItemView. The binder then fills the view through
 * setActive, setName, setCount, setIcon and setImage, and receives onClicked when the item is
 * tapped. Type 1 holders show the active state by recoloring their GradientDrawable background,
 * text and icon tint. Other types clip the image to its outline and only toggle the view's
 * activated state.
 */
package capture.app.photos.filter;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.graphics.drawable.GradientDrawable;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;

import capture.app.R;
import capture.app.util.ViewUtil;
import capture.lib.media.Image;
import capture.lib.views.photos.filter.FilterItemBinder;
import capture.lib.views.photos.filter.FilterItemView;

public class FilterViewHolder extends RecyclerView.ViewHolder implements FilterItemView {
  final FilterItemBinder binder;
  final int filterType;
  final ImageView imageView;
  final TextView nameTextView;
  final TextView countTextView;

  FilterViewHolder(View itemView, @NonNull BinderFactory binderFactory, int filterType) {
    super(itemView);
    // One binder per holder; the adapter rebinds it to each item this holder later shows.
    this.binder = binderFactory.createItemBinder(this);
    this.filterType = filterType;
    imageView = itemView.findViewById(R.id.filter_item_image);
    nameTextView = itemView.findViewById(R.id.filter_item_name);
    countTextView = itemView.findViewById(R.id.filter_item_count);

    itemView.setOnClickListener(v -> binder.onClicked());
    // Outline clipping applies only to non-type-1 holders, matching setActive, which treats type 1
    // separately.
    if (filterType != 1) imageView.setClipToOutline(true);
  }

  @Override
  public void setActive(boolean active) {
    // This is skipped when the layout has no filter_item_image view.
    if (imageView == null) return;

    final Context context = itemView.getContext();
    final Resources resources = context.getResources();

    if (filterType != 1) {
      // Non-type-1 holders only toggle the activated state and leave the visuals to whatever the
      // layout derives from it.
      itemView.setActivated(active);
      return;
    }

    // The cast requires type-1 layouts to have a GradientDrawable background; otherwise it throws
    // ClassCastException.
    final GradientDrawable drawable = (GradientDrawable) itemView.getBackground();
    if (active) {
      nameTextView.setTextColor(resources.getColor(R.color.White));
      drawable.setStroke(
          ViewUtil.getPxFromDp(context, 2), resources.getColor(R.color.CaptureBlue500));
      drawable.setColor(resources.getColor(R.color.CaptureBlue500));
      imageView.setImageTintList(
          ColorStateList.valueOf(resources.getColor(R.color.White)));
    } else {
      nameTextView.setTextColor(resources.getColor(R.color.CaptureGrey900));
      drawable.setStroke(
          ViewUtil.getPxFromDp(context, 2), resources.getColor(R.color.CaptureGrey300));
      drawable.setColor(resources.getColor(R.color.White));
      // A null tint list removes the white tint applied in the active branch.
      imageView.setImageTintList(null);
    }
  }

  @Override
  public void setName(@Nullable String name) {
    // The name view is hidden for null or empty names, and setText still runs so the text matches.
    ViewUtil.setVisible(nameTextView, name != null && !name.isEmpty());
    ViewUtil.setText(nameTextView, name);
  }

  @Override
  public void setCount(int count) {
    // The count is always shown as decimal text, including 0.
    ViewUtil.setText(countTextView, String.valueOf(count));
  }

  @Override
  public void setIcon(int iconCode) {
    final Context context = itemView.getContext();
    int icon;
    // Only the exact values 2, 4, 8 and 16 map to their own drawables; any other value, such as 0
    // or 6, falls back to the photo drawable.
    switch (iconCode) {
      case 2:
        icon = R.drawable.cptr_filter_video;
        break;
      case 8:
        icon = R.drawable.cptr_filter_favorite;
        break;
      case 16:
        icon = R.drawable.cptr_filter_recent;
        break;
      case 4:
        icon = R.drawable.cptr_filter_screenshot;
        break;
      default:
        icon = R.drawable.cptr_filter_photo;
        break;
    }

    imageView.setImageDrawable(ViewUtil.getDrawable(context, icon));
  }

  @Override
  public void setImage(Image image) {
    ViewUtil.setImage(imageView, image);
  }
}
