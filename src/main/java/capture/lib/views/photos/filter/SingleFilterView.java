/*
 * View contract the binder drives: item lists and timestamp preservation requests.
 */
package capture.lib.views.photos.filter;

import com.google.common.collect.ImmutableList;

public interface SingleFilterView {

    void setItems(ImmutableList<FilterItem> items);

    void setPreserveTimestamp();
}
