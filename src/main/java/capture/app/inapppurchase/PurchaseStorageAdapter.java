/*
 * Shows a list of Subscription rows with size, price, trial text and a checkmark on the active
 * one. setItems swaps the list and redraws it all. onBindViewHolder maps each Subscription onto
 * the holder's setters, and row clicks pass the adapter and position to one ItemClickListener. The
 * active row and rows with an empty price are made non-clickable.
 */
package capture.app.inapppurchase;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.core.content.res.ResourcesCompat;
import androidx.recyclerview.widget.RecyclerView;

import capture.app.R;
import capture.app.util.ViewUtil;

import java.util.List;
import java.util.Locale;

public class PurchaseStorageAdapter extends RecyclerView.Adapter<PurchaseStorageAdapter.PurchaseStorageItem> {

    /**
     * Stays null until setItems; getItemCount then reports 0, so binding and getItem are not
     * reached before items exist.
     */
    private List<Subscription> subscriptions;
    private PurchaseStorageAdapter.ItemClickListener clickListener;
    private LayoutInflater inflater;
    private Context context;

    PurchaseStorageAdapter(Context context) {
        this.context = context;
        this.inflater = LayoutInflater.from(context);
        subscriptions = null;
    }

    @Override
    public PurchaseStorageItem onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = inflater.inflate(R.layout.view_purchase_storage_item, parent, false);
        return new PurchaseStorageItem(view);
    }

    @Override
    public void onBindViewHolder(PurchaseStorageItem holder, int position) {
        Subscription subscription = subscriptions.get(position);
        holder.setGigaBytes(subscription.gigaBytes);
        holder.setPrice(subscription.price);
        holder.setTrial(subscription.trial);
        holder.setSelected(subscription.isActive);
        // If current subscription, or no price then we shall not be able to select it.
        holder.setPurchasable(!subscription.isActive && !subscription.price.isEmpty());
    }

    @Override
    public int getItemCount() {
        if (subscriptions == null) {
            return 0;
        }
        return subscriptions.size();
    }

    public void setItems(List<Subscription> subscriptions) {
        // The list is kept by reference, not copied, and notifyDataSetChanged then rebinds every
        // row.
        this.subscriptions = subscriptions;
        notifyDataSetChanged();
    }

    Subscription getItem(int position) {
        return subscriptions.get(position);
    }

    void setClickListener(PurchaseStorageAdapter.ItemClickListener itemClickListener) {
        this.clickListener = itemClickListener;
    }

    public class PurchaseStorageItem extends RecyclerView.ViewHolder implements View.OnClickListener {
        private TextView gigaBytesView;
        private TextView priceView;
        private ImageView checkmarkView;
        private TextView trial;
        private View view;

        PurchaseStorageItem(View itemView) {
            super(itemView);
            this.view = itemView;
            gigaBytesView = itemView.findViewById(R.id.gigaBytes);
            priceView = itemView.findViewById(R.id.price);
            checkmarkView = itemView.findViewById(R.id.end_drawable);
            trial = itemView.findViewById(R.id.trial);
            // The checkmark image is set once here; setSelected only toggles its visibility.
            Drawable checkmark = ContextCompat.getDrawable(context, R.drawable.cptr_checkmark);
            checkmarkView.setImageDrawable(checkmark);
            checkmarkView.setVisibility(View.GONE);

            itemView.setOnClickListener(this);
        }

        @Override
        public void onClick(View view) {
            // The position is read at click time, so it reflects the row's current place in the
            // adapter.
            if (clickListener != null) clickListener.onItemClick(view, PurchaseStorageAdapter.this, getAdapterPosition());
        }

        void setSelected(boolean selected) {
            // A selected row shows the checkmark in place of the price, and its size text turns
            // blue.
            checkmarkView.setVisibility(selected ? View.VISIBLE : View.GONE);
            priceView.setVisibility(selected ? View.GONE : View.VISIBLE);

            int color = selected ? R.color.CaptureBlue500 : R.color.TextPrimary;
            gigaBytesView.setTextColor(ResourcesCompat.getColor(context.getResources(), color, null));
        }

        void setGigaBytes(int gigaBytes) {
            // Locale.ENGLISH keeps the number format fixed; 100 becomes "100 GB".
            String gigaBytesString = String.format(Locale.ENGLISH, "%d GB", gigaBytes);
            gigaBytesView.setText(gigaBytesString);
        }

        void setPrice(String price) {
            // A null or empty price leaves whatever text the view held before.
            if (price != null && !price.isEmpty()){
                priceView.setText(price);
            }
        }

        void setPurchasable(boolean purchasable) {
            // The click listener is attached in the constructor, so this per-bind flag is what
            // blocks taps on rows that can't be bought.
            view.setClickable(purchasable);
        }

        void setTrial(String trialText) {
            // A null, empty or whitespace-only trial hides the trial view.
            if (trialText == null || trialText.trim().length() == 0) {
                ViewUtil.setVisible(trial, false);
            } else {
                ViewUtil.setText(trial, trialText);
                ViewUtil.setVisible(trial, true);
            }
        }
    }

    public interface ItemClickListener {
        void onItemClick(View view, PurchaseStorageAdapter adapter, int position);
    }
}
