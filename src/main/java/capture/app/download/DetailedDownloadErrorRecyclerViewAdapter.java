/*
 * Shows download errors in a RecyclerView, pairing entries by position from two parallel lists of
 * ids and error strings. Each view holder asks the shared DownloadErrorsBinder for its own item
 * binder, passing itself as the view; binding a row hands that position's id and error to the item
 * binder, which calls back setImage and setErrorDescription. setItems swaps both lists and redraws
 * every row.
 */
package capture.app.download;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import capture.app.R;
import capture.app.util.ViewUtil;
import capture.lib.media.Image;
import capture.lib.views.download.DownloadErrorItemBinder;
import capture.lib.views.download.DownloadErrorItemView;
import capture.lib.views.download.DownloadErrorsBinder;

import java.util.List;

public class DetailedDownloadErrorRecyclerViewAdapter extends RecyclerView.Adapter {

    /**
     * Parallel to errors and null until setItems runs, when the count is 0; errors must be at
     * least as long, since the row count comes from ids alone.
     */
    private List<Long> ids;
    private List<String> errors;
    private DownloadErrorsBinder binder;

    /**
     * The cast holds because onCreateViewHolder only ever creates the inner ViewHolder.
     */
    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        onBindViewHolder((ViewHolder) holder, position);
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        View view = inflater.inflate(R.layout.view_download_error_item, parent, false);
        return new ViewHolder(view);
    }

    public void onBindViewHolder(ViewHolder holder, int position) {
        holder.itemBinder.bind(ids.get(position),errors.get(position));
    }

    @Override
    public int getItemCount() {
        return ids == null ? 0 : ids.size();
    }

    public DetailedDownloadErrorRecyclerViewAdapter(DownloadErrorsBinder binder) {
        this.binder = binder;
    }

    public void setItems(List<Long> ids, List<String> errors) {
        this.ids = ids;
        this.errors = errors;
        notifyDataSetChanged();
    }

    /**
     * Inner rather than static so its constructor can reach the adapter's binder, which the
     * constructor sets before any holder exists.
     */
    public class ViewHolder extends RecyclerView.ViewHolder implements DownloadErrorItemView {

        final DownloadErrorItemBinder itemBinder;
        private final TextView errorTypeView;
        private final ImageView imageView;

        public ViewHolder(View v) {
            super(v);
            errorTypeView = v.findViewById(R.id.type);
            imageView = v.findViewById(R.id.imageView);
            // Clips the image to the view's outline so its drawing follows the shape of the
            // background.
            imageView.setClipToOutline(true);
            itemBinder = binder.createItemBinder(this);
        }

        @Override
        public void setImage(Image image) {
            ViewUtil.setImage(imageView, image);
        }

        @Override
        public void setErrorDescription(String description) {
            ViewUtil.setText(errorTypeView, description);
        }
    }
}
