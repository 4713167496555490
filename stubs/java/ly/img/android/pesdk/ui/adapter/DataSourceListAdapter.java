// Stand-in for the editor SDK's missing ui.adapter.DataSourceListAdapter: the RecyclerView adapter of the
// editor's item lists. Each item is shown in its own layout (AbstractItem.getLayout) by the view holder
// class it names (AbstractItem.getViewHolderClass, built from the item view by reflection); the adapter
// follows the changes of a DataSourceArrayList it shows, keeps one selected item and hands clicks on.
package ly.img.android.pesdk.ui.adapter;

import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;

import ly.img.android.pesdk.backend.model.state.manager.StateHandler;
import ly.img.android.pesdk.ui.panels.item.AbstractItem;
import ly.img.android.pesdk.utils.DataSourceArrayList;

public class DataSourceListAdapter extends RecyclerView.Adapter<DataSourceListAdapter.DataSourceViewHolder>
        implements DataSourceArrayList.Callback {

    /** Told when an item of the list is clicked. */
    public interface OnItemClickListener<T extends DataSourceInterface> {
        void onItemClick(T item);
    }

    /** Shows one item: binds its data, and its data worked out beforehand (createAsyncData), if any. */
    public abstract static class DataSourceViewHolder<DATA, ASYNC> extends RecyclerView.ViewHolder {
        protected final float uiDensity;
        /** Whether the view holder's view is attached to the window (its event handlers are registered). */
        protected boolean isAttached = false;
        /** Whether the item view takes touches (its clicks) while its list scrolls. */
        protected boolean receiveTouches = false;
        protected final StateHandler stateHandler;
        private DataSourceListAdapter adapter;
        private DATA data;

        public DataSourceViewHolder(@NonNull View itemView) {
            super(itemView);
            DisplayMetrics metrics = itemView.getResources().getDisplayMetrics();
            uiDensity = metrics.density;
            StateHandler handler;
            try {
                handler = StateHandler.findInViewContext(itemView.getContext());
            } catch (StateHandler.StateHandlerNotFoundException e) {
                handler = null;
            }
            stateHandler = handler;
        }

        /** The editor session of the view, or null outside an editor. */
        public StateHandler getStateHandler() {
            return stateHandler;
        }

        /** The data to bind with bindData(data, asyncData), worked out before binding; null if none. */
        protected ASYNC createAsyncData(DATA data) {
            return null;
        }

        protected abstract void bindData(DATA data);

        protected void bindData(DATA data, ASYNC asyncData) {
        }

        public abstract void setSelectedState(boolean selected);

        /** Selects the bound item in the adapter. */
        protected void dispatchSelection() {
            if (adapter != null && data instanceof DataSourceInterface) {
                adapter.setSelection((DataSourceInterface) data);
            }
        }

        /** Tells the adapter's listener that the bound item was clicked. */
        protected void dispatchOnItemClick() {
            if (adapter != null && data instanceof DataSourceInterface) {
                adapter.dispatchOnItemClick((DataSourceInterface) data);
            }
        }

        /** Binds the item again. */
        protected void dispatchInvalidate() {
            if (adapter != null && data instanceof DataSourceInterface) {
                adapter.invalidateItem((DataSourceInterface) data);
            }
        }

        @SuppressWarnings("unchecked")
        void bind(DataSourceListAdapter adapter, Object item, boolean selected) {
            this.adapter = adapter;
            this.data = (DATA) item;
            bindData(data);
            ASYNC asyncData = createAsyncData(data);
            if (asyncData != null) {
                bindData(data, asyncData);
            }
            setSelectedState(selected);
        }
    }

    private List<? extends DataSourceInterface> data = new ArrayList<>();
    private OnItemClickListener onItemClickListener;
    private DataSourceInterface selected;
    private final List<AbstractItem> viewTypes = new ArrayList<>();

    public List<? extends DataSourceInterface> getData() {
        return data;
    }

    /** Shows the list; a DataSourceArrayList is followed as it changes. */
    public void setData(List<? extends DataSourceInterface> data) {
        if (this.data instanceof DataSourceArrayList) {
            ((DataSourceArrayList<?>) this.data).removeCallback(this);
        }
        this.data = data != null ? data : new ArrayList<>();
        if (this.data instanceof DataSourceArrayList) {
            ((DataSourceArrayList<?>) this.data).addCallback(this);
        }
        notifyDataSetChanged();
    }

    public OnItemClickListener getOnItemClickListener() {
        return onItemClickListener;
    }

    public void setOnItemClickListener(OnItemClickListener onItemClickListener) {
        this.onItemClickListener = onItemClickListener;
    }

    @SuppressWarnings("unchecked")
    public void dispatchOnItemClick(DataSourceInterface entity) {
        if (onItemClickListener != null && entity != null) {
            onItemClickListener.onItemClick(entity);
        }
    }

    public void dispatchOnItemClick(int position) {
        dispatchOnItemClick(getEntityAt(position));
    }

    public DataSourceInterface getEntityAt(int position) {
        return position >= 0 && position < data.size() ? data.get(position) : null;
    }

    public int getPosition(DataSourceInterface entity) {
        return data.indexOf(entity);
    }

    /** Selects the item (a selectable one), or nothing for null. */
    public void setSelection(DataSourceInterface entity) {
        if (entity instanceof AbstractItem && !((AbstractItem) entity).isSelectable()) {
            return;
        }
        DataSourceInterface old = selected;
        selected = entity;
        invalidateItem(old);
        invalidateItem(entity);
    }

    public void setSelection(int position) {
        setSelection(getEntityAt(position));
    }

    public DataSourceInterface getSelection() {
        return selected;
    }

    /** Binds every item again. */
    public void revalidateData() {
        notifyDataSetChanged();
    }

    /** Binds the item again. */
    public void invalidateItem(DataSourceInterface entity) {
        int position = entity != null ? data.indexOf(entity) : -1;
        if (position >= 0) {
            notifyItemChanged(position);
        }
    }

    @Override
    public int getItemCount() {
        return data.size();
    }

    @Override
    public int getItemViewType(int position) {
        DataSourceInterface entity = data.get(position);
        if (!(entity instanceof AbstractItem)) {
            return -1;
        }
        AbstractItem item = (AbstractItem) entity;
        for (int i = 0; i < viewTypes.size(); i++) {
            AbstractItem known = viewTypes.get(i);
            if (known.getLayout() == item.getLayout() && known.getViewHolderClass() == item.getViewHolderClass()) {
                return i;
            }
        }
        viewTypes.add(item);
        return viewTypes.size() - 1;
    }

    @NonNull
    @Override
    public DataSourceViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        AbstractItem item = viewTypes.get(viewType);
        View view = LayoutInflater.from(parent.getContext()).inflate(item.getLayout(), parent, false);
        try {
            return item.getViewHolderClass().getConstructor(View.class).newInstance(view);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("No view holder for " + item.getClass().getName(), e);
        }
    }

    @Override
    public void onBindViewHolder(@NonNull DataSourceViewHolder holder, int position) {
        DataSourceInterface entity = data.get(position);
        if (entity instanceof AbstractItem) {
            ((AbstractItem) entity).onBind(holder.itemView);
        }
        holder.bind(this, entity, entity != null && entity.equals(selected));
    }

    @Override
    public void onViewAttachedToWindow(@NonNull DataSourceViewHolder holder) {
        holder.isAttached = true;
        if (holder.getStateHandler() != null) {
            holder.getStateHandler().registerSettingsEventListener(holder);
        }
    }

    @Override
    public void onViewDetachedFromWindow(@NonNull DataSourceViewHolder holder) {
        holder.isAttached = false;
        if (holder.getStateHandler() != null) {
            holder.getStateHandler().unregisterSettingsEventListener(holder);
        }
    }

    // The shown DataSourceArrayList changed: the list is shown again.

    @Override
    public void listItemAdded(List reference, int index) {
        notifyDataSetChanged();
    }

    @Override
    public void listItemsAdded(List reference, int startIndex, int endIndex) {
        notifyDataSetChanged();
    }

    @Override
    public void beforeListItemRemoved(List reference, int index) {
    }

    @Override
    public void listItemRemoved(List reference, int index) {
        notifyDataSetChanged();
    }

    @Override
    public void beforeListItemsRemoved(List reference, int startIndex, int endIndex) {
    }

    @Override
    public void listItemsRemoved(List reference, int startIndex, int endIndex) {
        notifyDataSetChanged();
    }

    @Override
    public void listItemChanged(List reference, int index) {
        notifyItemChanged(index);
    }

    @Override
    public void listInvalid(List reference) {
        notifyDataSetChanged();
    }
}
