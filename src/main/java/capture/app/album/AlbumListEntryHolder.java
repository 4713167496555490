/*
 * Holds one album tile and serves as the AlbumListItemView that its item binder writes into: the
 * binder pushes name, status, cover, shared and dirty state, and the holder maps each onto its
 * views. The binder is created once per holder through the delegate and reused whenever the holder
 * is recycled for another album. Taps go back to the delegate with the holder's current adapter
 * position.
 */
package capture.app.album;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import capture.app.R;
import capture.app.util.ViewUtil;
import capture.lib.media.Image;
import capture.lib.views.albumlist.AlbumListItemBinder;
import capture.lib.views.albumlist.AlbumListItemView;

class AlbumListEntryHolder
  extends RecyclerView.ViewHolder
  implements View.OnClickListener, AlbumListItemView {

  private final TextView statusText;
  private final TextView name;
  private final ImageView coverPhoto;
  private final ImageView gradient;
  private final ImageView sharedIcon;
  private final ImageView dirtyIcon;

  final AlbumListItemBinder itemBinder;
  private final Delegate delegate;

  AlbumListEntryHolder(View itemView, Delegate delegate) {
    super(itemView);
    statusText = itemView.findViewById(R.id.album_details_status);
    name = itemView.findViewById(R.id.album_details_name);
    coverPhoto = itemView.findViewById(R.id.album_details_cover_photo);
    gradient = itemView.findViewById(R.id.album_details_overlay_gradient);
    sharedIcon = itemView.findViewById(R.id.album_details_shared);
    dirtyIcon = itemView.findViewById(R.id.album_details_dirty);

    this.delegate = delegate;

    itemView.setOnClickListener(this);
    // All view fields and the delegate are assigned above, so the binder can safely call back into
    // this holder.
    itemBinder = delegate.createItemBinder(this);
  }

  @Override
  public void onClick(View v) {
    // This can be RecyclerView.NO_POSITION while the row is being removed; the delegate
    // range-checks it.
    int position = getBindingAdapterPosition();
    delegate.onClick(position, v);
  }

  @Override
  public void setCoverImage(Image image) {
    coverPhoto.setScaleType(ImageView.ScaleType.CENTER_CROP);
    ViewUtil.setImage(coverPhoto, image);
  }

  /**
   * The stock drawable is centered without cropping, whereas real covers are cropped to fill the
   * tile.
   */
  @Override
  public void setEmptyCoverImage() {
    coverPhoto.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
    coverPhoto.setImageResource(R.drawable.tutorial2);
  }

  @Override
  public void setShared(boolean shared) {
    // INVISIBLE rather than GONE keeps the icon's space in the layout.
    sharedIcon.setVisibility(shared ? View.VISIBLE : View.INVISIBLE);
  }

  @Override
  public void setName(String name) {
    this.name.setText(name);
    // The line count is only known after layout, so it is read in a posted runnable; names
    // wrapping past two lines get the taller gradient.
    this.name.post(() -> {
      if (this.name.getLineCount() > 2) {
        gradient.setImageResource(R.drawable.album_header_gradient_long);
      } else {
        gradient.setImageResource(R.drawable.album_header_gradient);
      }
    });
  }

  @Override
  public void setStatusText(String statusText) {
    this.statusText.setText(statusText);
  }

  @Override
  public void setPotm(boolean isPotm) {
    // NOP
  }

  @Override
  public void setDirty(boolean value) {
    ViewUtil.setVisible(dirtyIcon, value);
    ViewUtil.toggleAnimatedDrawable(dirtyIcon.getDrawable(), value);
  }

  interface Delegate {
    AlbumListItemBinder createItemBinder(AlbumListItemView itemView);
    void onClick(int position, View view);
  }
}
