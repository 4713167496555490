/*
 * Lists one summary row per error. Each row shows the localized error label on a single line, how
 * many objects share that error code, and the code on a severity-coloured background. Rows come by
 * position from the value list of items, while counts are looked up in errorCounts by error code;
 * setItems sets both together and redraws everything. Tapping a row passes its SyncObject to the
 * listener.
 */
package capture.app.upload;

import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import capture.app.R;
import capture.lib.CaptureStrings;
import capture.lib.objectstore.objects.SyncObject;
import capture.lib.sync.OperationError;
import capture.lib.util.SparseArray;

public class ErrorRecyclerViewAdapter
    extends RecyclerView.Adapter<ErrorRecyclerViewAdapter.ViewHolder> {

  private final UploadsActivity.OnListFragmentInteractionListener listener;

  private SparseArray items;

  /**
   * Keyed by error code, not by row position.
   */
  private SparseArray errorCounts;

  public ErrorRecyclerViewAdapter(UploadsActivity.OnListFragmentInteractionListener listener) {
    this.listener = listener;
  }

  public void setItems(SparseArray items, SparseArray errorCounts) {
    this.items = items;
    this.errorCounts = errorCounts;
    this.notifyDataSetChanged();
  }

  @NonNull
  @Override
  public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
    View view =
        LayoutInflater.from(parent.getContext())
            .inflate(R.layout.fragment_error, parent, false);
    return new ViewHolder(view);
  }

  @Override
  public void onBindViewHolder(final ViewHolder holder, int position) {
    // A null entry skips binding and leaves the recycled row as it was.
    if (items != null && items.valueList() != null && items.valueList().get(position) == null) {
      return;
    }

    holder.item = (SyncObject) items.valueList().get(position);

    holder.messageView.setMaxLines(1);
    holder.messageView.setEllipsize(TextUtils.TruncateAt.END);

    holder.messageView.setText(CaptureStrings.getString(OperationError.getErrorLabel(holder.item.lastError)));

    // For example, a row whose lastError is 3 shows errorCounts.get(3), the count stored under
    // code 3.
    holder.countView.setText(String.valueOf(errorCounts.get(holder.item.lastError)));

    holder.errorTypeView.setText(CaptureStrings.formatString("Error_Number", holder.item.lastError));
    // Reset to info first since holders are reused; codes 413, 1, 3 and 6 then switch to the error
    // background and 2, 4 and 5 to the warning one.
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
    }

    // The listener reads holder.item when clicked, so it reports whatever object the holder holds
    // at that moment.
    holder.view.setOnClickListener(
        v -> {
          listener.onListFragmentInteraction(holder.item);
        });
  }

  @Override
  public int getItemCount() {
    if (items != null) {
      return items.size();
    } else {
      return 0;
    }
  }

  public class ViewHolder extends RecyclerView.ViewHolder {
    private final TextView messageView;
    private final TextView errorTypeView;
    private final TextView countView;
    private final View view;

    private SyncObject item;

    public ViewHolder(View view) {
      super(view);
      this.view = view;
      messageView = view.findViewById(R.id.message);
      errorTypeView = view.findViewById(R.id.type);
      countView = view.findViewById(R.id.count);
    }

    @NonNull
    @Override
    public String toString() {
      return super.toString() + " '" + messageView.getText() + "'";
    }
  }
}
