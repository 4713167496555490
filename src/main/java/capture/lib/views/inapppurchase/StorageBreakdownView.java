/*
 * List view that receives the complete set of storage-breakdown rows in a single call.
 */
package capture.lib.views.inapppurchase;

import com.google.common.collect.ImmutableList;

public interface StorageBreakdownView {
    void setItems(ImmutableList<StorageBreakdownItemBinder.ItemViewProps> items);
}
