/*
 * Callback for a click on an item range, with an optional adapter position.
 */
package capture.app.widget;

import androidx.annotation.Nullable;

public interface ItemClickListener {
  void onItemClick(int start, int end, long refPos, @Nullable Integer adapterPos);
}
