/*
 * Lists failed sync objects one per row, each with a thumbnail, its failure count, the time of its
 * last attempt, a localized error title and description, and an error number whose background
 * reflects severity. Rows are read by position from the value list of a SparseArray given to
 * setItems, which redraws the whole list. Each ViewHolder builds its own ImageBinder from the
 * service provider's image fetcher, so binding a row only passes the object's parent id to it.
 */
package capture.app.upload;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import capture.app.R;
import capture.app.util.ViewUtil;
import capture.lib.CaptureStrings;
import capture.lib.ServiceProvider;
import capture.lib.media.ImageBinder;
import capture.lib.objectstore.objects.SyncObject;
import capture.lib.sync.OperationError;
import capture.lib.util.SparseArray;
import capture.lib.util.TimeUtil;

import java.util.Date;

public class DetailedErrorRecyclerViewAdapter
    extends RecyclerView.Adapter<DetailedErrorRecyclerViewAdapter.ViewHolder> {

  private final ServiceProvider serviceProvider;

  /**
   * Null until setItems is first called; until then getItemCount reports zero, so no row is bound.
   */
  public SparseArray items;

  public DetailedErrorRecyclerViewAdapter(ServiceProvider serviceProvider) {
    this.serviceProvider = serviceProvider;
  }

  public void setItems(SparseArray items) {
    this.items = items;
    this.notifyDataSetChanged();
  }

  @NonNull
  @Override
  public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
    View view =
        LayoutInflater.from(parent.getContext()).inflate(R.layout.fragment_error_detailed, parent, false);
    return new ViewHolder(view);
  }

  @Override
  public void onBindViewHolder(final ViewHolder holder, int position) {
    // A null slot skips binding, so the recycled row keeps whatever it showed before.
    if (items.valueList().get(position) == null) {
      return;
    }

    holder.item = (SyncObject) items.valueList().get(position);

    Object[] substitutions = new Object[1];
    // The current time in seconds, the unit of lastFinishTime and of TimeUtil.getDateLabel.
    double currentTime = new Date().getTime() / 1000.0;
    substitutions[0] = TimeUtil.getDateLabel(holder.item.lastFinishTime, currentTime, false);

    holder.imageBinder.bindImage(holder.item.getParentId(), 1);

    holder.attempts.setText(CaptureStrings.formatString("Error_Attempts", holder.item.failureCount));
    holder.date.setText(CaptureStrings.formatString("Error_Last_Attempt", substitutions));
    // For a label L, the title reads string key L and the description reads key L_Description.
    holder.titleView.setText(CaptureStrings.getString(OperationError.getErrorLabel(holder.item.lastError)));
    holder.descriptionView.setText(
        CaptureStrings.getString(
            OperationError.getErrorLabel(holder.item.lastError) + "_Description"));

    holder.errorTypeView.setText(CaptureStrings.formatString("Error_Number", holder.item.lastError));
    // The info background is set first because holders are reused. The switch then replaces it
    // with the error background for codes 413, 1, 3 and 6, and with the warning background for 2,
    // 4 and 5.
    holder.errorTypeView.setBackgroundResource(R.drawable.bg_info);

    switch (holder.item.lastError) {
      case 413:
      case 1:
      case 3:
      case 6:
        holder.errorTypeView.setBackgroundResource(R.drawable.bg_error);
        break;
      case 2:
      case 4:
      case 5:
        holder.errorTypeView.setBackgroundResource(R.drawable.bg_warn);
        break;
      default:
        break;
    }
  }

  @Override
  public int getItemCount() {
    if (items == null) {
      return 0;
    }
    return items.size();
  }

  public class ViewHolder extends RecyclerView.ViewHolder {
    private final ImageBinder imageBinder;
    private final TextView titleView;
    private final TextView descriptionView;
    private final TextView errorTypeView;
    private final TextView attempts;
    private final TextView date;
    private final ImageView imageView;
    private final View view;

    private SyncObject item;

    public ViewHolder(View view) {
      super(view);
      this.view = view;
      titleView = view.findViewById(R.id.title);
      descriptionView = view.findViewById(R.id.description);
      errorTypeView = view.findViewById(R.id.type);
      attempts = view.findViewById(R.id.attempts);
      date = view.findViewById(R.id.date);
      imageView = view.findViewById(R.id.imageView);
      // The callback draws the fetched image into the target view. Clipping to the outline shapes
      // the thumbnail to the view's outline.
      imageBinder =
          ImageBinder.from(
              serviceProvider.getImageFetcher(),
              imageView,
              (target, image) -> {
                ViewUtil.setImage(target, image);
              });
      imageView.setClipToOutline(true);
    }

    @NonNull
    @Override
    public String toString() {
      return super.toString() + " '" + titleView.getText() + "'";
    }
  }
}
